package com.lansalor.client.fragments

import com.lansalor.client.DataManager
import com.lansalor.client.model.db.Track

/**
 * Returns the track that was last active, or null when there is none.
 */
internal suspend fun loadLastActiveTrack(): Track?
{
    return DataManager.getFirstTrack(Track.TrackState.ACTIVE)
}
