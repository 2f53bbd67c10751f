/*
 * Dialog button listener whose click handler does nothing, whichever button is pressed.
 */
package com.lansalor.client.fragments

import android.content.DialogInterface

internal object PreferencesFragmentChangedPreferenceValueOnPreferenceChange7 : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {}
}
