/*
 * Room access to picture rows, where most queries filter by id_track and use created to pick the
 * first, last or next picture.
 */
package com.lansalor.client.model.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PictureDao {

    // Insert Picture and return its uid
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(picture: Picture): Long

    @Query("SELECT COUNT( uid ) FROM pictures WHERE id_track = :idTrack")
    suspend fun getAmount( idTrack: Long ): Int

    @Query("SELECT uid as uid FROM pictures WHERE id_track = :idTrack ORDER BY created DESC")
    suspend fun getPictureIds( idTrack: Long ): List<Long>

    /**
     * Runs the same count query as getAmount.
     */
    @Query("SELECT COUNT( uid ) FROM pictures WHERE id_track = :idTrack")
    suspend fun getAmountPictureIds( idTrack: Long ): Int

    @Query("SELECT SUM( size ) FROM pictures WHERE id_track = :idTrack")
    suspend fun getSize( idTrack: Long ): Long

    /**
     * Returns the newest picture created strictly before the given time, because Room keeps only
     * the first row of the descending result; null when none exists.
     */
    @Query("SELECT * FROM pictures WHERE id_track = :idTrack AND created < :created ORDER BY created DESC")
    suspend fun getNext( idTrack: Long, created: Long ): Picture?

    @Query("SELECT * FROM pictures WHERE id_track = :idTrack ORDER BY created ASC")
    suspend fun getFirst( idTrack: Long ): Picture?

    @Query("SELECT * FROM pictures WHERE id_track = :idTrack ORDER BY created DESC")
    suspend fun getLast( idTrack: Long ): Picture?

    @Query("SELECT * FROM pictures WHERE uid = :id")
    suspend fun getPicture( id: Long ): Picture

    /**
     * Update and delete match the row by its uid.
     */
    @Update
    suspend fun update(picture: Picture)

    @Delete
    suspend fun delete(picture: Picture)
}
