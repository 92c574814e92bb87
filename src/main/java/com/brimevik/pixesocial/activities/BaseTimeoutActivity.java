/*
 * Sends the user back to HomeActivity, clearing the task, once no touch input has come for a set
 * time. Each user interaction removes and reposts one delayed callback on a Handler made with the
 * activity. onResume reads the delay from the "timeout" intent extra and starts the countdown, and
 * onStop cancels it so a stopped screen never fires.
 */
package com.brimevik.pixesocial.activities;

import android.content.Intent;
import android.os.Handler;

import com.brimevik.base.activities.BasePixeActivity;

public class BaseTimeoutActivity extends BasePixeActivity {

    /**
     * Static, so the value read in onResume by any instance replaces it for every instance and
     * subclass.
     */
    public static long DISCONNECT_TIMEOUT = 120000L; // 2 min = 2 * 60 * 1000 ms

    private Handler mDisconnectHandler = new Handler();
    private Runnable mDisconnectCallback = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BaseTimeoutActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    public void resetDisconnectTimer(){
        mDisconnectHandler.removeCallbacks(mDisconnectCallback);
        mDisconnectHandler.postDelayed(mDisconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer(){
        mDisconnectHandler.removeCallbacks(mDisconnectCallback);
    }

    @Override
    public void onUserInteraction(){
        resetDisconnectTimer();
    }

    @Override
    protected void onResume(){
        super.onResume();
        DISCONNECT_TIMEOUT = getIntent().getLongExtra("timeout", 120000L);
        resetDisconnectTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }


}
