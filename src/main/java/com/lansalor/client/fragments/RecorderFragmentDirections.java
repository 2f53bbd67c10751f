/*
 * Offers three argument-free navigation actions out of the recorder screen, to preferences, help
 * and tracks; each call returns a new ActionOnlyNavDirections that holds only the action id.
 */
package com.lansalor.client.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lansalor.client.R;

public class RecorderFragmentDirections {
    private RecorderFragmentDirections(){
    }

    public static NavDirections actionRecorderToPreferences() {
        return new ActionOnlyNavDirections(R.id.action_recorder_to_preferences);
    }

    public static NavDirections actionRecorderToHelp() {
        return new ActionOnlyNavDirections(R.id.action_recorder_to_help);
    }

    public static NavDirections actionRecorderToTracks() {
        return new ActionOnlyNavDirections(R.id.action_recorder_to_tracks);
    }
}
