/*
 * Gates entry to the scanner behind the stored PIN. The entry is checked when the keyboard's Done
 * action fires, or as soon as the field holds four characters. A match, or no stored PIN at all,
 * opens the scanner and finishes this screen; a mismatch shows a toast and clears the field. The
 * text watcher is attached only between onStart and onStop, and "forgot PIN" opens the login
 * screen.
 */
package com.solvedor.quickpik.ui.pin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.ui.login.LoginActivity
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.utils.BaseActivity
import kotlinx.android.synthetic.main.activity_pin.*

class PinActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        pin.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkPin()
                // Returning true only for Done leaves every other editor action to its default
                // handling.
                true
            } else false
        }

        forgotPin.setOnClickListener { LoginActivity.open(this) }
    }

    override fun onStart() {
        super.onStart()
        pin.addTextChangedListener(pinWatcher)
    }

    override fun onStop() {
        pin.removeTextChangedListener(pinWatcher)
        super.onStop()
    }

    // Property initialisers run at construction, before onStart, so the watcher already exists
    // when it is attached there.
    private val pinWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Checks only at exactly four characters. The clear after a wrong PIN fires this with
            // length 0, so it does not start another check.
            if (s.length == 4) {
                checkPin()
            }
        }
    }

    private fun checkPin() {
        val actualPin = Storage.pin
        if (actualPin != null) {
            // Compared as plain strings, so any leading zeros in the PIN must match exactly.
            if (pin.text.toString() == actualPin) {
                toScanner()
            } else {
                Toast.makeText(this, R.string.wrong_pin_try_again, Toast.LENGTH_LONG).show()
                pin.setText("")
            }
        } else {
            // With no PIN stored, any entry passes, including an empty field submitted with Done.
            toScanner()
        }
    }

    private fun toScanner() {
        ScannerActivity.open(this)
        // Finishing means going back from the scanner does not return to this screen.
        finish()
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, PinActivity::class.java))
        }
    }
}
