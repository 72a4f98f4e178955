/*
 * Stand-in for PagerTabStrip of the later Android support library (support-v4 r7, the newest
 * that Maven Central serves, has only PagerTitleStrip). A PagerTitleStrip that draws a bar in
 * the indicator colour under its bottom edge.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class PagerTabStrip extends PagerTitleStrip {
    private final Paint mIndicatorPaint = new Paint();

    public PagerTabStrip(Context context) {
        this(context, null);
    }

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mIndicatorPaint.setColor(0xFF33B5E5);
    }

    public void setTabIndicatorColorResource(int resId) {
        mIndicatorPaint.setColor(getContext().getResources().getColor(resId));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        canvas.drawRect(0, h - 3 * getResources().getDisplayMetrics().density, getWidth(), h, mIndicatorPaint);
    }
}
