package np.com.geniussystems.flutter_gerp_plugin.api.response

/**
 * Either the data of a finished call or the error that ended it.
 */
class Result<T> private constructor(private val data: T?, private val error: Throwable?) {

    fun getOrNull(): T? = data

    fun exceptionOrNull(): Throwable? = error

    companion object {
        fun <T> fromData(data: T): Result<T> = Result(data, null)

        fun <T> fromError(error: Throwable): Result<T> = Result(null, error)
    }
}
