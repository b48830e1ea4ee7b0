/*
 * Turns the stored hosts into an exportable form and back. fromDatabase reads each table once and
 * replaces the database ids of links with MACs, so the links survive into a database whose ids
 * differ. import inserts the registered hosts first, so their new ids are known before the manual
 * hosts are linked to them. The JSON adapter is built on Moshi with the Kotlin reflection factory.
 */
package com.talrivan.chiaki.common

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.talrivan.chiaki.lib.Target
import kotlinx.coroutines.flow.first

/** The exported hosts, read and written by the committed [SerializedSettingsJsonAdapter]. */
class SerializedSettings(
    val registeredHosts: List<SerializedRegisteredHost>,
    val manualHosts: List<SerializedManualHost>
) {
    companion object {
        /**
         * Created once with the companion object and shared by every export and import.
         */
        val adapter = SerializedSettingsJsonAdapter(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())

        suspend fun fromDatabase(db: AppDatabase): SerializedSettings {
            // first takes only the table's current contents from the Flow, not later changes.
            val registeredHosts = db.registeredHostDao().getAll().first()
            // Maps row id to MAC; a manual host with no link gets null from macs, as does one
            // whose id matches no row.
            val macs = registeredHosts.associate { it.id to it.serverMac.value }
            return SerializedSettings(
                registeredHosts.map { SerializedRegisteredHost(it) },
                db.manualHostDao().getAll().first().map { SerializedManualHost(it.host, macs[it.registeredHost]) })
        }
    }

    /**
     * Stores the hosts, replacing registered hosts with the same MAC; manual hosts are linked by MAC, and one
     * already stored with the same address takes the file's link instead of being stored again.
     */
    suspend fun import(db: AppDatabase) {
        val registeredHostDao = db.registeredHostDao()
        // Deleting by MAC before inserting keeps the unique index from failing the insert. A
        // deleted row's manual hosts lose their link through the foreign key unless the file links
        // them again below. If two entries share a MAC, the later one stays in both the table and
        // ids.
        val ids = registeredHosts.associate {
            registeredHostDao.deleteByMac(MacAddress(it.serverMac))
            it.serverMac to registeredHostDao.insert(it.toRegisteredHost())
        }
        // Snapshot taken once, so manual hosts inserted by this loop are not in it: two file
        // entries with the same address are both inserted.
        val stored = db.manualHostDao().getAll().first()
        manualHosts.forEach { m ->
            val old = stored.firstOrNull { it.host == m.host }
            // ids holds only the file's registered hosts, so a MAC that is absent from the file,
            // or null, stores a null link.
            if (old != null) db.manualHostDao().assignRegisteredHost(old.id, ids[m.serverMac])
            else db.manualHostDao().insert(ManualHost(host = m.host, registeredHost = ids[m.serverMac]))
        }
    }
}

/**
 * The exported form of a registered host: the row id is left out and the MAC is written as its
 * Long.
 */
class SerializedRegisteredHost(
    val target: Target,
    @Json(name = "ap_ssid") val apSsid: String?,
    @Json(name = "ap_bssid") val apBssid: String?,
    @Json(name = "ap_key") val apKey: String?,
    @Json(name = "ap_name") val apName: String?,
    @Json(name = "server_mac") val serverMac: Long,
    @Json(name = "server_nickname") val serverNickname: String?,
    @Json(name = "rp_regist_key") val rpRegistKey: ByteArray,
    @Json(name = "rp_key_type") val rpKeyType: Int,
    @Json(name = "rp_key") val rpKey: ByteArray
) {
    constructor(host: RegisteredHost) : this(host.target, host.apSsid, host.apBssid, host.apKey, host.apName,
        host.serverMac.value, host.serverNickname, host.rpRegistKey, host.rpKeyType, host.rpKey)

    /**
     * id is left at its default of 0, so inserting the result creates a new row.
     */
    fun toRegisteredHost() = RegisteredHost(target = target, apSsid = apSsid, apBssid = apBssid, apKey = apKey,
        apName = apName, serverMac = MacAddress(serverMac), serverNickname = serverNickname,
        rpRegistKey = rpRegistKey, rpKeyType = rpKeyType, rpKey = rpKey)
}

/** A manual host; [serverMac] names the registered host it is linked to. */
class SerializedManualHost(
    val host: String,
    @Json(name = "server_mac") val serverMac: Long?
)
