/*
 * Shows a DatePickerDialog that opens on the date of a timestamp set beforehand, and reports the
 * chosen date to the host, which must implement OnDateSetListener.
 */
package hu.am2.today.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import hu.am2.today.utils.AlarmHelper;

import java.util.Calendar;

/**
 * Date picker as dialog fragment.
 */
public class DatePickerFragment extends DialogFragment {

	private Activity activity;
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private long timestamp;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Use the context as activity if it is one
		if (context instanceof Activity)
			activity = (Activity) context;
		else
			activity = getActivity();

		// A host context that does not implement OnDateSetListener fails here with
		// ClassCastException; TaskActivity implements it.
		mDateSetListener = (DatePickerDialog.OnDateSetListener) context;
	}

	// Release the activity and listener references
	@Override
	public void onDetach() {
		// Both references are cleared before delegating, so the fragment holds no activity or
		// listener afterwards.
		mDateSetListener = null;
		activity = null;
		super.onDetach();
	}

	// Creates the date picker dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the stored timestamp as the default date in the picker
		final Calendar c = AlarmHelper.getCalendar(timestamp);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(activity, mDateSetListener, year, month, day);
	}

	/**
	 * Call before the dialog is built; TaskActivity passes the task's stored alert time.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
