/*
 * Saves the recording's picture, suspending until DataManager.update returns.
 */
package com.lansalor.client

import com.lansalor.client.model.app.Recording

internal suspend fun updatePictureMetadata(recording: Recording) {
	DataManager.update(recording.picture)
}
