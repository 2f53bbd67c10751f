/*
 * Room entity for one stored picture, linked to its track by id_track and carrying position,
 * motion, attitude, file size and comments.
 */
package com.lansalor.client.model.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Cascade delete: removing a track row also removes its picture rows, while a row with a null
 * idTrack is tied to no track.
 */
@Entity(
    tableName = "pictures",
    foreignKeys = [ForeignKey(
        entity = Track::class,
        parentColumns = ["uid"],
        childColumns = ["id_track"],
        onDelete = ForeignKey.CASCADE // delete all related rows if their parent gets deleted
    )]
)
data class Picture(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "uid") var uid: Long,

    @ColumnInfo(name = "id_track") var idTrack: Long?,

    @ColumnInfo(name = "created") var created: Long,

    @ColumnInfo(name = "filename") var filename: String = ""
) {
    /**
     * These columns are not constructor parameters, so they start at their defaults and are filled
     * in after construction.
     */
    @ColumnInfo(name = "lat") var lat: Double = 0.0
    @ColumnInfo(name = "lon") var lon: Double = 0.0
    @ColumnInfo(name = "elevation") var elevation: Int = 0
    @ColumnInfo(name = "course") var course: Int = 0 // AZIMUTH
    @ColumnInfo(name = "deviation") var deviation: Float = 0f
    @ColumnInfo(name = "speed") var speed: Float = 0f
    @ColumnInfo(name = "pitch") var pitch: Int = 0
    @ColumnInfo(name = "roll") var roll: Int = 0
    @ColumnInfo(name = "yaw") var yaw: Int = 0

    @ColumnInfo(name = "size") var size: Long = 0L // size of .jpg
    @ColumnInfo(name = "comments") var comments: String = ""
}
