/*
 * Terminates the whole process when its dialog button is clicked.
 */
package com.lansalor.client

import android.content.DialogInterface

internal object ExitDialogListener : DialogInterface.OnClickListener {
	override fun onClick(dialogInterface: DialogInterface, which: Int) {
		System.exit(0)
	}
}
