/*
 * Shows the user's wallet balance and links to the purchase history. onCreate sets up the toolbar,
 * the history button, the labels and a "0.00" placeholder. Each onStart fetches the profile on an
 * IO thread and shows the first wallet's amount on the main thread. onStop disposes that request,
 * so no result is delivered while the screen is hidden. When the fetch fails, two known server
 * error texts either keep the zero balance or close the screen. Every other failure shows a toast
 * and closes.
 */
package com.solvedor.quickpik.ui.balance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.Response
import com.solvedor.quickpik.network.RestErrorResponse
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.receive.Wallet
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import com.solvedor.quickpik.ui.scanner.Balance
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class BalanceInfoActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BalanceInfoActivity::class.java))
        }
    }


    /**
     * Read once when the activity is constructed; the !! throws if Storage has no shortId, so
     * opening this screen requires one to be stored.
     */
    private val shortId = Storage.shortId!!

    /**
     * Starts as an already disposed instance, so onStop can dispose it safely before any request
     * has been made.
     */
    private var balanceDisposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_info)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.close)
            title = null
        }

        findViewById<Button>(R.id.history).setOnClickListener {
            PurchaseHistoryActivity.start(this)
        }
        findViewById<TextView>(R.id.amount_label).setText(R.string.credit_your_amount_title)
        findViewById<TextView>(R.id.description_text).setText(R.string.description_credit)

        // Placeholder shown until the profile arrives or an error keeps it.
        findViewById<TextView>(R.id.amount).text = "0.00"

    }


    override fun onStart() {
        super.onStart()

        // Fetching here rather than in onCreate refreshes the balance each time the screen returns
        // to the front, for example after leaving purchase history.
        getBalance()
    }

    private fun getBalance() {
        balanceDisposable = CloudRequester.getProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onProfile, ::onError)
    }

    /**
     * HTTP errors are checked for a new user or an unauthorized one. Any other failure, with or
     * without a response, shows the generic error and closes the screen.
     */
    private fun onError(throwable: Throwable) {
        if (throwable is HttpException) {
            val errorBody = throwable.response()?.errorBody()?.string()

            var handled = false

            if (errorBody != null) {
                val type = object : TypeToken<Response<RestErrorResponse>>() {}.type
                // An empty body parses to null, and a body that is not JSON, such as a gateway's
                // page, counts as no known error.
                val errorResponse: Response<RestErrorResponse>? =
                    try { Gson().fromJson(errorBody, type) } catch (e: JsonSyntaxException) { null }

                // Matched against the exact text; any other message, or a body that fails to
                // parse, falls through to showError.
                if (errorResponse?.result?.error == "no action made to create user till now") {
                    // No user yet: keep the zero balance shown
                    handled = true
                } else if (errorResponse?.result?.error == "unauthorized") {
                    // Closes without a toast, unlike the generic error path.
                    handled = true
                    finish()
                }
            }

            if (!handled) {
                showError()
            }
        } else {
            showError()
        }
    }

    private fun onProfile(profile: Response<Profile>) {
        // Only the first wallet is shown; a null result, null wallets or an empty list all lead to
        // the zero fallback.
        val wallet = profile.result?.wallets?.firstOrNull()
        showBalance(wallet)
    }

    private fun showBalance(wallet: Wallet?) {
        if (wallet != null) {
            // The stored amount is divided by 100 before formatting, so 1250 becomes 12.5f.
            findViewById<TextView>(R.id.amount).text =
                Balance.formatAmount(wallet.amount / 100f, wallet.currency)
        } else {
            // With no wallet, zero is shown in EUR.
            findViewById<TextView>(R.id.amount).text = Balance.formatAmount(0f, "EUR")
        }
    }

    private fun showError() {
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onStop() {
        // Cancels any fetch still in flight so its callbacks cannot touch the hidden screen.
        balanceDisposable.dispose()
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The close icon in the toolbar behaves like the back button.
        onBackPressed()
        return true
    }
}
