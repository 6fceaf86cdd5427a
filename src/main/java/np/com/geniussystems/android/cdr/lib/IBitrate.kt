/*
 * Declares one capability: reporting a bitrate, returned as a string.
 */
package np.com.geniussystems.android.cdr.lib

interface IBitrate {
    fun getBitrate(): String

}
