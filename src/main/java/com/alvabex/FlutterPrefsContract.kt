/*
 * Key names in the "flutter."-prefixed form used by Flutter's shared_preferences plugin, stored in
 * the PREFS_NAME file, so native code can read values written from Dart.
 */
package com.alvabex

/**
 * Flutter SharedPreferences 파일명과 키 상수.
 */
internal object FlutterPrefsContract {
    const val COLLECT_INTENT = "flutter.collect_intent"

    const val IS_CHARGING = "flutter.is_charging"

    /**
     * Only a prefix; a suffix appended elsewhere completes each key.
     */
    const val VOICE_SEC_PREFIX = "flutter.voice_sec_"
    const val VOICE_SESSION_TIME_SAVED_AT = "flutter.voice_session_time_saved_at"

    const val CHARGE_CHANGED_AT = "flutter.charge_changed_at"
    const val LAST_BOOT_AT = "flutter.last_boot_at"
    const val PIPE_ALIVE_AT = "flutter.pipe_alive_at"

    /** Flutter SharedPreferences 파일명. */
    const val PREFS_NAME = "FlutterSharedPreferences"
}
