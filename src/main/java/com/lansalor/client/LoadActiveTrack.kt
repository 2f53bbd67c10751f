package com.lansalor.client

import com.lansalor.client.model.db.Track

/**
 * Returns the first active track, or null when there is none.
 */
internal suspend fun loadActiveTrack(): Track? {
	return DataManager.getFirstTrack(Track.TrackState.ACTIVE)
}
