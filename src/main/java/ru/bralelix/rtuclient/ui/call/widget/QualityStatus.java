/*
 * Draws a signal-quality meter as mN bars that grow in height from left to right, filling the
 * first mValue of them. Border colour, fill colour and bar count come from attributes, with
 * defaults white, bright holo blue and 4. update clamps the value to the range 0 to mN and
 * redraws. The starting value -1 leaves every bar unfilled.
 */
package ru.bralelix.rtuclient.ui.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import ru.bralelix.rtuclient.R;

public class QualityStatus extends View {

    private final int mBorderColor;
    private final int mFillerColor;

    private Paint mBorderPaint;
    private Paint mFillerPaint;
    private int mValue;
    private int mPadding;
    private int mN;

    public QualityStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.QualityStatus, 0, 0);
        try {
            mBorderColor = a.getColor(R.styleable.QualityStatus_borderColor,
                    context.getResources().getColor(android.R.color.white));
            mFillerColor = a.getColor(R.styleable.QualityStatus_fillerColor,
                    context.getResources().getColor(android.R.color.holo_blue_bright));
            mN = a.getInteger(R.styleable.QualityStatus_n, 4);
        } finally {
            a.recycle();
        }
        init(context);
    }

    private void init(Context context) {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mFillerPaint = new Paint();
        mFillerPaint.setColor(mFillerColor);
        mFillerPaint.setStyle(Paint.Style.FILL);

        mValue = -1;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The gap is about one pixel per 160 dpi of horizontal density. Example: xdpi 320 gives 2
        // px.
        mPadding = Math.round(metrics.xdpi / 160.0f * 1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width left for each bar after mN-1 gaps, with integer division. Example: width 100, 4
        // bars, gap 2 gives (100-6)/4 = 23, so bars start at 0, 25, 50 and 75.
        int rectWidth = (this.getWidth() - (mN - 1) * mPadding) / mN;

        for (int i = 0; i < mN; i++) {
            final int left = (rectWidth * i) + mPadding * i;
            final int rectHeight = this.getHeight() / mN;
            // Bar i is (i+1) steps tall, and its bottom, top + rectHeight*(i+1), always equals the
            // view height.
            int top = this.getHeight() - rectHeight * (i + 1);

            // A value of 2 fills bars 0 and 1. The border is drawn after the fill so it stays
            // visible.
            if (i + 1 <= mValue) {
                canvas.drawRect(left, top, left + rectWidth, top + rectHeight * (i + 1), mFillerPaint);
            }
            canvas.drawRect(left, top, left + rectWidth, top + rectHeight * (i + 1), mBorderPaint);
        }
    }

    public void update(int value) {
        // Example: 7 with four bars becomes 4, and -3 becomes 0.
        mValue = value;

        if (mValue < 0) {
            mValue = 0;
        }

        if (mValue > mN) {
            mValue = mN;
        }

        invalidate();
    }
}
