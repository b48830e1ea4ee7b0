package com.talrivan.chiaki.manualconsole

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.databinding.DropdownMenuPopupItemBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Adds a manual host, or edits the one given by [EXTRA_MANUAL_HOST_ID], with its optional registration. */
class EditManualConsoleActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_MANUAL_HOST_ID = "manual_host_id"
    }

    /** A drop-down entry; null stands for "register on connect". */
    private class Choice(val registeredHost: RegisteredHost?, val text: String) {
        override fun toString() = text
    }

    private class ChoiceAdapter(context: Context, choices: List<Choice>) :
        ArrayAdapter<Choice>(context, R.layout.dropdown_menu_popup_item, choices) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as TextView?
                ?: DropdownMenuPopupItemBinding.inflate(LayoutInflater.from(context), parent, false).root
            view.text = getItem(position)?.text
            return view
        }
    }

    private val db by lazy { getDatabase(this) }
    private var manualHost: ManualHost? = null
    private var selected: RegisteredHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_manual)
        setTitle(R.string.title_edit_manual)
        val hostEditText = findViewById<TextView>(R.id.hostEditText)
        val hostTextInputLayout = findViewById<TextInputLayout>(R.id.hostTextInputLayout)
        val registeredHostTextView = findViewById<AutoCompleteTextView>(R.id.registeredHostTextView)

        registeredHostTextView.setOnItemClickListener { _, _, position, _ ->
            selected = (registeredHostTextView.adapter.getItem(position) as Choice).registeredHost
        }
        lifecycleScope.launch {
            val choices = listOf(Choice(null, getString(R.string.add_manual_regist_on_connect))) +
                db.registeredHostDao().getAll().first().map { Choice(it, it.serverNickname ?: it.serverMac.string) }
            if (intent.hasExtra(EXTRA_MANUAL_HOST_ID)) {
                val m = db.manualHostDao().getById(intent.getLongExtra(EXTRA_MANUAL_HOST_ID, 0))
                manualHost = m
                hostEditText.text = m.host
                selected = choices.firstOrNull { it.registeredHost?.id == m.registeredHost }?.registeredHost
            }
            registeredHostTextView.setAdapter(ChoiceAdapter(this@EditManualConsoleActivity, choices))
            registeredHostTextView.setText(choices.first { it.registeredHost == selected }.text, false)
        }

        findViewById<View>(R.id.saveButton).setOnClickListener {
            val host = hostEditText.text.toString().trim()
            if (host.isEmpty()) {
                hostTextInputLayout.error = getString(R.string.entered_host_invalid)
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val m = manualHost
                if (m == null) {
                    db.manualHostDao().insert(ManualHost(host = host, registeredHost = selected?.id))
                } else {
                    db.manualHostDao().update(m.copy(host = host, registeredHost = selected?.id))
                }
                finish()
            }
        }
    }
}
