package com.lansalor.client.model.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lansalor.client.activities.MainActivity

/*  Use one DB for the whole app.
 */

@Database(entities = [Track::class, Picture::class], version = 1)
abstract class AppDb: RoomDatabase() {

    abstract fun trackDao(): TrackDao

    abstract fun pictureDao(): PictureDao

    companion object {

        // Singleton prevents multiple instances of db opening at the same time.
        @Volatile private var INSTANCE: AppDb? = null

        fun getDatabase(): AppDb {
            // Fast path without locking; @Volatile makes a published instance visible to other
            // threads.
            INSTANCE?.let { return it } // return instance if already created

            synchronized(this) {
                INSTANCE?.let { return it } // another thread may have created it meanwhile
                // MainActivity.context must be set before the first call; the application context
                // keeps the database from holding an activity.
                val instance = Room.databaseBuilder(MainActivity.context!!.applicationContext, AppDb::class.java, "db_lansalor")
                    .fallbackToDestructiveMigration() // needed to prevent crash upon updating new app version
                    .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
