/*
 * Custom view that draws one dialpad key: the digit or symbol centred at the top, optional English
 * and Russian letter lines below it, and an optional voicemail icon placed where the letters
 * start. init reads the styled attributes, builds the paints and measures text widths. onMeasure
 * derives the wanted height from font metrics, and onDraw stacks the lines using the same metrics.
 * A debugging attribute adds green outlines around every drawn part.
 */
package ru.bralelix.rtuclient.ui.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.bralelix.rtuclient.R;

public class DialpadButton extends View {

	private Paint mNumberPaint;
	private String mNumber;

	private String mLettersEng = null;
	private String mLettersRus = null;

	private Paint mLettersPaint = null;

	private float mNumberWidth;

	private float mLettersEngWidth;
	private float mLettersRusWidth;

	private float mLettersLeftMargin;

	private Drawable mVoicemailDrawable = null;
	private boolean mVoicemailIconVisible;

	private Paint mDebugPaint = null;

	public DialpadButton(Context context) {
		super(context);
		init(null);
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	RectF debugRect = new RectF();;
	private void init(AttributeSet attrs) {
		Context context = getContext();
		mNumberPaint = new Paint();
		mNumberPaint.setColor(getContext().getResources().getColor(R.color.general_text_color));
		// A size of 15 px applies only when the view is built without attributes; otherwise
		// numberSize replaces it.
		mNumberPaint.setTextSize(15);
		mNumberPaint.setStyle(Paint.Style.FILL);
		mNumberPaint.setAntiAlias(true);
		mNumberPaint.setTextAlign(Paint.Align.CENTER);
		mLettersLeftMargin = 10;
		boolean debug = false;
		if ( attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton);
			mNumber = a.getString(R.styleable.DialpadButton_number);
			float f;
			int i;
			f = a.getDimension(R.styleable.DialpadButton_numberSize, 15);
			mNumberPaint.setTextSize(f);
			// Only keys other than 0, 1, * and # get letters. mLettersPaint is created only here,
			// and the letter strings are set only here too, so every later use that checks the
			// letters for null never meets a null paint.
			if (!mNumber.equals("0") && !mNumber.equals("1") && !mNumber.equals("*") && !mNumber.equals("#")) {
				mLettersPaint = new Paint();
				mLettersPaint.setColor(0xff000000);
				mLettersPaint.setTextSize(15);
				mLettersPaint.setStyle(Paint.Style.FILL);
				mLettersPaint.setAntiAlias(true);
				mLettersPaint.setTextAlign(Paint.Align.CENTER);
				mLettersEng = a.getString(R.styleable.DialpadButton_lettersEng);
				mLettersRus = a.getString(R.styleable.DialpadButton_lettersRus);
				f = a.getDimension(R.styleable.DialpadButton_lettersSize, 15);
				mLettersPaint.setTextSize(f);
				mLettersLeftMargin = a.getDimension(R.styleable.DialpadButton_lettersLeftMargin, 10);
				i = a.getColor(R.styleable.DialpadButton_letterColor, 0xff000000);
				mLettersPaint.setColor(i);
			}
			i = a.getColor(R.styleable.DialpadButton_numberColor, 0xff000000);
			mNumberPaint.setColor(i);

			mVoicemailDrawable = a.getDrawable(R.styleable.DialpadButton_voicemailIcon);
			if (mVoicemailDrawable != null) {
				// Scales the icon so its height equals voicemailIconSize while keeping its aspect.
				// Example: size 30 and an intrinsic 40x60 icon give cf 0.5 and bounds 20x30.
				float cf = a.getDimension(R.styleable.DialpadButton_voicemailIconSize, 15);
				cf = cf / mVoicemailDrawable.getIntrinsicHeight();
				mVoicemailDrawable.setBounds(0, 0, (int)(mVoicemailDrawable.getIntrinsicWidth() * cf), (int) (mVoicemailDrawable.getIntrinsicHeight() * cf));
			}

			debug = a.getBoolean(R.styleable.DialpadButton_debugging, false);

			a.recycle();
		}
		// The icon is shown by default whenever a drawable was supplied.
		mVoicemailIconVisible = (mVoicemailDrawable == null) ? false : true;

		if (debug) {
			mDebugPaint = new Paint();
			mDebugPaint.setColor(0xff00ff00);
			mDebugPaint.setStyle(Paint.Style.STROKE);
		}
		
		// These widths are used only to size the debug rectangles.
		recalcDigitSize();
		recalcLettersEngSize();
		recalcLettersRusSize();
	}
	public void setVoiceMailIconVisibility(boolean visible) {
		mVoicemailIconVisible = visible;
		invalidate();
	}
	private void recalcDigitSize() {
		if (mNumber != null) {
			mNumberWidth = mNumberPaint.measureText(mNumber);
		} else {
			mNumberWidth = 0;
		}
	}
	private void recalcLettersEngSize() {
		if (mLettersEng != null) {
			mLettersEngWidth = mLettersPaint.measureText(mLettersEng);
		} else {
			mLettersEngWidth = 0;
		}
	}
	private void recalcLettersRusSize() {
		if (mLettersRus != null) {
			mLettersRusWidth = mLettersPaint.measureText(mLettersRus);
		} else {
			mLettersRusWidth = 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveMeasured(widthMeasureSpec, computeDesiredWidth()), 
				resolveMeasured(heightMeasureSpec, computeDesiredHeight()));
	}

