/*
 * Shows a full-screen form that asks for a phone number and email, prefilled from a saved draft
 * first, then the last saved values, then the server copy. On submit, both fields go through
 * ShuritContact normalization, and the first field that fails gets an error and focus. Only a
 * valid pair is saved, logged and synced before the screen closes. onPause stores unfinished input
 * as a draft, and Back sends the task to the background instead of closing the form.
 */
package com.talrivan.chiaki.shurit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ShuritContactActivity : Activity() {

    /**
     * Stays null until onCreate fills it, and onPause skips the draft save while it is null.
     */
    private var contactFields: Pair<EditText, EditText>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gold = Color.parseColor("#F3C15A")
        val ivory = Color.parseColor("#F6F1E7")

        val phoneValidationHint = "טלפון, למשל 052-1234567 או ‎+1 212 555 0123"
        // The phone field uses NEXT so the keyboard moves on to email, while email uses DONE,
        // which the listener below turns into a submit.
        val phoneInput = createField(ivory, phoneValidationHint, InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_NEXT)
        val emailInput = createField(ivory, "אימייל, למשל name@gmail.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_DONE)
        val error = createLabel("", 24f, Color.parseColor("#FF8A80"))
        val submit = Button(this).apply {
            text = "המשך"
            textSize = 30f
            setOnClickListener { submit(phoneInput, emailInput, error) }
        }
        // Returning true consumes DONE, and any other action returns false so the system handles
        // it.
        emailInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit(phoneInput, emailInput, error)
                true
            } else false
        }

        // A draft wins over the saved phone, and only when both are blank is the normalized server
        // phone used; an unnormalizable server value leaves the field empty.
        phoneInput.setText(
            ShuritContactPolicy.prefillPhone(
                localPhone = ShuritContact.draftPhone(this).ifBlank { ShuritContact.phone(this) },
                serverPhone = ShuritContact.serverPhone(this),
            ),
        )
        // Email uses the same draft, saved, server order, but the server value is used as it is,
        // without normalizing.
        val lastAttemptedEmail = ShuritContact.draftEmail(this).ifBlank { ShuritContact.email(this) }
        emailInput.setText(lastAttemptedEmail.ifBlank { ShuritContact.serverEmail(this) })
        // Set only after prefill, so from here on onPause has real fields to read.
        contactFields = phoneInput to emailInput
        // When a phone is already present, the cursor starts in the email field.
        if (phoneInput.text.isNotBlank()) emailInput.requestFocus() else phoneInput.requestFocus()

        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(96, 48, 96, 48)
            addView(createLabel("שורית", 56f, gold, true))
            addView(createLabel("כמה פרטים לפני שמתחילים", 38f, ivory, true))
            addView(createLabel(
                "הפרטים משמשים רק כדי לעזור לכם בהתקנה ובתמיכה.",
                24f,
                Color.parseColor("#E7D3B4"),
            ))
            addView(phoneInput, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 32 })
            addView(emailInput, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
            addView(error, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 12 })
            addView(submit, LinearLayout.LayoutParams(MATCH_PARENT, 120).apply { topMargin = 16 })
            addView(Button(this@ShuritContactActivity).apply {
                text = "עזרה בוואטסאפ"
                textSize = 26f
                setOnClickListener { startActivity(Intent(this@ShuritContactActivity, ShuritHelpActivity::class.java)) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, 110).apply { topMargin = 16 })
        }

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#14100C"))
            addView(form)
        })
    }

    private fun createLabel(
        text: String,
        size: Float,
        color: Int,
        bold: Boolean = false,
    ) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun createField(
        ivory: Int,
        hint: String,
        type: Int,
        action: Int,
    ) = EditText(this).apply {
        this.hint = hint
        inputType = type
        imeOptions = action
        textSize = 30f
        setTextColor(ivory)
        setHintTextColor(Color.parseColor("#8C7F6B"))
        // Left-to-right text keeps numbers and addresses readable inside the right-to-left form.
        textDirection = View.TEXT_DIRECTION_LTR
        gravity = Gravity.CENTER
        setSingleLine(true)
        setPadding(24, 20, 24, 20)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * A bad phone is reported even when the email is also bad, and the label shows one message at
     * a time.
     */
    private fun submit(
        phoneInput: EditText,
        emailInput: EditText,
        error: TextView,
    ) {
        val phone = ShuritContact.normalizePhone(phoneInput.text.toString())
        val email = ShuritContact.normalizeEmail(emailInput.text.toString())
        when {
            phone == null -> {
                error.text = "מספר הטלפון לא נראה תקין. נייד ישראלי, למשל 052-1234567. מספר מחו״ל עם קידומת מדינה, למשל ‎+1 212 555 0123."
                phoneInput.requestFocus()
            }
            email == null -> {
                error.text = "כתובת האימייל לא תקינה. בדקו אותה ונסו שוב, למשל name@example.com."
                emailInput.requestFocus()
            }
            else -> {
                // The screen closes only after a valid pair is stored, with the telemetry event
                // and sync coming between the save and finish.
                ShuritContact.save(this, phone, email)
                ShuritTelemetry.event(this, "contact_captured", "saved")
                ShuritContact.sync(this)
                finish()
            }
        }
    }

    override fun onPause() {
        // Keep whatever was typed so it can be restored next time.
        contactFields?.let { (phone, email) ->
            ShuritContact.saveDraft(this, phone.text.toString(), email.text.toString())
        }
        // finish also triggers this, so submitted text is kept as a draft too.
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does not dismiss the form; the activity stays and the whole task moves to the
        // background.
        moveTaskToBack(true)
    }
}
