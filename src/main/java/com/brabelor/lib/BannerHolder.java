package com.brabelor.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.BannerItem;

/**
 * A banner row. A tap opens the banner's link.
 */
public class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;
    private TextView mTvTitle;
    private BannerItem mItem;

    public BannerHolder(View view, Context context) {
        super(view);
        mContext = context;
        mTvTitle = view.findViewById(R.id.banner_title);
        view.setOnClickListener(this);
    }

    public void bindBanner(BannerItem item) {
        mItem = item;
        mTvTitle.setText(item.getTitle());
    }

    @Override
    public void onClick(View v) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getLinkUrl())));
    }
}
