package hu.am2.today.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

import hu.am2.today.utils.AlarmHelper;

/**
 * Dialog fragment that shows a {@link TimePickerDialog}
 */
public class TimePickerFragment extends DialogFragment {

    /** Auxiliary field to store the time to initialize the dialog with */
    private long time;

    /** Reference to the listener to forward the time date event */
    private TimePickerDialog.OnTimeSetListener listener;

    /** Reference to the activity to get a themed context from */
    private Activity activity;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // get the listener
        if (context instanceof Activity) {
            // The host activity must implement OnTimeSetListener; otherwise the cast below throws
            // ClassCastException.
            activity = (Activity) context;
        } else {
            activity = getActivity();
        }

        listener = (TimePickerDialog.OnTimeSetListener) activity;
    }

    @Override
    public void onDetach() {
        // clear the listener
        listener = null;
        activity = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // fill default values
        final Calendar calendar = AlarmHelper.getCalendar(time);
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);

        // create dialog
        return new TimePickerDialog(activity, listener, hours, minutes, DateFormat.is24HourFormat(activity));
    }

    /**
     * Sets the date value to initialize the dialog with
     *
     * @param value the value of the date
     */
    public void setTime(final long value) {
        time = value;
    }
}
