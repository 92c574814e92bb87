/*
 * Shows a SocialCameraFragment in the content frame, giving it the launching intent's extras as
 * arguments, and provides a back handler that a view click can call.
 */
package com.brimevik.pixesocial.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brimevik.R;
import com.brimevik.pixesocial.fragments.SocialCameraFragment;

public class SocialCameraActivity extends BaseTimeoutActivity {

    private SocialCameraFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // saved state is discarded, the fragment is always created anew
        setContentView(R.layout.activity_content);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        mFragment = new SocialCameraFragment();
        // When the intent has no extras, the fragment gets no arguments.
        mFragment.setArguments(getIntent().getExtras());
        transaction.replace(R.id.content_frame, mFragment);
        transaction.commit();
    }

    /**
     * Takes a View so it can serve as a click handler; it performs the default back action.
     */
    public void goBack(View view) {
        super.onBackPressed();
    }
}
