/*
 * Applies a fixed input type, given at construction, to the text field each time an
 * EditTextPreference binds its edit dialog.
 */
package com.lansalor.client.fragments

import android.widget.EditText
import androidx.preference.EditTextPreference

internal class PreferencesFragmentInputTypeBinder(private val inputType: Int) : EditTextPreference.OnBindEditTextListener {
    override fun onBindEditText(it: EditText) {
        it.inputType = inputType
    }
}
