/*
 * Adds a back button and a self-timer to the shared camera screen, then opens the social
 * add-bubble screen once a picture is processed. RoboGuice fills the view fields after the view is
 * created. onResume puts the timer back into its idle state, with the button shown and the text
 * hidden. Tapping either timer view starts a fresh MyCountDownTimer, whose ticks arrive in
 * updateTimerUI as whole seconds. getAnimatorsForUIRotation turns the same three controls when the
 * device rotates.
 */
package com.brimevik.pixesocial.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevik.R;
import com.brimevik.base.fragments.BaseCameraFragment;
import com.brimevik.pixesocial.activities.SocialAddBubbleActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SocialCameraFragment extends BaseCameraFragment {
    @InjectView(R.id.backButton)
    private ImageView mBackButton;

    @InjectView(R.id.timerButton)
    private ImageView mTimerButton;

    @InjectView(R.id.timerText)
    private TextView mTimerText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. The injected fields are filled by RoboGuice after the view
        // exists, so none of them are used here.
        View view = inflater.inflate(R.layout.fragment_camera_social, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the idle timer state on every resume, so coming back from the next screen shows
        // the timer button instead of a stale countdown.
        mTimerText.setText("");
        mTimerText.setVisibility(View.GONE);
        mTimerButton.setVisibility(View.VISIBLE);
        mTimerButton.setClickable(true);

    }

    @Override
    protected void registerClickHandlers() {
        super.registerClickHandlers();

        // One handler serves both views, so tapping the countdown text while it runs restarts the
        // timer from the beginning.
        View.OnClickListener mTimerHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimerText.setClickable(true);
                mTimerButton.setVisibility(View.GONE);
                mTimerButton.setClickable(false);

                mTimerText.setVisibility(View.VISIBLE);
                // Integer division gives the first label, for example 5000 ms shows "5" before the
                // first tick.
                mTimerText.setText(String.valueOf(timerStartTime / 1000));

                // Cancels any running timer so that only one countdown drives the label.
                if(mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }

                mCountDownTimer = new MyCountDownTimer(timerStartTime, timerInterval);
                mCountDownTimer.start();
            }
        };

        mTimerButton.setOnClickListener(mTimerHandler);

        mTimerText.setOnClickListener(mTimerHandler);

        // The same touch listener from the base class is shared by all three controls.
        View.OnTouchListener focusOnTouchListener = getGlobalButtonOnTouchListener();
        mTimerButton.setOnTouchListener(focusOnTouchListener);
        mTimerText.setOnTouchListener(focusOnTouchListener);
        mBackButton.setOnTouchListener(focusOnTouchListener);

    }

    @Override
    public List<Animator> getAnimatorsForUIRotation(int rotateOrientation) {
        List<Animator> animators = new ArrayList<>();

        // The other branch passes the current and target angles as the last two arguments. Here
        // 359 is given where the start would be 0, so 0→270 becomes 359→270, a turn of 89 degrees
        // instead of 270.
        if (mCurrentDeviceRotation == 0 && rotateOrientation == 270) {
            animators.add(getRotateAnimator(mTimerButton, 350, 359, rotateOrientation));
            animators.add(getRotateAnimator(mTimerText, 350, 359, rotateOrientation));
            animators.add(getRotateAnimator(mBackButton, 350, 359, rotateOrientation));


        } else if (mCurrentDeviceRotation == 270 && rotateOrientation == 0) {
            // The reverse case: 270→0 is animated as 270→359, so the controls also turn 89 degrees
            // back instead of 270.
            animators.add(getRotateAnimator(mTimerButton, 350, mCurrentDeviceRotation, 359));
            animators.add(getRotateAnimator(mTimerText, 350, mCurrentDeviceRotation, 359));
            animators.add(getRotateAnimator(mBackButton, 350, mCurrentDeviceRotation, 359));

        } else {
            animators.add(getRotateAnimator(mTimerButton, 350, mCurrentDeviceRotation, rotateOrientation));
            animators.add(getRotateAnimator(mTimerText, 350, mCurrentDeviceRotation, rotateOrientation));
            animators.add(getRotateAnimator(mBackButton, 350, mCurrentDeviceRotation, rotateOrientation));

        }

        return animators;
    }

    @Override
    public Intent newAddBubbleIntent() {
        // Points the base class's add-bubble launch at the social variant of that screen.
        return new Intent(getActivity(), SocialAddBubbleActivity.class);
    }

    @Override
    protected void updateTimerUI(long millisUntilFinished) {
        super.updateTimerUI(millisUntilFinished);
        // Rounds up so the label never shows 0 while time remains. For example, 4200 ms gives
        // ceil(4.2) = 5, and 900 ms gives 1.
        mTimerText.setText("" + (int)Math.ceil(millisUntilFinished / 1000.0));
    }


    @Override
    public void onPictureProcessed(String picturePath, boolean fromCameraRoll) {
        // Every processed picture goes straight to the add-bubble screen with its path.
        startAddBubbleActivity(picturePath);
    }

}
