/*
 * Draws a ring chart from a PieChartDataSource. reload() pulls the item count, colours and values,
 * turns the values into percentages that add up to 100, and starts an animator that moves every
 * slice from its stored start and sweep angles to its new ones; onDraw interpolates by the
 * animator's fraction and then covers the centre with a disc in the background colour. Taps reach
 * the click wrapper installed in init, which hit-tests by angle and toggles a selected slice that
 * is redrawn with a patterned fill and outline fading in. Nothing but the background colour shows
 * until setAdapter or reload has supplied data.
 */
package com.quadelin.student.widget.piechart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.quadelin.student.utils.ViewUtils;

public class PieChart extends View {

	private PieChartDataSource mDataSource;
	
	private Paint mFillPaint;
	private Paint mEmptyPaint;
	private Paint mSelectedSliceFillPaint;
	private Paint mSelectedSliceStrokePaint;
	
	private ValueAnimator mSelectedSlicePaintAnimator;
	
	/**
	 * Only checked for null in onDraw, which asks the data source for each colour on every frame.
	 */
	private int[] mItemColors;
	/**
	 * Each item's share of the total in percent.
	 */
	private float[] mItemPercentages;
	
	/**
	 * Angles each slice animates from; the animator's end listener overwrites them with the
	 * reached targets.
	 */
	private float[] mStartAngles;
	private float[] mSweepAngles;
	
	private ValueAnimator mAnimator;
	
	/**
	 * Last touch position, stored on every touch event because onClick gets no coordinates; a
	 * click fires on the up event, so these hold where the finger lifted.
	 */
	private float mTouchDownX;
	private float mTouchDownY;
	
	/**
	 * -1 when no slice is selected.
	 */
	private int mSelectedSliceIndex;
	private int mBackgroundColor;
	/**
	 * Both hold the squared size, which the hit test uses to find the centre.
	 */
	private int mMeasuredWidth;
	private int mMeasuredHeight;
	
	private int mAnimationDuration;
	private int mAnimationStartDelay;
	private TimeInterpolator mAnimationInterpolator;
	/**
	 * Share of the radius the inner disc leaves as ring: with 0.25 and a 400 px chart, each side
	 * is inset by 50 px, leaving a 300 px disc and a 50 px ring.
	 */
	private float mInsetRatio;

	private RectF mRect;
	private RectF mInnerRect;
	
	public PieChart(Context context) {
		super(context);
		init();
	}
	
