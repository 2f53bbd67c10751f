package com.lansalor.client

import com.lansalor.client.model.db.Picture
import com.lansalor.client.model.db.Track
import kotlin.jvm.internal.Ref

class Uploader {
    private suspend fun cleanTrack(track: Track) {
        DataManager.deletePictures(track.uid, true)
        // CLEANED is saved before the row is deleted, so if the delete fails the track stays
        // marked cleaned rather than in its earlier state.
        track.state = Track.TrackState.CLEANED.value
        DataManager.update(track)
        DataManager.delete(track)
    }

    /**
     * Writes its result into the ref's nullable element instead of returning it, so callers must
     * handle a null track.
     */
    private suspend fun nextUploadingTrack(track: Ref.ObjectRef<Track?>) {
        track.element = DataManager.getLastTrack(Track.TrackState.UPLOADING)
    }

    private suspend fun nextPreparedTrack(track: Ref.ObjectRef<Track?>) {
        track.element = DataManager.getLastTrack(Track.TrackState.PREPARED)
    }

    private suspend fun nextClosedTrack(track: Ref.ObjectRef<Track?>) {
        track.element = DataManager.getLastTrack(Track.TrackState.CLOSED)
    }

    private suspend fun nextUploadedTrack(track: Ref.ObjectRef<Track?>) {
        track.element = DataManager.getLastTrack(Track.TrackState.UPLOADED)
    }

    private suspend fun prepareTrack(track: Track) {
        // The single track is wrapped in a one-item list to use the batch loader.
        DataManager.loadTracksInfo(arrayListOf(track))
    }

    private suspend fun prepareDeleteTrack(track: Track) {
        DataManager.delete(track)
    }

    private suspend fun preparePictureIds(
        pictureIds: Ref.ObjectRef<List<Long>?>,
        track: Track
    ) {
        pictureIds.element = DataManager.getPictureIds(track.uid)
    }

    private suspend fun preparePicture(picture: Ref.ObjectRef<Picture?>, id: Long) {
        picture.element = DataManager.getPicture(id)
    }
}
