/*
 * Shows a user's SAT practice status. After the view is built, initData loads the event for
 * mChannelId, reads its commentSource id, fetches that comment list and keeps it in
 * mCommentListData. lookupDaysOrType filters the list by a time window and a section code, refills
 * the rows of the RecyclerView, and drives three animated circular bars: bar1 from distinct active
 * days, and bar2 and bar3 from the share of comments whose ReferenceID is 1 and its remainder. Two
 * bottom popups change mDays and mSectionType and rerun the same filter on the stored full list,
 * dimming the window while either is open.
 */
package com.garmeren.module.sat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.CircleProgressBar;
import com.garmeren.android.widget.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SatUserStatusFragment extends Fragment {
    private Long mChannelId;
    private String mTitle;
    private int mType;
    private Long mChatId;
    private FontTextView btnDays;
    private FontTextView btnType;
    private SatStsatusPopupWindow mPopupWindowdays;
    private SatStsatusTypePopupWindow mPopupWindowtype;
    private RecyclerView recycleActivities;

    private SatCommentAdapter satCommentAdapter;
    /**
     * Full fetched list, kept unfiltered so that each popup choice can be filtered again from the
     * complete data rather than from an earlier result.
     */
    private List<Comment> mCommentListData = new ArrayList<>();
    /**
     * Filtered rows handed to the adapter at creation; lookupDaysOrType refills this same list
     * object in place and then calls notifyDataSetChanged.
     */
    private List<Comment> mCommentadapterData = new ArrayList<>();
    private CircleProgressBar bar1;
    private CircleProgressBar bar2;
    private CircleProgressBar bar3;
    /**
     * Distinct yyyy-MM-dd strings of active days, cleared and rebuilt on each getStudyTime call.
     */
    private List<String> datesString = new ArrayList<>();

    /**
     * Current time window in days; only 7, 30 or 90 are set by the days popup.
     */
    private int mDays = 7;
    private int mSectionType = -1;   //-1：全部  0:writing and language  1:Reading   2:MathWithCalculator  3:MathWithOutCalculator
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";
    private FontTextView tvNohave;
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sat_userstatus, container, false);
        btnDays = (FontTextView) rootView.findViewById(R.id.btn_days);
        btnType = (FontTextView) rootView.findViewById(R.id.btn_index);

        recycleActivities = (RecyclerView) rootView.findViewById(R.id.recycle_activities);
        // Nested scrolling is turned off and FullyLinearLayoutManager measures every row, so the
        // list takes the full height of its content.
        recycleActivities.setNestedScrollingEnabled(false);
        recycleActivities.setFocusable(false);
        recycleActivities.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        satCommentAdapter = new SatCommentAdapter(mCommentadapterData, getContext());
        recycleActivities.setAdapter(satCommentAdapter);

        bar1 = (CircleProgressBar) rootView.findViewById(R.id.progress_bar_view);
        bar2 = (CircleProgressBar) rootView.findViewById(R.id.progress_bar_view_2);
        bar3 = (CircleProgressBar) rootView.findViewById(R.id.progress_bar_view_3);
        tvNohave = (FontTextView) rootView.findViewById(R.id.tv_nohave);
        mPopupWindowdays = new SatStsatusPopupWindow(getActivity());
        mPopupWindowtype = new SatStsatusTypePopupWindow(getActivity());
        mPopupWindowtype.setOnItemClickListener(new SatStsatusTypePopupWindow.OnItemClickListener() {
            @Override
            public void setOnItemClick(String tag) {
                btnType.setText(tag);
                // Tags are matched without regard to case; a tag matching none of these keeps the
                // previous mSectionType, but the button text still changes to it.
                if (tag.equalsIgnoreCase(SECTION_READING)) {
                    mSectionType = 1;
                } else if (tag.equalsIgnoreCase(Math_with_Calculator)) {
                    mSectionType = 2;
                } else if (tag.equalsIgnoreCase(Math_without_Calculator)) {
                    mSectionType = 3;
                } else if (tag.equalsIgnoreCase(SECTION_WRITING_AND_LANGUAGE)) {
                    mSectionType = 0;
                } else if (tag.equalsIgnoreCase("All")) {
                    mSectionType = -1;
                }
                // Filtering restarts from mCommentListData, so switching from Reading back to All
                // restores the rows that Reading removed.
                lookupDaysOrType(mCommentListData, mDays, mSectionType);
                mPopupWindowtype.dismiss();
            }
        });
        mPopupWindowtype.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the window alpha that was lowered to 0.5 when the popup opened.
                backgroundAlpha(getActivity(), 1);
            }
        });
        mPopupWindowdays.setOnItemClickListener(new SatStsatusPopupWindow.OnItemClickListener() {
            @Override
            public void setOnItemClick(String tag) {
                // The label is set before the tag is checked, so a tag other than 7, 30 or 90
                // changes the text while mDays keeps its old value.
                btnDays.setText("Last " + tag + " days");
                if (tag.equalsIgnoreCase("7")) {
                    mDays = 7;
                } else if (tag.equalsIgnoreCase("30")) {
                    mDays = 30;
                } else if (tag.equalsIgnoreCase("90")) {
                    mDays = 90;
                }
                lookupDaysOrType(mCommentListData, mDays, mSectionType);
                mPopupWindowdays.dismiss();
            }
        });
        mPopupWindowdays.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(getActivity(), 1);
            }
        });
        btnDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both popups are anchored to the bottom centre of the fragment's root view and
                // dim the whole activity window while shown.
                mPopupWindowdays.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                backgroundAlpha(getActivity(), 0.5f);
            }
        });
        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindowtype.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                backgroundAlpha(getActivity(), 0.5f);
            }
        });
        initData();
        return rootView;
    }

    private void initData() {
        // Two chained requests: the event supplies commentSource, and only a non-empty value leads
        // to the comment fetch. Long.valueOf throws NumberFormatException if that value is not a
        // whole number.
        EventProxy.getInstance().getEvent(mChannelId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (!TextUtils.isEmpty(event.getTransferInfo("commentSource"))) {
                    Long id = Long.valueOf(event.getTransferInfo("commentSource"));
                    CommentProxy.getInstance().getList(id, null, 6, null, true, null, null, new CommentListCallback() {
                        @Override
                        public void callback(final List<Comment> comments) {
                            if (ret == 1&&getActivity()!=null) {
                                // View and adapter updates are posted to the UI thread; the
                                // getActivity() check skips them once the fragment is detached.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (comments != null) {
                                            mCommentListData.clear();
                                            mCommentListData.addAll(comments);
                                            // The literals 7 and -1 match the initial values of
                                            // mDays and mSectionType, so the first view shows the
                                            // last 7 days across all sections.
                                            lookupDaysOrType(comments, 7, -1);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fields are set directly on the new instance; mChannelId selects the event that initData
     * loads.
     */
    public static SatUserStatusFragment newInstance(Long channelId, String title, int type) {
        SatUserStatusFragment fragment = new SatUserStatusFragment();
        fragment.mChannelId = channelId;
        fragment.mTitle = title;
        fragment.mType = type;
        return fragment;
    }

    /**
     * Sets the alpha of the activity's window and adds FLAG_DIM_BEHIND; it is called with 0.5 when
     * a popup opens and with 1 when it closes.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    private void setAnimation(final ProgressBar view, int progress) {
        // Each call animates from 0 up to progress over 1000 ms, so a bar refills from empty
        // whenever the filter changes.
        ValueAnimator animator = ValueAnimator.ofInt(0, progress).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                view.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Keeps only comments whose AccountID equals the configured ACCOUNT_ID, comparing by long
     * value.
     */
    public List<Comment> lookupPerson(List<Comment> dataList) {
        List<Comment> comments = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                comments.add(dataList.get(i));
            }
        }
        return comments;
    }

    /**
     * A comment passes the time filter when its CreateTime, read as epoch milliseconds, falls
     * after getDays(days). A type other than -1 then keeps only comments whose PhotoID equals the
     * section code.
     */
    public List<Comment> lookupDaysOrType(List<Comment> dataList, int days, int type) {
        List<Comment> comments = new ArrayList<>();
        List<Comment> commentList = new ArrayList<>();
        comments.clear();
        commentList.clear();
        Date day = getDays("1", days);
        for (int j = 0; j < dataList.size(); j++) {
            Comment comment = dataList.get(j);
            if (longToDate(comment.CreateTime).after(day)) {
                comments.add(comment);
            }
        }
        if (type != -1) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).PhotoID.intValue() == type) {
                    commentList.add(comments.get(i));
                }
            }
        } else {
            commentList.addAll(comments);
        }
        mCommentadapterData.clear();
        mCommentadapterData.addAll(commentList);
        satCommentAdapter.notifyDataSetChanged();
        // Study time receives the list filtered by time only, so bar1 ignores the section choice,
        // while the rate bars use the section-filtered list.
        getStudyTime(comments, days);
        getCorrectRate(commentList);
        return commentList;
    }

    public void getStudyTime(List<Comment> dataList, int days) {
        List<Comment> commentList = new ArrayList<>();
        commentList.clear();
        datesString.clear();
        // Each comment maps to a calendar day in the default time zone; several comments on one
        // day count once.
        for (int i = 0; i < dataList.size(); i++) {
            Comment comment = dataList.get(i);
            String dateString = longToString(comment.CreateTime);
            if (!datesString.contains(dateString)) {
                datesString.add(dateString);
            }
        }
        // share of days in the period with at least one comment
        if (datesString.size() == 0) {
            setAnimation(bar1, 0);
        } else {
            // Integer percentage, rounded down: 3 active days in a 7-day window gives 3 * 100 / 7
            // = 42.
            setAnimation(bar1, datesString.size() * 100 / days);
        }
    }

    public void getErrorRate(List<Comment> dataList) {
    }

    public void getCorrectRate(List<Comment> dataList) {
        List<Comment> commentList = new ArrayList<>();
        commentList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            Comment comment = dataList.get(i);
            // Only comments with ReferenceID equal to 1 count toward bar2.
            if (comment.ReferenceID == 1) {
                commentList.add(comment);
            }
        }
        // An empty list empties both bars and shows tvNohave, so no division by zero is reached.
        if (dataList.size() == 0) {
            setAnimation(bar2, 0);
            setAnimation(bar3, 0);
            tvNohave.setVisibility(View.VISIBLE);
        } else {
            // Rounded down, and bar3 takes the remainder so the two bars sum to 100: 3 of 8
            // comments gives 300 / 8 = 37 and 63.
            int correctRate = commentList.size() * 100 / dataList.size();
            setAnimation(bar2, correctRate);
            setAnimation(bar3, 100 - correctRate);
            tvNohave.setVisibility(View.GONE);
        }
    }

    private Date stringToDate(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dateParse = null;
        try {
            dateParse = format.parse((String) time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateParse;
    }

    /**
     * CreateTime is taken as milliseconds since the epoch.
     */
    private Date longToDate(Long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dateParse = new Date(time);
        return dateParse;
    }

    private String longToString(long time) {
        Date date = longToDate(time);
        String dateString = dateToString(date);
        return dateString;
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default locale and time zone.
     */
    private String dateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String s = format.format(date);
        return s;
    }

    /**
     * Returns the current moment minus daysType days, with the time of day kept: at 15:00, a value
     * of 7 gives 15:00 seven days earlier, so a comment from earlier that morning is left out.
     */
    public Date getDays(String dateString, int daysType) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dateParse = new Date(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.setTime(dateParse);
        c.add(Calendar.DAY_OF_MONTH, -daysType);
        Date daytime = c.getTime();
        String dateaftertime = format.format(daytime);
        System.out.println("过去" + daysType + "天：" + daysType);
        return daytime;
    }

    /**
     * Measures every adapter item itself, so the RecyclerView reports the combined size of all
     * rows instead of a size limited by the parent.
     */
    public class FullyLinearLayoutManager extends LinearLayoutManager {

        private final String TAG = FullyLinearLayoutManager.class.getSimpleName();
        /**
         * Scratch array that measureScrapChild fills with width and height including margins; it
         * is reused for each item.
         */
        private int[] mMeasuredDimension = new int[2];

        public FullyLinearLayoutManager(Context context) {
            super(context);
        }

        public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);

            Log.i(TAG, "onMeasure called. \nwidthMode " + widthMode + " \nheightMode " +
                    heightSpec + " \nwidthSize " + widthSize + " \nheightSize " + heightSize +
                    " \ngetItemCount() " + getItemCount());

            int width = 0;
            int height = 0;
            for (int i = 0; i < getItemCount(); i++) {

                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);

                // Sizes add up along the orientation; the cross-axis size is taken from the first
                // item only.
                if (getOrientation() == HORIZONTAL) {
                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }


            // Under EXACTLY the size given by the parent replaces the summed size; in the other
            // modes the summed size stays. The empty cases after EXACTLY fall through without
            // effect.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }


            // With no items and no EXACTLY spec, this sets a measured size of 0 by 0.
            setMeasuredDimension(width, height);
        }

        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                       int heightSpec, int[] measuredDimension) {

            try {
                // Each view is bound for measuring, then passed back to the recycler so that
                // layout can reuse it.
                View view = recycler.getViewForPosition(position);
                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Child specs take away the manager's padding and honour the row's own width
                    // and height LayoutParams.
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height);
                    view.measure(childWidthSpec, childHeightSpec);
                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

            }
        }
    }
}
