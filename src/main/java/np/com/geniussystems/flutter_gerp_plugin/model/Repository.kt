/*
 * Keeps one lazily created, process-wide SingleLiveEvent of checkout Results that every reader of
 * Repository.checkout shares, including the view model.
 */
package np.com.geniussystems.flutter_gerp_plugin.model

import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.event.SingleLiveEvent

internal object Repository {

    //<editor-fold default state="collapsed" desc="Resource Section">
    val checkout by lazy { SingleLiveEvent<Result<Checkout>>() }
    //</editor-fold>

}
