/*
 * Binds a list of StudentClassInfoResponse entries to ListView rows, each showing the class name,
 * the teacher name and an icon loaded through the application's shared Picasso instance. getView
 * reuses recycled rows and keeps their child views in a ViewHolder stored as the row's tag, so the
 * findViewById lookups run once per inflated row instead of once per bind.
 */
package com.quadelin.student.reports;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadelin.student.DojoApplication;
import com.quadelin.student.R;
import com.quadelin.student.controller.StudentClassInfoResponse;
import com.quadelin.student.utils.URLUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class SchoolClassAdapter extends BaseAdapter {
    /**
     * Caches a row's child views; it is created and attached as the tag only when a row is
     * inflated, so every recycled row already carries one.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }

    private Context mContext;
    /**
     * Held by reference, not copied, so rows appear in whatever order the caller left the list;
     * SchoolClassListFragment sorts it before passing it in.
     */
    private ArrayList<StudentClassInfoResponse> mSchoolClassInfoArray;

    public SchoolClassAdapter(Context context, ArrayList<StudentClassInfoResponse> array) {
        mContext = context;
        mSchoolClassInfoArray = array;
    }

    @Override
    public int getCount() {
        return mSchoolClassInfoArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mSchoolClassInfoArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so the id handed to click listeners cannot tell rows apart;
        // SchoolClassListFragment looks items up by position instead.
        return 0;
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast requires the root of school_class_row to be a RelativeLayout; convertView is
        // null when no row is available for reuse, which sends control to the inflate branch.
        RelativeLayout view = (RelativeLayout) convertView;
        SchoolClassAdapter.ViewHolder viewHolder;

        if (view == null) {
            view = (RelativeLayout) View.inflate(mContext, R.layout.school_class_row, null);

            viewHolder = new SchoolClassAdapter.ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title_view);
            viewHolder.subtitleView = (TextView) view.findViewById(R.id.subtitle_view);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.icon_view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (SchoolClassAdapter.ViewHolder) view.getTag();
        }

        // Binding runs on new and recycled rows alike, so all three child views are reset here and
        // no text or icon from a row's previous position survives.
        StudentClassInfoResponse schoolClassInfo = mSchoolClassInfoArray.get(position);

        viewHolder.titleView.setText(schoolClassInfo.getSchoolClassName());
        viewHolder.subtitleView.setText(schoolClassInfo.getTeacherName());

        // A null or empty URL after normalization skips the Picasso load. A recycled row then
        // drops the icon, and any load still pending for it, of the class it showed before.
        String iconURL = URLUtils.normalizeURLHttp(schoolClassInfo.getIconUrl());
        Picasso picasso = DojoApplication.getInstance().getPicasso();
        if (iconURL != null && iconURL.length() > 0) {
            picasso.load(iconURL).into(viewHolder.iconView);
        } else {
            picasso.cancelRequest(viewHolder.iconView);
            viewHolder.iconView.setImageDrawable(null);
        }

        return view;
    }
}
