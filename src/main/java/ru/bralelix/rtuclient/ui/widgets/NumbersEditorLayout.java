/*
 * Builds a vertical stack of three inflated text-input rows for phone numbers. The first row is
 * labelled as the main phone number and the others as additional numbers. Their EditTexts go into
 * mEdNumbers in creation order, and every accessor relies on index 0 being the main number and the
 * rest being additional. Every constructor calls initView, so the list is filled before any
 * accessor can run.
 */
package ru.bralelix.rtuclient.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;

public class NumbersEditorLayout extends LinearLayout {
    private static final int COUNT_OF_NUMBERS = 3;

    /**
     * Filled once by initView, with the list order matching the on-screen order of the rows.
     */
    List<EditText> mEdNumbers = new ArrayList<>();

    public NumbersEditorLayout(Context context) {
        super(context);
        initView(context);
    }

    public NumbersEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumbersEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        String hintNumber;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < COUNT_OF_NUMBERS; i++) {
            if (i == 0) {
                hintNumber = getResources().getString(R.string.phone_number);
            } else {
                hintNumber = getResources().getString(R.string.additional_number);
            }
            // attachToRoot is false so inflate returns the TextInputLayout itself, which the cast
            // and setHint need; addView then attaches it explicitly.
            TextInputLayout vgEditNumber = (TextInputLayout) inflater.inflate(R.layout.numbers_editor_widget, this, false);
            addView(vgEditNumber);
            vgEditNumber.setHint(hintNumber);
            // The row's input field is found by the edit_text id inside that row only.
            mEdNumbers.add(vgEditNumber.findViewById(R.id.edit_text));
        }
    }

    public List<String> getAdditionalNumbers(){
        List<String> nums = new ArrayList<>();
        Iterator<EditText> iterator = mEdNumbers.iterator();
        // Skips the main field; empty additional fields are dropped, so rows "555", "", "123"
        // yield ["123"].
        iterator.next();
        while (iterator.hasNext()) {
            EditText editText = iterator.next();
            if (!editText.getText().toString().isEmpty()) {
                nums.add(editText.getText().toString());
            }
        }
        return nums;
    }

    public void setMainNumber(String num){
        RtuLog.d("setMainNumber: "+num);
        mEdNumbers.get(0).setText(num);
    }

    public String getMainNumber(){
        return mEdNumbers.get(0).getText().toString();
    }

    /**
     * Fills the additional rows in order from nums and stops when either side runs out. A
     * one-element list sets only the second row and leaves the third unchanged, and entries beyond
     * the second are ignored.
     */
    public void setAdditionalNumber(List<String> nums) {
        Iterator<EditText> iterator = mEdNumbers.iterator();
        Iterator<String> nIterator = nums.iterator();
        iterator.next();
        while (iterator.hasNext()) {
            if (nIterator.hasNext()) {
                EditText editText = iterator.next();
                editText.setText(nIterator.next());
            } else {
                break;
            }
        }
    }

    // return all the EditViews from the widget
    public List<EditText> getAllViews(){
        // This is the field's own list, not a copy, so changes made through it change this
        // widget's state.
        return mEdNumbers;
    }
}
