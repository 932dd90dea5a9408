package com.github.danielnilsson9.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Stand-in for ColorPickerView's colour preference, which is not served: keeps an int colour,
 * shows it as its icon, and on a click asks its OnShowDialogListener to open a picker.
 */
public class ColorPreference extends Preference {
    public interface OnShowDialogListener {
        void onShowColorPickerDialog(String title, int currentColor);
    }

    private OnShowDialogListener listener;
    private int color = Color.BLACK;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        this.listener = listener;
    }

    /** Stores and shows a new colour. */
    public void saveValue(int color) {
        this.color = color;
        persistInt(color);
        setIcon(new ColorDrawable(color));
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (listener != null) listener.onShowColorPickerDialog(getKey(), color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        color = getPersistedInt(defaultValue == null ? Color.BLACK : (Integer) defaultValue);
        setIcon(new ColorDrawable(color));
    }
}
