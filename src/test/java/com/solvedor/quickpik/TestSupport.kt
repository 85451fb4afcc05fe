package com.solvedor.quickpik

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.network.models.send.RegistrationBody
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

    /** As fresh(), with a short ID that the server issued stored, as after a first start. */
    fun withUser(code: String): MiddlewareServer = fresh().also {
        it.codes[code] = "long"
        Storage.shortId = code
    }

    /** Signs the user up and follows the mailed link as the verification screen does, keeping the token. */
    fun verify(code: String, email: String) {
        CloudRequester.register(RegistrationBody(code, email)).blockingGet()
        Storage.token = CloudRequester.authorize(server.mailedHashes.getValue(email), CodeBody(code)).blockingGet().result.token
    }
}

/** Runs the main looper, a task at a time, until the condition holds, as network answers arrive on other threads. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    val looper = shadowOf(Looper.getMainLooper())
    while (System.currentTimeMillis() < end) {
        if (condition()) return
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** Lets the answers to requests already sent arrive and be handled. */
fun settle() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}

/** The class name of the activity that this one started last, or null. */
fun android.app.Activity.startedNext(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** The first view of the given type in the tree, depth first. */
fun <T : View> View.find(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).find(type)?.let { found -> return found } }
    return null
}

inline fun <reified T : View> View.find(): T? = find(T::class.java)
