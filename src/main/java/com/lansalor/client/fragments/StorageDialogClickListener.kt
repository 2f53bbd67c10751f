/*
 * Dialog click listener that ignores every click, whichever button was pressed.
 */
package com.lansalor.client.fragments

import android.content.DialogInterface

internal object StorageDialogClickListener: DialogInterface.OnClickListener
{
    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
