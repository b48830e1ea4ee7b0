package com.talrivan.chiaki.regist

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.talrivan.chiaki.R
import com.talrivan.chiaki.databinding.ActivityRegistBinding
import com.talrivan.chiaki.lib.Target

/** The registration form; valid input goes on to [RegistExecuteActivity]. */
class RegistActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_HOST = "regist_host"
        const val EXTRA_ASSIGN_MANUAL_HOST_ID = "assign_manual_host_id"
        private const val BROADCAST_HOST = "255.255.255.255"
    }

    private lateinit var binding: ActivityRegistBinding

    // The form closes once the registration is stored.
    private val execute = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) finish()
    }

    private val target
        get() = when (binding.ps4VersionRadioGroup.checkedRadioButtonId) {
            R.id.ps4VersionLT7RadioButton -> Target.PS4_8
            R.id.ps4VersionGE7RadioButton -> Target.PS4_9
            R.id.ps4VersionGE8RadioButton -> Target.PS4_10
            else -> Target.PS5_1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.hostEditText.setText(intent.getStringExtra(EXTRA_HOST))
        binding.broadcastCheckBox.setOnCheckedChangeListener { _, checked -> binding.hostEditText.isEnabled = !checked }
        binding.ps4VersionRadioGroup.setOnCheckedChangeListener { _, _ -> updateTarget() }
        binding.registButton.setOnClickListener { doRegist() }
        updateTarget()
    }

    /** PS4 below 7 registers with the PSN online id, the others with the account id; the PIN help follows the console. */
    private fun updateTarget() {
        val onlineId = target == Target.PS4_8
        val ps5 = target.isPS5
        binding.psnIdTextInputLayout.hint = getString(
            if (onlineId) R.string.hint_regist_psn_online_id else R.string.hint_regist_psn_account_id)
        binding.psnAccountIdHelpGroup.isVisible = !onlineId
        binding.pinHelpBeforeTextView.setText(
            if (ps5) R.string.regist_pin_instructions_ps5_before else R.string.regist_pin_instructions_ps4_before)
        binding.pinHelpNavigationTextView.setText(
            if (ps5) R.string.regist_pin_instructions_ps5_navigation else R.string.regist_pin_instructions_ps4_navigation)
    }

    private fun doRegist() {
        val target = target
        val broadcast = binding.broadcastCheckBox.isChecked
        val host = binding.hostEditText.text.toString().trim()
        val psnId = binding.psnIdEditText.text.toString().trim()
        val pin = binding.pinEditText.text.toString()

        val psnOnlineId = psnId.takeIf { target == Target.PS4_8 && it.isNotEmpty() }
        val psnAccountId = if (target == Target.PS4_8) null else
            try { Base64.decode(psnId, Base64.DEFAULT).takeIf { it.size == 8 } } catch (e: IllegalArgumentException) { null }
        val hostValid = broadcast || host.isNotEmpty()
        val psnIdValid = psnOnlineId != null || psnAccountId != null
        val pinValid = pin.length == 8 && pin.all { it in '0'..'9' }

        binding.hostTextInputLayout.error = if (hostValid) null else getString(R.string.entered_host_invalid)
        binding.psnIdTextInputLayout.error = if (psnIdValid) null else getString(
            if (target == Target.PS4_8) R.string.regist_psn_online_id_invalid else R.string.regist_psn_account_id_invalid)
        binding.pinTextInputLayout.error = if (pinValid) null else getString(R.string.regist_pin_invalid)
        if (!hostValid || !psnIdValid || !pinValid) return

        execute.launch(Intent(this, RegistExecuteActivity::class.java)
            .putExtra(RegistExecuteActivity.EXTRA_TARGET, target.name)
            .putExtra(RegistExecuteActivity.EXTRA_HOST, if (broadcast) BROADCAST_HOST else host)
            .putExtra(RegistExecuteActivity.EXTRA_BROADCAST, broadcast)
            .putExtra(RegistExecuteActivity.EXTRA_PSN_ONLINE_ID, psnOnlineId)
            .putExtra(RegistExecuteActivity.EXTRA_PSN_ACCOUNT_ID, psnAccountId)
            .putExtra(RegistExecuteActivity.EXTRA_PIN, pin.toInt())
            .putExtra(EXTRA_ASSIGN_MANUAL_HOST_ID, intent.getLongExtra(EXTRA_ASSIGN_MANUAL_HOST_ID, 0)))
    }
}
