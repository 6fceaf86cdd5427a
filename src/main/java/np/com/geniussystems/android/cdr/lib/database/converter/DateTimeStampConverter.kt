package np.com.geniussystems.android.cdr.lib.database.converter

import androidx.room.TypeConverter
import java.util.Date

/**
 * DateTimeStampConverter for room database
 *
 * Convert a millisecond timestamp stored in SQLite to a Java Date Object and vice versa
 *
 * @constructor Create empty Date time stamp converter
 */
class DateTimeStampConverter {
    /**
     * Null maps to null both ways, so a missing column never reads as epoch time.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
