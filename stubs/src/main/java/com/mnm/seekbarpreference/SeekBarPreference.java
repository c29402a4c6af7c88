package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stand-in for the seek bar preference library, which is not served here: a Preference whose row
 * holds a SeekBar from 0 to android:max that picks an int and persists it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    int max;
    int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(max, value));
        persistInt(this.value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        value = restore ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restore) persistInt(value);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout row = (LinearLayout) super.onCreateView(parent);
        TextView label = new TextView(getContext());
        label.setText(String.valueOf(value));
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(this);
        ViewGroup frame = row.findViewById(android.R.id.widget_frame);
        frame.setVisibility(View.VISIBLE);
        frame.addView(label);
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (callChangeListener(seekBar.getProgress())) setValue(seekBar.getProgress());
    }
}
