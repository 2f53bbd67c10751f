/*
 * Cancels Recorder's pending job request, and does nothing when none is set.
 */
package com.lansalor.client

internal suspend fun cancelJobRequest() {
	Recorder.jobRequest?.cancel()
}
