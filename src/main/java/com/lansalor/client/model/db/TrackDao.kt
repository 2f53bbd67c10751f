/*
 * Room access to track rows: lookups by state, by id or by closed status, most of them sorted by
 * created time, plus insert, update and delete.
 */
package com.lansalor.client.model.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackDao {

    /**
     * With IGNORE, an insert that conflicts returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(track: Track): Long

    // A null state matches tracks in any state
    @Query("SELECT * FROM tracks WHERE (:state IS NULL OR state = :state) ORDER BY created ASC")
    suspend fun getFirstTrack( state: Long? ): Track

    /**
     * A null state matches every track, and Room keeps the first row, so this returns the newest
     * track; the non-null return type cannot hold an empty result.
     */
    @Query("SELECT * FROM tracks WHERE (:state IS NULL OR state = :state) ORDER BY created DESC")
    suspend fun getLastTrack( state: Long? ): Track

    @Query("SELECT * FROM tracks WHERE uid = :id")
    suspend fun getTrack( id: Long ): Track

    @Query("SELECT * FROM tracks ORDER BY created DESC")
    suspend fun getTracks(): List<Track>

    /**
     * Unlike getFirstTrack and getLastTrack, a null state is not accepted here.
     */
    @Query("SELECT * FROM tracks WHERE state = :state ORDER BY created DESC")
    suspend fun getTracks( state: Long ): List<Track>

    /**
     * closed != 0 limits the query to tracks that have a stop time, since closed defaults to 0.
     */
    @Query("SELECT * FROM tracks WHERE closed != 0 ORDER BY created ASC LIMIT 1")
    suspend fun getOldest(): Track

    @Query("SELECT * FROM tracks WHERE closed != 0 ORDER BY created DESC LIMIT 1")
    suspend fun getNewest(): Track

    @Query("SELECT * FROM tracks ORDER BY created DESC")
    suspend fun getAllTracks(): List<Track> // for testing all cases of methods

    /**
     * Update and delete match the row by its uid.
     */
    @Update
    suspend fun update(track: Track)

    @Delete
    suspend fun delete(track: Track)
}
