/*
 * Builds the settings list and wires its special entries. The bitrate field shows the auto label
 * when it is empty and offers a numeric keyboard. Export reads the hosts from the database in a
 * coroutine, writes them as JSON into the cache and shares the file. Import parses a document the
 * user picks and lists the hosts it names in a dialog. It writes them to the database only after
 * the user confirms, and it shows a failure dialog if parsing fails.
 */
package com.talrivan.chiaki.settings

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.SerializedSettings
import com.talrivan.chiaki.common.getDatabase
import kotlinx.coroutines.launch
import java.io.File

/** The list of res/xml/preferences.xml, with export and import of the stored hosts. */
class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Activity-result launchers must be registered before the fragment starts, so this one is
     * created with the fragment. A cancelled pick delivers null, and nothing happens.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importSettings(uri)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // The !! fails at once if this key string does not match a preference in the XML.
        findPreference<EditTextPreference>(getString(R.string.preferences_bitrate_key))!!.apply {
            summaryProvider = Preference.SummaryProvider<EditTextPreference> {
                // An unset or empty bitrate shows the auto label instead of a blank summary.
                if (it.text.isNullOrEmpty()) getString(R.string.preferences_bitrate_auto) else it.text
            }
            // This only changes the keyboard; the stored value is still text.
            setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
        }
        onClick(R.string.preferences_export_settings_key) { exportSettings() }
        // Any file type can be picked, because parsing alone decides whether it is valid.
        onClick(R.string.preferences_import_settings_key) { importLauncher.launch(arrayOf("*/*")) }
    }

    private fun onClick(keyId: Int, action: () -> Unit) {
        // Returning true marks the click as handled, so the preference's default click handling
        // does not also run.
        findPreference<Preference>(getString(keyId))!!.setOnPreferenceClickListener { action(); true }
    }

    /** Writes the hosts as JSON into the cache and shares the file. */
    private fun exportSettings() {
        lifecycleScope.launch {
            // The database read runs in lifecycleScope, so it is cancelled if the fragment is
            // destroyed before it finishes.
            val settings = SerializedSettings.fromDatabase(getDatabase(requireContext()))
            val file = File(requireContext().cacheDir, "export/settings.json")
            // Creates the export folder on first use; writeText then replaces any earlier export.
            file.parentFile!!.mkdirs()
            file.writeText(SerializedSettings.adapter.toJson(settings))
            shareFile(file, "application/json", R.string.action_export_settings)
        }
    }

    private fun importSettings(uri: Uri) {
        // Failure to open, read or parse gives null, and null selects the failure dialog below.
        val settings = try {
            requireContext().contentResolver.openInputStream(uri)!!.bufferedReader()
                .use { SerializedSettings.adapter.fromJson(it.readText()) }
        } catch (e: Exception) {
            null // unreadable, not JSON, or a required key missing or null
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
        if (settings == null) {
            dialog.setMessage(R.string.alert_message_import_failed)
                .setPositiveButton(R.string.action_import_failed_ack, null)
        } else {
            // Example: two registered consoles and one manual host give three lines in the
            // message, with the nicknames first and the manual host last.
            val names = settings.registeredHosts.map { it.serverNickname } + settings.manualHosts.map { it.host }
            dialog.setTitle(R.string.alert_title_import)
                .setMessage(getString(R.string.alert_message_import, names.joinToString("\n")))
                .setPositiveButton(R.string.action_import_import) { _, _ ->
                    lifecycleScope.launch { settings.import(getDatabase(requireContext())) }
                }
                .setNegativeButton(R.string.action_import_cancel, null)
        }
        dialog.show()
    }
}
