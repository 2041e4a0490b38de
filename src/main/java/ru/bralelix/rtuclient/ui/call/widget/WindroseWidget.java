/*
 * Builds a horizontal row of tappable TextView targets from an icon array and a background array
 * set in code, and labels them from a description array read from layout attributes.
 * setTargetResources and setTargetBkgResources each rebuild the whole row from the arrays current
 * at that moment, so the row is empty until one of them has been called. A tap on a target replays
 * a fixed sequence of listener callbacks ending in onTrigger with that target's array index.
 */
package ru.bralelix.rtuclient.ui.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.bralelix.rtuclient.R;

/**
 * Row of incoming-call targets. Each target is drawn from the same index of the target icon and
 * background arrays (an empty slot in both is skipped) and labelled from targetDescriptions.
 * Tapping a target reports a grab, a release and a trigger with the target's index.
 */
public class WindroseWidget extends LinearLayout {

    /**
     * NO_HANDLE and CENTER_HANDLE are the only handle values this widget passes to the listener.
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);
    }

    private OnTriggerListener mOnTriggerListener;
    /**
     * Starting as empty arrays lets buildTargets run when only one of the two drawable arrays has
     * been set so far.
     */
    private int[] mTargetIcons = new int[0];
    private int[] mTargetBkgs = new int[0];
    private CharSequence[] mTargetDescriptions = new CharSequence[0];

    public WindroseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WindroseWidget);
        try {
            // A resource id of 0 means the attribute is absent; the descriptions then stay empty
            // and targets get no text.
            final int descriptionsRes = a.getResourceId(R.styleable.WindroseWidget_targetDescriptions, 0);
            if (descriptionsRes != 0) {
                mTargetDescriptions = getResources().getTextArray(descriptionsRes);
            }
        } finally {
            a.recycle();
        }
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    /**
     * The two setters may be called in either order; the second call rebuilds the row with both
     * arrays.
     */
    public void setTargetResources(int resourceId) {
        mTargetIcons = readDrawableIds(resourceId);
        buildTargets();
    }

    public void setTargetBkgResources(int resourceId) {
        mTargetBkgs = readDrawableIds(resourceId);
        buildTargets();
    }

    /**
     * Briefly dims and restores the targets to draw the eye to them.
     */
    public void ping() {
        // Each child gets its own animation, fading from full opacity to half over 300 ms and
        // reversing once, about 600 ms in all.
        for (int i = 0; i < getChildCount(); i++) {
            final Animation pulse = new AlphaAnimation(1f, 0.5f);
            pulse.setDuration(300);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(1);
            getChildAt(i).startAnimation(pulse);
        }
    }

    /**
     * An entry that is not a resource reads as 0, which buildTargets treats as an empty slot.
     */
    private int[] readDrawableIds(int arrayRes) {
        final TypedArray array = getResources().obtainTypedArray(arrayRes);
        final int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    private void buildTargets() {
        removeAllViews();
        // The longer array sets the count: for example 3 icons and 2 backgrounds give indices 0 to
        // 2, where index 2 has an icon but no background.
        final int count = Math.max(mTargetIcons.length, mTargetBkgs.length);
        final int size = getResources().getDimensionPixelSize(R.dimen.windrose_target_size);
        // A quarter of the target size on each side puts adjacent targets half a target size
        // apart.
        final int margin = size / 4;
        for (int i = 0; i < count; i++) {
            final int icon = i < mTargetIcons.length ? mTargetIcons[i] : 0;
            final int bkg = i < mTargetBkgs.length ? mTargetBkgs[i] : 0;
            // A skipped slot adds no view, so a child's position can differ from its array index;
            // the index captured below stays the array index.
            if (icon == 0 && bkg == 0) continue;

            final TextView target = new TextView(getContext());
            target.setGravity(Gravity.CENTER);
            target.setTextColor(0xFFFFFFFF);
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            if (bkg != 0) target.setBackgroundResource(bkg);
            if (icon != 0) target.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            if (i < mTargetDescriptions.length && mTargetDescriptions[i] != null) {
                target.setText(mTargetDescriptions[i]);
                target.setContentDescription(mTargetDescriptions[i]);
            }
            target.setClickable(true);
            target.setFocusable(true);
            final int targetIndex = i;
            target.setOnClickListener(v -> trigger(targetIndex));

            // Every target is a fixed square of windrose_target_size pixels, whatever its text or
            // drawable size.
            final LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(target, params);
        }
    }

    /**
     * With no listener a tap does nothing. Otherwise the order never varies: grab, state change to
     * CENTER_HANDLE, release, trigger with the array index, then state change back to NO_HANDLE.
     */
    private void trigger(int target) {
        if (mOnTriggerListener == null) return;
        mOnTriggerListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
        mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.CENTER_HANDLE);
        mOnTriggerListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
        mOnTriggerListener.onTrigger(this, target);
        mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
    }
}
