/*
 * Supplies the argument-free navigation action from the user terms and conditions screen to the
 * privacy policy screen, as a NavDirections object.
 */
package com.lansalor.client.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lansalor.client.R;

public class UserTermsConditionsFragmentDirections {
    private UserTermsConditionsFragmentDirections(){
    }

    public static NavDirections actionUsertermsconditionsToPrivacypolicy() {
        return new ActionOnlyNavDirections(R.id.action_usertermsconditions_to_privacypolicy);
    }
}
