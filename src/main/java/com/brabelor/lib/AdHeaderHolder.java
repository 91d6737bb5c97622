/*
 * Binds the ad list's header row: a total-points line with the number drawn in red, and an enquiry
 * guide line with a bold red five-character run. Tapping anywhere on the row opens the CS URL
 * through the HolderInterface. The adapter creates the holder with the point name and then calls
 * setListener. bindHeader runs again each time the row is rebound.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;

public class AdHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mTvTotalPoint;
    private TextView mTvEnquire;
    private HolderInterface mListener;
    private Context mContext;
    private String mCsUrl;
    /**
     * Offset where the point number begins in the title_total_point text. The red span covers the
     * number's length from here, so the resource must place the number at exactly this offset.
     */
    private static final int START_POINT = 3;
    private String mPointName;

    public AdHeaderHolder(View view, Context context, String pointName) {
        super(view);
        mContext = context;

        mTvTotalPoint = view.findViewById(R.id.total_point);
        mTvTotalPoint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        mTvEnquire = view.findViewById(R.id.guide_enquiry);
        mPointName = pointName;

        view.setOnClickListener(this);
    }

    public void bindHeader(String point, String pointName) {
        String text = mContext.getString(R.string.title_total_point, point) + pointName;

        SpannableString span = new SpannableString(text);
        // Example: if point is "1,200", the characters at offsets 3 to 7 are colored.
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")), START_POINT, START_POINT + point.length(), 0); // 범위 색 변경
        mTvTotalPoint.setText(span);

        // The guide line uses the point name given to the constructor, not the pointName argument,
        // so it keeps the name the holder was created with.
        String fullText = mContext.getString(R.string.guide_enquiry, mPointName);
        SpannableStringBuilder span2 = new SpannableStringBuilder(fullText);
        span2.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")), mPointName.length() + 11, mPointName.length() + 16, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        span2.setSpan(new StyleSpan(Typeface.BOLD), mPointName.length() + 11, mPointName.length() + 16, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        mTvEnquire.setText(span2);
    }

    @Override
    public void onClick(View v) {
        // mListener stays null until setListener runs, so a tap before then throws a
        // NullPointerException.
        mListener.startDetailWeb(mCsUrl, 0);
    }

    public void setListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }
}
