package com.brimevik.base.activities;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens: a RoboGuice context, so the fragments' @InjectView fields are filled.
 */
public class BasePixeActivity extends RoboFragmentActivity {
}
