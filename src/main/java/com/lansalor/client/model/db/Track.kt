package com.lansalor.client.model.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/*  ID_TRACK has to be declared here as Long and don't allow NULL.
    Otherwise it cannot be incremented automatically.

    A primary key must be declared explicitly in order to be also a foreign key.
*/
@Entity(tableName = "tracks")
data class Track (
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "uid") var uid: Long,

    @ColumnInfo(name = "version") var version: String,

    @ColumnInfo(name = "created") var created: Long
) {
    /**
     * Zero means not yet closed; TrackDao.getOldest and getNewest select only non-zero values.
     */
    @ColumnInfo(name = "closed") var closed: Long = 0L
    @ColumnInfo(name = "uploaded") var uploaded: Long = 0L

    @ColumnInfo(name = "id_upload") var idUpload: String = ""

    /**
     * Stored as TrackState.value so rows keep plain numbers; indexed because lookups filter by
     * state.
     */
    @ColumnInfo(name = "state", index = true) var state: Long = TrackState.ACTIVE.value

    @ColumnInfo(name = "hfov") var hfov: Int = 0 // horizontal field of view of single lens
    @ColumnInfo(name = "vfov") var vfov: Int = 0 // vertical field of view of single lens

    @ColumnInfo(name = "lens") var lens: String =  "" // LensConfiguration JSON

    @ColumnInfo(name = "amount_pictures") var amountPictures: Int = 0
    @ColumnInfo(name = "size_pictures") var sizePictures: Long = 0

    // first and last picture of the track
    @Embedded(prefix = "first_") var pictureFirst: Picture? = null
    /**
     * Embedded copies whose columns carry first_ and last_ prefixes; they hold picture values, not
     * references to picture rows.
     */
    @Embedded(prefix = "last_") var pictureLast: Picture? = null

    // size of tarball gz file generated for the track
    @ColumnInfo(name = "tar_size") var tarSize: Long = 0L

    /**
     * Lifecycle in ascending value order; rows store these numbers, so keep them fixed.
     */
    enum class TrackState(val value: Long) {
        ACTIVE(0), // the live session without any end point
        CLOSED(1), // has acquired stop timestamp
        PREPARED(2), // track records are assembled and it's ready to upload
        UPLOADING(3), // records are being uploaded (bump forward)
        UPLOADED(4), // records and recordings were uploaded (bump forward)
        CLEANED(5), // recordings were deleted (publish or bump forward)
        DELETED(6) // track record was deleted (keep for statistics)
    }
}
