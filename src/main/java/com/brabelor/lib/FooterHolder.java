/*
 * Holds the footer row. setListener supplies both the listener and the URL, and a tap opens that
 * URL as a detail page with ad number 0.
 */
package com.brabelor.lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The footer. Like the header, a tap opens the enquiry page.
 */
public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private HolderInterface mListener;
    private String mCsUrl;

    public FooterHolder(View view) {
        super(view);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mListener.startDetailWeb(mCsUrl, 0);
    }

    public void setListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }
}
