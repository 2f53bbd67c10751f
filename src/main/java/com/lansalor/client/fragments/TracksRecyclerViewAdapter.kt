/*
 * Lists recording tracks in a RecyclerView. Each row shows the size, the picture count, the state
 * or upload percentage, the first and last picture times, and circular thumbnails. The tracks list
 * and indexByTrackId are kept in step: every change to the list rebuilds the map, and upload
 * callbacks use the map to find a row by track uid. While tracks are shown, the adapter listens to
 * Uploader, copies upload progress into the listed track and refreshes or removes its row on the
 * UI thread; detaching from the RecyclerView stops listening.
 */
package com.lansalor.client.fragments

import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.view.setPadding
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lansalor.client.DataManager
import com.lansalor.client.R
import com.lansalor.client.Uploader
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.db.Track

import java.text.DateFormat
import java.util.Locale

class TracksRecyclerViewAdapter(
        private var parent: TracksFragment
) : RecyclerView.Adapter<TracksRecyclerViewAdapter.ViewHolder>(), Uploader.TrackUploadListener {
    /**
     * Short date and short time in the device's default locale, fixed when the adapter is created.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
    private var tracks = mutableListOf<Track>()
    /**
     * Maps each track uid to its position in tracks; only indexTracks replaces it, and other
     * classes can read it but not reassign it.
     */
    internal var indexByTrackId = mutableMapOf<Long, Int>()
        private set

    /**
     * Keeps the given list itself, so later deletes and restores also change the caller's list.
     */
    fun setTracks(tracks: MutableList<Track>) {
        this.tracks = tracks
        indexTracks()
        notifyDataSetChanged()
        // Listening starts only for a non-empty list; an empty list neither starts nor stops it.
        if (tracks.size > 0) {
            Uploader.requestListen(this, true)
        }
    }

    fun getAmount(): Int {
        return tracks.size
    }

    private fun indexTracks() {
        var index = 0
        // Builds a new map instead of clearing the old one. For example, uids 7, 3, 9 give {7→0,
        // 3→1, 9→2}, and a duplicate uid keeps its last position.
        indexByTrackId = HashMap()
        for (track in tracks) {
            indexByTrackId[track.uid] = index
            index++
        }
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    fun getTrack(index: Int): Track {
        return tracks[index]
    }

    fun deleteAllTracks() {
        tracks.clear()
        indexTracks()
        notifyDataSetChanged()
    }

    /**
     * An out-of-range index leaves the list and the view unchanged. The index map is rebuilt
     * because later tracks move up by one.
     */
    fun deleteTrack(index: Int) {
        try {
            tracks.removeAt(index)
        } catch (_: IndexOutOfBoundsException) {
            return
        }
        indexTracks()
        notifyItemRemoved(index)
    }

    /**
     * Puts a track back at a position, such as one deleteTrack removed it from; an index equal to
     * the size appends, and a larger index makes add throw.
     */
    fun restoreTrack(track: Track, index: Int) {
        tracks.add(index, track)
        indexTracks()
        notifyItemInserted(index)
    }

    override fun onTrackUpload(track: Track) {
        // Upload events for tracks that are not listed are ignored.
        val index = indexByTrackId[track.uid] ?: return
        val listedTrack = tracks[index] ?: return
        // The listed track is updated in place, so only state, uploaded and tarSize change and its
        // other fields stay as they were.
        listedTrack.state = track.state
        listedTrack.uploaded = track.uploaded
        listedTrack.tarSize = track.tarSize
        val activity = MainActivity.activity!!
        activity.runOnUiThread {
            // index was looked up before posting and is used as it was then; deleteTrack ignores
            // it if the list has shrunk below it.
            if (track.state == Track.TrackState.DELETED.value) {
                deleteTrack(index)
            } else {
                notifyItemChanged(index)
                parent.updateLastUpload()
            }
        }
    }

    override fun onAllTracksUploaded() {
        // noop
    }

    /**
     * Pairs with requestListen(this, true) in setTracks.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        Uploader.requestListen(this, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val track = tracks[position]
        // Every bound track needs a non-null sizePictures, or the !! throws.
        holder.size.text = parent.getString(R.string.track_size, Formatter.formatShortFileSize(parent.requireContext(), track.sizePictures!!))
        holder.amount.text = parent.getString(R.string.track_amount, track.amountPictures)
        val trackState = track.state
        if (trackState == Track.TrackState.ACTIVE.value) {
            holder.state.text = parent.getString(R.string.track_state_active)
        } else if (trackState == Track.TrackState.CLOSED.value) {
            holder.state.text = parent.getString(R.string.track_state_closed)
        } else if (trackState == Track.TrackState.PREPARED.value) {
            holder.state.text = parent.getString(R.string.track_state_prepared)
        } else if (trackState == Track.TrackState.UPLOADING.value) {
            val progress: String =
                    if (track.tarSize == 0L) {
                        "?"
                    } else {
                        // For example, 512 uploaded of a tarSize of 2048 gives "25"; a tarSize of
                        // 0 shows "?" instead of a percentage computed from a zero divisor.
                        Math.round(100.0 * track.uploaded / track.tarSize).toString()
                    }
            holder.state.text = parent.getString(R.string.track_state_uploading, progress)
        } else if (trackState == Track.TrackState.UPLOADED.value) {
            holder.state.text = parent.getString(R.string.track_state_uploaded)
        } else if (trackState == Track.TrackState.CLEANED.value) {
            holder.state.text = parent.getString(R.string.track_state_cleaned)
        } else {
            holder.state.text = "Unknown state " + track.state
        }
        holder.firstCreated.text = if (track.pictureFirst != null) dateFormat.format(track.pictureFirst!!.created) else "-"
        holder.lastCreated.text = if (track.pictureLast != null) dateFormat.format(track.pictureLast!!.created) else "-"
        // Thumbnails are reloaded only when the holder's track uid changes, so rebinding the same
        // track, for example after notifyItemChanged for upload progress, refreshes only the text.
        if (holder.id != track.uid) {
            // A recycled holder still shows the thumbnails of its previous track.
            Glide.with(holder.firstPhoto).clear(holder.firstPhoto)
            Glide.with(holder.lastPhoto).clear(holder.lastPhoto)
            if (track.pictureFirst != null) {
                val file = DataManager.getFile(track.pictureFirst!!)
                if (file != null) {
                    val uri = Uri.fromFile(file)
                    // post defers the padding and the Glide load to a later turn of the main
                    // thread's message queue; the padding comes from the stroke_small dimension.
                    holder.firstPhoto.post {
                        holder.firstPhoto.setPadding(parent.resources.getDimension(R.dimen.stroke_small).toInt())
                        Glide.with(holder.firstPhoto)
                                .load(uri)
                                .apply(RequestOptions.circleCropTransform())
                                .into(holder.firstPhoto)
                    }
                }
            }
            if (track.pictureLast != null) {
                val file = DataManager.getFile(track.pictureLast!!)
                if (file != null) {
                    val uri = Uri.fromFile(file)
                    holder.lastPhoto.post {
                        holder.lastPhoto.setPadding(parent.resources.getDimension(R.dimen.stroke_small).toInt())
                        Glide.with(holder.lastPhoto)
                                .load(uri)
                                .apply(RequestOptions.circleCropTransform())
                                .into(holder.lastPhoto)
                    }
                }
            }
            // Stored even when no picture file was found, so the next bind of the same track skips
            // the file lookups.
            holder.id = track.uid
        }
    }

    override fun getItemCount(): Int {
        return tracks.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * uid of the track whose thumbnails this holder last loaded; 0 until the first bind.
         */
        var id: Long
        val firstPhoto: ImageButton
        val firstCreated: TextView
        val lastPhoto: ImageButton
        val lastCreated: TextView
        val size: TextView
        val amount: TextView
        val state: TextView

        init {
            id = 0
            firstPhoto = view.findViewById(R.id.track_first_photo)
            firstCreated = view.findViewById(R.id.track_first_created)
            lastPhoto = view.findViewById(R.id.track_last_photo)
            lastCreated = view.findViewById(R.id.track_last_created)
            size = view.findViewById(R.id.track_size)
            amount = view.findViewById(R.id.track_amount)
            state = view.findViewById(R.id.track_state)
        }
    }

}
