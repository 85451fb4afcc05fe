/*
 * Confirms a wallet top-up by showing the loaded amount with its currency, then lets the user
 * close the screen or, when no PIN is stored, go to sign-up. The amount and currency travel from
 * open through Intent extras. onCreate picks one of two layouts from Storage.pin before reading
 * them, and that choice decides whether a register button exists.
 */
package com.solvedor.quickpik.ui.topup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.ui.scanner.Balance
import com.solvedor.quickpik.ui.signup.SignUpActivity
import com.solvedor.quickpik.utils.BaseActivity

class CreditLoadedActivity : BaseActivity() {

    companion object {
        private const val EXTRA_AMOUNT = "amount"
        private const val EXTRA_CURRENCY = "currency"

        fun open(context: Context, amount: Float, currency: String) {
            val intent = Intent(context, CreditLoadedActivity::class.java)
            intent.putExtra(EXTRA_AMOUNT, amount)
            intent.putExtra(EXTRA_CURRENCY, currency)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Storage.pin != null) {
            setContentView(R.layout.activity_credit_loaded)
        } else {
            setContentView(R.layout.activity_credit_loaded_unregistered)
        }

        setupToolbar()

        // A missing amount extra defaults to 0f; a missing currency extra yields null, which is
        // passed on to Balance.formatAmount as it is.
        val amount = intent.getFloatExtra(EXTRA_AMOUNT, 0f)
        val currency = intent.getStringExtra(EXTRA_CURRENCY)

        findViewById<TextView>(R.id.amount).text = Balance.formatAmount(amount, currency)

        findViewById<View>(R.id.done).setOnClickListener {
            finish()
        }
        // The ?. call skips the listener when the inflated layout has no register view, because
        // findViewById then returns null.
        findViewById<View>(R.id.register)?.setOnClickListener {
            SignUpActivity.open(this)
            finish()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_discount)
        supportActionBar?.title = null
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