	public PieChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		int[] attrsArray = new int[] {
			    android.R.attr.background
			};
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, attrsArray);
		
		// The android:background colour, with a fixed fallback when the attribute is absent; with
		// the one-argument constructor this stays 0 until setBackgroundColor.
		mBackgroundColor = ta.getColor(0, 0xFF003344);
		ta.recycle();
			
		init();
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Keeps the centre disc and both selection paints in step with the view background, so the
		// hole blends into it.
		mBackgroundColor = color;
		mEmptyPaint.setColor(color);
		mSelectedSliceStrokePaint.setColor(color);
		mSelectedSliceFillPaint.setColor(color);
		super.setBackgroundColor(color);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchDownX = event.getX();
		mTouchDownY = event.getY();
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// Every listener, including the null one from init, is wrapped; taps before any data is
		// loaded do nothing, and the data source hears the new index, -1 on deselect, before the
		// caller's listener runs.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
		    	if(mItemPercentages != null) {
		    		calculateSelectedSliceIndex(mTouchDownX, mTouchDownY);
		    		
		    		// Dropping the old fade animator makes the next onDraw start a new fade for
		    		// this selection.
		    		mSelectedSlicePaintAnimator = null;
		    		
		    		if(mDataSource != null) 
		    			mDataSource.onSliceSelected(PieChart.this, mSelectedSliceIndex);
		    		
		    		if(listener != null) 
		    			listener.onClick(view);
		    		
		    		invalidate();
		    	}
		    }
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mItemPercentages != null && mItemColors != null) {
			// startAngle follows the drawn slices while desiredStartAngle adds up the target
			// angles, so each slice's start can move toward where it should end.
			float startAngle = 0;
			float desiredStartAngle = 0;
			float sweepAngle = 0;
			float selectedStartAngle = 0;
			float selectedSweepAngle = 0;

			for (int i = 0; i < mItemPercentages.length; i++) {
				mFillPaint.setColor(mDataSource.getColorForItem(this, i));

				if(canAnimate()) {
					float fraction = getPieChartAnimatorFraction();
					
					// Example: old start 0 and sweep 0, target start 90 and sweep 180, fraction
					// 0.5 gives start 45 and sweep 90.
					float startAngleDif = desiredStartAngle - mStartAngles[i];
					startAngle = mStartAngles[i] + startAngleDif * fraction;
					
					float desiredSweepAngle = percentageToDegrees(mItemPercentages[i]);
					float sweepAngleDif = desiredSweepAngle - mSweepAngles[i];
					sweepAngle = mSweepAngles[i] + sweepAngleDif * fraction;
				} else {
					sweepAngle = percentageToDegrees(mItemPercentages[i]);
				}
				
				canvas.drawArc(mRect, startAngle, sweepAngle, true, mFillPaint);

				// The selected slice's drawn angles are kept so its overlay can be drawn after all
				// slices, on top of them.
				if(mSelectedSliceIndex == i) {
					selectedStartAngle = startAngle;
					selectedSweepAngle = sweepAngle;
				}
				
				startAngle += sweepAngle;
				desiredStartAngle += percentageToDegrees(mItemPercentages[i]);
			}

			if (mSelectedSliceIndex >= 0) {
				// The fade starts once per selection because the animator field stays set until
				// the next click clears it.
				if(canAnimate() && mSelectedSlicePaintAnimator == null) 
					animateSelectionPaint();
	    		
				canvas.drawArc(mRect, selectedStartAngle, selectedSweepAngle, true, mSelectedSliceFillPaint);
				canvas.drawArc(mRect, selectedStartAngle, selectedSweepAngle, true, mSelectedSliceStrokePaint);
			}
			
			// Drawn last so the disc also hides the centre of the selection overlay, leaving a
			// ring.
			canvas.drawArc(mInnerRect, 0, 360, true, mEmptyPaint);
		} else {
			canvas.drawColor(mBackgroundColor);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMeasuredWidth = measureWidth(widthMeasureSpec);
		mMeasuredHeight = measureHeight(heightMeasureSpec);
	    
		// The chart is a square of the smaller side, so the tap hit-test can use half the width as
		// the centre on both axes.
		if(mMeasuredWidth > mMeasuredHeight) mMeasuredWidth = mMeasuredHeight;
		if(mMeasuredHeight > mMeasuredWidth) mMeasuredHeight = mMeasuredWidth;
	    
	    // The rect starts at the origin and matches the square measured size, so the chart fills
	    // the view.
	    mRect.top = 0;
	    mRect.bottom = mMeasuredHeight;
	    mRect.left = 0;
	    mRect.right = mMeasuredWidth;
	    
	    // The inset uses mInsetRatio at measure time, so setInsetRatio only shows after the next
	    // measure pass.
	    mInnerRect = new RectF(mRect);
	    mInnerRect.inset(mMeasuredWidth / 2f * mInsetRatio, mMeasuredHeight / 2f * mInsetRatio);
	    
	    setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
	}
	
	private int measureWidth(int measureSpec) {
	    // A 100 px default applies only when the width is unspecified; AT_MOST takes the whole
	    // offered size.
	    int result = 100;
	    
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
	        result = specSize;
	    } 
	    
	    return result;
	}

	private int measureHeight(int measureSpec) {
	    int result = 100;
	    
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
	        result = specSize;
	    } else if (specMode == MeasureSpec.UNSPECIFIED) {
	    	// An unspecified height copies the width, which onMeasure has measured just before.
	    	result = mMeasuredWidth;
	    }
	    
	    return result;
	}
	
	private void init() {
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);
		
		mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mEmptyPaint.setStyle(Paint.Style.FILL);
		mEmptyPaint.setColor(mBackgroundColor);
		
		mSelectedSliceFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectedSliceFillPaint.setStyle(Paint.Style.FILL);
		mSelectedSliceFillPaint.setColor(mBackgroundColor);
		
		// An 8x8 tile repeated in both directions as the selected slice's fill; the paint's alpha
		// still applies, so the fade animation covers it too.
		int[] pixels = new int[] {
			0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0xFFFFFFFF,
			0xFFFFFFFF, 0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF,
		};
		
		Bitmap bm = Bitmap.createBitmap(pixels, 8, 8, Bitmap.Config.ARGB_8888);
		Shader shader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mSelectedSliceFillPaint.setShader(shader);
		
		mSelectedSliceStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectedSliceStrokePaint.setStyle(Paint.Style.STROKE);
		mSelectedSliceStrokePaint.setStrokeWidth(ViewUtils.getPixels(getContext(), 2f));
		mSelectedSliceStrokePaint.setColor(mBackgroundColor);
	    
		mRect = new RectF();
		mInnerRect = new RectF();
		
	    mInsetRatio = 0.25f;
	    
	    mAnimationDuration = 900;
	    mAnimationStartDelay = 300;
	    mAnimationInterpolator = new AccelerateDecelerateInterpolator();
	
	    mSelectedSliceIndex = -1;
	    
		// Installs the click wrapper, so taps select slices even when no outside listener is ever
		// set.
		setOnClickListener(null);
	}
	
	private boolean canAnimate() {
		// Matches the HONEYCOMB_MR1 target of getPieChartAnimatorFraction.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	private float percentageToDegrees(float percentage) {
		// Example: 25 percent becomes 90 degrees.
		return (percentage / 100) * 360;
	}
	
	private void calculateSelectedSliceIndex(float x, float y) {
		// Half the width serves as the centre on both axes because onMeasure makes the view
		// square.
		int centerWidth = (int) (mMeasuredWidth / 2f);
		// With y growing downward, atan2 measures clockwise from three o'clock, the same way
		// drawArc lays out the slices, and the result in degrees falls between -180 and 180.
		float fDegree = (float) (Math.atan2(y - centerWidth, x - centerWidth) / (2 * Math.PI) * 360); 
		
		// Brings the angle into 0 to 360: -90 becomes 270.
		fDegree = (fDegree + 360) % 360;
		
		// Example: a tap straight below the centre gives 90 degrees, or 25 percent; with shares
		// 20, 30 and 50 the running totals 20 and 50 pick index 1. The distance from the centre is
		// not checked, so the angle alone decides.
		float fSelectedPercent = 100 * fDegree / 360.f;
		float fTotalPercent = 0.f;
		
		for (int i = 0; i < mItemPercentages.length; i++) {
			fTotalPercent += mItemPercentages[i]; 
			if(fTotalPercent > fSelectedPercent) {
				// Tapping the already selected slice clears the selection; if no running total
				// passes the tap's percentage, the selection stays as it was.
				if (i == mSelectedSliceIndex) {
					mSelectedSliceIndex = -1;
				} else {
					mSelectedSliceIndex = i;
				}
				break;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateSelectionPaint() {
		mSelectedSlicePaintAnimator = new ValueAnimator();
    	// Both selection paints fade from alpha 0 to 255 over 300 ms, and each step redraws.
    	mSelectedSlicePaintAnimator.setIntValues(0, 255);
	    mSelectedSlicePaintAnimator.setDuration(300);
		
	    mSelectedSlicePaintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	       
			@Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
			    mSelectedSliceFillPaint.setAlpha((Integer) valueAnimator.getAnimatedValue());
			    mSelectedSliceStrokePaint.setAlpha((Integer) valueAnimator.getAnimatedValue());
	    		invalidate();
			}
	    });
	    mSelectedSlicePaintAnimator.start();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animatePieChart() {
		// Cancelling also runs the earlier animator's end listener, which rewrites the angle
		// arrays from the current percentages.
		if(mAnimator != null) mAnimator.cancel();
	    
	    mAnimator = new ValueAnimator();
	    mAnimator.setInterpolator(mAnimationInterpolator);
	    // During the start delay the fraction is 0, so slices stay at their old angles.
	    mAnimator.setStartDelay(mAnimationStartDelay);
	    mAnimator.setFloatValues(0, 1);
	    mAnimator.setDuration(mAnimationDuration);
	    
	    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	       
	    	@Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
	    		// onDraw reads the fraction from the animator directly, so each update only needs
	    		// a redraw.
	    		invalidate();
	        }
	    });
	    
	    mAnimator.addListener(new AnimatorListenerAdapter() {
	    	
	    	@Override
	    	public void onAnimationEnd(Animator animation) {
	    		// Stores the reached targets as the next animation's starting point: shares 25 and
	    		// 75 give starts 0 and 90 and sweeps 90 and 270.
	    		float startAngle = 0;
				
	    		for (int i = 0; i < mItemPercentages.length; i++) {
		    		float deg = percentageToDegrees(mItemPercentages[i]);
		    		mStartAngles[i] = startAngle;
		    		mSweepAngles[i] = deg;
	    			startAngle += deg;
	    		}
	    	}
	    });
	    
	    mAnimator.start();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private float getPieChartAnimatorFraction() {
		// Only reached from onDraw once reload has set the percentages and started mAnimator.
		return mAnimator.getAnimatedFraction();
	}

	/**
	 * Data source items has changed and the chart should be reloaded.
	 */
	public void reload() {
		// Every reload clears the selection.
		mSelectedSliceIndex = -1;
		
	    if(mDataSource == null) {
	    	// A running animation ends first, while its end listener can still read the arrays.
	    	if(mAnimator != null) mAnimator.cancel();
	    	mItemColors = null;
	    	mItemPercentages = null;
	    	mStartAngles = null;
	    	mSweepAngles = null;
	    	invalidate();
	    } else {
			// A count of zero leaves empty arrays, so only the centre disc is drawn.
			int max = mDataSource.getItemCount(this);
			float[] startAngles = new float[max];
			float[] endAngles = new float[max];
			int prevAngleArraySize = 0;
			float previousEndAngle = 0;
			
			if(mStartAngles != null) prevAngleArraySize = mStartAngles.length;
			
			for (int i = 0; i < max; i++) {
				// Slices that existed before keep their old angles as the animation start; added
				// slices copy the last carried value into both start and sweep, so the first load
				// has every slice start at 0 with sweep 0.
				startAngles[i] = prevAngleArraySize > i ? mStartAngles[i] : previousEndAngle; 
				previousEndAngle = prevAngleArraySize > i ? mSweepAngles[i] : previousEndAngle;
				endAngles[i] = previousEndAngle;
				previousEndAngle = endAngles[i];
			}
			
			mStartAngles = startAngles;
			mSweepAngles = endAngles;
			
		    mItemColors = new int[max];
		    mItemPercentages = new float[max];
		    
		    // With a total of zero, float division turns every share into NaN.
		    float total = 0;
	
		    for (int i = 0; i < max; i++) {
		    	mItemColors[i] = mDataSource.getColorForItem(this, i);
		    	mItemPercentages[i] = mDataSource.getItemValue(this, i);
		    	total += mItemPercentages[i];
		    }
		    
		    for (int i = 0; i < max; i++) 
	    		mItemPercentages[i] = mItemPercentages[i] / total * 100;
		    
	    	if(canAnimate()) {
	    		animatePieChart();
	    	} else {
	    		// Without animator support the slices are drawn at their final angles straight
	    		// away.
	    		invalidate();
		    }
	    }
	}
	
	public PieChartDataSource getAdapter() {
		return mDataSource;
	}
	
	public void setAdapter(PieChartDataSource adapter) {
		// Loads the new data at once, or clears the chart for null.
		mDataSource = adapter;
		reload();
	}
	
	public TimeInterpolator getAnimationInterpolator() {
		return mAnimationInterpolator;
	}

	public void setAnimationInterpolator(TimeInterpolator animationInterpolator) {
		// Takes effect when the next reload starts an animation.
		this.mAnimationInterpolator = animationInterpolator;
	}

	public int getAnimationStartDelay() {
		return mAnimationStartDelay;
	}

	public void setAnimationStartDelay(int animationStartDelay) {
		// Takes effect when the next reload starts an animation.
		this.mAnimationStartDelay = animationStartDelay;
	}

	public int getAnimationDuration() {
		return mAnimationDuration;
	}

	public void setAnimationDuration(int animationDuration) {
		// Takes effect when the next reload starts an animation.
		this.mAnimationDuration = animationDuration;
	}

	public float getInsetRatio() {
		return mInsetRatio;
	}

	public void setInsetRatio(float insetRatio) {
		// Takes effect at the next measure pass.
		this.mInsetRatio = insetRatio;
	}
	
}
