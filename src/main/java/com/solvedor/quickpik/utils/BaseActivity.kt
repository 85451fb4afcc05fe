/*
 * Base activity with rxlifecycle support that adds a helper for a one-button alert dialog built
 * from string resources.
 */
package com.solvedor.quickpik.utils

import android.app.AlertDialog
import android.content.DialogInterface

import androidx.annotation.StringRes

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.solvedor.quickpik.R

open class BaseActivity : RxAppCompatActivity() {
    /**
     * The button label defaults to R.string.ok, and with a null listener the button only closes
     * the dialog.
     */
    protected fun showAlertDialog(@StringRes title: Int, @StringRes message: Int, @StringRes positiveText: Int = R.string.ok, listener: DialogInterface.OnClickListener? = null) {
        AlertDialog.Builder(this).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(positiveText, listener)
        }.show()
    }
}
