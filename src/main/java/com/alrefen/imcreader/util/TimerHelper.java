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
        }
    }

    public void startTimer() {
        // The timer is created only once. totalTime stays above 0 while a countdown runs or after
        // it is paused, which blocks any restart until onFinish resets it.
        if(timer == null && totalTime <= 0)
        {
            // Counts down 10 minutes (600000 ms) and ticks every second, recording the time left.
            timer = new CountDownTimer(600000, 1000) {

                @Override
                public void onFinish() {
                    timer.cancel();
                    totalTime = 0;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    totalTime = millisUntilFinished;
                }
            };
        }

        if(timer != null && totalTime <= 0) {
            timer.start();
        }
    }
}
