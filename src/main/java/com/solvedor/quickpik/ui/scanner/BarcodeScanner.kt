/*
 * Wraps a continuously decoding barcode view. Each accepted scan is decoded to a UTF-8 string and
 * pushed into a BehaviorSubject, and then the camera is paused, so one result is handled at a time
 * until resume is called. The four frame corner images switch between neutral, success and error
 * drawables as feedback. The instance observes the given lifecycle to pause the camera on
 * ON_PAUSE; consumers subscribe through getResults and call resume when they are ready for the
 * next code.
 */
package com.solvedor.quickpik.ui.scanner

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Patterns
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.solvedor.quickpik.R

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BarcodeScanner(lifecycle: Lifecycle, root: ConstraintLayout, intent: Intent) :
    LifecycleObserver {
    private val scanner = root.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
    private val frameCorners =
        listOf(R.id.topLeft, R.id.topRight, R.id.bottomRight, R.id.bottomLeft).map {
            root.findViewById<ImageView>(it)
        }
    /**
     * A BehaviorSubject replays the latest decoded text to a new subscriber, so a result emitted
     * before subscribing is not lost.
     */
    private val results = BehaviorSubject.create<String>()

    init {
        lifecycle.addObserver(this)

        setFrameColor(FrameColor.NEUTRAL)

        scanner.initializeFromIntent(intent)
        scanner.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                result?.let {
                    // A code that decode refuses (not Base64, a URL with no path) is passed over,
                    // and scanning goes on.
                    val decoded = try { decode(result) } catch (e: RuntimeException) { return }
                    results.onNext(decoded)
                    // Pausing after the emit stops further callbacks until resume, which keeps the
                    // same code from being reported repeatedly.
                    scanner.pause()
                }
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
            }

        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Waits for the camera to pause before the host leaves the foreground.
        scanner.pauseAndWait()
    }

    /**
     * LATEST backpressure keeps only the newest value if the consumer lags, and the flow is then
     * turned back into an Observable.
     */
    fun getResults(): Observable<String> =
        results.toFlowable(BackpressureStrategy.LATEST).toObservable()

    /**
     * The corners are reset to neutral so that feedback from the previous scan does not stay
     * visible while scanning again.
     */
    fun resume() {
        setFrameColor(FrameColor.NEUTRAL)
        scanner.resume()
    }

    fun setFrameColor(frameColor: FrameColor) {
        frameCorners.forEach {
            it.setImageResource(frameColor.drawable)
        }
    }

    enum class FrameColor(@DrawableRes val drawable: Int) {
        NEUTRAL(R.drawable.b_1_tl),
        SUCCESS(R.drawable.b_2_tl),
        ERROR(R.drawable.b_3_tl)
    }

    companion object {

        private fun decode(result: BarcodeResult) = decode(result.text)

        /**
         * Text matching WEB_URL is reduced to its last path segment before Base64 decoding, so a
         * URL ending in /aGk= yields "hi"; other text is decoded whole. Invalid Base64 throws
         * IllegalArgumentException, and a URL with no path segments throws NoSuchElementException;
         * both are RuntimeExceptions caught by the scan callback.
         */
        fun decode(text: String): String {
            return if (Patterns.WEB_URL.matcher(text).matches()) {
                val uri = Uri.parse(text)
                val encoded = uri.pathSegments.last()
                val decoded = Base64.decode(encoded, Base64.NO_WRAP)
                String(decoded, Charsets.UTF_8)
            } else {
                val decoded = Base64.decode(text, Base64.NO_WRAP)
                String(decoded, Charsets.UTF_8)
            }
        }
    }
}
