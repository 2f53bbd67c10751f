/*
 * Shows a fatal-error dialog whose OK button exits the app; MainActivity.activity must be non-null
 * when this runs.
 */
package com.lansalor.client

import androidx.appcompat.app.AlertDialog
import com.lansalor.client.activities.MainActivity

internal object FatalErrorDialogRunnable : Runnable {
	override fun run() {
		AlertDialog.Builder(MainActivity.activity!!)
			.setTitle("Error")
			.setMessage("Fatal error in request loop")
			.setPositiveButton(R.string.general_ok, ExitDialogListener)
			.show()
	}
}
