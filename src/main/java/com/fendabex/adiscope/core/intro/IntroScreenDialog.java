/*
 * Shows a non-cancelable intro dialog with a title and a countdown in seconds, closed by skip or
 * timeout. newInstance packs the title, the duration and a params bundle into the fragment
 * arguments, and onCreate reads them back into fields. onViewCreated logs an impression event with
 * the params, dims the window, binds the views and starts a CountDownTimer. Both the timer and the
 * skip view notify the optional IntroScreenListener and dismiss the dialog, and onDestroy cancels
 * the timer.
 */
package com.fendabex.adiscope.core.intro;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fendabex.adiscope.core.event.EventTracker;
import com.fendabex.adiscope.util.ResId;

public class IntroScreenDialog extends DialogFragment {

    /**
     * Created in startCountDown from onViewCreated; cancelled and cleared in onDestroy.
     */
    private CountDownTimer countDownTimer;

    private int timeSeconds;
    private String title;
    private Bundle params;

    private TextView timerCountView;
    private TextView titleView;
    private TextView skipView;

    private long remainingMillis;

    private IntroScreenListener listener;

    public static IntroScreenDialog newInstance(String title, int timeSeconds, Bundle params) {
        final IntroScreenDialog introScreenDialog = new IntroScreenDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("time", timeSeconds);
        args.putBundle("params", params);
        // Not cancelable, so back press and outside touches do not close it; the skip view or the
        // timer does.
        introScreenDialog.setCancelable(false);
        // The values go into the arguments bundle so onCreate can read them back, also after the
        // fragment is recreated.
        introScreenDialog.setArguments(args);
        return introScreenDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeSeconds = getArguments().getInt("time");
        title = getArguments().getString("title");
        params = getArguments().getBundle("params");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(ResId.getLayoutId(getActivity(), "nps_intro_screen_dialog"), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width is adjusted on every resume, so a return to portrait re-applies it.
        adjustWidth();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventTracker.getInstance().logEvent("riIntroScreenImp", params);

        configureWindow();
        // Views must be bound before the timer starts, because onTick writes to timerCountView.
        bindViews();

        // Seconds become milliseconds as a long, e.g. 5 gives 5000 ms, with one tick per second.
        startCountDown(timeSeconds * 1000L);
        countDownTimer.start();
    }

    public void setListener(IntroScreenListener listener) {
        this.listener = listener;
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Dims what is behind the dialog by 80 percent, over a transparent window background.
        attributes.dimAmount = 0.8f;
        attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
    }

    private void adjustWidth() {
        Resources res = getResources();

        // Only portrait is resized; in other orientations the window keeps its default width.
        if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return;

        int widthPx = getResources().getDisplayMetrics().widthPixels;
        // Uses 90 percent of the screen width, e.g. 1080 px gives 972.
        int width = (int)(widthPx * 0.9);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;

        getDialog().getWindow().setAttributes(params);
    }

    private void startCountDown(long durationMillis) {
        countDownTimer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding one second makes the label round up: with 4990 ms left, 5990 / 1000 shows
                // 5, and the last tick, near 990 ms, shows 1 instead of 0.
                remainingMillis = millisUntilFinished + 1000;
                timerCountView.setText(String.valueOf((int) remainingMillis / 1000));
            }

            @Override
            public void onFinish() {
                // The listener may be unset; the dialog is dismissed regardless, also when the
                // countdown ends after the activity's state was saved.
                if(listener != null) {
                    listener.onTimeout();
                }
                dismissAllowingStateLoss();
            }
        };
    }

    private void bindViews() {
        View view = getView();
        timerCountView = view.findViewById(ResId.getId(getActivity(), "tv_timer_count"));
        titleView = view.findViewById(ResId.getId(getActivity(), "tv_title"));
        skipView = view.findViewById(ResId.getId(getActivity(), "tv_skip"));

        // The label starts at the full duration before the first tick arrives.
        timerCountView.setText(String.valueOf(timeSeconds));
        titleView.setText(title);

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onSkip();
                }
                dismiss();
            }
        });

    }

    public interface IntroScreenListener {
        void onSkip();
        void onTimeout();
    }
}
