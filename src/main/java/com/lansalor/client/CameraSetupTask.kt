/*
 * Runnable that waits for the camera provider and then either binds use cases through Recorder or
 * reports the failure to the optional listener.
 */
package com.lansalor.client

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class CameraSetupTask(
	private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
	private val listener: Recorder.OnBindUseCasesFinished?,
	private val lifeCycleOwner: LifecycleOwner
) : Runnable {
	override fun run() {
		@Suppress("BlockingMethodInNonBlockingContext")
		val cameraProvider = cameraProviderFuture.get()
		if (cameraProvider == null)
			listener?.onBindUseCasesFinished(IllegalStateException("Camera initialization failed"))
		else Recorder.bindCameraUseCases(
			cameraProvider,
			lifeCycleOwner,
			listener
		)
	}
}
