/*
 * Gives subclasses a main-thread coroutine scope bound to a single shared job.
 */
package np.com.geniussystems.android.cdr.lib

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseCDR : CoroutineScope {

    private val job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel(){
        // The job is never replaced, so the scope stays cancelled afterwards.
        this.job.cancel()
    }
}
