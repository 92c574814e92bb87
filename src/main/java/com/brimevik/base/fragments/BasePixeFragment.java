/*
 * Empty base fragment extending RoboFragment, with no members of its own.
 */
package com.brimevik.base.fragments;

import roboguice.fragment.RoboFragment;

public class BasePixeFragment extends RoboFragment {
}
