/*
 * Edits a time of day in a TimePicker dialog. onBindDialogView loads hour and minute into the
 * picker, and a positive close passes the picked values to setTime, which asks the change listener
 * and then updates the fields, the summary and the stored value. onSetInitialValue rebuilds hour
 * and minute from the stored milliseconds.
 */
package com.dravetor.ptorrent.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a time of day. hour and minute hold it, and it is stored as epoch milliseconds of that
 * time today.
 */
public final class TimePreference extends DialogPreference {
	public int hour = 0;
	public int minute = 0;
	TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setTime(picker.getCurrentHour(), picker.getCurrentMinute());
		}
	}

	public void setTime(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// The listener gets the epoch milliseconds, in which only hour and minute were set, so the
		// seconds and milliseconds of the current moment remain; if it refuses, fields, summary
		// and stored value all stay unchanged.
		if (callChangeListener(calendar.getTimeInMillis())) {
			this.hour = hour;
			this.minute = minute;
			setSummary(String.format("%02d:%02d", hour, minute));
			persistLong(calendar.getTimeInMillis());
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When nothing is restored or the stored value is 0, hour and minute keep 0 and no summary
		// is set.
		long time = restore ? getPersistedLong(0) : 0;
		if (time != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			setSummary(String.format("%02d:%02d", hour, minute));
		}
	}
}
