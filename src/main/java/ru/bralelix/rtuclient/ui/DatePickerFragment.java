/*
 * Shows a dialog of seven week-day checkboxes for editing a call-forwarding schedule held as an
 * integer mask. onCreateDialog reads the mask from the fragment arguments, turns it into a set of
 * days through RtuCallForwardingInfo to tick the matching boxes, and only then attaches the change
 * listener. Each later tick or untick adds or subtracts that day's value in mBitMask, and
 * updateEnabledState locks the box when exactly one day is left checked. Pressing the positive
 * button hands the mask, as a decimal string, to the listener given through setListener, so
 * setListener must be called before the user can press it.
 */
package ru.bralelix.rtuclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;
import java.util.Set;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.OnCallForwardingScheduleChangedListener;
import ru.bralelix.rtuclient.model.RtuCallForwardingInfo;

public class DatePickerFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener{

    private CheckBox mDatePickerCheckBoxMon;
    private CheckBox mDatePickerCheckBoxTue;
    private CheckBox mDatePickerCheckBoxWed;
    private CheckBox mDatePickerCheckBoxThu;
    private CheckBox mDatePickerCheckBoxFri;
    private CheckBox mDatePickerCheckBoxSat;
    private CheckBox mDatePickerCheckBoxSun;

    /**
     * Holds the seven boxes in Monday-to-Sunday order so that updateEnabledState can count the
     * checked ones in a single loop.
     */
    private LinkedList<CheckBox> mAllCheckboxes;
    private Set<RtuCallForwardingInfo.CallForwardingWeekDays> mCallForwardingWeekDays;

    /**
     * Running schedule mask, seeded from the arguments and then changed in place by every checkbox
     * toggle until the positive button reports it.
     */
    private int mBitMask = 0;
    /**
     * Argument key under which the caller stores the starting mask as an int; getInt returns 0
     * when the key is absent, which leaves every box unchecked.
     */
    public static final String DATE_PICKER_FRAGMENT_DATE_EXTRA = "DATE_PICKER_FRAGMENT_DATE_EXTRA";
    private OnCallForwardingScheduleChangedListener mListener;

    public void setListener(OnCallForwardingScheduleChangedListener listener){
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_picker_dialog_layout, null);

        // getArguments must be non-null here, so the fragment has to be given a Bundle before it
        // is shown.
        mBitMask = getArguments().getInt(DATE_PICKER_FRAGMENT_DATE_EXTRA);
        mCallForwardingWeekDays =
                RtuCallForwardingInfo.createCallForwardingWeekDays(mBitMask);

        mDatePickerCheckBoxMon = view.findViewById(R.id.datePickerCheckBoxMon);
        mDatePickerCheckBoxTue = view.findViewById(R.id.datePickerCheckBoxTue);
        mDatePickerCheckBoxWed = view.findViewById(R.id.datePickerCheckBoxWed);
        mDatePickerCheckBoxThu = view.findViewById(R.id.datePickerCheckBoxThu);
        mDatePickerCheckBoxFri = view.findViewById(R.id.datePickerCheckBoxFri);
        mDatePickerCheckBoxSat = view.findViewById(R.id.datePickerCheckBoxSat);
        mDatePickerCheckBoxSun = view.findViewById(R.id.datePickerCheckBoxSun);

        mAllCheckboxes = new LinkedList<>();
        mAllCheckboxes.add(mDatePickerCheckBoxMon);
        mAllCheckboxes.add(mDatePickerCheckBoxTue);
        mAllCheckboxes.add(mDatePickerCheckBoxWed);
        mAllCheckboxes.add(mDatePickerCheckBoxThu);
        mAllCheckboxes.add(mDatePickerCheckBoxFri);
        mAllCheckboxes.add(mDatePickerCheckBoxSat);
        mAllCheckboxes.add(mDatePickerCheckBoxSun);

        // Runs before any listener is attached, so ticking the initial boxes does not add their
        // values a second time to a mask that already contains them.
        setCheckedVisibility();

        mDatePickerCheckBoxMon.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxTue.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxWed.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxThu.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxFri.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxSat.setOnCheckedChangeListener(this);
        mDatePickerCheckBoxSun.setOnCheckedChangeListener(this);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_forwarding_date_picker_title)
                .setView(view)
                .setPositiveButton(R.string.call_forwarding_date_picker_button_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The mask is sent as text, not as an int, and the dialog closes
                                // right after the listener returns.
                                mListener.onScheduleChanged(String.valueOf(mBitMask));
                                dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Copies the decoded day set onto the boxes, then applies the single-day lock to the starting
     * state.
     */
    private void setCheckedVisibility(){
        mDatePickerCheckBoxMon.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY));
        mDatePickerCheckBoxTue.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY));
        mDatePickerCheckBoxWed.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY));
        mDatePickerCheckBoxThu.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY));
        mDatePickerCheckBoxFri.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY));
        mDatePickerCheckBoxSat.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY));
        mDatePickerCheckBoxSun.setChecked(
                mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY));
        updateEnabledState();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stays 0 for an id that matches no day box, so such a change adds and subtracts nothing.
        int dayRow = 0;

        if (buttonView.getId() == R.id.datePickerCheckBoxMon){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxTue){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxWed){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxThu){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxFri){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxSat){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY.getCallForwardingDate();
        } else if (buttonView.getId() == R.id.datePickerCheckBoxSun){
            dayRow = RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY.getCallForwardingDate();
        }

        // The listener fires only on a real state change, so each add is paired with a later
        // subtract; for example, a day value d ticked on a mask of 0 gives d, and unticking it
        // returns 0.
        if (isChecked) {
            mBitMask += dayRow;
        } else {
            mBitMask -= dayRow;
        }
        updateEnabledState();
    }

    // A single remaining checked day is locked so it cannot be unchecked.
    private void updateEnabledState(){

        // Collects only the checked boxes; unchecked boxes are never disabled and so never need to
        // be re-enabled.
        LinkedList<CheckBox> enabled = new LinkedList<>();

        for (CheckBox cb : mAllCheckboxes){
            if (cb.isChecked()) enabled.add(cb);
        }

        // With one box checked, that box is disabled; when a second day is ticked, the loop
        // re-enables both. With zero checked, as for a starting mask of 0, neither branch changes
        // anything.
        if (enabled.size() == 1){
            enabled.getFirst().setEnabled(false);
        } else {
            for (CheckBox cb : enabled){
                cb.setEnabled(true);
            }
        }
    }
}
