/*
 * Supplies the argument-free navigation action from the introduction screen to the user terms and
 * conditions screen, as a NavDirections object.
 */
package com.lansalor.client.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lansalor.client.R;

public class IntroductionFragmentDirections {
    private IntroductionFragmentDirections(){
    }

    public static NavDirections actionIntroductionToUsertermsconditions() {
        return new ActionOnlyNavDirections(R.id.action_introduction_to_usertermsconditions);
    }
}
