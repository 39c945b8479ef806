/*
 * Keeps a stopwatch's counting state in four fields and shows it through bitmaps that DrawGraph
 * draws and the ImageViews hold. Clicks change the fields and then call show. show swaps the
 * START/PAUSE images and either starts the mTick chain or draws once. update turns the fields into
 * the time and total that DrawGraph draws.
 */
package jp.beldario.nekomori.EquatorialTimer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

/**
 * The timer screen. START counts up from the time shown, PAUSE holds it, STOP ends the run and
 * shows 0 again. mTotal is all the time counted since the screen opened, kept through STOP.
 * Times are in milliseconds of SystemClock.elapsedRealtime, which goes on across a rotation.
 */
public class MainActivity extends Activity {
    DrawGraph mGraph;
    private long    mTime    = 0;   // counted before the current run
    private long    mTotal   = 0;   // total counted before the current run
    private long    mStartAt = 0;   // when the current run began
    private boolean mRunning = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mTimerView;
    private ImageView mClockView;
    private ImageView mStartPauseView;
    private StateListDrawable mStartStates;
    private StateListDrawable mPauseStates;

    // 実行中は表示の秒が変わるたびにタイマーと時計を再描画
    private final Runnable mTick = new Runnable() {
        public void run() {
            long time = update();
            // Waits for the shown time's next whole second: at 5300 ms the delay is 700, so the
            // next redraw shows 6000.
            mHandler.postDelayed(this, 1000 - time % 1000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // The bundle is present only when the activity is recreated. Because mStartAt is an
        // elapsedRealtime reading, a run that was going keeps counting across the gap.
        if( state != null ) {
            mTime    = state.getLong("time");
            mTotal   = state.getLong("total");
            mStartAt = state.getLong("startAt");
            mRunning = state.getBoolean("running");
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The dial is w wide in portrait and h high in landscape, which leaves w - h beside it.
        mGraph = new DrawGraph(this, getResources(), w, h, ( h > w ) ? w : h);
        // setOpacity must come before setThema, since setThema is the call that applies the
        // opacity.
        mGraph.setOpacity(100);
        mGraph.setThema(0);
        mGraph.setTypeFace("");
        mGraph.setFontMagnification(1.0f);
        mGraph.setBackground("Default01");

        ((ImageView)findViewById(R.id.background)).setImageBitmap(mGraph.getBackgroundBitmap());
        mTimerView = (ImageView)findViewById(R.id.timer);
        // The views hold DrawGraph's own bitmaps, so update only redraws them and invalidates the
        // views.
        mTimerView.setImageBitmap(mGraph.getTimerBitmap());
        mClockView = (ImageView)findViewById(R.id.clock);
        mClockView.setImageBitmap(mGraph.getClockBitmap());
        mStartStates = buttonStates(mGraph.getStartOnBitmap(), mGraph.getStartOffBitmap());
        mPauseStates = buttonStates(mGraph.getPauseOnBitmap(), mGraph.getPauseOffBitmap());
        mStartPauseView = (ImageView)findViewById(R.id.start_pause);
        mStartPauseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // START records when the run begins, and PAUSE folds the run into mTime and mTotal
                // through hold.
                if( mRunning ) { hold(); } else { mStartAt = SystemClock.elapsedRealtime(); mRunning = true; }
                show();
            }
        });
        ImageView stop = (ImageView)findViewById(R.id.stop);
        stop.setImageDrawable(buttonStates(mGraph.getStopOnBitmap(), mGraph.getStopOffBitmap()));
        stop.setOnClickListener(new View.OnClickListener() {
            // hold comes first, so the current run reaches mTotal and mRunning is cleared before
            // the shown time goes back to 0.
            public void onClick(View v) { hold(); mTime = 0; show(); }
        });
        show();
    }

    // Off at rest, On while pressed.
    private StateListDrawable buttonStates(Bitmap on, Bitmap off) {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, and the empty set matches every
        // state, so the pressed entry must be added first or On would never show.
        states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), on));
        states.addState(new int[0], new BitmapDrawable(getResources(), off));
        return states;
    }

    // Ends the current run, adding it to the time shown and to the total.
    private void hold() {
        // Guarded so STOP while paused adds nothing. Started at 10000 and held at 15500, the run
        // of 5500 ms goes into both.
        if( mRunning ) {
            long run = SystemClock.elapsedRealtime() - mStartAt;
            mTime  += run;
            mTotal += run;
            mRunning = false;
        }
    }

    private void show() {
        mStartPauseView.setImageDrawable(mRunning ? mPauseStates : mStartStates);
        // Dropping any pending tick first keeps a single chain; otherwise each START would add
        // another.
        mHandler.removeCallbacks(mTick);
        if( mRunning ) mTick.run();
        else           update();
    }

    // Redraws the dial and the clock, and gives the time shown.
    private long update() {
        // With mTime and mTotal at 5500 and a run begun 2000 ms ago, the dial gets 7500 and 7500.
        long run = mRunning ? SystemClock.elapsedRealtime() - mStartAt : 0;
        mGraph.setTime(mTime + run, mTotal + run);
        mGraph.drawClock();
        mTimerView.invalidate();
        mClockView.invalidate();
        return mTime + run;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("time", mTime);
        state.putLong("total", mTotal);
        state.putLong("startAt", mStartAt);
        state.putBoolean("running", mRunning);
    }

    @Override
    protected void onDestroy() {
        // Removing the tick first keeps a pending one from drawing after clean has released the
        // bitmaps.
        mHandler.removeCallbacks(mTick);
        mGraph.clean();
        super.onDestroy();
    }
}
