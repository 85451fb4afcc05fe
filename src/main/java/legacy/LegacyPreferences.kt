package legacy

import com.solvedor.quickpik.Storage

/**
 * The values that the native screens stored through Storage, handed to Dart as a map.
 */
object LegacyPreferences {

    fun load(): Map<String, Any?> = mapOf(
        "shortId" to Storage.shortId,
        "longId" to Storage.longId,
        "token" to Storage.token,
        "pin" to Storage.pin,
        "apiUrl" to Storage.apiUrl,
        "onboardingComplete" to Storage.onboardingComplete
    )
}
