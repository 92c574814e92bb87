/*
 * Shows a dialog asking whether the user agrees that their photos may be shared. Agreeing starts
 * SocialCameraActivity with a timeout extra; "No" only dismisses it.
 */
package com.brimevik.pixesocial.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brimevik.base.utils.AppSettings;
import com.brimevik.pixesocial.activities.SocialCameraActivity;

/**
 * Asks the visitor to agree to the use of their photo before the camera opens.
 */
public class PhotoRightsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built afresh on each onCreateDialog, so it is rebuilt when the fragment is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Photo rights")
                .setMessage("The photos you take here may be shared by the event. Do you agree?")
                .setPositiveButton("I agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), SocialCameraActivity.class);
                        // The ResumeTimeout setting is cast to String and parsed on each press. A
                        // missing or non-numeric value makes parseLong throw before the activity
                        // starts.
                        long timeout = Long.parseLong((String) AppSettings.getSettingAttribute("ResumeTimeout"));
                        intent.putExtra("timeout", timeout);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", null)
                .create();
    }
}
