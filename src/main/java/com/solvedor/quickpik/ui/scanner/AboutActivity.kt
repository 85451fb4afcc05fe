/*
 * Shows an about screen with a close icon that acts as back, and three text rows that open
 * purchase history, the terms page in a browser, or a chooser for mailing support. Two labels show
 * the user's short id and the installed app version. Everything is wired once in onCreate, and
 * other screens open it through the companion open helper.
 */
package com.solvedor.quickpik.ui.scanner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import com.solvedor.quickpik.utils.BaseActivity

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or those lookups find nothing
        // and the calls on them fail.
        setContentView(R.layout.activity_about)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close)
        supportActionBar?.setTitle(R.string.about_title)

        findViewById<TextView>(R.id.purchaseHistory).setOnClickListener { PurchaseHistoryActivity.start(this@AboutActivity) }
        findViewById<TextView>(R.id.termsOfService).setOnClickListener { openTermsOfService() }
        findViewById<TextView>(R.id.contactUs).setOnClickListener { contactUs() }
        findViewById<TextView>(R.id.code).text = getString(R.string.about_your_id, Storage.shortId)
        // Flags 0 asks only for this app's basic package info; versionName and versionCode fill
        // the two placeholders of about_app_version in that order.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.version).text = getString(
            R.string.about_app_version,
            packageInfo.versionName,
            packageInfo.versionCode
        )
    }

    private fun openTermsOfService() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy-policy")))
    }

    /**
     * The SENDTO mailto intent is wrapped in a chooser titled by contact_us_title, so the user
     * picks which mail app handles it.
     */
    private fun contactUs() {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example")),
                getString(R.string.contact_us_title)
            )
        )
    }

    /**
     * The toolbar close icon behaves like the back button, and returning true marks up navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }
}
