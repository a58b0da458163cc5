/*
 * Covers the reports screen reached from the dashboard. A student with one class goes straight to
 * that class's week, shown as records under day headers and a pie chart of positive against
 * negative points. A student with several classes first picks from a list of class names. Tapping
 * a pie slice switches the chart labels to that slice. Other tests check that a reused class row
 * drops a stale icon, that a week runs Monday to Sunday even where the locale starts weeks on
 * Sunday, and that a failed load shows a toast.
 */
package com.quadelin.student.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelin.student.AppTest;
import com.quadelin.student.R;
import com.quadelin.student.controller.StudentClassInfoResponse;
import com.quadelin.student.utils.DateUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ReportsTest extends AppTest {

    /**
     * Logs in, waits for student info so the menu row works, and opens reports.
     */
    private static Activity openReports(String username, String password) {
        Activity dashboard = logIn(username, password);
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        clickMenuRow(dashboard, R.string.check_reports_title);
        return next(dashboard);
    }

    /** The texts of the report list: date headers and award rows, top to bottom. */
    private static List<String> reportTexts(Activity reports) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = reports.findViewById(R.id.reports_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Day headers are plain text views, while award rows are groups that hold their text
            // at child index 1. Reading child 1, or else the view itself, gives the visible texts
            // in list order.
            TextView text = (TextView) ((child instanceof ViewGroup) ? ((ViewGroup) child).getChildAt(1) : child);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Sends a down and an up event 50 ms apart at the same point, in the view's own coordinates,
     * then idles so the tap is handled.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneClassOpensItsWeekWithChartAndRecordsByDay() {
        Activity reports = openReports("alice", "apple123");

        // Records are added to the container after the week loads.
        waitAdvancing("the records", () -> ((ViewGroup) reports.findViewById(R.id.reports_container)).getChildCount() > 0);
        assertEquals("Mrs Baker", text(reports, R.id.reports_title));
        List<String> texts = reportTexts(reports);
        // Two day headers and three awards give five texts, with the later day and its one
        // negative award listed first.
        assertEquals(5, texts.size());
        assertTrue(texts.get(0).startsWith("Tuesday, "));
        assertEquals("-1 Off task", texts.get(1));
        assertTrue(texts.get(2).startsWith("Monday, "));
        assertEquals("+1 Teamwork", texts.get(3));
        assertEquals("+2 Helping others", texts.get(4));

        // 3 positive points of 4
        assertEquals("75%", text(reports, R.id.pie_chart_title));
        assertEquals("positive", text(reports, R.id.pie_chart_subtitle));

        // The first slice starts at 3 o'clock: Teamwork, 1 point of 4
        View chart = reports.findViewById(R.id.pie_chart);
        // Half the width serves as the center on both axes, which treats the chart as square.
        float center = chart.getWidth() / 2f;
        // The point lies half a radius right of the center and 2 px below it, just past the 3
        // o'clock start, inside the first slice. That slice is Teamwork, whose 1 point of 4 gives
        // 25%.
        tap(chart, center + center / 2, center + 2);
        assertEquals("25%", text(reports, R.id.pie_chart_title));
        assertEquals("Teamwork", text(reports, R.id.pie_chart_subtitle2));
    }

    @Test
    public void severalClassesAreListedByNameAndAnEmptyWeekShowsNoReports() {
        Activity reports = openReports("bruno", "banana123");

        ListView list = reports.findViewById(android.R.id.list);
        // With two classes, a list appears instead of a week.
        waitAdvancing("the class list", () -> list.getChildCount() == 2);
        assertEquals("Art", ((TextView) list.getChildAt(0).findViewById(R.id.title_view)).getText().toString());
        assertEquals("Maths", ((TextView) list.getChildAt(1).findViewById(R.id.title_view)).getText().toString());

        // The first class's week has no records, so the empty view shows and the chart container
        // is gone.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("the week", () -> reports.findViewById(R.id.no_reports_view) != null
                && reports.findViewById(R.id.no_reports_view).isShown());
        assertEquals("Mr Lopez", text(reports, R.id.reports_title));
        assertEquals(View.GONE, reports.findViewById(R.id.pie_chart_container).getVisibility());
    }

    @Test
    public void recycledClassRowDropsTheIconOfItsFormerClass() {
        Activity reports = openReports("bruno", "banana123");
        ListView list = reports.findViewById(android.R.id.list);
        waitAdvancing("the class list", () -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        ImageView icon = row.findViewById(R.id.icon_view);
        waitAdvancing("the icon", () -> icon.getDrawable() != null);

        // Rebinding a row that already shows an icon to a class with none must clear the image
        // instead of keeping the old one.
        StudentClassInfoResponse noIcon = new StudentClassInfoResponse();
        noIcon.setSchoolClassName("Music");
        ArrayList<StudentClassInfoResponse> classes = new ArrayList<>(List.of(noIcon));
        // The existing row is passed as the view to reuse, as the list does when recycling rows.
        new SchoolClassAdapter(reports, classes).getView(0, row, list);
        assertNull(icon.getDrawable());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    @SuppressWarnings("unchecked")
    public void weekOfASundayEndsThatSundayWhereWeeksStartOnSunday() throws Exception {
        // The range helper is private, so it is reached by reflection and invoked with a null
        // receiver.
        Method range = DateUtils.class.getDeclaredMethod("getDatesWithRangeRelativeTo", Date.class, int.class, int.class);
        range.setAccessible(true);
        // For a Sunday afternoon and offset 0, the range must start at midnight on the Monday six
        // days earlier. It must end one millisecond before the following midnight, even under a US
        // locale whose weeks begin on Sunday.
        Date sunday = new GregorianCalendar(2026, Calendar.NOVEMBER, 15, 15, 0).getTime();
        Pair<Date, Date> week = (Pair<Date, Date>) range.invoke(null, sunday, Calendar.WEEK_OF_MONTH, 0);
        assertEquals(new GregorianCalendar(2026, Calendar.NOVEMBER, 9).getTime(), week.first);
        assertEquals(new GregorianCalendar(2026, Calendar.NOVEMBER, 16).getTimeInMillis() - 1, week.second.getTime());
    }

    @Test
    public void failedRequestShowsToast() {
        Activity dashboard = logIn("alice", "apple123");
        waitUntil("student info", () -> !dashboard.findViewById(R.id.loading_mask).isShown());
        // The server stops after student info has loaded, so only the reports request fails.
        server.stop();
        clickMenuRow(dashboard, R.string.check_reports_title);
        Activity reports = next(dashboard);

        waitForToast(reports, R.string.could_not_load_student_reports);
    }
}
