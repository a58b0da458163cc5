/*
 * Shows a student's reports by filling a frame layout with one fragment chosen from the intent
 * extras. With exactly one class it opens StudentReportsDetailFragment directly; with more it
 * shows SchoolClassListFragment, whose tap calls showReportsForSchoolClass. Both fragments are
 * looked up by tag before being created, so one the FragmentManager restored after recreation is
 * reused rather than added again.
 */
package com.quadelin.student.reports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.quadelin.student.BaseActivity;
import com.quadelin.student.R;
import com.quadelin.student.controller.StudentClassInfoResponse;

import java.util.ArrayList;
import java.util.List;

public class StudentReportsActivity extends BaseActivity {
    /**
     * Callers must supply both extras; STUDENT_CLASSES_EXTRA must hold a non-null list.
     */
    public static final String STUDENT_ID_EXTRA = "STUDENT_ID_EXTRA";
    public static final String STUDENT_CLASSES_EXTRA = "STUDENT_CLASSES_EXTRA";

    private static final String SCHOOL_CLASS_REPORTS_FRAGMENT_TAG = "SCHOOL_CLASS_REPORTS_FRAGMENT_TAG";
    private static final String SCHOOL_CLASS_SELECTOR_FRAGMENT_TAG = "SCHOOL_CLASS_SELECTOR_FRAGMENT_TAG";

    private View mContentView;

    private ArrayList<StudentClassInfoResponse> mSchoolClasses;
    private String mStudentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mContentView = View.inflate(this, R.layout.student_reports_frame, null);

        Intent intent = getIntent();

        mStudentId = intent.getStringExtra(STUDENT_ID_EXTRA);
        mSchoolClasses = intent.getParcelableArrayListExtra(STUDENT_CLASSES_EXTRA);

        setContentView(mContentView);

        // With an empty list neither branch runs and the frame stays empty.
        if (mSchoolClasses.size() == 1) {
            showReportsForSchoolClass(mSchoolClasses.get(0));
        } else if (mSchoolClasses.size() > 1) {
            showSchoolClassSelector(mSchoolClasses);
        }
    }

    void showReportsForSchoolClass(StudentClassInfoResponse studentClassInfoResponse) {
        FragmentManager fm = getSupportFragmentManager();
        // If a reports fragment is already attached under this tag, the method returns without
        // showing the class passed in.
        StudentReportsDetailFragment srf = (StudentReportsDetailFragment) fm.findFragmentByTag(SCHOOL_CLASS_REPORTS_FRAGMENT_TAG);
        if (srf == null) {
            srf = new StudentReportsDetailFragment();

            Bundle bundle = new Bundle();
            bundle.putString(StudentReportsDetailFragment.STUDENT_ID_ARG, mStudentId);
            bundle.putParcelable(StudentReportsDetailFragment.SCHOOL_CLASS_INFO_ARG, studentClassInfoResponse);
            srf.setArguments(bundle);

            FragmentTransaction ft = fm.beginTransaction()
                    .replace(R.id.frame, srf, SCHOOL_CLASS_REPORTS_FRAGMENT_TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Only allow going back when another fragment is already shown
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                // Coming from the class list, the list fragment is present, so Back returns to it;
                // when onCreate opens the reports directly, no fragment exists yet and Back leaves
                // the activity.
                ft.addToBackStack(null);
            }

            ft.commit();
        }
    }

    /**
     * The list replaces the frame's content without a back-stack entry, so it is the base screen
     * that Back returns to.
     */
    private void showSchoolClassSelector(ArrayList<StudentClassInfoResponse> schoolClasses) {
        FragmentManager fm = getSupportFragmentManager();
        SchoolClassListFragment slf = (SchoolClassListFragment) fm.findFragmentByTag(SCHOOL_CLASS_SELECTOR_FRAGMENT_TAG);
        // A fragment restored by tag keeps its original arguments, so the list passed in is only
        // used when a new fragment is created.
        if (slf == null) {
            slf = new SchoolClassListFragment();
            Bundle b = new Bundle();
            b.putParcelableArrayList(SchoolClassListFragment.SCHOOL_CLASSES_INFO_ARRAY_ARG, schoolClasses);
            slf.setArguments(b);

            fm.beginTransaction()
                    .replace(R.id.frame, slf, SCHOOL_CLASS_SELECTOR_FRAGMENT_TAG)
                    .commit();
        }
    }
}
