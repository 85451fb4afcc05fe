/*
 * Shows the terms-of-service layout under a toolbar titled from a string resource, whose back
 * arrow acts like the back button. The companion's open starts it from any Context, with no
 * extras.
 */
package com.solvedor.quickpik.ui.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.solvedor.quickpik.R
import com.solvedor.quickpik.utils.BaseActivity

import kotlinx.android.synthetic.main.activity_terms_of_service.*

class TermsOfServiceActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_service)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_arrow)
            setTitle(R.string.terms_of_service_title)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, TermsOfServiceActivity::class.java))
        }
    }
}
