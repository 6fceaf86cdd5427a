package np.com.geniussystems.flutter_gerp_plugin.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.model.GerpSdkViewModel
import np.com.geniussystems.flutter_gerp_plugin.ui.GerpSdkMainActivity

/**
 * Headless [Fragment] that opens the checkout page and forwards the
 * checkout result to the host activity.
 * Use [GerpCheckout.create] to attach it.
 */
class GerpCheckout : Fragment() {
    private var listener: ICheckOutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // The arguments survive fragment recreation, so Store.config is restored here too. If
            // the key is missing, the cast of null to Config throws.
            Store.config = getSerializable(ARG_CHECKOUT_CONFIG) as Config
        }
        registerViewModel()
        // Only a new fragment opens the page: one recreated with its host finds the page still open.
        if (savedInstanceState == null) this.showCheckoutPage()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement ICheckOutListener, or attaching throws.
        if (context is ICheckOutListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun registerViewModel() {
        val viewModel = ViewModelProviders.of(this).get(GerpSdkViewModel::class.java)

        viewModel.checkout.observe(this, { response: Result<Checkout>? ->
            response?.let {
                // A Result holds either data or an error. Each branch forwards only the part that
                // is present. Nothing is delivered while the fragment is detached, because
                // listener is null then.
                val successResult = it.getOrNull()
                successResult?.let {
                    Log.e("GerpCheckout", "getOrNull")
                    listener?.onResult(Result.fromData(successResult))
                }
                val failureResult = it.exceptionOrNull()
                failureResult?.let { listener?.onResult(Result.fromError(failureResult)) }
            }
        })
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the checkout result.
     */
    interface ICheckOutListener {
        fun onResult(response: Result<Checkout>)
    }

    companion object {
        private const val ARG_CHECKOUT_CONFIG = "ARG_CHECKOUT_CONFIG"
        private const val TAG_FRAGMENT = "GERP_CHECKOUT_FRAGMENT_TAG"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param config create configuration
         *
         * @return A new instance of fragment GerpCheckout.
         */
        @JvmStatic
        private fun newInstance(config: Config): GerpCheckout {
            val fragment = GerpCheckout()
            val args = Bundle()
            args.putSerializable(ARG_CHECKOUT_CONFIG, config)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun create(context: FragmentActivity, config: Config) {
            // Set before the commit, because the transaction runs later. The else branch opens the
            // page without creating a new fragment.
            Store.config = config

            // The tag keeps a single instance. The first call adds the headless fragment, which
            // opens the page itself in onCreate. Later calls only reopen the page and reuse the
            // existing observer.
            val fragmentCheck = context.supportFragmentManager.findFragmentByTag(TAG_FRAGMENT)

            if (fragmentCheck == null) {
                val fragment = newInstance(config)

                context.supportFragmentManager
                .beginTransaction()
                .add(fragment, TAG_FRAGMENT)
                .commit()

            } else {
                context.startActivity(
                        Intent(
                                context,
                                GerpSdkMainActivity::class.java
                        )
                )
            }
        }
    }

    private fun showCheckoutPage() {
        startActivity(
            Intent(
                context,
                GerpSdkMainActivity::class.java
            )
        )
    }
}
