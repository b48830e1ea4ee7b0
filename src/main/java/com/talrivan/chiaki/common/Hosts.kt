/*
 * Room entities for consoles: hosts the app has registered with, keyed by a unique MAC, and hosts
 * typed in by hand that may point at one registration. MacAddress packs the MAC bytes into a Long
 * so the column is a plain integer. ManualHostAndRegisteredHost pairs a manual host with its
 * registration when read through the joined query. Deleting a registered host keeps its manual
 * hosts and sets their link to null.
 */
package com.talrivan.chiaki.common

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.Relation
import com.talrivan.chiaki.lib.RegistHost
import com.talrivan.chiaki.lib.Target

/** A console's MAC address, the 6 bytes held big-endian in the low bits of [value]. */
data class MacAddress(val value: Long) {
    /**
     * Shifts each byte in from the right, so bytes 01 02 03 04 05 06 give 0x010203040506; masking
     * with 0xff keeps a byte such as 0xab, which is negative in Kotlin, from filling the higher
     * bits with ones.
     */
    constructor(data: ByteArray) : this(data.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) })

    /** "aa:bb:cc:dd:ee:ff" */
    val string: String get() = (5 downTo 0).joinToString(":") { "%02x".format((value shr (it * 8)) and 0xff) }
}

/** A console this app is registered with, keyed by its MAC. */
@Entity(tableName = "registered_host", indices = [Index("server_mac", unique = true)])
data class RegisteredHost(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val target: Target,
    @ColumnInfo(name = "ap_ssid") val apSsid: String?,
    @ColumnInfo(name = "ap_bssid") val apBssid: String?,
    @ColumnInfo(name = "ap_key") val apKey: String?,
    @ColumnInfo(name = "ap_name") val apName: String?,
    @ColumnInfo(name = "server_mac") val serverMac: MacAddress,
    @ColumnInfo(name = "server_nickname") val serverNickname: String?,
    @ColumnInfo(name = "rp_regist_key") val rpRegistKey: ByteArray,
    @ColumnInfo(name = "rp_key_type") val rpKeyType: Int,
    @ColumnInfo(name = "rp_key") val rpKey: ByteArray
) {
    /**
     * Builds a row from a console's registration answer, packing its MAC bytes into a MacAddress;
     * id stays 0 so Room assigns one on insert.
     */
    constructor(registHost: RegistHost) : this(
        target = registHost.target,
        apSsid = registHost.apSsid,
        apBssid = registHost.apBssid,
        apKey = registHost.apKey,
        apName = registHost.apName,
        serverMac = MacAddress(registHost.serverMac),
        serverNickname = registHost.serverNickname,
        rpRegistKey = registHost.rpRegistKey,
        rpKeyType = registHost.rpKeyType,
        rpKey = registHost.rpKey
    )
}

/** A console address entered by hand, optionally linked to its registration. */
@Entity(tableName = "manual_host", indices = [Index("registered_host")],
    foreignKeys = [ForeignKey(entity = RegisteredHost::class, parentColumns = ["id"],
        childColumns = ["registered_host"], onDelete = ForeignKey.SET_NULL)])
/**
 * registeredHost holds the id of a registered_host row, or null when the address has no
 * registration; the index on it serves the foreign key.
 */
data class ManualHost(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val host: String,
    @ColumnInfo(name = "registered_host") val registeredHost: Long?
)

/**
 * registeredHost is null when the manual host has no link or no row has that id.
 */
data class ManualHostAndRegisteredHost(
    @Embedded val manualHost: ManualHost,
    @Relation(parentColumn = "registered_host", entityColumn = "id") val registeredHost: RegisteredHost?
)