	private int computeDesiredHeight() {
		// Height is the padding plus the digit's line height, plus margin and letter ascent for
		// the English line, plus one more ascent for the Russian line. Example: no padding, digit
		// height 20, margin 10, letter ascent -12 gives 20+10+12+12 = 54.
		int h = (int) (getPaddingTop() + getPaddingBottom() + (mNumberPaint.descent() - mNumberPaint.ascent()));;
		if (mLettersEng != null && !TextUtils.isEmpty(mLettersEng)) {
			h += mLettersLeftMargin - mLettersPaint.ascent();
		}
		if (mLettersRus != null && !TextUtils.isEmpty(mLettersRus)) {
			h += - mLettersPaint.ascent();
		}
		return h;
	}
	
	/**
	 * Width comes only from the suggested minimum (minWidth or background), since the text is
	 * centred in whatever width the parent gives.
	 */
	private int computeDesiredWidth() {
		return getSuggestedMinimumWidth();
	}
	/**
	 * UNSPECIFIED takes the desired size, AT_MOST caps it at the spec size, and EXACTLY or any
	 * other mode takes the spec size.
	 */
	private int resolveMeasured(int measureSpec, int desiredSize) {
		int result = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			result = desiredSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(specSize, desiredSize);
			break;
		case MeasureSpec.EXACTLY:
		default:
			result = specSize;
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDebugPaint != null) {
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mDebugPaint);
		}
		// Centres within the padded area. Example: width 100, left padding 10, right padding 0
		// gives 55.
		float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
		float currentLine;
		float currentLineBuf;
		// Top of the letter area: the digit's baseline plus the margin. The English line and the
		// voicemail icon both start here.
		currentLineBuf = getPaddingTop() - mNumberPaint.ascent() + mLettersLeftMargin;
		currentLine = 0;
		if (mNumber != null) {
			currentLine = getPaddingTop() - mNumberPaint.ascent();
			canvas.drawText(mNumber, centerX, currentLine, mNumberPaint);
			if (mDebugPaint != null) {
				debugRect.set(centerX - (mNumberWidth / 2f), getPaddingTop(), centerX + (mNumberWidth / 2f), currentLine);
				canvas.drawRect(debugRect, mDebugPaint);
			}
		}
		if (mLettersEng != null) {
			currentLine = currentLineBuf - mLettersPaint.ascent();
			canvas.drawText(mLettersEng, centerX, currentLine, mLettersPaint);
			if (mDebugPaint != null) {
				debugRect.set(centerX - (mLettersEngWidth / 2f), currentLineBuf, centerX + (mLettersEngWidth / 2f), currentLine);
				canvas.drawRect(debugRect, mDebugPaint);
			}
		}
		if (mLettersRus != null) {
			// The Russian baseline sits one full font height (bottom minus top) below the previous
			// baseline. Without English letters, that baseline is the digit's, or 0 when there is
			// no digit.
			currentLine = currentLine - mLettersPaint.getFontMetrics().top + mLettersPaint.getFontMetrics().bottom;
			canvas.drawText(mLettersRus, centerX, currentLine, mLettersPaint);
			if (mDebugPaint != null) {
				debugRect.set(centerX - (mLettersRusWidth / 2f), currentLineBuf - mLettersPaint.ascent() + mLettersPaint.descent(), centerX + (mLettersRusWidth / 2f), currentLine);
				canvas.drawRect(debugRect, mDebugPaint);
			}
		}
		// In the layout editor the icon is drawn whatever the visibility flag says. It is centred
		// and drawn over the letter area.
		if ((mVoicemailIconVisible || isInEditMode()) && mVoicemailDrawable != null) {
			canvas.save();
			canvas.translate(centerX - (mVoicemailDrawable.getBounds().width() / 2f), currentLineBuf);
			mVoicemailDrawable.draw(canvas);
			if (mDebugPaint != null) {
				canvas.drawRect(mVoicemailDrawable.getBounds(), mDebugPaint);
			}
			canvas.restore();
		}
		if (mDebugPaint != null) {
			canvas.drawLine(centerX, 0, centerX + 1, getHeight(), mDebugPaint);
		}
	}

}
