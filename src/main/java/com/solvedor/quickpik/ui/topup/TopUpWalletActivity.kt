/*
 * Asks the server to credit the wallet with cash for the stored short id and, on success, hands
 * the returned amount to CreditLoadedActivity. A single Disposable field holds the running
 * request: collectCash disposes any earlier one before starting another, and onStop disposes it so
 * no result is handled after the screen stops. A progress overlay is shown while the request runs
 * and is hidden on success, on error and in onStop.
 */
package com.solvedor.quickpik.ui.topup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.utils.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

private const val EXTRA_DEVICE_ID = "deviceId"

class TopUpWalletActivity : BaseActivity() {

    companion object {
        fun open(context: Context, deviceId: String) {
            val intent = Intent(context, TopUpWalletActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_ID, deviceId)
            context.startActivity(intent)
        }
    }

    /**
     * Starts already disposed so collectCash and onStop can call dispose before any request
     * exists, without a null check.
     */
    private var topUpDisposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_top_up_wallet)
        setupToolbar()

        findViewById<Button>(R.id.cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.addToWallet).setOnClickListener {
            collectCash()
        }
    }

    private fun collectCash() {
        val shortId = Storage.shortId
        // Without a short id there is nothing to send, so the screen just closes.
        if (shortId == null) {
            finish()
            return
        }

        findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
        topUpDisposable.dispose()
        topUpDisposable = CloudRequester.collectCash(CodeBody(shortId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                finish()

                // The amount is divided by 100 for display, so a returned 250 opens
                // CreditLoadedActivity with 2.5; if amount or currency is null, only a warning is
                // logged.
                val amount = it.result?.wallet?.amount
                val currency = it.result?.wallet?.currency
                if (amount != null && currency != null) CreditLoadedActivity.open(
                    this,
                    amount / 100f,
                    currency
                )
                else Timber.w("Amount and currency null! Can't open CreditLoadedActivity!")
            }, {
                // On error the screen stays open, so the user can press the add button again.
                findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                Timber.w(it, "Errow while topping up")
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
            })
    }

    override fun onStop() {
        topUpDisposable.dispose()
        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
        super.onStop()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_discount)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
