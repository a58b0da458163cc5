/*
 * Shows one student's award records for one school class: a request sent when the view is created
 * returns the records, which are sorted newest first and tallied per behavior into positive and
 * negative groups. Those tallies drive the pie chart, which this fragment feeds as its data
 * source, and the records also fill a list grouped under per-day headers. Slice positions cover
 * positive behaviors first and then negative ones, and getColorForItem, getItemValue and
 * onSliceSelected all use that same split. Only the answer to the request held in
 * mAwardRecordsRequest is applied: an empty result shows the no-reports view and an error shows a
 * toast.
 */
package com.quadelin.student.reports;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.controller.StudentAwardRecordResponse;
import com.quadelin.student.controller.StudentClassInfoResponse;
import com.quadelin.student.controller.StudentController;
import com.quadelin.student.net.GsonRequest;
import com.quadelin.student.utils.DateUtils;
import com.quadelin.student.utils.URLUtils;
import com.quadelin.student.utils.ViewUtils;
import com.quadelin.student.widget.piechart.PieChart;
import com.quadelin.student.widget.piechart.PieChartDataSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class StudentReportsDetailFragment extends Fragment implements PieChartDataSource,
        StudentController.ErrorResponseListener, StudentController.StudentAwardRecordsResponseListener {

    /**
     * Argument key for the student id; onCreate reads it from getArguments() without a null check,
     * so the arguments bundle must be set before the fragment is created.
     */
    final static String STUDENT_ID_ARG = "STUDENT_ID_ARG";

    /**
     * Argument key for the parcelable class info, which supplies the class id for the fetch, the
     * activity title and the teacher name shown as the report title.
     */
    final static String SCHOOL_CLASS_INFO_ARG = "SCHOOL_CLASS_INFO_ARG";

    /**
     * Records sorted newest first by loadAwardRecords; stays null until the first non-empty
     * response arrives.
     */
    private ArrayList<StudentAwardRecordResponse> mAwardRecords;

    private String mStudentId;

    /**
     * Behavior names in the order first met while walking the newest-first records; this order
     * fixes slice positions, positive names first.
     */
    private ArrayList<String> mPositiveBehaviorNames;
    private ArrayList<String> mNegativeBehaviorNames;
    /**
     * mTotalPoints sums the absolute points of every record, while mTotalPositivePoints sums only
     * points above zero; both are denominators or numerators for the centre percentages.
     */
    private int mTotalPositivePoints;
    private int mTotalPoints;

    /**
     * The pending fetch, or null when none is pending; callbacks compare against it by identity so
     * stale answers are dropped.
     */
    private GsonRequest mAwardRecordsRequest;

    /**
     * Three shades per group; slices pick a shade by position modulo 3.
     */
    private int[] mPositiveColors = {0xFF4EC320, 0xFF2EB340, 0xFF1E9520};
    private int[] mNegativeColors = {0xFFFF4B45, 0xFFCF2B25, 0xFFBF2B25};

    /**
     * Per-behavior sum of absolute points, keyed by name and kept in step with the matching name
     * list.
     */
    private HashMap<String, Integer> mPositiveBehaviorCount;
    private HashMap<String, Integer> mNegativeBehaviorCount;

    private StudentClassInfoResponse mSchoolClassInfo;

    private PieChart mPieChart;

    /**
     * This week's start and end dates, used here only to build the date range title.
     */
    private Pair<Date, Date> mDateRange;

    private View mContentView;
    private View mPieChartContainer;
    private LinearLayout mReportsContainer;
    private View mNoReportsView;

    private TextView mReportsTitle;
    private TextView mReportsDateRangeTitle;
    private View mSeparatorView;
    private TextView mPieChartTitle;
    private TextView mPieChartSubtitle;
    private TextView mPieChartSubtitle2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPositiveBehaviorNames = new ArrayList<String>();
        mNegativeBehaviorNames = new ArrayList<String>();
        mPositiveBehaviorCount = new HashMap<String, Integer>();
        mNegativeBehaviorCount = new HashMap<String, Integer>();
        mDateRange = DateUtils.getDatesForThisWeek();

        Bundle arguments = getArguments();

        mStudentId = arguments.getString(STUDENT_ID_ARG);
        mSchoolClassInfo = arguments.getParcelable(SCHOOL_CLASS_INFO_ARG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the activity title is reset to the class name when returning to
        // this fragment.
        getActivity().setTitle(mSchoolClassInfo.getSchoolClassName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.student_reports_fragment, container, false);
        // Views must be bound before fetching, because the response callbacks write to them.
        bindViews();
        initViews();
        fetchReportsFromNetwork();
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling and clearing the field means any callback that still arrives no longer
        // matches and is ignored.
        if (mAwardRecordsRequest != null) {
            mAwardRecordsRequest.cancel();
            mAwardRecordsRequest = null;
        }

        // Turns off the indicator that fetchReportsFromNetwork turned on, in case the request
        // never answered.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    private void fetchReportsFromNetwork() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        DojoApplication application = DojoApplication.getInstance();
        StudentController studentController = application.getStudentController();
        // This fragment is passed both as success and as error listener; each callback turns the
        // progress indicator back off.
        mAwardRecordsRequest =
                studentController.fetchAwardRecords(mStudentId, mSchoolClassInfo.getSchoolClassId(), this, this);
    }

    private void bindViews() {
        mPieChartContainer = mContentView.findViewById(R.id.pie_chart_container);
        mPieChart = (PieChart) mContentView.findViewById(R.id.pie_chart);
        mNoReportsView = mContentView.findViewById(R.id.no_reports_view);
        mReportsContainer = (LinearLayout) mContentView.findViewById(R.id.reports_container);
        mReportsTitle = (TextView) mContentView.findViewById(R.id.reports_title);
        mReportsDateRangeTitle = (TextView) mContentView.findViewById(R.id.reports_date_range);
        mSeparatorView = mContentView.findViewById(R.id.separator);
        mPieChartTitle = (TextView) mContentView.findViewById(R.id.pie_chart_title);
        mPieChartSubtitle = (TextView) mContentView.findViewById(R.id.pie_chart_subtitle);
        mPieChartSubtitle2 = (TextView) mContentView.findViewById(R.id.pie_chart_subtitle2);
    }

    private void initViews() {
        mPieChart.setAnimationDuration(1000);
        mPieChart.setAnimationStartDelay(600);
        mPieChart.setInsetRatio(0.35f);
        mPieChart.setAnimationInterpolator(new AnticipateOvershootInterpolator());

        mReportsTitle.setText(mSchoolClassInfo.getTeacherName());

        // Both ends of this week's range are formatted as day and month and inserted into the
        // reports_date_range string.
        String startDateTitle = DateUtils.getDayMonthDateFormat(mDateRange.first);
        String endDateTitle = DateUtils.getDayMonthDateFormat(mDateRange.second);
        String reportsDateRangeTitle = getString(R.string.reports_date_range, startDateTitle, endDateTitle);
        mReportsDateRangeTitle.setText(reportsDateRangeTitle);
    }

    @Override
    public int getColorForItem(PieChart pieChart, int position) {
        final boolean isLastPosition = position == mPositiveBehaviorNames.size() + mNegativeBehaviorNames.size() - 1;

        // The palette index uses the absolute position, not the offset within its group: with 2
        // positive and 3 negative slices, negative positions 2, 3, 4 take shades 2, 0, 1.
        int[] palette = position < mPositiveBehaviorNames.size() ? mPositiveColors : mNegativeColors;

        int resolvedColor = palette[position % 3];

        // keep the last slice from sharing the first slice's color
        if (position > 0 && isLastPosition && resolvedColor == getColorForItem(pieChart, 0)) {
            // Example: 4 positive slices only. Position 3 maps to index 0, the same color as slice
            // 0, so it steps on to index 1, which its neighbour slice 2 (index 2) does not use.
            // The position > 0 guard stops the call for slice 0 from recursing.
            resolvedColor = palette[(position + 1) % 3];
        }

        return resolvedColor;
    }

    @Override
    public int getItemCount(PieChart pieChart) {
        // Total slice count; zero when no records are loaded, since the lists start empty.
        return mPositiveBehaviorNames.size() + mNegativeBehaviorNames.size();
    }

    @Override
    public float getItemValue(PieChart pieChart, int position) {
        float value = 0f;

        // Values are sums of absolute points, so negative behaviors still give positive slice
        // sizes; a position past the end yields 0.
        if (position < mPositiveBehaviorNames.size()) {
            String name = mPositiveBehaviorNames.get(position);
            value = mPositiveBehaviorCount.get(name);
        } else if (position < mPositiveBehaviorNames.size() + mNegativeBehaviorNames.size()) {
            String name = mNegativeBehaviorNames.get(position - mPositiveBehaviorNames.size());
            value = mNegativeBehaviorCount.get(name);
        }

        return value;
    }

    @Override
    public void onSliceSelected(PieChart pieChart, int slicePosition) {
        // A negative position switches the centre back to the overall positive percentage; a
        // position past the end shows a null name with 0 points.
        if (slicePosition < 0) {
            showPositivePercentage();
        } else {
            int points = 0;
            String behaviorName = null;

            if (slicePosition < mPositiveBehaviorNames.size()) {
                behaviorName = mPositiveBehaviorNames.get(slicePosition);
                points = mPositiveBehaviorCount.get(behaviorName);
            } else if (slicePosition < mPositiveBehaviorNames.size() + mNegativeBehaviorNames.size()) {
                behaviorName = mNegativeBehaviorNames.get(slicePosition - mPositiveBehaviorNames.size());
                points = mNegativeBehaviorCount.get(behaviorName);
            }

            showBehaviorPercentage(behaviorName, points);
        }
    }

    @SuppressWarnings("ResourceType")
    private View makeDateHeader(Date date) {
        TextView textView = new TextView(getActivity());
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(0xFF111111);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        String text = DateUtils.getNamedDayMonthDateFormat(date);
        textView.setText(text);

        textView.setGravity(Gravity.LEFT);

        int padding = ViewUtils.getPixelsInt(getActivity(), 4);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private LinearLayout.LayoutParams makeLayoutParamsForDateHeader() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        int hMargin = ViewUtils.getPixelsInt(getActivity(), 16);
        int vMargin = ViewUtils.getPixelsInt(getActivity(), 12);
        // Top margin is twice the vertical margin and bottom a third of it (integer division),
        // leaving more space above a day than below it.
        lp.setMargins(hMargin, vMargin * 2, hMargin, vMargin / 3);
        return lp;
    }

    private void insertDateHeader(LinearLayout linearLayout, Date date) {
        View dateHeaderView = makeDateHeader(date);
        LinearLayout.LayoutParams lp = makeLayoutParamsForDateHeader();
        linearLayout.addView(dateHeaderView, lp);
    }

    @SuppressWarnings("ResourceType")
    private View makeAwardRecordView(StudentAwardRecordResponse awardRecordResponse) {
        int imageSize = ViewUtils.getPixelsInt(getActivity(), 40);

        ImageView awardIconImageView = new ImageView(getActivity());
        awardIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String awardIconUrl = awardRecordResponse.getAwardIconUrl();
        // The icon URL is normalized before Picasso loads it into the image view asynchronously.
        awardIconUrl = URLUtils.normalizeURLHttp(awardIconUrl);

        Picasso picasso = DojoApplication.getInstance().getPicasso();
        picasso.load(awardIconUrl).into(awardIconImageView);

        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(imageSize, imageSize);

        int recordPoints = awardRecordResponse.getPoints();
        // Only positive points get a plus sign: 5 gives "+5", -2 gives "-2" and 0 gives "0".
        String numPointsString = String.format(recordPoints > 0 ? "+%d" : "%d", recordPoints);

        String text = getString(R.string.award_label, numPointsString, awardRecordResponse.getName());
        TextView labelTextView = new TextView(getActivity());
        labelTextView.setBackgroundColor(Color.WHITE);
        labelTextView.setTextColor(0xFF444444);
        labelTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        labelTextView.setText(text);

        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        labelLp.gravity = Gravity.CENTER_VERTICAL;
        // The left margin separates the label from the fixed-size icon in the horizontal row.
        labelLp.leftMargin = ViewUtils.getPixelsInt(getActivity(), 8);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        linearLayout.addView(awardIconImageView, iconLp);
        linearLayout.addView(labelTextView, labelLp);

        return linearLayout;
    }

    private LinearLayout.LayoutParams makeLayoutParamsForAwardRecordView() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        int hMargin = ViewUtils.getPixelsInt(getActivity(), 32);
        int vMargin = ViewUtils.getPixelsInt(getActivity(), 4);
        lp.setMargins(hMargin, vMargin * 2, hMargin, vMargin);
        return lp;
    }

    private void insertAwardRecord(LinearLayout linearLayout, StudentAwardRecordResponse awardRecordResponse) {
        View awardRecordView = makeAwardRecordView(awardRecordResponse);
        LinearLayout.LayoutParams lp = makeLayoutParamsForAwardRecordView();
        linearLayout.addView(awardRecordView, lp);
    }

    private void populateReportsContainer() {
        // Cleared first so repeated loads don't stack duplicate rows.
        mReportsContainer.removeAllViews();

        // Returns early so the get(0) below never runs on an empty list.
        if (mAwardRecords.size() == 0) {
            return;
        }

        // The first record always gets a header; later ones get a new header only when their day
        // differs from the previous record's. Because records are sorted by date, same-day records
        // are adjacent: Mon 10:00, Mon 09:00, Sun give headers Mon and Sun.
        Date currentDate = mAwardRecords.get(0).getDate();

        insertDateHeader(mReportsContainer, currentDate);

        int maxRecords = mAwardRecords.size();

        for (int i = 0; i < maxRecords; ++i) {
            StudentAwardRecordResponse awardRecordResponse = mAwardRecords.get(i);
            Date awardRecordDate = awardRecordResponse.getDate();

            if (DateUtils.compareDatesForEqualDay(currentDate, awardRecordDate) != 0) {
                insertDateHeader(mReportsContainer, awardRecordDate);
            }

            insertAwardRecord(mReportsContainer, awardRecordResponse);

            currentDate = awardRecordDate;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void animateAlpha(final View view, final boolean isVisible) {
        // Before Jelly Bean only visibility is switched, with no fade, since withEndAction needs
        // that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final float from = isVisible ? 0f : 1f;
            final float to = isVisible ? 1f : 0f;
            boolean wasVisible = view.getVisibility() == View.VISIBLE;

            // Skips the animation when the view already sits at the target alpha and its
            // visibility already matches.
            if (view.getAlpha() == to && isVisible == wasVisible) {
                view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            } else {
                // Otherwise the fade starts from the opposite alpha with the view visible, and the
                // end action sets INVISIBLE rather than GONE so the layout keeps its space.
                view.setAlpha(from);
                view.setVisibility(View.VISIBLE);

                ViewPropertyAnimator viewPropertyAnimator = view.animate();

                if (viewPropertyAnimator != null) {
                    // Fade-ins wait 300 ms, the length of a fade-out, so a label appears only
                    // after its partner has faded away.
                    viewPropertyAnimator.alpha(to).setDuration(300).setStartDelay(isVisible ? 300 : 0).withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                    ).start();
                } else {
                    view.setAlpha(to);
                    view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        } else {
            view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showPositivePercentage() {
        animateAlpha(mPieChartTitle, true);
        animateAlpha(mPieChartSubtitle, true);
        animateAlpha(mPieChartSubtitle2, false);

        // The int cast truncates: 7 positive out of 9 total is 77.7, shown as 77%. If every record
        // had 0 points, 0/0 gives NaN in float and the cast yields 0.
        int positivePointsPercentage = (int) (((float) mTotalPositivePoints / mTotalPoints) * 100f);
        mPieChartTitle.setText(String.format("%d%%", positivePointsPercentage));
        mPieChartSubtitle.setText(R.string.percentage_positive);
    }

    private void showBehaviorPercentage(String behaviorName, int behaviorPoints) {
        animateAlpha(mPieChartTitle, true);
        animateAlpha(mPieChartSubtitle, false);
        animateAlpha(mPieChartSubtitle2, true);

        // Uses the same truncating formula, with the behavior's summed absolute points over all
        // points.
        int behaviorPointsPercentage = (int) (((float) behaviorPoints / mTotalPoints) * 100f);
        mPieChartTitle.setText(String.format("%d%%", behaviorPointsPercentage));
        mPieChartSubtitle2.setText(behaviorName);
    }

    private void loadAwardRecords(ArrayList<StudentAwardRecordResponse> awardRecordResponses) {
        mSeparatorView.setVisibility(View.VISIBLE);
        mNoReportsView.setVisibility(View.GONE);
        mPieChartContainer.setVisibility(View.VISIBLE);
        mReportsContainer.setVisibility(View.VISIBLE);

        // Sorts the caller's list in place, newest date first, by reversing the comparison.
        Collections.sort(awardRecordResponses, new Comparator<StudentAwardRecordResponse>() {
            @Override
            public int compare(StudentAwardRecordResponse lhs, StudentAwardRecordResponse rhs) {
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });

        mAwardRecords = awardRecordResponses;

        // Tallies are reset so a reload does not add onto the previous results.
        mTotalPositivePoints = 0;
        mTotalPoints = 0;
        mPositiveBehaviorNames.clear();
        mNegativeBehaviorNames.clear();
        mPositiveBehaviorCount.clear();
        mNegativeBehaviorCount.clear();

        int maxRecords = mAwardRecords.size();

        for (int i = 0; i < maxRecords; ++i) {
            StudentAwardRecordResponse awardRecordResponse = mAwardRecords.get(i);
            String behaviorName = awardRecordResponse.getName();
            int points = awardRecordResponse.getPoints();

            // Points above zero go to the positive group; zero and negative points go to the
            // negative group.
            ArrayList<String> behaviorNames = points > 0 ? mPositiveBehaviorNames : mNegativeBehaviorNames;
            HashMap<String, Integer> behaviorCounts = points > 0 ? mPositiveBehaviorCount : mNegativeBehaviorCount;

            // The first sighting appends the name, so names follow newest-first order. Example:
            // A(+2), B(-1), A(+3) give positive [A]=5, negative [B]=1, total 6, positive total 5.
            if (behaviorNames.indexOf(behaviorName) < 0) {
                behaviorNames.add(behaviorName);
                behaviorCounts.put(behaviorName, 0);
            }

            int behaviorCount = behaviorCounts.get(behaviorName);
            behaviorCounts.put(behaviorName, behaviorCount + Math.abs(points));

            mTotalPoints += Math.abs(points);

            if (points > 0) {
                mTotalPositivePoints += points;
            }
        }

        // The list is built before the chart adapter is set and the centre text is shown, all from
        // the tallies computed above.
        populateReportsContainer();
        mPieChart.setAdapter(null);
        mPieChart.setAdapter(this);
        // The centre starts on the overall positive share until a slice is selected.
        showPositivePercentage();
    }

    /**
     * Empty state: the chart and list are hidden and the chart loses its data source so it stops
     * reading the stale tallies.
     */
    private void showNoReportsView() {
        mNoReportsView.setVisibility(View.VISIBLE);
        mPieChartContainer.setVisibility(View.GONE);
        mPieChart.setAdapter(null);
        mReportsContainer.removeAllViews();
        mReportsContainer.setVisibility(View.GONE);
        mSeparatorView.setVisibility(View.GONE);
    }

    @Override
    public void onStudentAwardRecordsResponse(GsonRequest gsonRequest,
            ArrayList<StudentAwardRecordResponse> awardRecordResponses) {
        // Only the currently pending request is applied; answers to cancelled or replaced requests
        // are ignored.
        if (gsonRequest == mAwardRecordsRequest) {
            mAwardRecordsRequest = null;
            getActivity().setProgressBarIndeterminateVisibility(false);
            // An empty response never reaches loadAwardRecords, so the chart is only given data
            // when at least one record exists.
            if (awardRecordResponses.size() > 0) {
                loadAwardRecords(awardRecordResponses);
            } else {
                showNoReportsView();
            }
        }
    }

    @Override
    public void onErrorResponse(GsonRequest gsonRequest, VolleyError volleyError) {
        if (gsonRequest == mAwardRecordsRequest) {
            mAwardRecordsRequest = null;
            getActivity().setProgressBarIndeterminateVisibility(false);
            // On error the current views stay as they are and only a long toast is shown.
            Toast.makeText(getActivity(), R.string.could_not_load_student_reports, Toast.LENGTH_LONG).show();
        }
    }
}
