/*
 * Converts SerializedSettings to and from a JSON object with the keys "registered_hosts" and
 * "manual_hosts". Each list is handled by an element adapter taken from the Moshi instance at
 * construction. When reading, keys are matched by position in a prebuilt options table, unknown
 * keys are skipped, and both lists must be present and non-null.
 */
package com.talrivan.chiaki.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SerializedSettingsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SerializedSettings>() {

    /**
     * selectName returns each key's index in this order: 0 for registered_hosts and 1 for
     * manual_hosts, which the when branches in fromJson rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("registered_hosts", "manual_hosts")

    private val listOfSerializedRegisteredHostAdapter: JsonAdapter<List<SerializedRegisteredHost>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SerializedRegisteredHost::class.java), emptySet(),
            "registeredHosts")

    private val listOfSerializedManualHostAdapter: JsonAdapter<List<SerializedManualHost>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SerializedManualHost::class.java), emptySet(),
            "manualHosts")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SerializedSettings").append(")")
    }

    override fun fromJson(reader: JsonReader): SerializedSettings {
        var registeredHosts: List<SerializedRegisteredHost>? = null
        var manualHosts: List<SerializedManualHost>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here, while an absent key is only detected after
                // the loop.
                0 -> registeredHosts = listOfSerializedRegisteredHostAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("registeredHosts", "registered_hosts", reader)
                1 -> manualHosts = listOfSerializedManualHostAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("manualHosts", "manual_hosts", reader)
                -1 -> {
                    // Index -1 means an unknown key, so both its name and value are skipped to
                    // leave the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A list still null here means its key never appeared. If a key repeats, the last value
        // wins.
        return SerializedSettings(
            registeredHosts = registeredHosts ?: throw Util.missingProperty("registeredHosts", "registered_hosts",
                reader),
            manualHosts = manualHosts ?: throw Util.missingProperty("manualHosts", "manual_hosts", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SerializedSettings?) {
        // Callers must wrap with nullSafe() to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("registered_hosts")
        listOfSerializedRegisteredHostAdapter.toJson(writer, value_.registeredHosts)
        writer.name("manual_hosts")
        listOfSerializedManualHostAdapter.toJson(writer, value_.manualHosts)
        writer.endObject()
    }
}
