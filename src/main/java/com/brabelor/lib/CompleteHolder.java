/*
 * Binds one completed ad. On a tap, it asks the listener set by setListener to open the detail
 * page at the item's URL and ad number.
 */
package com.brabelor.lib;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.CompleteItem;

/**
 * One completed ad: its title and the points it gave. A tap opens its detail page.
 */
public class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mTvTitle;
    private TextView mTvPoint;
    private HolderInterface mListener;
    private CompleteItem mItem;

    public CompleteHolder(View view, Context context) {
        super(view);
        mTvTitle = view.findViewById(R.id.ad_title);
        mTvPoint = view.findViewById(R.id.ad_point);
        view.setOnClickListener(this);
    }

    public void bindCompleted(CompleteItem item, String pointName) {
        mItem = item;
        mTvTitle.setText(item.getTitle());
        // The point text is shown as the server sent it, followed by pointName: "50" and "캐시" give
        // "50캐시", with no "+" sign and no grouping.
        mTvPoint.setText(item.getPoint() + pointName);
    }

    @Override
    public void onClick(View v) {
        mListener.startDetailWeb(mItem.getDetailUrl(), mItem.getAdNo());
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }
}
