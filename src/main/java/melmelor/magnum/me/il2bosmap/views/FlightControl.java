/*
 * A panel with a speed slider that slides in from the right edge. The view inflates its own
 * layout, and onFinishInflate then wires the handle and the seek bar and parks the view off screen
 * by the panel's width once the panel is measured. Each handle click toggles showing and slides
 * the whole view by that width. Slider moves become a speed rounded to tens, which goes to the
 * label and the listener. showing is saved with the view state, and the posted offset is skipped
 * when it is already true.
 */
package melmelor.magnum.me.il2bosmap.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import melmelor.magnum.me.il2bosmap.R;

public class FlightControl extends LinearLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    public interface OnSpeedChangedListener {
        void onSpeedChanged(int speed);
    }

    private LinearLayout panel;
    private TextView speedLabel;
    private SeekBar speedSeekBar;

    private OnSpeedChangedListener speedListener;

    private int speed;
    private boolean showing;

    public FlightControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_flight_control, this);
    }

    /**
     * Dereferences speedLabel, so it can run only after onFinishInflate has found it; every call
     * reaches the listener when one is set.
     */
    private void setSpeed(int speed) {
        speedLabel.setText(getResources().getString(R.string.kms, speed));
        this.speed = speed;

        if(speedListener != null) {
            speedListener.onSpeedChanged(speed);
        }
    }

    @Override
    public void onClick(View view) {
        showing = !showing;

        if(showing) {
            // translationXBy is relative, so opening moves left by the panel width from the parked
            // offset and closing moves right back to it.
            animate().translationXBy(-panel.getWidth())
                .setDuration(300)
                .start();
        } else {
            animate().translationXBy(panel.getWidth())
                .setDuration(300)
                .start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageButton handle = findViewById(R.id.handle);
        handle.setOnClickListener(this);

        speedLabel = findViewById(R.id.speed_label);

        speedSeekBar = findViewById(R.id.speed_seek_bar);
        speedSeekBar.setOnSeekBarChangeListener(this);
        // The first speed is the raw progress plus 100, without the rounding that
        // onProgressChanged applies.
        setSpeed(speedSeekBar.getProgress() + 100);

        panel = findViewById(R.id.panel);
        // Posting defers the offset until after layout, when the panel width is known; before that
        // getWidth returns 0.
        panel.post(new Runnable() {
            @Override
            public void run() {
                if(showing) {
                    return;
                }
                setTranslationX(panel.getWidth());
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Speeds step by 10 from 100: progress 37 gives 137 / 10 = 13.7, rounded to 14, so 140;
        // progress 34 gives 13.4, rounded to 13, so 130.
        progress = Math.round((progress + 100) / 10f) * 10;
        setSpeed(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable parcelable = state;
        // State that is not a Bundle passes unchanged to the superclass.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            showing = bundle.getBoolean("showing");
            parcelable = bundle.getParcelable("state");
        }

        super.onRestoreInstanceState(parcelable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under "state" so that onRestoreInstanceState can unwrap
        // it.
        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putBoolean("showing", showing);
        return bundle;
    }

    public void setOnSpeedChangedListener(OnSpeedChangedListener listener) {
        speedListener = listener;
    }
}
