/*
 * Supplies the argument-free navigation action from the permissions screen to the login screen, as
 * a NavDirections object.
 */
package com.lansalor.client.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lansalor.client.R;

public class PermissionsFragmentDirections {
    private PermissionsFragmentDirections(){
    }

    public static NavDirections actionPermissionsToLogin() {
        return new ActionOnlyNavDirections(R.id.action_permissions_to_login);
    }
}
