/*
 * Shows the outcome of a discount or credit. The show helper puts a Balance into the launching
 * intent, onCreate reads it back, and displayDiscount picks the title, text and Lottie animation
 * for a full discount, a partial discount or a credit. Both the dismiss button and the toolbar
 * close icon end the screen.
 */
package com.solvedor.quickpik.ui.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.airbnb.lottie.LottieAnimationView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.utils.BaseActivity

class DiscountCreditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_discount)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_discount)
        supportActionBar?.setTitle("")

        // The extra is required; starting this activity other than through show leaves it null,
        // and the !! throws.
        val discount = intent.getParcelableExtra<Balance>(EXTRA_DISCOUNT_INFO)!!

        displayDiscount(discount)

        findViewById<TextView>(R.id.dismiss).setOnClickListener {
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun displayDiscount(discount: Balance) {
        val statusTitle = findViewById<TextView>(R.id.statusTitle)
        val statusText = findViewById<TextView>(R.id.statusText)
        val statusAnimation = findViewById<LottieAnimationView>(R.id.statusAnimation)

        // A discount wins over a credit when both are set; a Balance with neither keeps the
        // layout's default texts and animation.
        if (discount.hasDiscount()) {
            val discountIsFull = discount.hasFullDiscount()

            // This is computed before the branch, but only the partial title uses it; for a full
            // discount it would be "100%".
            val discountFormatted = discount.formattedDiscount

            if (discountIsFull) {
                statusTitle.setText(R.string.discount_status_full_title)
                statusText.setText(R.string.discount_status_full_text)
                statusAnimation.setAnimation("Full/ani-full.json")
            } else {
                // Partial example: a discount of 5 with currency EUR fills the title placeholder
                // with "€ 5.00".
                statusTitle.text = getString(R.string.discount_status_partial_title, discountFormatted)
                statusText.setText(R.string.discount_status_full_text)
                statusAnimation.setAnimation("Partial/ani-partial.json")
            }
        } else if (discount.hasCredit()) {
            // A credit reuses the full-discount animation with its own title and text.
            statusTitle.setText(R.string.credit_sent)
            statusText.setText(R.string.credit_status_partial_text)
            statusAnimation.setAnimation("Full/ani-full.json")
        }
    }

    companion object {
        private const val EXTRA_DISCOUNT_INFO = "EXTRA_DISCOUNT_INFO"

        /**
         * The Balance travels as a Parcelable extra, so it crosses into the new activity through
         * Balance.writeToParcel and its CREATOR.
         */
        fun show(context: Context, discount: Balance) {
            val intent = Intent(context, DiscountCreditActivity::class.java).apply {
                putExtra(EXTRA_DISCOUNT_INFO, discount)
            }
            context.startActivity(intent)
        }
    }
}
