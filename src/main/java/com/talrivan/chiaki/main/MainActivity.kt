/*
 * The console list screen. It feeds the view model's display hosts into the adapter and shows an
 * empty-list hint that reflects whether discovery is on. A speed dial offers adding a manual host
 * or registering. Tapping a host without a registration starts registration; tapping a registered
 * one opens the stream screen with a ConnectInfo built from the registration and the current
 * preferences, first offering a wake-up when discovery reports standby. The view model is told
 * when the screen starts and stops, and the row menu wakes, edits or deletes hosts through it.
 */
package com.talrivan.chiaki.main

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.databinding.ActivityMainBinding
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.lib.DiscoveryHost
import com.talrivan.chiaki.manualconsole.EditManualConsoleActivity
import com.talrivan.chiaki.regist.RegistActivity
import com.talrivan.chiaki.settings.SettingsActivity
import com.talrivan.chiaki.stream.StreamActivity

/** The console list: discovered consoles and manual hosts, the start of streaming and registration. */
class MainActivity : AppCompatActivity() {
    /**
     * The factory hands the view model the Application, so it outlives the activity across
     * configuration changes.
     */
    private val viewModel: MainViewModel by viewModels { viewModelFactory { initializer { MainViewModel(application) } } }
    private lateinit var binding: ActivityMainBinding
    /**
     * Created with the activity, before the binding exists; the callbacks are method references to
     * this activity.
     */
    private val adapter = DisplayHostRecyclerViewAdapter(::hostTriggered, ::showHostMenu)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.inflateMenu(R.menu.main)
        binding.toolbar.setOnMenuItemClickListener(::onToolbarItem)
        binding.hostsRecyclerView.adapter = adapter
        // The observer is tied to this activity's lifecycle and gets updates only while it is
        // started.
        viewModel.displayHosts.observe(this) {
            adapter.hosts = it
            binding.emptyInfoLayout.isVisible = it.isEmpty()
        }
        // Sets the icons once at creation; after that only the toolbar toggle calls this again.
        updateDiscoveryViews()

        binding.floatingActionButton.setOnClickListener { expandDial(!binding.floatingActionButton.isActivated) }
        binding.floatingActionButtonDialBackground.setOnClickListener { expandDial(false) }
        binding.addManualButton.setOnClickListener { addManualHost() }
        binding.addManualLabelButton.setOnClickListener { addManualHost() }
        binding.registerButton.setOnClickListener { regist(null) }
        binding.registerLabelButton.setOnClickListener { regist(null) }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with onStop, so the view model knows when the list is on screen.
        viewModel.setStarted(true)
    }

    override fun onStop() {
        super.onStop()
        viewModel.setStarted(false)
    }

    private fun onToolbarItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_discover -> {
                // Flips the stored setting through the view model, then redraws the icons here,
                // since nothing on this screen observes the preference.
                viewModel.setDiscoveryEnabled(!viewModel.preferences.discoveryEnabled)
                updateDiscoveryViews()
            }
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> return false
        }
        // true marks the item as handled; unknown items return false above.
        return true
    }

    private fun updateDiscoveryViews() {
        val enabled = viewModel.preferences.discoveryEnabled
        val icon = if (enabled) R.drawable.ic_discover_on else R.drawable.ic_discover_off
        binding.toolbar.menu.findItem(R.id.action_discover).setIcon(icon)
        binding.emptyInfoImageView.setImageResource(icon)
        binding.emptyInfoTextView.setText(
            if (enabled) R.string.display_hosts_empty_discovery_on_info else R.string.display_hosts_empty_discovery_off_info)
    }

    /** Opens or closes the speed dial over its dimmed background. */
    private fun expandDial(expand: Boolean) {
        // isActivated records whether the dial is open; the main button's listener reads it to
        // toggle.
        binding.floatingActionButton.isActivated = expand
        binding.floatingActionButtonDial.isVisible = expand
        binding.floatingActionButtonDialBackground.isVisible = expand
    }

    private fun addManualHost() {
        expandDial(false)
        startActivity(Intent(this, EditManualConsoleActivity::class.java))
    }

    private fun regist(host: DisplayHost?) {
        expandDial(false)
        val intent = Intent(this, RegistActivity::class.java)
        // Extras are added only for a known host; regist(null) from the dial opens registration
        // without an address.
        host?.let { intent.putExtra(RegistActivity.EXTRA_HOST, it.host) }
        host?.manualHost?.let { intent.putExtra(RegistActivity.EXTRA_ASSIGN_MANUAL_HOST_ID, it.id) }
        startActivity(intent)
    }

    private fun hostTriggered(host: DisplayHost) {
        // Kept in a local val so the dialog lambdas below get a non-null RegisteredHost.
        val registeredHost = host.registeredHost
        if (registeredHost == null) {
            regist(host)
        } else if (host.discovered?.state == DiscoveryHost.State.STANDBY) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.alert_message_standby_wakeup)
                .setPositiveButton(R.string.action_wakeup) { _, _ -> viewModel.wakeupHost(host.host, registeredHost) }
                .setNeutralButton(R.string.action_connect_immediately) { _, _ -> connect(host.host, registeredHost) }
                .setNegativeButton(R.string.action_connect_cancel_connect, null)
                .show()
        } else {
            connect(host.host, registeredHost)
        }
    }

    private fun connect(host: String, registeredHost: RegisteredHost) {
        // The registration's rpKey is passed as the morning value, and the video profile is read
        // from the preferences at the moment of the tap.
        val connectInfo = ConnectInfo(registeredHost.target.isPS5, host, registeredHost.rpRegistKey,
            registeredHost.rpKey, viewModel.preferences.videoProfile)
        startActivity(Intent(this, StreamActivity::class.java).putExtra(StreamActivity.EXTRA_CONNECT_INFO, connectInfo))
    }

    private fun showHostMenu(view: View, host: DisplayHost) {
        PopupMenu(this, view).apply {
            inflate(R.menu.display_host)
            // Items are shown only when their host field is set, so the non-null assertions below
            // cannot fail for a visible item.
            menu.findItem(R.id.action_wakeup).isVisible = host.registeredHost != null
            menu.findItem(R.id.action_edit).isVisible = host.manualHost != null
            menu.findItem(R.id.action_delete).isVisible = host.manualHost != null
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_wakeup -> viewModel.wakeupHost(host.host, host.registeredHost!!)
                    R.id.action_edit -> startActivity(Intent(this@MainActivity, EditManualConsoleActivity::class.java)
                        .putExtra(EditManualConsoleActivity.EXTRA_MANUAL_HOST_ID, host.manualHost!!.id))
                    R.id.action_delete -> deleteManualHost(host.manualHost!!)
                }
                // Returns true for every item, marking the click as handled.
                true
            }
            show()
        }
    }

    private fun deleteManualHost(manualHost: ManualHost) {
        // Deletion happens only after the user confirms in the dialog.
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.alert_message_delete_manual_host)
            .setPositiveButton(R.string.action_delete) { _, _ -> viewModel.deleteManualHost(manualHost) }
            .setNegativeButton(R.string.action_connect_cancel_connect, null)
            .show()
    }
}
