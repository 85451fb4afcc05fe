/*
 * Checks the purchase history screen: rows built from server data, the messages for an empty and a
 * failing history, and that the toolbar's up arrow and title are actually drawn. message waits
 * until the central message is visible before reading it.
 */
package com.solvedor.quickpik.ui.purchasehistory

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.find
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.ui.scanner.Balance
import com.solvedor.quickpik.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PurchaseHistoryActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
    }

    private fun history() = Robolectric.buildActivity(PurchaseHistoryActivity::class.java).setup().get()

    private fun PurchaseHistoryActivity.message(): String {
        val message = findViewById<TextView>(R.id.central_message)
        waitUntil { message.visibility == View.VISIBLE }
        return message.text.toString()
    }

    @Test
    fun historyShowsTopUpsAndPurchases() {
        server.account(code).apply { cashMachine = "M1" }
        // Machine M1 holds 500 hundredths, and collectCash must turn them into a top-up row of 5
        // EUR.
        server.cashInMachine["M1"] = 500
        com.solvedor.quickpik.network.CloudRequester.collectCash(com.solvedor.quickpik.network.models.send.CodeBody(code)).blockingGet()
        // Price 150, paid 100 and discount 50 give a sum of "- " 1 EUR and a discount row of "- "
        // 0.5 EUR.
        server.recordPurchase(code, "Cola", price = 150, paid = 100, discountPrice = 50)
        // A purchase with no product name and no discount must read Untitled and hide its discount
        // view.
        server.recordPurchase(code, null, price = 120, paid = 120, discountPrice = 0)
        val activity = history()
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        // Waits for the adapter count and for the laid-out children, because rows are read through
        // getChildAt.
        waitUntil { rv.adapter?.itemCount == 3 && rv.childCount == 3 }
        fun row(position: Int, id: Int) = rv.getChildAt(position).findViewById<TextView>(id)
        // Rows are expected in the order they were recorded: top up, Cola, then the untitled
        // purchase.
        assertEquals("Top up", row(0, R.id.name).text.toString())
        assertEquals("+ ${Balance.formatAmount(5f, "EUR")}", row(0, R.id.sum).text.toString())
        assertEquals(View.GONE, row(0, R.id.discount).visibility)
        assertEquals("Cola", row(1, R.id.name).text.toString())
        assertEquals("- ${Balance.formatAmount(1f, "EUR")}", row(1, R.id.sum).text.toString())
        assertEquals("- ${Balance.formatAmount(0.5f, "EUR")}", row(1, R.id.discount).text.toString())
        assertEquals("Untitled", row(2, R.id.name).text.toString())
        assertEquals(View.GONE, row(2, R.id.discount).visibility)
    }

    @Test
    fun emptyAndUnavailableHistoryShowTheirMessages() {
        assertEquals("No purchases yet", history().message())
        // An unknown short ID makes the request fail, which must show the unavailable message
        // instead of the empty one.
        Storage.shortId = "UNKNOWN"
        assertEquals("Purchase history is not available", history().message())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theToolbarShowsItsUpArrowAndTitle() {
        val activity = history()
        // Waiting for the message means loading has finished and the views have sizes before the
        // window is drawn.
        activity.message()
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // what is drawn in each must stand out from what is around it
        listOf(toolbar.find<ImageButton>()!!, toolbar.find<TextView>()!!).forEach { view ->
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // Adds red, green and blue for each pixel inside the view's bounds in the window,
            // giving values from 0 to 765.
            val lightness = (0 until view.width).flatMap { x -> (0 until view.height).map { y -> screen.getPixel(at[0] + x, at[1] + y) } }
                .map { Color.red(it) + Color.green(it) + Color.blue(it) }
            // A spread over 300 means some pixels differ strongly from the rest, so something is
            // drawn; a plain area gives a spread of 0.
            assertTrue("${view.javaClass.simpleName} does not show", lightness.max() - lightness.min() > 300)
        }
    }
}
