/*
 * Binds one ad to its row and forwards a tap on the row to the listener, which setListener must
 * set before the first tap.
 */
package com.brabelor.lib;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;

import java.text.DecimalFormat;

/**
 * One ad row: its title and its points. A tap asks the listener to register the click (setCpi).
 */
public class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mTvTitle;
    private TextView mTvPoint;
    private HolderInterface mListener;
    private AdItem mItem;

    public AdHolder(View view, Context context) {
        super(view);
        mTvTitle = view.findViewById(R.id.ad_title);
        mTvPoint = view.findViewById(R.id.ad_point);
        view.setOnClickListener(this);
    }

    public void bindAd(AdItem item, int position, String pointName) {
        mItem = item;
        mTvTitle.setText(item.getTitle());
        // DecimalFormat "#,###" groups thousands: frontPoint "1,500" with pointName "캐시" gives
        // "+1,500캐시", and 300 gives "+300캐시".
        mTvPoint.setText("+" + new DecimalFormat("#,###").format(item.getFrontPointInt()) + pointName);
    }

    @Override
    public void onClick(View v) {
        // Passes the item bound last, so a reused holder reports its current ad.
        mListener.setCpi(mItem);
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }
}
