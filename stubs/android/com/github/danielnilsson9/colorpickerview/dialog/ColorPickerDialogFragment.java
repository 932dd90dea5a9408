/*
 * Lets the user pick an opaque colour on three sliders over a swatch, reporting OK and dismissal
 * to the hosting activity.
 */
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for ColorPickerView's colour dialog, which is not served: the user sets red, green and
 * blue on sliders over a swatch; the colour is opaque. OK reports the colour to the activity,
 * which must be a ColorPickerDialogListener; closing reports the dismissal.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private int color;

    /**
     * okText and showAlpha are ignored here: the button always reads the platform OK and no alpha
     * slider appears, unlike the library, which uses both.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okText, int initialColor, boolean showAlpha) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putInt("color", initialColor);
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        color = args.getInt("color") | 0xFF000000;
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 24, 48, 0);
        View swatch = new View(requireContext());
        swatch.setBackgroundColor(color);
        content.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int channel = shift;
            SeekBar bar = new SeekBar(requireContext());
            bar.setMax(255);
            bar.setProgress((color >> channel) & 0xFF);
            bar.setTag("channel" + channel);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << channel)) | (progress << channel);
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(bar);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ((ColorPickerDialogListener) requireActivity()).onColorSelected(args.getInt("id"), color))
                .create();
    }

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) getActivity()).onDialogDismissed(requireArguments().getInt("id"));
        }
    }
}
