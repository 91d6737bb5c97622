/*
 * Feeds a RecyclerView one flat list. Position 0 is a points header, followed by ad rows with
 * banners placed at the positions given by each banner's seq. When completed items exist, a
 * completed header and the completed rows come next, and a footer is always last. setBannerAndDone
 * and setTotalSize derive the banner positions, the completed-header position and the item count
 * from the current lists. getItemType maps each position back to a row kind, which both
 * onCreateViewHolder and onBindViewHolder use. filterListData narrows the ads by action type using
 * kept full copies, and setData swaps in new lists.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.BannerItem;
import com.brabelor.http.api.CompleteItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_BANNER = 2;
    private static final int VIEW_TYPE_COMPLETED_HEADER = 3;
    private static final int VIEW_TYPE_COMPLETED = 4;
    private static final int VIEW_TYPE_FOOTER = 5;

    private Context mContext;
    private List<AdItem> mAdList;
    private List<AdItem> mFullList;
    /**
     * Point total shown in the header. While a CPA, CPI or CPS filter is active, it holds the sum
     * of the matching ads' front points instead.
     */
    private int mSavePoint;
    private int mSavePointFull;
    private List<BannerItem> mBannerList;
    private List<BannerItem> mBannerListFull;
    private List<CompleteItem> mCompleteList;
    /**
     * Adapter positions of the kept banners, in the same order as mBannerList. setBannerAndDone
     * fills it.
     */
    private List<Integer> mBannerIndex;
    /**
     * Reused buffer for filtered ads. While it is non-empty, setData keeps showing it instead of
     * the list passed in.
     */
    private List<AdItem> mFiltered = new ArrayList<>();
    private int mTotalSize;
    private HolderInterface mListener;
    private String mCsUrl;
    /**
     * 컴플리트 카운트 처음 보여지는 인덱스 0이면 아직 세팅값이 없는 것임
     */
    private int mCompleteHeaderIndex;
    private String mPointName;

    public AdAdapter(Context context, List<AdItem> adItemList, List<BannerItem> bannerList, List<CompleteItem> completeList, int point, String pointName) {
        mContext = context;
        mAdList = adItemList;
        mSavePoint = point;
        mBannerList = bannerList;
        mCompleteList = completeList;
        mBannerIndex = new ArrayList<>();
        mPointName = pointName;
        setBannerAndDone();
        setTotalSize();
        // The full copies are taken after setBannerAndDone, so any banner it dropped for the
        // initial ads is also missing from mBannerListFull.
        mFullList = new ArrayList<>(mAdList);
        mSavePointFull = mSavePoint;
        mBannerListFull = new ArrayList<>(mBannerList);

        LogUtil.d("ad = " + mAdList.size() + ", banner = " + mBannerList.size() + ", complete = " + mCompleteList.size() + ", total size = " + mTotalSize + ", pointName = " + mPointName);
    }

    private enum ItemType {
        HEADER, AD_ITEM, BANNER, COMPLETE_HEADER, COMPLETED, FOOTER
    }

    public enum ListType {
        ALL, CPA, CPI, CPS
    }

    /**
     * Maps a position to an mAdList index by subtracting the header row and every banner at or
     * before that position. The loop stops at the first larger entry, so mBannerIndex must be
     * ascending. Example: banners at 3 and 6, position 5 counts one banner, giving 5 - 1 - 1 = 3.
     */
    private int getAdIndex(int idx) {
        int smallBannerCount = 0;
        for (int i : mBannerIndex) {
            if (idx < i) break;
            else smallBannerCount++;
        }

        return idx - 1 - smallBannerCount;
    }

    /**
     * Returns the index of the entry equal to the position, which lines up with mBannerList
     * because both keep the same order. If no entry matches, it returns the list size, which
     * checkLimit then clamps.
     */
    private int getBannerIndex(int idx) {
        int bannerIdx = 0;
        for (int i : mBannerIndex) {
            if (idx == i) {
                break;
            } else {
                bannerIdx++;
            }
        }
        return bannerIdx;
    }

    /**
     * Position 0 is always the header and banner positions come next. Every other position is
     * resolved by getTypeAfterComplete.
     */
    private ItemType getItemType(int position) {
        ItemType itemType;
        if (position == 0) itemType = ItemType.HEADER;
        else {
            if (mBannerList.size() > 0) {
                if (mBannerIndex.contains(position))
                    itemType = ItemType.BANNER;
                else {
                    itemType = getTypeAfterComplete(position);
                }
            } else {
                itemType = getTypeAfterComplete(position);
            }
        }
        return itemType;
    }

    /**
     * With completed items, positions before mCompleteHeaderIndex are ads, that index is the
     * completed header, and later positions are completed rows until the last one, which is the
     * footer. Example: 3 ads, 1 banner and 2 completed give header index 5 and 9 items, so
     * positions 6-7 are completed and 8 is the footer.
     */
    private ItemType getTypeAfterComplete(int position) {
        ItemType type;
        if (mCompleteList.size() > 0) {
            if (position < mCompleteHeaderIndex) {
                type = ItemType.AD_ITEM;
            } else {
                if (position == mCompleteHeaderIndex) {
                    type = ItemType.COMPLETE_HEADER;
                } else {
                    if (position < getItemCount() - 1) {
                        type = ItemType.COMPLETED;
                    } else {
                        type = ItemType.FOOTER;
                    }
                }
            }
        } else {
            if (position < getItemCount() - 1) type = ItemType.AD_ITEM;
            else type = ItemType.FOOTER;
        }
        return type;
    }

    /**
     * A banner keeps its seq only while the shown ads and the banners before it reach that row.
     * Banners with seq beyond it are removed from mBannerList, not just skipped.
     */
    private void setBannerAndDone() {
        Iterator<BannerItem> iterator = mBannerList.iterator();
        while (iterator.hasNext()) {
            BannerItem item = iterator.next();
            // The limit counts the banners accepted so far, so each kept banner lets a later one
            // sit one row further down. Example with 2 ads: the limit is 3, so seq 3 is kept as
            // the row after the last ad, and the next banner's limit becomes 4.
            if (item.getSeq() <= mAdList.size() + mBannerIndex.size() + 1) {
                mBannerIndex.add(item.getSeq());
            } else {
                iterator.remove();
            }
        }

        // This is computed after banners are pruned, so only kept banners count. The completed
        // header lands right after the header row, the ads and the banners.
        mCompleteHeaderIndex = mCompleteList.isEmpty() ? 0 : mAdList.size() + mBannerList.size() + 1;
    }

    private void setTotalSize() {
        mTotalSize = (mAdList.size() + mBannerList.size() + mCompleteList.size());
        // Adds one row each for the header and the footer, plus the completed header when
        // completed items exist.
        mTotalSize = mCompleteList.isEmpty() ? mTotalSize + 2 : mTotalSize + 3;
    }

    /**
     * Clamps an index into 0..cnt-1. When cnt is 0, the result is -1.
     */
    protected int checkLimit(int number, int cnt) {
        if (number < 0) return 0;
        if (number >= cnt) return cnt - 1;

        return number;
    }

    // CPS CPI CPA 별 데이터 필터
    protected void filterList(String actionType) {
        // Matching ads are appended to mFiltered, so the caller clears it first. The header total
        // is rebuilt from the matching ads alone.
        int afterPoint = 0;
        for (AdItem item : mFullList) {
            if (item.getAdActionType().equals(actionType)) {
                mFiltered.add(item);
                afterPoint += item.getFrontPointInt();
            }
        }
        // mAdList now refers to mFiltered itself, so clearing mFiltered also empties the shown
        // list until it is refilled.
        mAdList = mFiltered;
        mSavePoint = afterPoint;
    }

    // 리스트 type 별 redraw
    public void filterListData(ListType type) {
        // Cleared first because filterList only appends. For ALL it stays empty, which also lets
        // setData accept new ads again.
        mFiltered.clear();
        switch (type) {
            case ALL:
                mAdList = mFullList;
                mSavePoint = mSavePointFull;
                break;
            case CPA:
                filterList("CPA");
                break;
            case CPI:
                filterList("CPI");
                break;
            case CPS:
                filterList("CPS");
                break;
        }
        // The banners and the completed header follow the shown ads, so they move with the filter.
        mBannerList = new ArrayList<>(mBannerListFull);
        mBannerIndex.clear();
        setBannerAndDone();
        notifyDataSetChanged();
        setTotalSize();
    }

    @Override
    public int getItemCount() {
        return mTotalSize;
    }

    @Override
    public int getItemViewType(int position) {
        switch (getItemType(position)) {
            case HEADER:
                return VIEW_TYPE_HEADER;
            case AD_ITEM:
                return VIEW_TYPE_ITEM;
            case BANNER:
                return VIEW_TYPE_BANNER;
            case COMPLETE_HEADER:
                return VIEW_TYPE_COMPLETED_HEADER;
            case COMPLETED:
                return VIEW_TYPE_COMPLETED;
            default:
                return VIEW_TYPE_FOOTER;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int posIdx;
        switch (getItemType(position)) {
            case HEADER:
                // Adds grouping separators using the default locale, so 12345 becomes 12,345 with
                // a comma separator.
                DecimalFormat formatter = new DecimalFormat("#,###");
                ((AdHeaderHolder) holder).bindHeader(formatter.format(mSavePoint), mPointName);
                break;
            case AD_ITEM:
                // checkLimit keeps the derived index inside mAdList. The same index is also passed
                // to the holder as the ad's position.
                posIdx = checkLimit(getAdIndex(position), mAdList.size());
                ((AdHolder) holder).bindAd(mAdList.get(posIdx), posIdx, mPointName);
                break;
            case BANNER:
                posIdx = checkLimit(getBannerIndex(position), mBannerList.size());
                ((BannerHolder) holder).bindBanner(mBannerList.get(posIdx));
                break;
            case COMPLETE_HEADER:
                // The completed header has no dedicated holder. It is the bare TextView built in
                // onCreateViewHolder and wrapped in CommonHolder.
                TextView tv = (TextView) holder.itemView;
                tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                tv.setText(R.string.completed);
                tv.setTextColor(Color.parseColor("#ffffff"));
                tv.setBackgroundColor(Color.parseColor("#747474"));
                break;
            case COMPLETED:
                // Rows after the completed header map straight into mCompleteList. Example: with
                // the header at 5, position 6 gives index 0.
                posIdx = position - mCompleteHeaderIndex - 1;
                ((CompleteHolder) holder).bindCompleted(mCompleteList.get(posIdx), mPointName);
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // Holders receive mListener and mCsUrl only at creation, so setHolderListener has
                // to run before the list is first laid out.
                View header = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_header, parent, false);
                AdHeaderHolder headerHolder = new AdHeaderHolder(header, mContext, mPointName);
                headerHolder.setListener(mListener, mCsUrl);
                return headerHolder;
            case VIEW_TYPE_ITEM:
                View ad = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad, parent, false);
                AdHolder adHolder = new AdHolder(ad, mContext);
                adHolder.setListener(mListener);
                return adHolder;
            case VIEW_TYPE_BANNER:
                View banner = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_banner, parent, false);
                return new BannerHolder(banner, mContext);
            case VIEW_TYPE_COMPLETED_HEADER:
                TextView tv = new TextView(mContext);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setLayoutParams(params);
                tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                return new CommonHolder(tv);
            case VIEW_TYPE_COMPLETED:
                View completed = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_completed, parent, false);
                CompleteHolder completeHolder = new CompleteHolder(completed, mContext);
                completeHolder.setListener(mListener);
                return completeHolder;
            case VIEW_TYPE_FOOTER:
                View footer = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_footer, parent, false);

                TextView guideEnquiry = footer.findViewById(R.id.guide_enquiry);
                String fullText = mContext.getString(R.string.guide_enquiry, mPointName);

                SpannableStringBuilder span = new SpannableStringBuilder(fullText);
                // The red bold run is five characters long, starting 11 characters past the point
                // name's length. This relies on the guide_enquiry string placing the name at a
                // fixed spot. If the text is shorter than the run's end, setSpan throws.
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")), mPointName.length() + 11, mPointName.length() + 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), mPointName.length() + 11, mPointName.length() + 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                guideEnquiry.setText(span);

                TextView adsync = footer.findViewById(R.id.adsync);
                adsync.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                FooterHolder footerHolder = new FooterHolder(footer);
                footerHolder.setListener(mListener, mCsUrl);
                return footerHolder;
            default:
                return null;
        }
    }

    /**
     * setData does not call notifyDataSetChanged, so the caller has to notify the RecyclerView.
     * mFullList and mBannerListFull are not updated here, so a later filterListData works from the
     * lists given to the constructor.
     */
    public void setData(List<AdItem> adList, List<BannerItem> bannerList, List<CompleteItem> completeList, int savePoint, String pointName) {
        mAdList = mFiltered.isEmpty() ? adList : mFiltered;
        mBannerList = bannerList;
        mCompleteList = completeList;
        mSavePoint = savePoint;
        mPointName = pointName;
        mBannerIndex.clear();
        // setBannerAndDone removes out-of-range banners directly from the caller's bannerList,
        // because that list is stored without a copy.
        setBannerAndDone();
        setTotalSize();
    }

    public void setHolderListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }
}
