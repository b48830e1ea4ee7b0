/*
 * Shows the console list, one row per DisplayHost: name, address, id, running app and a state icon
 * chosen from the discovery data. A tap on a row, or on its menu button, goes to one of the two
 * callbacks passed in by the owner. Assigning a new list redraws every row.
 */
package com.talrivan.chiaki.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.talrivan.chiaki.R
import com.talrivan.chiaki.databinding.ItemDisplayHostBinding
import com.talrivan.chiaki.lib.DiscoveryHost

class DisplayHostRecyclerViewAdapter(
    private val clickCallback: (DisplayHost) -> Unit,
    private val menuCallback: (View, DisplayHost) -> Unit
) : RecyclerView.Adapter<DisplayHostRecyclerViewAdapter.ViewHolder>() {

    /**
     * notifyDataSetChanged rebinds every row without item animations, whatever changed.
     */
    var hosts: List<DisplayHost> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(val binding: ItemDisplayHostBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemDisplayHostBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = hosts.size

    /**
     * Rows are reused, so every property, visibility and listener included, is set on each bind to
     * clear what an earlier host left behind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val host = hosts[position]
        val discovered = host.discovered
        holder.binding.apply {
            nameTextView.text = host.name
            hostTextView.text = context.getString(R.string.display_host_host, host.host)
            // A host without an id shows the string with an empty id.
            idTextView.text = context.getString(if (host.registeredHost != null) R.string.display_host_id_registered
                else R.string.display_host_id_unregistered, host.id ?: "")
            // Null when the host is not discovered or runs no app; the view is then hidden by the
            // next line.
            bottomInfoTextView.text = discovered?.runningAppName?.let {
                context.getString(R.string.display_host_app_title_id, it, discovered.runningAppTitleid)
            }
            bottomInfoTextView.isVisible = discovered?.runningAppName != null
            discoveredIndicatorLayout.isVisible = discovered != null
            // An undiscovered host has a null state and falls to the else branch, as UNKNOWN does,
            // which shows the plain console icon.
            stateIndicatorImageView.setImageResource(when (discovered?.state) {
                DiscoveryHost.State.READY ->
                    if (host.isPS5) R.drawable.ic_console_ps5_ready else R.drawable.ic_console_ready
                DiscoveryHost.State.STANDBY ->
                    if (host.isPS5) R.drawable.ic_console_ps5_standby else R.drawable.ic_console_standby
                else -> if (host.isPS5) R.drawable.ic_console_ps5 else R.drawable.ic_console
            })
            root.setOnClickListener { clickCallback(host) }
            // Shown only when the menu would have an item: wake-up needs a registration, edit and
            // delete a manual host.
            menuButton.isVisible = host.registeredHost != null || host.manualHost != null
            menuButton.setOnClickListener { menuCallback(it, host) }
        }
    }
}
