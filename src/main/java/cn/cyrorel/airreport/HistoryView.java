/*
 * Draws one or more value series against a scale whose left labels run 0, 50, 100, 150, 200, 300
 * and 500. The chart also has a coloured level bar and alternating grey bands on the left, a
 * legend of series names in the bottom-right corner, and optional x-axis labels with dashed guide
 * lines. Callers clear the view, may then set the x labels, and then add series. The parallel
 * lists mData, mDataColors and mDataNames share one index per series. onDraw recomputes every
 * bound from padding, text size and view size on each pass.
 */
package cn.cyrorel.airreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Both constructors share initHistoryView, so sizes are scaled the same however the view is
 * created.
 */
@SuppressLint("DefaultLocale")
public class HistoryView extends View {
	
	/**
	 * Sizes in this group and the next start in dp; initHistoryView multiplies each by the screen
	 * density and adds 0.5, e.g. 4 at density 2 becomes 8.5 px.
	 */
	private float mIndicatorWidth = 4;
	private float mPointRadius = 2;
	private float mLineWidth = 1.5f;
	
	private float mColorIndicatorWidth = 12;
	/**
	 * Set to one text line height in onDraw, so legend swatches match the height of the name text.
	 */
	private float mColorIndicatorHeight;
	private float mColorIndicatorGapX = 5;
	private float mColorIndicatorGapY = 4;
	
	private float mTextSize = 10;
	/**
	 * These text-derived sizes are recomputed at the start of every onDraw from the freshly reset
	 * paint.
	 */
	private float mHorizonMarkHeight;
	private float mAQITextPadding;
	private float mAQITextWidth;
	
	/**
	 * Plot-area bounds in pixels; values rise from mEndY, the zero line, toward mStartY.
	 */
	private float mStartX;
	private float mEndX;
	private float mStartY;
	private float mEndY;
	
	/**
	 * Pixel height of one scale band, (mEndY - mStartY) divided by the number of levels.
	 */
	private float mHeightPerLevel;
	
	/**
	 * While false, onDraw ignores the data maximum and uses six levels.
	 */
	private boolean mSelfAdapt = false;
	
	/**
	 * Series values; a value of exactly 0 is drawn as a gap with no dot and no joining segments.
	 */
	private ArrayList<List<Float>> mData = new ArrayList<List<Float>>();
	private ArrayList<Integer> mDataColors = new ArrayList<Integer>();
	private ArrayList<String> mDataNames = new ArrayList<String>();
	
	/**
	 * One x label per data point; null or empty draws neither labels nor guide lines.
	 */
	private List<String> mHorizonMarks = null;
	
	private Paint mPaint;
	
	/**
	 * Colour of each level on the left bar, counted from the bottom; only the first max_level
	 * entries are drawn.
	 */
	int[] colors = new int[]{Color.parseColor("#00E400"), Color.YELLOW, 
			Color.parseColor("#FF7E00"), Color.RED,
			Color.parseColor("#7E0023"), Color.parseColor("#99004C"),
			Color.parseColor("#99004C"), Color.parseColor("#99004C")};
	/**
	 * Band backgrounds alternate between these two by level parity.
	 */
	int[] bkcolors = new int[]{Color.DKGRAY, 0xFF666666};
	
	public HistoryView(Context context) {
		super(context);
		initHistoryView();
	}
	
