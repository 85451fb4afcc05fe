/*
 * Exchanges a hash, taken from the URI that launched the activity, and the stored short id for an
 * auth token. onStart finishes the activity whenever either value is missing. The button accepts a
 * four-character pin, stores it, then calls register, which sends the authorize request. A
 * returned token is saved to Storage before ScannerActivity opens; every other outcome shows a
 * generic error. Both paths end with finishAffinity.
 */
package com.solvedor.quickpik.ui.signup

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.utils.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class VerificationActivity : BaseActivity() {
    private var disposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        findViewById<TextView>(R.id.signUp).setOnClickListener {

            // takeIf yields null unless the length is exactly 4, so "123" or "12345" shows the
            // invalid pin toast; only the length is checked, not the characters.
            val pin = findViewById<TextInputEditText>(R.id.pin).text.toString().takeIf { it.length == 4 }

            if (pin == null) {
                Toast.makeText(this, R.string.invalid_pin, Toast.LENGTH_LONG).show()
            } else {
                // The pin is stored before the request is sent, so it stays saved even if
                // authorization fails.
                Storage.pin = pin

                register()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val hash = intent.data?.getQueryParameter("hash")
        val shortId = Storage.shortId

        // onStart runs on every return to the foreground, so this check repeats each time.
        if (hash == null || shortId == null) {
            finish()
        }
    }

    private fun register() {
        val shortId = Storage.shortId

        // Returns without any toast when the short id or the hash is missing.
        if (shortId == null) {
            return
        }

        val hash = intent.data?.getQueryParameter("hash") ?: return

        disposable = CloudRequester.authorize(hash, CodeBody(shortId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // A successful response that carries no token is handled as a failure.
                if (it.result?.token != null) {

                    Storage.token = it.result?.token

                    // Finishes this activity and the ones below it with the same affinity, so the
                    // scanner is opened without the sign-up screens behind it.
                    finishAffinity()

                    ScannerActivity.open(this@VerificationActivity)
                } else {
                    Toast.makeText(this@VerificationActivity, R.string.generic_error, Toast.LENGTH_LONG).show()

                    finishAffinity()
                }
            }, { e ->
                Timber.w(e, "Error while authorising")

                Toast.makeText(this@VerificationActivity, R.string.generic_error, Toast.LENGTH_LONG).show()

                finishAffinity()
            })

        Timber.d("Hash!")
    }

    override fun onStop() {
        // Cancels a pending authorize call, so its callbacks do not run after the activity stops.
        disposable.dispose()
        super.onStop()
    }
}
