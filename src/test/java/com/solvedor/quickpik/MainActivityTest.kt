/*
 * Checks MainActivity's bridge to Dart: the method channel solvedor.quickpik2/methods and the
 * event channel solvedor.quickpik2/events. Messages go straight into the FlutterEngine's
 * DartExecutor, and the Dart class records each result or event in arrival order for the
 * assertions. Each test starts with TestServer.fresh, which empties Storage and points the app at
 * the server.
 */
package com.solvedor.quickpik

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A machine link that is sent as intent data; it must come back unchanged, both as the initial
     * deep link and as an event.
     */
    private val link = "https://company.example/machine/TTE="

    /** What Dart receives: results and events, in order. */
    private class Dart : MethodChannel.Result, EventChannel.EventSink {
        /**
         * Successes are kept as their value, errors as "error " plus the code, and the other two
         * callbacks as fixed markers.
         */
        val received = mutableListOf<Any?>()
        override fun success(result: Any?) { received.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { received.add("error $errorCode") }
        override fun notImplemented() { received.add("notImplemented") }
        override fun endOfStream() { received.add("end") }
    }

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    private fun start(data: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        data?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * single() fails unless exactly one answer has been recorded by the time invokeMethod returns,
     * so a method that answers twice or not at all fails the test.
     */
    private fun MainActivity.call(method: String, arguments: Any? = null): Any? {
        val dart = Dart()
        flutterEngine.dartExecutor.invokeMethod("solvedor.quickpik2/methods", method, arguments, dart)
        return dart.received.single()
    }

    @Test
    fun methodChannelAnswersDart() {
        Storage.longId = "long"
        Storage.shortId = "CODE01"
        val activity = start(link).get()
        assertEquals(android.icu.util.TimeZone.getDefault().id, activity.call("currentTimeZone"))
        val uuid = activity.call("generateUuid") as String
        // Rebuilding the string through UUID.fromString must give the same text, so the value must
        // be a canonical UUID; a second call must give a different one.
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertNotEquals(uuid, activity.call("generateUuid"))
        // tryGenerateQpLongId must also return a new value on each call.
        assertNotEquals(activity.call("tryGenerateQpLongId"), activity.call("tryGenerateQpLongId"))
        val preferences = activity.call("getLegacyPreferences") as Map<*, *>
        assertEquals("long", preferences["longId"])
        assertEquals("CODE01", preferences["shortId"])
        assertEquals(link, activity.call("initialDeepLink"))
        // An activity started without data must answer null, not the earlier activity's link.
        assertNull(start().get().call("initialDeepLink"))
        // An unknown method name must answer notImplemented rather than an error.
        assertEquals("notImplemented", activity.call("somethingElse"))
    }

    @Test
    fun launchMailSenderNeedsAllItsArguments() {
        val activity = start().get()
        val arguments = mapOf("email" to "support@company.example", "title" to "Write to us", "subject" to "Hello there")
        assertNull(activity.call("launchMailSender", arguments))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Write to us", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(
            "mailto:support@company.example?subject=Hello%20there",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString
        )
        // Without a subject the call answers an error with code "error", and the next assertion
        // proves that no chooser was started.
        assertEquals("error error", activity.call("launchMailSender", arguments - "subject"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun eventChannelSendsLinksWhileDartListens() {
        val controller = start()
        val messenger = controller.get().flutterEngine.dartExecutor
        val dart = Dart()
        messenger.listen("solvedor.quickpik2/events", null, dart)
        // Three intents: VIEW with a link sends the link, VIEW without data sends error
        // UNAVAILABLE, and MAIN sends a null event even though it has a link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        controller.newIntent(Intent(Intent.ACTION_MAIN, Uri.parse(link)))
        assertEquals(listOf(link, "error UNAVAILABLE", null), dart.received)
        messenger.cancel("solvedor.quickpik2/events", null)
        // After cancel, a new link must not reach the sink, so the count stays at three.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(3, dart.received.size)
    }
}
