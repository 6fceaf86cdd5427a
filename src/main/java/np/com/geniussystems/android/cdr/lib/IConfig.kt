/*
 * Exposes a current Config and a way to replace it.
 */
package np.com.geniussystems.android.cdr.lib

interface IConfig {

    val config: Config

    fun updateConfig(newConfig: Config)

}
