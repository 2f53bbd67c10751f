/*
 * Keeps one track and writes it back through DataManager.
 */
package com.lansalor.client

import com.lansalor.client.model.db.Track

class StopRecordingTask(private val track: Track) {

    suspend fun update() {
        DataManager.update(track)
    }
}
