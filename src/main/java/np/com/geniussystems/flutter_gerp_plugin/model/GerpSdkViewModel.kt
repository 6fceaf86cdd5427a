package np.com.geniussystems.flutter_gerp_plugin.model

import androidx.lifecycle.ViewModel

/**
 * Every instance exposes the same Repository checkout event, not its own copy.
 */
internal class GerpSdkViewModel : ViewModel() {

    //<editor-fold default state="collapsed" desc="ApiCalls Section">
    val checkout by lazy { Repository.checkout }
    //</editor-fold>

}
