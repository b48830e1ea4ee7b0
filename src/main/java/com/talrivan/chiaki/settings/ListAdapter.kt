/*
 * Generic list adapter and a file-sharing helper for the settings screens. The caller gives a row
 * layout and a bind lambda, then assigns items. Each view holder inflates its row once, and bind
 * refills it whenever the row is shown at a position. shareFile turns a local file into a content
 * URI and offers it through a chooser.
 */
package com.talrivan.chiaki.settings

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** Shows [items], each row inflated from [layout] and filled by [bind]. */
class ListAdapter<T>(private val layout: Int, private val bind: (View, T) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<T> = emptyList()
        set(value) {
            field = value
            // Every replacement rebinds all rows with no per-item diff, so each assignment costs a
            // full refresh.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
}

/** Offers [file] to other apps through the app's FileProvider. */
fun Fragment.shareFile(file: File, type: String, titleId: Int) {
    // getUriForFile throws if the file lies outside the paths that the provider with this
    // authority exposes.
    val uri = FileProvider.getUriForFile(requireContext(), "com.talrivan.chiaki.fileprovider", file)
    // The read grant lets the chosen app open the URI without needing storage permission of its
    // own.
    val intent = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, getString(titleId)))
}
