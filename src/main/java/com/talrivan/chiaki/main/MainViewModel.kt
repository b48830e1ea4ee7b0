package com.talrivan.chiaki.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.talrivan.chiaki.common.MacAddress
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.lib.DiscoveryHost
import com.talrivan.chiaki.lib.DiscoveryService
import com.talrivan.chiaki.lib.wakeup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** One card of the console list: a discovered console or a manual host, with its registration if any. */
class DisplayHost(
    val host: String,
    val name: String?,
    val id: String?,
    val isPS5: Boolean,
    val registeredHost: RegisteredHost?,
    val discovered: DiscoveryHost?,
    val manualHost: ManualHost?
)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = Preferences(application)
    private val db = getDatabase(application)
    private val discovered = MutableStateFlow<List<DiscoveryHost>>(emptyList())
    private var discovery: DiscoveryService? = null
    private var started = false

    /** Discovered consoles first, then the manual hosts; a manual host takes the state of a console at its address. */
    val displayHosts = combine(db.registeredHostDao().getAll(), db.manualHostDao().getAll(), discovered) {
            registered, manual, found ->
        found.map { d ->
            // The discovery host id is the console's MAC as 12 hex digits.
            val mac = d.hostId?.let { MacAddress(it.toLong(16)) }
            DisplayHost(d.hostAddr ?: "", d.hostName, d.hostId, d.isPS5, registered.find { it.serverMac == mac }, d, null)
        } + manual.map { m ->
            val r = registered.find { it.id == m.registeredHost }
            val d = found.find { it.hostAddr == m.host }
            DisplayHost(m.host, r?.serverNickname ?: m.host, r?.serverMac?.string,
                d?.isPS5 ?: r?.target?.isPS5 ?: true, r, d, m)
        }
    }.asLiveData()

    /** Discovery runs while the list is started and discovery is enabled. */
    fun setStarted(started: Boolean) {
        this.started = started
        updateDiscovery()
    }

    fun setDiscoveryEnabled(enabled: Boolean) {
        preferences.discoveryEnabled = enabled
        updateDiscovery()
    }

    private fun updateDiscovery() {
        val run = started && preferences.discoveryEnabled
        if (run && discovery == null) {
            discovery = DiscoveryService { discovered.value = it }
        } else if (!run && discovery != null) {
            discovery?.dispose()
            discovery = null
            discovered.value = emptyList()
        }
    }

    /** Sends the wake-up packet with the credential held as hex text in the regist key. */
    fun wakeupHost(host: String, registeredHost: RegisteredHost) {
        val credential = registeredHost.rpRegistKey.takeWhile { it != 0.toByte() }.toByteArray()
            .toString(Charsets.US_ASCII).toLong(16)
        wakeup(host, credential, registeredHost.target.isPS5)
    }

    fun deleteManualHost(manualHost: ManualHost) {
        viewModelScope.launch { db.manualHostDao().delete(manualHost) }
    }

    override fun onCleared() {
        discovery?.dispose()
    }
}