	public HistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHistoryView();
	}
	
	/**
	 * Clears the three series lists together so their indexes stay aligned, and drops the x
	 * labels; no redraw is requested here.
	 */
	public final void clearHistoryData() {
		mData.clear();
		mDataColors.clear();
		mDataNames.clear();
		mHorizonMarks = null;
	}
	
	/**
	 * The assert states the expected order: labels before any series. The list is kept by
	 * reference.
	 */
	public final void setHorizonMark(List<String> marks) {
		assert mData.isEmpty();
		mHorizonMarks = marks;
	}
	
	/**
	 * When labels are set, each series should have one value per label; the list is kept by
	 * reference, so later changes show on the next draw.
	 */
	public final void addHistoryData(List<Float> data, int color, String name) {
		assert (mHorizonMarks == null) || (data.size() == mHorizonMarks.size()); 
		mData.add(data);
		mDataColors.add(color);
		mDataNames.add(name);
	}
	
	/**
	 * Uses a fixed 5 px padding on every side, then converts the dp sizes to pixels; running this
	 * twice would scale them twice.
	 */
	private void initHistoryView() {
		mPaint = new Paint();
		
		this.setPadding(5, 5, 5, 5);
		
		final float scale = getResources().getDisplayMetrics().density;
		mIndicatorWidth = mIndicatorWidth*scale+0.5f;
		mPointRadius = mPointRadius*scale+0.5f;
		mLineWidth = mLineWidth*scale+0.5f;
		mColorIndicatorWidth = mColorIndicatorWidth*scale+0.5f;
		mColorIndicatorGapX = mColorIndicatorGapX*scale+0.5f;
		mColorIndicatorGapY = mColorIndicatorGapY*scale+0.5f;
		mTextSize = mTextSize*scale+0.5f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Resetting first keeps paint state from the previous draw out of the text metrics, which
		// use only mTextSize.
		mPaint.reset();
		mPaint.setTextSize(mTextSize);
		
		mHorizonMarkHeight = mPaint.descent()-mPaint.ascent();
		// The left label column is four digits wide, with an eighth of that width as the gap
		// before the colour bar.
		mAQITextWidth = mPaint.measureText("0000");
		mAQITextPadding = mAQITextWidth/8;
		mColorIndicatorHeight = mPaint.descent()-mPaint.ascent();
		
		// The plot starts right of the label column and colour bar, and ends one label width
		// before the right padding; the band backgrounds still fill that strip.
		mStartX = getPaddingLeft() + mAQITextWidth + mIndicatorWidth;
		mEndX = getWidth()-getPaddingRight()-mAQITextWidth;
		
		mStartY = getPaddingTop();
		// Space at the bottom is kept for one line of x labels, one line of legend and the legend
		// gap.
		mEndY = getHeight()-mHorizonMarkHeight-mColorIndicatorHeight-mColorIndicatorGapY-getPaddingBottom();
		
		if (Log.isLoggable("AirReport", Log.VERBOSE))
			cn.cyrorel.utils.Log.v(String.format("x=%.3f-%.3f, y=%.3f-%.3f", mStartX, mEndX, mStartY, mEndY));
		
		// The maximum starts at 0, so empty or all-negative data gives 0.
		float maxValue = 0;
		for (int i = 0; i<mData.size(); i++) {
			List<Float> list = mData.get(i);
			for (int j = 0; j<list.size(); j++) {
				if (list.get(j) > maxValue)
					maxValue = list.get(j);
			}
		}
		
		int max_level = AQI.AQILevel( Math.round(maxValue) );
		if (!mSelfAdapt) {
			max_level = 6;
		}
		mHeightPerLevel = (mEndY-mStartY)/max_level;
		if (Log.isLoggable("AirReport", Log.VERBOSE))
			cn.cyrorel.utils.Log.v(String.format("maxlevel=%d,mHeightPerLevel=%.3f", max_level, mHeightPerLevel));
		
		mPaint.reset();
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// Levels 0 to 4 are labelled in steps of 50, level 5 is labelled 300 and higher levels
		// 500. Each label is right-aligned and centred on its band edge by half of (descent +
		// ascent).
		for (int i = 0; i<=max_level; i++) {
			int aqiTxt = (i)*50;
			if (i == 5)
				aqiTxt = 300;
			else if (i > 5)
				aqiTxt = 500;
			canvas.drawText(
				Integer.toString(aqiTxt), 
				getPaddingLeft()+mAQITextWidth-mAQITextPadding, 
				mEndY-(i)*mHeightPerLevel+Math.abs(mPaint.descent()+mPaint.ascent())/2, mPaint);
		}
		
		mPaint.reset();
		mPaint.setStrokeWidth(mIndicatorWidth);
		for (int i = 0; i<max_level; i++) {
			mPaint.setColor(colors[i]);
			canvas.drawLine(
					mStartX-mIndicatorWidth/2, mEndY-(i)*mHeightPerLevel, 
					mStartX-mIndicatorWidth/2, mEndY-(i+1)*mHeightPerLevel, mPaint);
			mPaint.setColor(bkcolors[i%bkcolors.length]);
			canvas.drawRect(mStartX, mEndY-(i+1)*mHeightPerLevel, mEndX+mAQITextWidth, mEndY-(i)*mHeightPerLevel, mPaint);
		}
		
		mPaint.reset();
		mPaint.setTextSize(mTextSize);
		mPaint.setAntiAlias(true);
		
		// Legend entries run right to left from mEndX: the name first, then its swatch to the
		// left, then the next series further left. With a 40 px name, 10 px gaps and a 24 px
		// swatch, x moves left by 50 and then by 34.
		float xData = mEndX;
		float yData = getHeight()-getPaddingBottom();
		for (int i = 0; i<mData.size(); i++) {
			float cur_w = mPaint.measureText(mDataNames.get(i));
			xData -= cur_w+mColorIndicatorGapX;
			mPaint.setColor(Color.WHITE);
			canvas.drawText(mDataNames.get(i), xData, yData, mPaint);
			
			xData -= mColorIndicatorWidth+mColorIndicatorGapX;
			mPaint.setColor(mDataColors.get(i));
			
			canvas.drawRect(xData, yData-mColorIndicatorHeight, xData+mColorIndicatorWidth, yData, mPaint);
		}
		
		for (int i = 0; i<mData.size(); i++) {
			List<Float> list = mData.get(i);
			int color = mDataColors.get(i);
			
			int list_size = list.size();
			if (list_size == 0)
				continue;
			
			// A single point gets a spacing of 0, which avoids dividing by zero; e.g. 25 points
			// over 480 px are 20 px apart.
			float width_per_hour = list_size > 1 ? (mEndX-mStartX)/(list_size-1) : 0;
			if (Log.isLoggable("AirReport", Log.VERBOSE))
				cn.cyrorel.utils.Log.v(String.format("width_per_hour=%.3f", width_per_hour));
			
			float[] xtmp = new float[list_size];
			float[] ytmp = new float[list_size];
			for (int j = 0; j<list_size; j++) {
				float curX = mStartX + j*width_per_hour;
				
				xtmp[j] = curX;
				
				final float curY;
				// The mapping follows the axis labels: up to 200 is 50 per band, 200 to 300 spans
				// band 4 to 5, 300 to 500 spans band 5 to 6, and anything above 500 sits at the
				// top. E.g. 100 is 2 bands up and 250 is 4.5 bands up.
				if (list.get(j) > 500)
					curY = mEndY-6*mHeightPerLevel;
				else if (list.get(j) > 300)
					curY = mEndY-(5+(list.get(j)-300)/200)*mHeightPerLevel;
				else if (list.get(j) > 200)
					curY = mEndY-(4+(list.get(j)-200)/100)*mHeightPerLevel;
				else
					curY = mEndY-(list.get(j)/50)*mHeightPerLevel;
				ytmp[j] = curY;
				
				if (Log.isLoggable("AirReport", Log.DEBUG))
					cn.cyrorel.utils.Log.d(String.format("%s=%f, (%.3f,%.3f)", mDataNames.get(i), list.get(j), curX, curY));
			}
			
			mPaint.reset();
			mPaint.setStrokeWidth(mLineWidth);
			// A segment is drawn only when both of its ends are non-zero. Each non-zero point's
			// white dot is drawn after its incoming segment, so the dot sits on top, mPointRadius
			// right of the point's x.
			for (int k = 1; k<list_size; k++) {
				mPaint.setColor(color);
				
				if (list.get(k).compareTo(0f) != 0) {
					if (list.get(k-1).compareTo(0f) != 0)
						canvas.drawLine(xtmp[k-1]+mPointRadius, ytmp[k-1], xtmp[k], ytmp[k], mPaint);
					
					mPaint.setColor(Color.WHITE);
					canvas.drawCircle(xtmp[k]+mPointRadius, ytmp[k], mPointRadius, mPaint);
				}
			}
			// The loop starts at 1, so the first point's dot is drawn here.
			if (list.get(0).compareTo(0f) != 0) {
				mPaint.setColor(Color.WHITE);
				canvas.drawCircle(xtmp[0]+mPointRadius, ytmp[0], mPointRadius, mPaint);
			}
		}
		
		if (mHorizonMarks != null && mHorizonMarks.size() != 0) {
			int number = mHorizonMarks.size();
			
			// Shows about eight labels: every (number/8)-th one, at least every one, and always
			// the last. E.g. 24 labels show indexes 0, 3, 6 … 21 and 23.
			int marksShowGap = number/8;
			if (marksShowGap <= 0)
				marksShowGap = 1;
			// Label x positions step by the data-point spacing, starting mIndicatorWidth right of
			// mStartX, and each label is centred on that x less mPointRadius.
			float width_per_hour = (mEndX-mStartX)/(number-1);
			float j = (mStartX)+mIndicatorWidth;
			
			float y = mEndY+ mHorizonMarkHeight;
			mPaint.reset();
			mPaint.setTextSize(mTextSize);
			mPaint.setColor(Color.WHITE);
			mPaint.setAntiAlias(true);
			for (int i = 0; i<number; i++) {
				if (i%marksShowGap == 0 || i == number-1) {
					float w = mPaint.measureText(mHorizonMarks.get(i));
					canvas.drawText(
							mHorizonMarks.get(i), 
							j-w/2-mPointRadius, 
							y, 
							mPaint);
				}
				j += width_per_hour;
			}
			
			j = (mStartX)+mIndicatorWidth;
			mPaint.reset();
			mPaint.setColor(Color.GRAY);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setPathEffect(new DashPathEffect(new float[]{2, 10, 2, 10}, 0));
			for (int i = 0; i<number; i++) {
				// Guides sit at the shown label positions except index 0; the extra last label
				// gets a guide only if its index is a multiple of the gap.
				if (i%marksShowGap == 0 && i > 0) {
					canvas.drawLine(j-mPointRadius, mStartY, j-mPointRadius, mEndY, mPaint);
				}
				j += width_per_hour;
			}
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * When the parent does not fix a size, asks for three digits of width and one text line of
	 * height plus padding, capped at the AT_MOST limit; under EXACTLY the given size is used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;
		
		int mode = MeasureSpec.getMode(widthMeasureSpec);
	    int size = MeasureSpec.getSize(widthMeasureSpec);

	    width = size;
	    if (mode != MeasureSpec.EXACTLY) {
	    	width = (int)mPaint.measureText("000")+ getPaddingLeft() + getPaddingRight();
	        if (mode == MeasureSpec.AT_MOST) {
	        	width = Math.min(width, size);
	        }
	    }
	    if (Log.isLoggable("AirReport", Log.DEBUG))
	    	cn.cyrorel.utils.Log.d("width:"+width);
	    
	    mode = MeasureSpec.getMode(heightMeasureSpec);
	    size = MeasureSpec.getSize(heightMeasureSpec);

	    height = size;
	    if (mode != MeasureSpec.EXACTLY) {
	        height = (int)(-mPaint.ascent()+mPaint.descent()) + getPaddingTop() + getPaddingBottom();
	        if (mode == MeasureSpec.AT_MOST) {
	        	height = Math.min(height, size);
	        }
	    }
	    if (Log.isLoggable("AirReport", Log.DEBUG))
	    	cn.cyrorel.utils.Log.d("height:"+height);

	    setMeasuredDimension(width, height);
	}
}
