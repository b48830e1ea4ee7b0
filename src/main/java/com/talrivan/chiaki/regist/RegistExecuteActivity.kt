package com.talrivan.chiaki.regist

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.databinding.ActivityRegistExecuteBinding
import com.talrivan.chiaki.lib.ChiakiLog
import com.talrivan.chiaki.lib.Regist
import com.talrivan.chiaki.lib.RegistEvent
import com.talrivan.chiaki.lib.RegistEventSuccess
import com.talrivan.chiaki.lib.RegistEventFailed
import com.talrivan.chiaki.lib.RegistInfo
import com.talrivan.chiaki.lib.Target
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Runs the registration the form asked for, shows its log and stores the registered console. */
class RegistExecuteActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_TARGET = "regist_target"
        const val EXTRA_HOST = "regist_host"
        const val EXTRA_BROADCAST = "regist_broadcast"
        const val EXTRA_PSN_ONLINE_ID = "regist_psn_online_id"
        const val EXTRA_PSN_ACCOUNT_ID = "regist_psn_account_id"
        const val EXTRA_PIN = "regist_pin"
    }

    private lateinit var binding: ActivityRegistExecuteBinding
    private lateinit var regist: Regist
    private val db by lazy { getDatabase(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegistExecuteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.shareLogButton.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, binding.logTextView.text.toString())
            startActivity(Intent.createChooser(send, null))
        }

        val info = RegistInfo(Target.valueOf(intent.getStringExtra(EXTRA_TARGET)!!), intent.getStringExtra(EXTRA_HOST)!!,
            intent.getBooleanExtra(EXTRA_BROADCAST, false), intent.getStringExtra(EXTRA_PSN_ONLINE_ID),
            intent.getByteArrayExtra(EXTRA_PSN_ACCOUNT_ID), intent.getIntExtra(EXTRA_PIN, 0))
        val log = ChiakiLog(ChiakiLog.ALL) { _, text -> runOnUiThread { binding.logTextView.append("$text\n") } }
        regist = Regist(info, log) { event -> runOnUiThread { registEvent(event) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        regist.dispose()
    }

    private fun registEvent(event: RegistEvent) {
        when (event) {
            is RegistEventSuccess -> registSuccess(RegisteredHost(event.host))
            RegistEventFailed -> finished(R.string.regist_info_failed)
        }
    }

    /** A console with the same MAC is replaced only when the user agrees. */
    private fun registSuccess(registeredHost: RegisteredHost) = lifecycleScope.launch {
        if (db.registeredHostDao().getByMac(registeredHost.serverMac) == null) {
            save(registeredHost)
        } else {
            MaterialAlertDialogBuilder(this@RegistExecuteActivity)
                .setMessage(R.string.alert_regist_duplicate)
                .setPositiveButton(R.string.action_regist_overwrite) { _, _ ->
                    lifecycleScope.launch { save(registeredHost) }
                }
                .setNegativeButton(R.string.action_regist_discard) { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    /** Stores the console; manual hosts linked to a replaced entry, and the one registered on connect, link to it. */
    private suspend fun save(registeredHost: RegisteredHost) {
        val dao = db.registeredHostDao()
        val manualDao = db.manualHostDao()
        val oldId = dao.getByMac(registeredHost.serverMac)?.id
        val linked = manualDao.getAll().first().filter { oldId != null && it.registeredHost == oldId }.map { it.id }
        dao.deleteByMac(registeredHost.serverMac)
        val id = dao.insert(registeredHost)
        val assign = intent.getLongExtra(RegistActivity.EXTRA_ASSIGN_MANUAL_HOST_ID, 0)
        (linked + listOf(assign).filter { it != 0L }).forEach { manualDao.assignRegisteredHost(it, id) }
        setResult(RESULT_OK)
        finished(R.string.regist_info_success)
    }

    private fun finished(text: Int) {
        binding.progressBar.isVisible = false
        binding.infoTextView.setText(text)
    }
}
