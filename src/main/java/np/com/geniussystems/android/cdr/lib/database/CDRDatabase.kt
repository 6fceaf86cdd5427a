/*
 * Provides the Room database for the CDR table, with Date values stored through
 * DateTimeStampConverter, and hands out its DAO. The companion lazily builds one shared instance.
 */
package np.com.geniussystems.android.cdr.lib.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import np.com.geniussystems.android.cdr.lib.database.converter.DateTimeStampConverter
import np.com.geniussystems.android.cdr.lib.database.dao.CDRDao
import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity

/**
 * Database class for CDR
 */
@Database(entities = [CDREntity::class], version = 6)
@TypeConverters(DateTimeStampConverter::class)
abstract class CDRDatabase: RoomDatabase() {
    companion object {
        /**
         * Instance
         *
         * Singleton Instance
         */
        @Volatile private var instance: CDRDatabase? = null
        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second null
         * check inside synchronized keeps racing first callers from building two databases.
         */
        fun getAppDatabase(context: Context): CDRDatabase =
                instance ?: synchronized(this) {
                    // On a schema version mismatch without a migration, this drops and recreates
                    // the tables, losing all stored CDR rows.
                    instance ?: Room.databaseBuilder(context.applicationContext, CDRDatabase::class.java, "cdr-db")
                            .fallbackToDestructiveMigration()
                            .build().also { db ->
                                instance = db
                            }
                }
    }


    /**
     * C d r dao
     *
     * @return CDR DAO
     */
    abstract fun cdrDao(): CDRDao
}
