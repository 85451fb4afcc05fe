/*
 * Connects the Flutter side of the app to Android through a method channel and an event channel.
 * Method calls return the time zone, random UUIDs, legacy preferences, the link the activity was
 * launched with, or open a mail chooser. Later view intents are forwarded as link events, but only
 * while Dart listens on the event channel; links arriving with no listener are dropped.
 */
package com.solvedor.quickpik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.UUID

import legacy.LegacyPreferences

class MainActivity : FlutterActivity() {
  private var initialLink: String? = null
  private var eventReceiver: BroadcastReceiver? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Captured once at creation so that initialDeepLink can return it whenever Dart asks; with no
    // intent data this stays null.
    initialLink = intent.data?.toString()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    if (intent.action == Intent.ACTION_VIEW) {
      // The receiver is called directly rather than registered with the system, so it is null and
      // skipped when no Dart listener exists.
      eventReceiver?.onReceive(applicationContext, intent)
    }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)

    MethodChannel(flutterEngine.dartExecutor, "solvedor.quickpik2/methods").setMethodCallHandler { call, result ->
      handleMethodCall(call, result)
    }

    EventChannel(flutterEngine.dartExecutor, "solvedor.quickpik2/events")
      .setStreamHandler(object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          // Each new listen replaces the receiver, so only the latest sink gets links.
          eventReceiver = createEventReceiver(events)
        }

        override fun onCancel(arguments: Any?) {
          eventReceiver = null
        }
      })
  }

  fun createEventReceiver(events: EventChannel.EventSink): BroadcastReceiver {
    return LinkReceiver(events)
  }

  private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "currentTimeZone" -> {
        // The ICU time zone class needs API 24 (N); older devices get null back.
        val timezone = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          android.icu.util.TimeZone.getDefault().id
        } else {
          null
        }
        result.success(timezone)
      }
      "generateUuid" -> result.success(UUID.randomUUID().toString())
      "tryGenerateQpLongId" -> result.success(UUID.randomUUID().toString())
      "getLegacyPreferences" -> result.success(LegacyPreferences.load())
      "initialDeepLink" -> result.success(initialLink)
      "launchMailSender" -> {
        // All three arguments must be present strings; a missing one makes the cast throw before
        // any result is sent.
        val email: String = call.argument<String>("email") as String
        val title: String = call.argument<String>("title") as String
        val subject: String = call.argument<String>("subject") as String
        sendMail(email, title, subject)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  private fun sendMail(email: String, title: String, subject: String) {
    val intent = Intent(
      Intent.ACTION_SENDTO,
      Uri.parse("mailto:" + email + "?subject=" + Uri.encode(subject))
    )
    startActivity(
      Intent.createChooser(
        intent,
        title,
      )
    )
  }

  class LinkReceiver(private val events: EventChannel.EventSink) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // The link is sent as the intent's data URI in string form.
      var link: Any? = intent.dataString
      if (link == null) {
        // Report the missing link, then still emit an event with no value: null, which the codec
        // can encode
        events.error("UNAVAILABLE", "Link unavailable", null)
        link = null
      }
      events.success(link)
    }
  }
}
