/*
 * Returns the hint of a Material text field through the normal lookup, except on devices whose
 * manufacturer string contains MEIZU and whose SDK level is below 28. On those devices the hint is
 * read straight from TextView's mHint field by reflection. If that read throws, it falls back to
 * the normal getHint result.
 */
package ru.bralelix.rtuclient.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class FixedTextInputEditText extends TextInputEditText {
    public FixedTextInputEditText(Context context) {
        super(context);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getHint() {
        // The manufacturer test is case-insensitive through toUpperCase; any other maker, or SDK
        // 28 and above, takes the ordinary path.
        if (!Build.MANUFACTURER.toUpperCase().contains("MEIZU") || Build.VERSION.SDK_INT >= 28) {
            return super.getHint();
        } else {
            try {
                return getSuperHintHack();
            } catch (Exception ignored) {
                return super.getHint();
            }
        }
    }

    private CharSequence getSuperHintHack() throws NoSuchFieldException, IllegalAccessException {
        Field hint = TextView.class.getDeclaredField("mHint");
        // setAccessible lifts Java access checks so that get can read the field's value on this
        // instance.
        hint.setAccessible(true);
        return (CharSequence) hint.get(this);
    }
}
