/*
 * Fetches and lists the purchase history for the stored shortId. onCreate sets up the toolbar and
 * at once requests the history on an IO thread, with the result delivered on the main thread. A
 * non-empty array configures the RecyclerView and hands the entries to the adapter. An empty array
 * or any error hides the list and shows a centred message instead.
 */
package com.solvedor.quickpik.ui.purchasehistory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_purchase_history.*
import timber.log.Timber

class PurchaseHistoryActivity : BaseActivity() {
    /**
     * This is read when the activity is constructed, and the !! throws if Storage has no shortId,
     * so the activity can only open once that value is set.
     */
    private val shortId = Storage.shortId!!

    companion object {
        fun start(context: Context) {
            Intent(context, PurchaseHistoryActivity::class.java).apply {
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme runs before setContentView, so the views it inflates pick up the WhiteControls
        // style.
        setTheme(R.style.WhiteControls)
        setContentView(R.layout.activity_purchase_history)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setTitle(R.string.purchase_history)
            setDisplayHomeAsUpEnabled(true)
        }

        getPurchaseHistory()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getPurchaseHistory() {
        // bindToLifecycle ends the stream at the matching lifecycle event, so a late response is
        // not handled after the activity has gone.
        CloudRequester.transactionHistory(CodeBody(shortId))
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.result }
            .subscribe(::onPurchaseHistory) {
                // Failures are logged, reported to Crashlytics wrapped with context, and shown to
                // the user as an unavailable message.
                Timber.w(it, "Error!")
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("getPurchaseHistory failed", it))
                showMessage(R.string.purchase_history_not_available)
            }
    }

    private fun onPurchaseHistory(purchases: Array<Purchase>) {
        if (purchases.isEmpty()) {
            showMessage(R.string.purchase_history_empty)
        } else {
            // The layout manager, divider and adapter are set up only here, so an empty or failed
            // load leaves the list unconfigured.
            rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

            DividerItemDecoration(rv.context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(this@PurchaseHistoryActivity, R.drawable.divider)!!)
                rv.addItemDecoration(this)
            }

            Adapter().apply {
                rv.adapter = this
                submitList(purchases.toList())
            }
        }
    }

    private fun showMessage(string: Int) {
        rv.visibility = View.GONE
        central_message.setText(string)
        central_message.visibility = View.VISIBLE
    }
}
