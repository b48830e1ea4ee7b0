/*
 * Shows the registered hosts stored in the database and keeps them current by collecting the DAO's
 * flow while the view exists. Tapping a row opens a dialog whose delete action removes that host
 * in a coroutine. The flow then emits the shorter list, which updates the adapter and the
 * empty-state group. The floating button starts the registration activity, and hosts it adds
 * arrive through the same flow.
 */
package com.talrivan.chiaki.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.databinding.FragmentSettingsRegisteredHostsBinding
import com.talrivan.chiaki.databinding.ItemRegisteredHostBinding
import com.talrivan.chiaki.regist.RegistActivity
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** The stored registered consoles; selecting one asks whether to delete it. */
class SettingsRegisteredHostsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsRegisteredHostsBinding.inflate(inflater, container, false)
        val dao = getDatabase(requireContext()).registeredHostDao()
        // Each bind captures the row's current host, so the dialog opened from that row deletes
        // exactly that entry.
        val adapter = ListAdapter<RegisteredHost>(R.layout.item_registered_host) { view, host ->
            ItemRegisteredHostBinding.bind(view).apply {
                nameTextView.text = host.serverNickname
                summaryTextView.text = host.serverMac.string
                // The listener is replaced on every bind, so a recycled row never acts on the host
                // it showed before.
                root.setOnClickListener {
                    MaterialAlertDialogBuilder(requireContext())
                        .setMessage(R.string.alert_message_delete_registered_host)
                        .setPositiveButton(R.string.action_delete) { _, _ -> lifecycleScope.launch { dao.delete(host) } }
                        .setNegativeButton(R.string.action_keep, null)
                        .show()
                }
            }
        }
        binding.hostsRecyclerView.adapter = adapter
        // No result is awaited here; a new host shows up through the flow collected below.
        binding.floatingActionButton.setOnClickListener {
            startActivity(Intent(requireContext(), RegistActivity::class.java))
        }
        // Collection uses the view's lifecycle scope, so it stops when the view is destroyed and
        // never writes to an old binding. Each emission replaces the whole list.
        dao.getAll().onEach {
            adapter.items = it
            binding.emptyInfoGroup.isVisible = it.isEmpty()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        return binding.root
    }
}
