package com.solvedor.quickpik

import android.os.Looper
import com.solvedor.quickpik.server.MiddlewareServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** One server stand-in per sandbox, as CloudRequester keeps the first base URL it reads. */
object TestServer {
    val server: MiddlewareServer by lazy { MiddlewareServer().start() }

    /** Empty server and storage, the app pointed at the server. */
    fun fresh(): MiddlewareServer {
        server.reset()
        Storage.clear()
        Storage.apiUrl = server.url
        return server
    }
}

/** Runs the main looper until the condition holds, as network answers arrive on other threads. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    assertTrue("condition not met in $timeoutMs ms", condition())
}
