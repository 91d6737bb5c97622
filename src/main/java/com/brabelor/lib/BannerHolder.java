/*
 * Holds a banner row and writes the banner's title into it. Unlike the ad rows, it sets no click
 * listener, so a banner does not react to taps.
 */
package com.brabelor.lib;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.BannerItem;

/**
 * A banner row, shown at its seq among the ads.
 */
public class BannerHolder extends RecyclerView.ViewHolder {
    private TextView mTvTitle;

    public BannerHolder(View view, Context context) {
        super(view);
        mTvTitle = view.findViewById(R.id.banner_title);
    }

    public void bindBanner(BannerItem item) {
        mTvTitle.setText(item.getTitle());
    }
}
