/*
 * Draws one page-indicator dot: a filled circle with an outline ring traced over it, larger when
 * indexed and smaller otherwise. setIndexed triggers a redraw, while setPointColor only stores
 * colors that apply on the next draw.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmeren.android.R;

public class PagerFlipperPoint extends View {
	private boolean indexed = false;
	/**
	 * 0 means unset and falls back to the resource colors, so a fully transparent color, whose
	 * value is 0, cannot be chosen.
	 */
	private int onColor = 0;
	private int offColor = 0;
	
	public PagerFlipperPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerFlipperPoint(Context context) {
		super(context);
	}

	public PagerFlipperPoint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
		// postInvalidate allows this to be called from a thread other than the UI thread.
		this.postInvalidate();
	}
	
	public void setPointColor(int onc, int offc){
		this.onColor = onc;
		this.offColor = offc;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.indexed) {
			Paint circlePaint = new Paint();
			if (onColor != 0)
				circlePaint.setColor(onColor);
			else
				circlePaint.setColor(getResources().getColor(R.color.pager_flipper_selected));
			circlePaint.setAntiAlias(true);
			circlePaint.setDither(true);
			circlePaint.setStyle(Paint.Style.FILL);
			// Center and radius come from the layout params' width and height taken as pixels, not
			// from the measured size. The selected radius is half the width minus 2: a width of 30
			// gives center 15 and radius 13.
			canvas.drawCircle(getLayoutParams().width / 2,
					getLayoutParams().height / 2,
					getLayoutParams().width / 2 - 2, circlePaint);
			// The same Paint is switched to stroke, so the ring traces the filled circle's edge in
			// the point color.
			circlePaint.setColor(getResources().getColor(R.color.point_color));
			circlePaint.setStrokeWidth((float) 3.0);
			circlePaint.setDither(true);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(getLayoutParams().width / 2,
					getLayoutParams().height / 2,
					getLayoutParams().width / 2 - 2, circlePaint);
		} else {
			Paint circlePaint = new Paint();
			if (offColor != 0)
				circlePaint.setColor(offColor);
			else
				circlePaint.setColor(getResources().getColor(R.color.pager_flipper_unselected));
			circlePaint.setAntiAlias(true);
			circlePaint.setDither(true);
			circlePaint.setStyle(Paint.Style.FILL);
			// Unselected dots use a third of the width as radius, so a width of 30 gives radius
			// 10.
			canvas.drawCircle(getLayoutParams().width / 2,
					getLayoutParams().height / 2,
					getLayoutParams().width / 3, circlePaint);
			circlePaint.setColor(getResources().getColor(R.color.point_color));
			circlePaint.setStrokeWidth((float) 3.0);
			circlePaint.setAntiAlias(true);
			circlePaint.setDither(true);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(getLayoutParams().width / 2,
					getLayoutParams().height / 2,
					getLayoutParams().width / 3, circlePaint);
		}
	}

}
