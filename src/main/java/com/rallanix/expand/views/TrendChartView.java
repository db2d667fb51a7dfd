/*
 * Draws a temperature band chart: a filled polygon between a high and a low series, with a dot and
 * a value-plus-degree label at each point, highs labeled above and lows below. setSourceData
 * checks and stores the two arrays, and each setter changes a paint or spacing and requests a
 * redraw. On each draw, checkSourceData swaps pairs where high is below low at the indices it
 * checks, both series share one vertical scale from the overall minimum to maximum, and points sit
 * on a grid of seven columns.
 */
package com.rallanix.expand.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obbelix.narweather.R;
import com.obbelix.narweather.utils.MUtils;

public class TrendChartView extends View {

	private Paint mTopPointPaint;
	private Paint mBottomPointPaint;
	private Paint mAreaPaint;
	private Paint mTopTextPaint;
	private Paint mBottomTextPaint;
	private Context mContext;
	/**
	 * Held as passed in, not copied, so checkSourceData's swaps also change the caller's arrays.
	 */
	private int[] mHSourceData;
	private int[] mLSourceData;
	/**
	 * Pixels between the view's top and bottom edges and the highest and lowest points.
	 */
	private int mTopMargin = 0;
	private int mBottomMargin = 0;
	// 曲线点半径
	private int mDotRadiu = 10;
	// 文字和点间距
	private int mTextMargin = 5;

	public final static String TEMPERATURE_CHAR = "°";

