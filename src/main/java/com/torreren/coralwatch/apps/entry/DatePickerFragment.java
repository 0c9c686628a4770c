package com.torreren.coralwatch.apps.entry;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import com.torreren.coralwatch.apps.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	
	EditText txtDate;
	
	public DatePickerFragment() {
		
	}
	
	/**
	 * The framework recreates fragments through the empty constructor, which leaves txtDate to be
	 * found on the screen in onDateSet.
	 */
	@SuppressLint("ValidFragment")
	public DatePickerFragment(EditText txtDate) {
		this.txtDate = txtDate;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	/**
	 * Writes yyyy-MM-dd. month is 0-based, so month < 9 covers displayed months 1..9. For example,
	 * month 0 and day 5 give "01" and "05".
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		String syear = Integer.toString(year);
		String smonth;
		String sday;
				

		if (month < 9) {
			smonth = "0" + Integer.toString(month + 1);
		} else {
			smonth = Integer.toString(month + 1);
		}

		if (day < 10) {
			sday = "0" + Integer.toString(day);
		} else {
			sday = Integer.toString(day);
		}
		
		
		

		if (txtDate == null) {
			txtDate = (EditText) getActivity().findViewById(R.id.txt_date);
		}
		txtDate.setText(syear +"-"+ smonth +"-"+ sday);
	}

}
