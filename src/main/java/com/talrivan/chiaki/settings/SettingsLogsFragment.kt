/*
 * Lists the session log files from LogManager, with a share button on each row, and shows an
 * empty-state group when there are none. The list is read once when the view is created, so files
 * written later appear only after the view is recreated.
 */
package com.talrivan.chiaki.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.talrivan.chiaki.R
import com.talrivan.chiaki.databinding.FragmentSettingsLogsBinding
import com.talrivan.chiaki.session.LogManager
import java.io.File

/** The session log files, newest first, each with a share button. */
class SettingsLogsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsLogsBinding.inflate(inflater, container, false)
        // This single snapshot feeds both the adapter and the empty-state check below.
        val files = LogManager(requireContext()).files
        binding.logsRecyclerView.adapter = ListAdapter<File>(R.layout.item_log_file) { view, file ->
            view.findViewById<TextView>(R.id.nameTextView).text = file.name
            view.findViewById<View>(R.id.shareButton).setOnClickListener {
                // Shared as plain text through the FileProvider helper, so the log must lie in a
                // path the provider exposes.
                shareFile(file, "text/plain", R.string.action_share_log)
            }
        }.apply { items = files }
        binding.emptyInfoGroup.isVisible = files.isEmpty()
        return binding.root
    }
}
