/*
 * Sizes a RelativeLayout to the largest rectangle with the ratio ratio_width:ratio_height that
 * fits inside the size its parent offers, then measures the children against that exact size. With
 * ratio_only_height set, only the height follows the ratio and the width takes all the offered
 * width.
 */
package com.quadelin.student.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quadelin.student.R;

public class RatioRelativeLayout extends RelativeLayout {
	
	private float mProtoWidth;
	private float mProtoHeight;
	private boolean mOnlyHeight;
	
	public RatioRelativeLayout(Context context) {
		super(context);
		// Built from code, the layout defaults to a 1:1 ratio with mOnlyHeight false.
		mProtoWidth = 1;
		mProtoHeight = 1;
	}
	
	public RatioRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[] {
			R.attr.ratio_width, R.attr.ratio_height, R.attr.ratio_only_height
		});
		
		// Absent ratio attributes default to 1, so a missing pair gives a square.
		mProtoWidth = ta.getInteger(0, 1);
		mProtoHeight = ta.getInteger(1, 1);
		mOnlyHeight = ta.getBoolean(2, false);
		
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An unspecified height, as in a scrolling parent, sets no bound: the width decides.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = Integer.MAX_VALUE;
		int calcWidth = width;
		int calcHeight = height;
		int resultWidth;
		int resultHeight;

		// The first guess derives the longer side from the shorter one: with 16:9 and 1000x300
		// offered, calcWidth = 300*16/9 = 533.
		if(width > height) {
			calcWidth = (int) (calcHeight * mProtoWidth / mProtoHeight);
		} else {
			calcHeight = (int) (calcWidth * mProtoHeight / mProtoWidth);
		}

		// If the guess overflows the width, both sides shrink by the same factor so the ratio is
		// kept.
		if(calcWidth > width) {
			float ratio = calcWidth / (float) width;

			calcWidth = width;
			calcHeight = (int) (calcHeight / ratio);
		}
		// Example with 1:2 and 300x400 offered: calcHeight = 600 > 400, ratio 1.5, giving 200x400.
		if (calcHeight > height) {
			float ratio = calcHeight / (float) height;

			calcWidth = (int) (calcWidth / ratio);
			calcHeight = height;
		}

		resultWidth = calcWidth;
		resultHeight = calcHeight;
		
		// In the example above this reports 300x400 instead of 200x400.
		if(mOnlyHeight) resultWidth = width;

		super.onMeasure(
			MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY)
		);
	}
}
