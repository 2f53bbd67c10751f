/*
 * Dialog button listener with an empty click handler, ignoring which button fired.
 */
package com.lansalor.client.fragments

import android.content.DialogInterface

internal object PreferencesFragmentHandleBack1 : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {}
}
