/*
 * Hosts SocialAddBubbleFragment as the whole screen. The fragment is built on the first resume
 * from the intent's extras: orientation, preview picture, camera facing, screen size and the
 * camera-roll flag. When the fragment calls nextScreen, SocialChooseBubbleActivity is started with
 * the bundle the fragment supplies.
 */
package com.brimevik.pixesocial.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brimevik.pixesocial.fragments.SocialAddBubbleFragment;

public class SocialAddBubbleActivity extends BaseTimeoutActivity implements
        SocialAddBubbleFragment.OnFragmentInteractionListener {

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment built on the first resume stays, with what the user typed into it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();

        // An intent without extras throws here. A missing facing or screen size becomes -1, and a
        // missing orientation or camera-roll flag becomes 0 or false.
        int orientation = bundle.getInt("orientation");
        String previewPicture = bundle.getString("previewPicture", "");
        int stillCameraFacing = bundle.getInt("facing", -1);
        int screenHeight = bundle.getInt("screenHeight", -1);
        int screenWidth = bundle.getInt("screenWidth", -1);
        boolean fromCameraRoll = bundle.getBoolean("fromCameraRoll");


        Fragment addBubbleFragment = SocialAddBubbleFragment.newInstance(orientation,
                previewPicture, stillCameraFacing, screenHeight, screenWidth, fromCameraRoll);

        // Runs until the fragment is shown, so it is replaced rather than added again.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, addBubbleFragment).commit();
    }

    @Override
    public void nextScreen(boolean autoSubmit, Bundle bubbleBundle) {
        // Only the fragment's bundle is passed on to the next screen.
        Intent intent = new Intent(this, SocialChooseBubbleActivity.class);
        intent.putExtras(bubbleBundle);
        startActivity(intent);
    }
}
