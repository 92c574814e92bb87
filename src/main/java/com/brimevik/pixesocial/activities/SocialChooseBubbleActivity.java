package com.brimevik.pixesocial.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brimevik.base.fragments.BaseChooseBubbleFragment;

/**
 * Builds the choose-bubble fragment from the intent extras and passes its result bundle on to
 * SendImageActivity.
 */
public class SocialChooseBubbleActivity extends BaseTimeoutActivity implements BaseChooseBubbleFragment.OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment built on the first resume stays, with the bubble chosen and placed in it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            return;
        }

        // Extras are required; without them this throws. The orientation is not passed to the
        // fragment.
        Bundle bundle = getIntent().getExtras();

        String previewPicture = bundle.getString("previewPicture", "");
        int stillCameraFacing = bundle.getInt("facing", -1);
        int screenHeight = bundle.getInt("screenHeight", -1);
        int screenWidth = bundle.getInt("screenWidth", -1);
        boolean fromCameraRoll = bundle.getBoolean("fromCameraRoll");
        String messageContent = bundle.getString("messageContent");
        String messageName = bundle.getString("messageName");

        Fragment chooseBubbleFragment = BaseChooseBubbleFragment.newInstance(previewPicture, stillCameraFacing,
                screenHeight, screenWidth, fromCameraRoll, messageContent, messageName);

        // Runs until the fragment is shown, so it is replaced rather than added again.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, chooseBubbleFragment).commit();
    }

    @Override
    public void showNextScreen(Bundle bundle) {
        Intent intent = new Intent(this, SendImageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
