package com.lansalor.client

import com.lansalor.client.model.db.Track
import kotlin.jvm.internal.Ref

/**
 * Overwrites the caller's holder, possibly with null.
 */
internal suspend fun loadActiveTrack(lastActiveTrack: Ref.ObjectRef<Track?>) {
	lastActiveTrack.element = DataManager.getFirstTrack(Track.TrackState.ACTIVE)
}
