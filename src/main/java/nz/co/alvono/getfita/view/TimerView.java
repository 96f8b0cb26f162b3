package nz.co.alvono.getfita.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.models.OnScreenTimer;

/**
 * Shows the elapsed time of the shared OnScreenTimer; it starts hidden and its tick loop runs only
 * while this view is visible.
 */
public class TimerView extends FrameLayout {
    private boolean _running = false;
    private Handler _handler = new Handler();
    private long start = System.currentTimeMillis();
    private TextView _topTimerTxt;

    /**
     * The stopwatch view with the controls and the timer
     * @param context
     */
    public TimerView(Context context) {
        super(context);
        populate(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        populate(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        populate(context);
    }

    /** Start the stopwatch */
    public void start() {
        // A tick still posted from an earlier start is dropped, so only one loop runs.
        _handler.removeCallbacksAndMessages(null);
        _running = true;
        tick();
    }

    /** Stop the stopwatch */
    public void stop() {
        _running = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // if the visibility has changed to visible then start the timer.
        // This is to avoid the timer ticks being called when the stopwatch is not
        // visible on screen
        if (visibility == VISIBLE) {
            start();
        } else {
            // If the visibility has changed to invisible or gone, then stop the timer loop
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    /** Refresh the stopwatch clock, and keep posting it while the stopwatch is running */
    private void tick() {
        // Clearing _running ends the loop at the next tick, so a stop takes effect within a
        // second.
        if (!_running) return;

        // read the elapsed time from the shared timer
        long elapsed = 0;

        // A stopped timer shows zero instead of the stored time; any other state shows the
        // timer's reading.
        if (OnScreenTimer.getState() != OnScreenTimer.STOPPED)
            elapsed = OnScreenTimer.getMilliseconds();

        // The value is taken as milliseconds, so 3723000 shows as 01:02:03.
        int seconds = (int) (elapsed / 1000) % 60;
        int minutes = (int) ((elapsed / (60 * 1000)) % 60);
        // Hours wrap at 24, so 25 hours of elapsed time shows as 01:00:00.
        int hours = (int) ((elapsed / (60 * 60 * 1000)) % 24);

        // display it to the TextView
        String timestamp = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        updateTimer(timestamp);

        // Post the timer to keep ticking after one second.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    /** Load the view and attach the click handler */
    private void populate(Context context) {
        // Starts as GONE, so the loop first starts when something makes the view visible.
        setVisibility(GONE);

        // Inflate the timer layout
        RelativeLayout child = (RelativeLayout) inflate(context, R.layout.top_timer, null);

        addView(child);

        _topTimerTxt = (TextView) child.findViewById(R.id.topTimerTxt);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running timer opens the pause and reset menu; any other state starts it.
                if (OnScreenTimer.getState() == OnScreenTimer.RUNNING) {
                    showMenuDialog();
                } else {
                    OnScreenTimer.start();
                }
            }
        });
    }

    private void showMenuDialog() {
        LayoutInflater li = LayoutInflater.from(getContext());
        View menuView = li.inflate(R.layout.timer_menu_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
        dialog.setView(menuView);
        // The transparent window background lets the inflated menu layout supply its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View cancelBtn = menuView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View pauseBtn = menuView.findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnScreenTimer.pause();
                dialog.dismiss();
            }
        });

        View resetBtn = menuView.findViewById(R.id.resetBtn);
        resetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnScreenTimer.stop();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void updateTimer(String timestamp) {
        // Must run after populate has set _topTimerTxt, or the update fails.
        _topTimerTxt.setText(timestamp, TextView.BufferType.NORMAL);
    }
}
