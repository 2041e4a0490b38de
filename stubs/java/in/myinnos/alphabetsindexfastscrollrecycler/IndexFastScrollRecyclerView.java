// A stand-in for in.myinnos:alphabetsindexfastscrollrecycler's IndexFastScrollRecyclerView,
// because that library is not served from Maven Central. Only the members the app calls are
// here: a RecyclerView that draws an index bar along its right edge with the sections of its
// adapter (when the adapter is a SectionIndexer, else A-Z) and scrolls to a section on touch.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private static final String[] ALPHABET = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float mScaledDensity;
    private boolean mIndexBarVisible = true;
    private boolean mHighlightVisible = false;
    private int mCurrentSection = -1;
    private boolean mTouchingBar = false;

    public IndexFastScrollRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * mScaledDensity);
        mBarPaint.setColor(Color.argb(0x20, 0, 0, 0));
    }

    /** Text size of the index letters, in sp. */
    public void setIndexTextSize(int size) {
        mTextPaint.setTextSize(size * mScaledDensity);
        invalidate();
    }

    /** Whether the section under the finger is drawn highlighted while the bar is touched. */
    public void setIndexBarHighLateTextVisibility(boolean shown) {
        mHighlightVisible = shown;
        invalidate();
    }

    public void setIndexBarVisibility(boolean shown) {
        mIndexBarVisible = shown;
        invalidate();
    }

    private String[] sections() {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof SectionIndexer) {
            Object[] s = ((SectionIndexer) adapter).getSections();
            if (s == null) return new String[0];
            String[] out = new String[s.length];
            for (int i = 0; i < s.length; i++) out[i] = String.valueOf(s[i]);
            return out;
        }
        return ALPHABET;
    }

    private float barWidth() {
        return 24 * mDensity;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        if (!mIndexBarVisible) return;
        String[] sections = sections();
        if (sections.length == 0) return;
        float left = getWidth() - barWidth();
        c.drawRect(left, 0, getWidth(), getHeight(), mBarPaint);
        float step = (float) getHeight() / sections.length;
        float x = left + barWidth() / 2f;
        for (int i = 0; i < sections.length; i++) {
            float y = step * i + step / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            boolean highlighted = mHighlightVisible && mTouchingBar && i == mCurrentSection;
            mTextPaint.setFakeBoldText(highlighted);
            c.drawText(sections[i], x, y, mTextPaint);
        }
        mTextPaint.setFakeBoldText(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (isOnBar(e)) return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mTouchingBar || isOnBar(e)) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mTouchingBar = true;
                    scrollToSectionAt(e.getY());
                    return true;
                default:
                    mTouchingBar = false;
                    invalidate();
                    return true;
            }
        }
        return super.onTouchEvent(e);
    }

    private boolean isOnBar(MotionEvent e) {
        return mIndexBarVisible && sections().length > 0 && e.getX() >= getWidth() - barWidth();
    }

    private void scrollToSectionAt(float y) {
        String[] sections = sections();
        if (sections.length == 0) return;
        int section = (int) (y / getHeight() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        mCurrentSection = section;
        Adapter<?> adapter = getAdapter();
        int position;
        if (adapter instanceof SectionIndexer) {
            position = ((SectionIndexer) adapter).getPositionForSection(section);
        } else {
            position = adapter == null ? 0 : section * adapter.getItemCount() / sections.length;
        }
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        invalidate();
    }
}
