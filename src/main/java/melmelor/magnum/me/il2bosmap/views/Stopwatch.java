/*
 * A stopwatch on a panel that slides in from the right. Elapsed time is never stored directly: it
 * is now minus startTime, and after a pause startTime is pushed forward by the pause's length so
 * the count resumes where it stopped. The view is itself the Runnable that the handler reposts
 * every 500 ms while running. Start and stop clicks, reset, state saving, window visibility and
 * detaching add or remove that callback. running, startTime and lastPaused are saved alongside
 * showing so a restored stopwatch carries on.
 */
package melmelor.magnum.me.il2bosmap.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import melmelor.magnum.me.il2bosmap.R;

public class Stopwatch extends LinearLayout implements View.OnClickListener, Runnable {

    private ImageButton startButton;

    private TextView timeText;
    private RelativeLayout panel;

    /**
     * A Handler built without a looper binds to the looper of the thread that creates the view, so
     * every tick runs there.
     */
    private final Handler handler = new Handler();

    private boolean showing = false;
    private boolean running = false;

    /**
     * 0 means never started or reset; onClick and onRestoreInstanceState test for it.
     */
    private long startTime = 0;
    /**
     * Wall-clock time of the last stop, used to push startTime forward by the pause's length.
     */
    private long lastPaused = 0;

    public Stopwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_stopwatch, this);
    }

    private void updateTime() {
        // For example, startTime 125,000 ms before now gives 125 s, shown as "02:05"; minutes are
        // not capped, so 3600 s shows "60:00".
        int timeSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        int minutes = timeSeconds / 60;
        int seconds = timeSeconds % 60;

        timeText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    public void reset() {
        handler.removeCallbacks(this);

        running = false;
        startTime = 0;
        lastPaused = 0;

        timeText.setText("00:00");
        startButton.setImageResource(R.drawable.ic_timer_on_black_24dp);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.show_time:
                showing = !showing;

                if(showing) {
                    animate().translationXBy(-panel.getWidth())
                        .setDuration(300)
                        .start();
                } else {
                    animate().translationXBy(panel.getWidth())
                        .setDuration(300)
                        .start();
                }
                break;
            case R.id.start:
                running = !running;

                if(running) {
                    // Example: started at t=1000 and stopped at t=6000, showing 00:05; a restart
                    // at t=9000 makes startTime 1000 + 3000 = 4000, so it still shows 00:05.
                    if(startTime == 0) {
                        // The timer has been reset and has not yet been restarted.
                        startTime = System.currentTimeMillis();
                    } else {
                        // Account for the time during which the timer was stopped.
                        startTime += System.currentTimeMillis() - lastPaused;
                    }

                    // A delay of 0 queues the first tick at once, so the display updates without
                    // waiting 500 ms.
                    handler.postDelayed(this, 0);
                    startButton.setImageResource(R.drawable.ic_timer_stop_black_24dp);
                } else {
                    lastPaused = System.currentTimeMillis();

                    handler.removeCallbacks(this);
                    startButton.setImageResource(R.drawable.ic_timer_on_black_24dp);
                }
                break;
            case R.id.reset:
                // While stopped, zeroing startTime makes the next start begin a fresh count, and
                // lastPaused is then ignored.
                if(!running) {
                    timeText.setText("00:00");
                    startTime = 0;
                    return;
                }
                // While running, the count restarts from now and the tick loop keeps going.
                startTime = System.currentTimeMillis();
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageButton showTime = findViewById(R.id.show_time);
        ImageButton reset = findViewById(R.id.reset);
        startButton = findViewById(R.id.start);

        showTime.setOnClickListener(this);
        reset.setOnClickListener(this);
        startButton.setOnClickListener(this);

        panel = findViewById(R.id.panel);
        panel.post(new Runnable() {
            @Override
            public void run() {
                if(showing) {
                    return;
                }
                setTranslationX(panel.getWidth());
            }
        });

        timeText = findViewById(R.id.stopwatch_time);
        timeText.setText("00:00");
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            showing = bundle.getBoolean("showing");
            running = bundle.getBoolean("running");
            startTime = bundle.getLong("start_time");
            lastPaused = bundle.getLong("last_paused");

            state = bundle.getParcelable("state");
            // Uses startButton and timeText, so this must run after onFinishInflate has found
            // them.
            if(running) {
                startButton.setImageResource(R.drawable.ic_timer_stop_black_24dp);
                handler.postDelayed(this, 0);
            } else {
                if(startTime == 0) {
                    timeText.setText("00:00"); // Timer has not been started yet.
                } else {
                    // Update the timer after it has been put in the background.
                    startTime += System.currentTimeMillis() - lastPaused;
                    // Moving lastPaused to now means the next start adds only the gap after this
                    // restore. Example: stopped at 00:05 at t=6000 and restored at t=20000 gives
                    // startTime += 14000 and a display still at 00:05.
                    lastPaused = System.currentTimeMillis();
                    updateTime();
                }
            }
        }

        // Receives the unwrapped superclass state, or the original when it was not a Bundle.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putBoolean("showing", showing);
        bundle.putBoolean("running", running);
        bundle.putLong("start_time", startTime);
        bundle.putLong("last_paused", lastPaused);

        // The tick loop stops while state is saved; restore, or the window showing again, posts it
        // again when running was saved as true.
        if(running) {
            handler.removeCallbacks(this);
        }

        return bundle;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The tick loop stops while the window is hidden and runs again once it shows with the
        // stopwatch running.
        handler.removeCallbacks(this);
        if (visibility == VISIBLE && running) {
            handler.post(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A stopwatch whose screen is gone ticks no more.
        handler.removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        updateTime();

        // Ticking every 500 ms keeps the seconds display within half a second of the true elapsed
        // time.
        handler.postDelayed(this, 500);
    }
}
