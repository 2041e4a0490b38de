/*
 * Stand-in for com.terlici.dragndroplist.DragNDropListView (Terlici DragNDropList, Apache-2.0), because
 * that library is not served by any Maven repository. Only the members the app uses.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle view (the adapter's {@code getDragHandler()})
 * and dropped on another place. While a row is dragged, its picture follows the finger, and the
 * row under the finger shows its drop-up or drop-down target view. On release the adapter and
 * then the listener get {@code onItemDrop} with the start position and the position of the row
 * the finger is over (both adapter positions); the adapter moves the item.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter mDragNDropAdapter;
    private OnItemDragNDropListener mListener;

    private boolean mDragging = false;
    private int mStartPosition;
    private int mEndPosition;
    private long mDragId;
    private View mDragView;
    private Bitmap mDragBitmap;
    private int mDragLeft;
    private float mDragTop;
    private float mTouchOffsetY;
    /** The view of a row currently shown as drop target, hidden again when the target moves. */
    private View mShownTarget;
    private final Paint mDragPaint = new Paint();

    public DragNDropListView(Context context) {
        super(context);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDragPaint.setAlpha(180);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        mDragNDropAdapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveDrag(ev.getY());
                stopDrag(mEndPosition);
                break;
            case MotionEvent.ACTION_CANCEL:
                // An interrupted drag puts the row back where it was.
                stopDrag(mStartPosition);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a drag when the touch is on the drag handle of a row. Returns false otherwise.
     */
    private boolean startDrag(MotionEvent ev) {
        if (mDragging || mDragNDropAdapter == null) {
            return false;
        }
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int flatPosition = pointToPosition(x, y);
        if (flatPosition == INVALID_POSITION) {
            return false;
        }
        final int position = flatPosition - getHeaderViewsCount();
        if (position < 0 || position >= mDragNDropAdapter.getCount()) {
            return false;
        }
        final View row = getChildAt(flatPosition - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        final View handle = row.findViewById(mDragNDropAdapter.getDragHandler());
        if (handle == null || !handle.isShown()) {
            return false;
        }
        final Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) {
            return false;
        }

        mDragging = true;
        mStartPosition = position;
        mEndPosition = position;
        mDragId = mDragNDropAdapter.getItemId(position);
        mDragView = row;
        mDragLeft = row.getLeft();
        mDragTop = row.getTop();
        mTouchOffsetY = y - row.getTop();
        mDragBitmap = null;
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(mDragBitmap));
        }
        getParent().requestDisallowInterceptTouchEvent(true);

        mDragNDropAdapter.onItemDrag(this, row, position, mDragId);
        if (mListener != null) {
            mListener.onItemDrag(this, row, position, mDragId);
        }
        invalidate();
        return true;
    }

    private void moveDrag(float y) {
        mDragTop = y - mTouchOffsetY;

        // Near the top or bottom edge the list scrolls, so a row can be moved past the screen.
        final int edge = getHeight() / 6;
        if (getChildCount() > 0 && edge > 0) {
            if (y < edge && canScrollList(-1)) {
                hideTarget();
                scrollListBy(-Math.max(1, (edge - (int) y) / 4));
            } else if (y > getHeight() - edge && canScrollList(1)) {
                hideTarget();
                scrollListBy(Math.max(1, ((int) y - getHeight() + edge) / 4));
            }
        }

        mEndPosition = positionUnder((int) y);
        showTarget(mEndPosition);
        invalidate();
    }

    /**
     * Adapter position of the row at height y; above the first row gives the first visible one,
     * below the last row the last visible one.
     */
    private int positionUnder(int y) {
        final int count = mDragNDropAdapter.getCount();
        if (count == 0 || getChildCount() == 0) {
            return mStartPosition;
        }
        int flatPosition = pointToPosition(getWidth() / 2, y);
        if (flatPosition == INVALID_POSITION) {
            if (y < getChildAt(0).getTop()) {
                flatPosition = getFirstVisiblePosition();
            } else {
                flatPosition = getLastVisiblePosition();
            }
        }
        int position = flatPosition - getHeaderViewsCount();
        return Math.max(0, Math.min(count - 1, position));
    }

    private void showTarget(int position) {
        hideTarget();
        if (position == mStartPosition) {
            return;
        }
        final View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        // Moving up, the dragged row lands above the target row; moving down, below it.
        final int targetId = position < mStartPosition
                ? mDragNDropAdapter.getDropUpTarget() : mDragNDropAdapter.getDropDownTarget();
        final View target = row.findViewById(targetId);
        if (target != null) {
            target.setVisibility(View.VISIBLE);
            mShownTarget = target;
        }
    }

    private void hideTarget() {
        if (mShownTarget != null) {
            mShownTarget.setVisibility(View.GONE);
            mShownTarget = null;
        }
    }

    private void stopDrag(int endPosition) {
        hideTarget();
        mDragging = false;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        final View view = mDragView;
        mDragView = null;
        invalidate();

        mDragNDropAdapter.onItemDrop(this, view, mStartPosition, endPosition, mDragId);
        if (mListener != null) {
            mListener.onItemDrop(this, view, mStartPosition, endPosition, mDragId);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mDragLeft, mDragTop, mDragPaint);
        }
    }
}