	public TrendChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}


	public TrendChartView(Context context) {
		this(context, null);
	}

	public TrendChartView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	private void init(Context context) {
		mContext = context;
		mTopPointPaint = new Paint();
		mTopPointPaint.setStyle(Paint.Style.FILL);
		mTopPointPaint.setColor(Color.WHITE);
		mTopPointPaint.setAntiAlias(true);
		mTopPointPaint.setDither(true);

		mBottomPointPaint = new Paint();
		mBottomPointPaint.setStyle(Paint.Style.FILL);
		mBottomPointPaint.setColor(Color.WHITE);
		mBottomPointPaint.setAntiAlias(true);
		mBottomPointPaint.setDither(true);

		mBottomTextPaint = new Paint();
		mBottomTextPaint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.i_am_point_text_size));
		mBottomTextPaint.setStyle(Paint.Style.FILL);
		mBottomTextPaint.setColor(Color.WHITE);
		mBottomTextPaint.setAntiAlias(true);
		mBottomTextPaint.setDither(true);
		mBottomTextPaint.setTypeface(MUtils.getTypeface(context, MUtils.TYPE_FACE_2));

		mTopTextPaint = new Paint();
		mTopTextPaint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.i_am_point_text_size));
		mTopTextPaint.setStyle(Paint.Style.FILL);
		mTopTextPaint.setColor(Color.WHITE);
		mTopTextPaint.setAntiAlias(true);
		mTopTextPaint.setDither(true);
		mTopTextPaint.setTypeface(MUtils.getTypeface(context, MUtils.TYPE_FACE_2));

		mAreaPaint = new Paint();
		mAreaPaint.setStyle(Paint.Style.FILL);
		mAreaPaint.setColor(Color.CYAN);
		mAreaPaint.setAntiAlias(true);
		mAreaPaint.setDither(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until the view has a size and setSourceData has supplied both arrays.
		if (getWidth() > 0 && getHeight() > 0 && mHSourceData != null && mLSourceData != null) {
			drawTrendChartView(canvas);
		}
	}
	private void drawTrendChartView(Canvas canvas) {
		// The swap runs on every draw, before the extremes are taken, and its changes stay in the
		// arrays.
		checkSourceData();
		int hMinValue = getExtremeValue(true, mHSourceData);
		int lMinValue = getExtremeValue(true, mLSourceData);
		int hMaxValue = getExtremeValue(false, mHSourceData);
		int lMaxValue = getExtremeValue(false, mLSourceData);
		// 两组值中找出极大值和极小值
		int minValue = hMinValue > lMinValue ? lMinValue : hMinValue;
		int maxValue = hMaxValue > lMaxValue ? hMaxValue : lMaxValue;
		// 温差值
		int gap = maxValue - minValue;

		// Pixels per degree, with maxValue at the top. With height 300, margins 40 and 40 and a
		// range of 8 to 30, this gives 220 / 22 = 10 px per degree.
		// Equal values (gap 0) take 1 degree, so the points stay on the chart.
		float unit_coordinate_y = (getHeight() - mTopMargin - mBottomMargin) / (float) Math.max(gap, 1);
		// Seven columns whatever the point count; width 720 with 20 padding per side gives 680 /
		// 7, about 97.1 px.
		float unit_coordinate_x = (getWidth() - getPaddingRight() - getPaddingLeft()) / 7f;
		// 画多边形
		Path path = new Path();
		path.reset();
		path.moveTo(-0.5f * unit_coordinate_x + getPaddingLeft(), (maxValue - mHSourceData[0]) * unit_coordinate_y + mTopMargin);
		float x;
		float y;
		for (int i = 0; i < mHSourceData.length; i++) {
			// Point i sits at column i - 0.5, so index 0 lies half a column left of the padding:
			// with the 97.1 px column and padding 20, i = 0 gives x -28.6 and i = 1 gives 68.6.
			x = (i - 0.5f) * unit_coordinate_x + getPaddingLeft();
			// Maximum maps to mTopMargin and minimum to height minus mBottomMargin; in the 300 px
			// example, 30 lands at y 40 and 8 at 260.
			y = (maxValue - mHSourceData[i]) * unit_coordinate_y + mTopMargin;
			path.lineTo(x, y);
		}

		// Low points are walked backwards so the outline runs right along the highs and back along
		// the lows, closing into one band.
		for (int i = mLSourceData.length - 1; i >= 0; i--) {
			x = (i - 0.5f) * unit_coordinate_x + getPaddingLeft();
			y = (maxValue - mLSourceData[i]) * unit_coordinate_y + mTopMargin;
			path.lineTo(x, y);
		}
		path.close();
		canvas.drawPath(path, mAreaPaint);

		// 画外层点和文字
		for (int i = 0; i < mHSourceData.length; i++) {
			x = (i - 0.5f) * unit_coordinate_x + getPaddingLeft();
			y = (maxValue - mHSourceData[i]) * unit_coordinate_y + mTopMargin;
			canvas.drawCircle(x, y, mDotRadiu, mTopPointPaint);
			String label = mHSourceData[i] + TEMPERATURE_CHAR;
			x -= mTopTextPaint.measureText(label) / 2;
			// drawText takes the baseline, so the top label sits above the dot: dot y 40, margin 5
			// and text size 30 put the baseline at 20.
			y -= mTextMargin + mTopTextPaint.getTextSize() / 2;
			canvas.drawText(label, x, y, mTopTextPaint);
		}

		// 画内层点和文字
		for (int i = mLSourceData.length - 1; i >= 0; i--) {
			x = (i - 0.5f) * unit_coordinate_x + getPaddingLeft();
			y = (maxValue - mLSourceData[i]) * unit_coordinate_y + mTopMargin;
			canvas.drawCircle(x, y, mDotRadiu, mBottomPointPaint);
			String label = mLSourceData[i] + TEMPERATURE_CHAR;
			x -= mBottomTextPaint.measureText(label) / 2;
			// Bottom labels go below the dot by margin, dot radius and a full text height: dot y
			// 260 with 5, 10 and 30 gives baseline 305.
			y += mTextMargin + mBottomTextPaint.getTextSize() + mDotRadiu;
			canvas.drawText(label, x, y, mBottomTextPaint);
		}
	}

	/**
	 * 获取数组中的极值
	 * @param isMin 是否是极小值(false，极大值)
	 * @param sourceValues 源值
	 * @return 返回极值
	 */
	private int getExtremeValue(boolean isMin, int[] sourceValues) {
		// Null or empty input yields 0; otherwise the scan starts from the first element.
		int result = 0;
		if (sourceValues != null && sourceValues.length >= 1) {
			result = sourceValues[0];
			for (int i = 0; i < sourceValues.length; i++) {
				if (isMin) {
					if (result > sourceValues[i]) {
						result = sourceValues[i];
					}
				} else {
					if (result < sourceValues[i]) {
						result = sourceValues[i];
					}
				}
			}
		}
		return result;
	}

	private void checkSourceData() {
		// With nine points the check stops before index 8; index 0 is never checked, so the first
		// pair and, at length nine, the last pair are left as given.
		int end = mHSourceData.length != 9 ? mHSourceData.length:8;
		for (int i = 1; i < end; i++) {
			if (mHSourceData[i] < mLSourceData[i]) {
				int tmp = mHSourceData[i];
				mHSourceData[i] = mLSourceData[i];
				mLSourceData[i] = tmp;
			}
		}
	}

	/**
	 * 设置两组曲线的数据
	 *
	 * @param hSourceData
	 *            第一组数据
	 * @param lSourceData
	 *            第二组数据
	 */
	public void setSourceData(int[] hSourceData, int[] lSourceData) {
		// 长度不相等、少于2个或多于9个点时抛出异常
		if (hSourceData.length != lSourceData.length || hSourceData.length < 2 || hSourceData.length > 9) {
			// Lengths must match and lie between 2 and 9; a null array fails earlier, when its
			// length is read.
			throw new RuntimeException("The datas error...");
		}
		this.mHSourceData = hSourceData;
		this.mLSourceData = lSourceData;
		rInvalidate();
	}

	public void setTopDotColor(int color) {
		mTopPointPaint.setColor(color);
		rInvalidate();
	}

	public void setBottomDotColor(int color) {
		mBottomPointPaint.setColor(color);
		rInvalidate();
	}
	public void setBottomDotTextColor(int textColor) {
		mBottomTextPaint.setColor(textColor);
		rInvalidate();
	}

	public void setTopDotTextColor(int textColor) {
		mTopTextPaint.setColor(textColor);
		rInvalidate();
	}

	public void setPointTextSize(float size) {
		MUtils.logD(getClass(), "Size: " + size);
		mBottomTextPaint.setTextSize(size);
		mTopTextPaint.setTextSize(size);
		rInvalidate();
	}

	public void setDotRadiu(int radiu) {
		this.mDotRadiu = radiu;
		rInvalidate();
	}

	public float getPointTextSize() {
		// Reports the larger of the two label sizes; setPointTextSize makes them equal.
		return Math.max(mTopTextPaint.getTextSize(), mBottomTextPaint.getTextSize());
	}

	/**
	 * Text和点的间距
	 * @param space 间距
	 */
	public void setTextMarginSpace(int space) {
		mTextMargin = space;
		rInvalidate();
	}

	public void setAreaColor(int color) {
		mAreaPaint.setColor(color);
		rInvalidate();
	}

	public void setChartTopMargin(int value) {
		this.mTopMargin = value;
		rInvalidate();
	}

	public void setChartBottomMargin(int value) {
		this.mBottomMargin = value;
		rInvalidate();
	}

	private void rInvalidate() {
		invalidate();
	}
}
