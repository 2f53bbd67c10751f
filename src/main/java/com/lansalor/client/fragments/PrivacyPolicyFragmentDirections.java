/*
 * Supplies the argument-free navigation action from the privacy policy screen to the permissions
 * screen, as a NavDirections object.
 */
package com.lansalor.client.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lansalor.client.R;

public class PrivacyPolicyFragmentDirections {
    private PrivacyPolicyFragmentDirections(){
    }

    public static NavDirections actionPrivacypolicyToPermissions() {
        return new ActionOnlyNavDirections(R.id.action_privacypolicy_to_permissions);
    }
}
