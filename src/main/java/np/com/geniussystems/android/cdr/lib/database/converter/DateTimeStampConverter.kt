package np.com.geniussystems.android.cdr.lib.database.converter

import androidx.room.TypeConverter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DateTimeStampConverter for room database
 *
 * Convert a date stored in SQLite as "yyyy-MM-dd HH:mm:ss" text, the form of the end_date column,
 * to a Java Date Object and vice versa, so that the DAO's Date parameters compare with it
 *
 * @constructor Create empty Date time stamp converter
 */
class DateTimeStampConverter {
    /**
     * Null maps to null both ways, so a missing column never reads as epoch time.
     */
    @TypeConverter
    fun fromTimestamp(value: String?): Date? {
        return value?.let { format().parse(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): String? {
        return date?.let { format().format(it) }
    }

    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
}
