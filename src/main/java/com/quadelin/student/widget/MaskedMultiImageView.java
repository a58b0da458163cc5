/*
 * Stacks a list of bitmaps, each stretched to the view's measured size, into an offscreen ARGB
 * buffer, then multiplies the background bitmap over them and draws the finished buffer onto the
 * view's canvas. setImageSource replaces or adds a layer at an index and schedules a redraw;
 * onDraw rebuilds the composite from scratch on every frame.
 */
package com.quadelin.student.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MaskedMultiImageView extends ImageView {
	
	/**
	 * Layers are drawn in list order, so a higher index lands on top; null entries stay in the
	 * list and are skipped when drawing.
	 */
	private List<Bitmap> mMaskedBitmaps;
	/**
	 * Offscreen buffer that mCanvas draws into; both are replaced together when the measured size
	 * changes.
	 */
	private Bitmap mMutableBitmap;
	
	private Rect mDestRect;
	/**
	 * Shared source rectangle whose left and top stay 0; right and bottom are reset before each
	 * draw so the whole bitmap is always used as the source.
	 */
	private Rect mSrcRect;
	
	private Paint mPaint;
	
	private Canvas mCanvas;
	
	private PorterDuffXfermode mXfermode;
	
	public MaskedMultiImageView(Context context) {
		super(context);
		init();
	}
	
	public MaskedMultiImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MaskedMultiImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mMaskedBitmaps = new ArrayList<Bitmap>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Layers are scaled to the view without bilinear filtering.
		mPaint.setFilterBitmap(false);
		mSrcRect = new Rect(0, 0, 0, 0);
		// MULTIPLY gives Sa*Da alpha and Sc*Dc colour, so the background only darkens or tints
		// pixels where the layers have content and leaves transparent areas transparent.
		mXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The buffer is rebuilt only when the measured size changes, and cleared on every frame so
		// that no earlier layer or multiply stays in it.
		if(mMutableBitmap == null || mMutableBitmap.getWidth() != getMeasuredWidth() || mMutableBitmap.getHeight() != getMeasuredHeight()) {
			mMutableBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mMutableBitmap);
		}
		mMutableBitmap.eraseColor(Color.TRANSPARENT);
		
		// The destination always covers the full measured view, so every layer is stretched to it
		// whatever its own aspect ratio.
		if(mDestRect == null || mDestRect.right != getMeasuredWidth() || mDestRect.bottom != getMeasuredHeight()) 
			mDestRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		for (Bitmap bitmap : mMaskedBitmaps) {
			if(bitmap == null) continue;
			mSrcRect.right = bitmap.getWidth();
			mSrcRect.bottom = bitmap.getHeight();
			mCanvas.drawBitmap(bitmap, mSrcRect, mDestRect, mPaint);
		}
		
		Drawable drawable = getBackground();
		if(drawable != null) {
			// The bitmap of the background is needed as a source, so a background of any other
			// kind, such as a plain colour, throws here.
			if(!(drawable instanceof BitmapDrawable)) 
				throw new RuntimeException("Drawable subclass not supported.");
			
			// mPaint is shared with the layer draws and the final blit, so the mode is set only
			// around this one draw and then cleared.
			mPaint.setXfermode(mXfermode);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			mSrcRect.right = bitmap.getWidth();
			mSrcRect.bottom = bitmap.getHeight();
			mCanvas.drawBitmap(bitmap, mSrcRect, mDestRect, mPaint);
			mPaint.setXfermode(null);
		}
		
		// View draws the background itself before onDraw, so it still shows wherever the buffer
		// stays transparent.
		canvas.drawBitmap(mMutableBitmap, 0, 0, mPaint);
	}
	
	public void setImageSource(int res, int index) {
		// The resource is decoded again on every call; if decoding fails the null result is stored
		// and skipped in onDraw.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
		setImageSource(bitmap, index);
	}
	
	public void setImageSource(Bitmap bitmap, int index) {
		if (index < 0)
            throw new IndexOutOfBoundsException("Cannot use the negative index.");
        // ArrayList.add throws when index is past the size, so layers must be filled in order:
        // with two layers, index 2 appends and index 3 throws.
        if (index < mMaskedBitmaps.size())
        	mMaskedBitmaps.set(index, bitmap);
        else 
        	mMaskedBitmaps.add(index, bitmap);
        invalidate();
	}
	
}
