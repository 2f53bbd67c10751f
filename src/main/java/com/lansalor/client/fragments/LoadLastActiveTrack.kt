package com.lansalor.client.fragments

import com.lansalor.client.DataManager
import com.lansalor.client.model.db.Track

import kotlin.jvm.internal.Ref

/**
 * Writes the result into the ref instead of returning it; the value may be null.
 */
internal suspend fun loadLastActiveTrack(lastActiveTrack: Ref.ObjectRef<Track?>)
{
    // load the track that was last active
    lastActiveTrack.element = DataManager.getFirstTrack(Track.TrackState.ACTIVE)
}
