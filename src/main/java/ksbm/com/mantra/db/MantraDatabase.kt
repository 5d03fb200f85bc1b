/*
 * Room database that holds only the mantra table and hands out one lazily built instance to all
 * callers.
 */
package ksbm.com.mantra.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import ksbm.com.mantra.db.Dao.MantraDao
import ksbm.com.mantra.db.Entity.MantraEntity

@Database(entities = [MantraEntity::class], version = 1,exportSchema = false)
abstract class MantraDatabase : RoomDatabase() {
    abstract fun mantraDao(): MantraDao

    companion object {
        private var INSTANCE: MantraDatabase? = null

        fun getDataBase(context: Context): MantraDatabase {
            if (INSTANCE == null) {
                // allowMainThreadQueries lets callers such as the player service run blocking DAO
                // calls on the main thread without Room throwing.
                INSTANCE = Room.databaseBuilder(context, MantraDatabase::class.java, "mantra")
                    .allowMainThreadQueries()
                    .build()
            }
            // INSTANCE is assigned above whenever it was null, so later calls get the cached
            // database.
            return INSTANCE!!

        }

    }
}
