/*
 * Robolectric tests that build two custom views from the application context and check the sizes
 * they choose in measure(), with no window or parent attached.
 */
package com.quadelin.student.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.quadelin.student.AppTest;
import com.quadelin.student.widget.piechart.PieChart;
import com.quadelin.student.widget.piechart.PieChartDataSource;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WidgetTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ratioLayoutInAScrollingParentTakesItsHeightFromItsWidth() {
        RatioRelativeLayout layout = new RatioRelativeLayout(context);
        // The width is fixed at 300 and the height spec is UNSPECIFIED, as a scrolling parent
        // would give, so the asserts expect the height to copy the width and give 300 by 300.
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
    }

    @Test
    public void pieChartOutlivesItsDataMidAnimationAndStaysRoundInATallSpace() {
        PieChart chart = new PieChart(context);
        chart.setAdapter(new PieChartDataSource() {
            public int getItemCount(PieChart pieChart) { return 2; }
            public int getColorForItem(PieChart pieChart, int index) { return 0xff00aa00; }
            public float getItemValue(PieChart pieChart, int index) { return index + 1; }
            public void onSliceSelected(PieChart pieChart, int index) { }
        });
        // Clearing the adapter right after setting one checks that work queued on the main looper
        // still runs without error once the data is gone.
        chart.setAdapter(null);
        // The animation that was running would end here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The width is exactly 200 and the height may be at most 400, so the expected height of
        // 200 means the chart keeps to the smaller side.
        chart.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(200, chart.getMeasuredHeight());
    }
}
