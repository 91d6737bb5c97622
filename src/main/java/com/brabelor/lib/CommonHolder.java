/*
 * Holds a row's view and nothing else; it binds no data and sets no click listener.
 */
package com.brabelor.lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row that AdAdapter fills itself, such as the completed header.
 */
public class CommonHolder extends RecyclerView.ViewHolder {
    public CommonHolder(View view) {
        super(view);
    }
}
