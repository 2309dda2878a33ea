package com.alrefen.imcreader.util;

import android.os.CountDownTimer;

/**
 * Lazy singleton with no synchronisation; the check in getInstance assumes it is called from one
 * thread.
 */
public class TimerHelper {
    private static TimerHelper instance;

    protected CountDownTimer timer;
    protected long totalTime;

    protected TimerHelper() {

    }

    public static TimerHelper getInstance(){
        if (instance == null) {
            instance = new TimerHelper();
        }

        return instance;
    }

    public void pauseTimer() {
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    public void startTimer() {
        // The timer is created on first start and again on resume after a pause. totalTime stays
        // above 0 while a countdown runs, which blocks any restart until onFinish resets it.
        if(timer == null)
        {
            // Counts down the time left after a pause, or else 10 minutes (600000 ms), and ticks
            // every second, recording the time left.
            timer = new CountDownTimer(totalTime > 0 ? totalTime : 600000, 1000) {

                @Override
                public void onFinish() {
                    timer.cancel();
                    timer = null;
                    totalTime = 0;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    totalTime = millisUntilFinished;
                }
            };
            timer.start();
        } else if(totalTime <= 0) {
            timer.start();
        }
    }
}
