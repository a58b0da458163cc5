/*
 * Reads the class list from its arguments, sorts it by class name in place and hands it to a
 * SchoolClassAdapter. A tap looks the entry up by position and passes it to the hosting
 * StudentReportsActivity.
 */
package com.quadelin.student.reports;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quadelin.student.R;
import com.quadelin.student.controller.StudentClassInfoResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of all the school classes, sorted by name. Selecting one shows its reports.
 */
public class SchoolClassListFragment extends ListFragment {

    /**
     * StudentReportsActivity stores the class list under this key before attaching the fragment.
     */
    static final String SCHOOL_CLASSES_INFO_ARRAY_ARG = "SCHOOL_CLASSES_INFO_ARRAY_ARG";
    private ListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set before onCreate; without them, or without the list, this or
        // the sort below throws.
        ArrayList<StudentClassInfoResponse> schoolClassInfoArray = getArguments().getParcelableArrayList(SCHOOL_CLASSES_INFO_ARRAY_ARG);
        // String.compareTo is case-sensitive, so upper case sorts first: "Math", "biology", "Art"
        // become "Art", "Math", "biology". A null class name throws.
        Collections.sort(schoolClassInfoArray, new Comparator<StudentClassInfoResponse>() {
            @Override
            public int compare(StudentClassInfoResponse o1, StudentClassInfoResponse o2) {
                return o1.getSchoolClassName().compareTo(o2.getSchoolClassName());
            }
        });

        mListAdapter = new SchoolClassAdapter(getActivity(), schoolClassInfoArray);
        setListAdapter(mListAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so the title comes back when the user returns here from a reports
        // fragment on the back stack.
        getActivity().setTitle(R.string.reports_activity_label);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        StudentClassInfoResponse schoolClassInfo = (StudentClassInfoResponse) mListAdapter.getItem(position);
        // The cast requires the host to be StudentReportsActivity; any other activity throws
        // ClassCastException.
        StudentReportsActivity reportsActivity = (StudentReportsActivity) getActivity();
        reportsActivity.showReportsForSchoolClass(schoolClassInfo);
    }
}
