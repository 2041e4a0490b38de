/*
 * Shows a 24-hour time picker preset from an "H:MM" argument and passes the chosen time, in the
 * same format, to the listener. setListener has to be called before a time is chosen, because
 * onTimeSet calls mListener.
 */
package ru.bralelix.rtuclient.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import ru.bralelix.rtuclient.common.OnCallForwardingScheduleChangedListener;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    static final String TIME_PICKER_FRAGMENT_TIME_EXTRA = "TIME_PICKER_FRAGMENT_TIME_EXTRA";

    private OnCallForwardingScheduleChangedListener mListener;

    public void setListener(OnCallForwardingScheduleChangedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument must contain a colon. For example, "9:05" gives separatorPos 1, then "9"
        // and "05", which parse to 9 and 5.
        String fullTime = getArguments().getString(TIME_PICKER_FRAGMENT_TIME_EXTRA);
        int separatorPos = fullTime.indexOf(':');
        String hoursStr = fullTime.substring(0, separatorPos);
        String minutesStr = fullTime.substring(separatorPos + 1);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        return new TimePickerDialog(getActivity(), this, hours, minutes, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pads the minutes to two digits, so 9 and 5 become "9:05"; the hours are left unpadded.
        String minutesStr = String.valueOf(minute);
        if( minutesStr.length() == 1 )
            minutesStr = '0' + String.valueOf(minute);

        mListener.onScheduleChanged(hourOfDay + ":" + minutesStr);
    }
}
