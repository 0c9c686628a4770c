package com.torreren.coralwatch.apps.entry;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TimePicker;

import com.torreren.coralwatch.apps.R;

import java.util.Calendar;

/**
 * Dialog that writes the chosen time into the given EditText as HH:mm.
 */
public class TimePickerFragment extends DialogFragment
                            implements TimePickerDialog.OnTimeSetListener {
	
	EditText txtTime;
	
	public TimePickerFragment() {
	}
	
	/**
	 * The system recreates fragments through the empty constructor, which leaves txtTime to be
	 * found on the screen in onTimeSet.
	 */
	@SuppressLint("ValidFragment")
	public TimePickerFragment(EditText txt){
		txtTime = txt;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * hour is always 0–23, whatever the display format. Values under 10 are zero-padded, so 9 and
     * 5 give "09:05".
     */
    public void onTimeSet(TimePicker view, int hour, int minute) {
    	String hourStr;
    	String minuteStr;
    	
    	if(hour < 10){
    		hourStr = "0"+Integer.toString(hour);
    	}
    	else
    	{
    		hourStr = Integer.toString(hour);
    	}
    	
    	if(minute < 10){
    		minuteStr = "0"+Integer.toString(minute);
    	}
    	else
    	{
    		minuteStr = Integer.toString(minute);
    	}
    	
    	
    	if (txtTime == null) {
    		txtTime = (EditText) getActivity().findViewById(R.id.txt_time);
    	}
    	txtTime.setText(hourStr+":"+minuteStr);
	     
    }
}
