/*
 * Reads and writes the user's settings in the default SharedPreferences, each under a key taken
 * from a string resource. Booleans fall back to fixed defaults when unset. Resolution, fps and
 * codec are stored as enum names and parsed with valueOf. videoProfile combines these with the
 * bitrate into the ConnectVideoProfile a stream starts with. Each getter reads storage when it is
 * called, so a change shows on the next read.
 */
package com.talrivan.chiaki.common

import android.content.Context
import androidx.preference.PreferenceManager
import com.talrivan.chiaki.R
import com.talrivan.chiaki.lib.Codec
import com.talrivan.chiaki.lib.ConnectVideoProfile

/** The user's settings, stored under the keys of the settings screen (res/xml/preferences.xml). */
class Preferences(context: Context) {
    /** Stream sizes; [bitrateAuto] is the bitrate used while the bitrate setting is empty. */
    enum class Resolution(val width: Int, val height: Int, val bitrateAuto: Int) {
        /**
         * Same unit as the bitrate setting, kbit/s: 720p with an empty bitrate streams at 10000.
         */
        RES_360P(640, 360, 2000),
        RES_540P(960, 540, 6000),
        RES_720P(1280, 720, 10000),
        RES_1080P(1920, 1080, 15000)
    }

    enum class FPS(val value: Int) { FPS_30(30), FPS_60(60) }

    private val resources = context.resources
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun key(id: Int) = resources.getString(id)
    private fun get(id: Int, default: Boolean) = sharedPreferences.getBoolean(key(id), default)
    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private fun set(id: Int, value: Boolean) = sharedPreferences.edit().putBoolean(key(id), value).apply()
    /**
     * Null when the key was never written.
     */
    private fun string(id: Int) = sharedPreferences.getString(key(id), null)

    var discoveryEnabled
        get() = get(R.string.preferences_discovery_enabled_key, true)
        set(value) = set(R.string.preferences_discovery_enabled_key, value)

    var onScreenControlsEnabled
        get() = get(R.string.preferences_on_screen_controls_enabled_key, true)
        set(value) = set(R.string.preferences_on_screen_controls_enabled_key, value)

    var touchpadOnlyEnabled
        get() = get(R.string.preferences_touchpad_only_enabled_key, false)
        set(value) = set(R.string.preferences_touchpad_only_enabled_key, value)

    // The defaults below match android:defaultValue in res/xml/preferences.xml.
    val rumbleEnabled get() = get(R.string.preferences_rumble_enabled_key, true)
    val motionEnabled get() = get(R.string.preferences_motion_enabled_key, false)
    val buttonHapticEnabled get() = get(R.string.preferences_button_haptic_enabled_key, true)
    val swapCrossMoon get() = get(R.string.preferences_swap_cross_moon_key, false)
    val logVerbose get() = get(R.string.preferences_log_verbose_key, false)

    /**
     * Unset gives 720p; a stored string that is not a Resolution name makes valueOf throw
     * IllegalArgumentException.
     */
    val resolution get() = Resolution.valueOf(string(R.string.preferences_resolution_key) ?: Resolution.RES_720P.name)
    /**
     * Unset gives 60 fps.
     */
    val fps get() = FPS.valueOf(string(R.string.preferences_fps_key) ?: FPS.FPS_60.name)

    /** kbit/s, null for auto (empty setting). */
    val bitrate get() = string(R.string.preferences_bitrate_key)?.toIntOrNull()
    /**
     * Unset gives H264.
     */
    val codec get() = Codec.valueOf(string(R.string.preferences_codec_key) ?: Codec.H264.name)

    /**
     * With 1080p, 60 fps and an empty bitrate this yields ConnectVideoProfile(1920, 1080, 60,
     * 15000, H264); a non-numeric bitrate such as "abc" also falls back to 15000, because
     * toIntOrNull returns null.
     */
    val videoProfile
        get() = resolution.let { ConnectVideoProfile(it.width, it.height, fps.value, bitrate ?: it.bitrateAuto, codec) }
}
