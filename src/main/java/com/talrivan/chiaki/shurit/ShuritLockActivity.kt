/*
 * Decides whether the player may continue: each refresh checks for a stored token, then fetches
 * access for the stored game id on a background thread and either closes the activity or shows one
 * of three screens. The plan buttons store a plan and kind, clear the order id and refresh. The
 * next refresh requests an order whenever a plan is set, and the returned order fills the payment
 * lines and arms the paid button. Claiming payment posts to that order's paid endpoint and
 * refreshes again. Every view change is posted through a main-looper handler, and the running flag
 * set in onResume and onPause drops late results and ends the retry loop.
 */
package com.talrivan.chiaki.shurit

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talrivan.chiaki.R
import org.json.JSONObject

// Paywall / device-limit screen. Picks a plan, creates an order via
// /api/orders/device, shows the amount and the order number and lets the
// user claim payment. Device-limit mode shows devicesInUse/maxDevices and
// only sells the upgrade. The screen closes as soon as access is licensed
// or trial, and otherwise re-checks periodically.
class ShuritLockActivity : AppCompatActivity() {
    /**
     * Background threads post all view changes here, and onPause clears every pending callback,
     * which cancels any scheduled retry.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checked inside posted callbacks, so a result that arrives after onPause is dropped and a
     * delayed refresh does not reschedule itself.
     */
    private var running = true
    /**
     * Empty means there is no order, and claimPaid returns at once. It is only set by showOrder.
     */
    private var orderId = ""
    private var chosenPlan = ""
    /**
     * Either "purchase" or "upgrade". Only the device-limit screen's button sets "upgrade", which
     * makes showLimit request an upgrade order.
     */
    private var chosenKind = "purchase"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shurit_lock)
        // These are initial listeners only; showPaywall and showLimit later replace the listeners
        // on both plan buttons.
        findViewById<Button>(R.id.planStandard).setOnClickListener { choose("standard", "purchase") }
        findViewById<Button>(R.id.planFriends).setOnClickListener { choose("friends", "purchase") }
        findViewById<Button>(R.id.paid).setOnClickListener { claimPaid() }
        findViewById<Button>(R.id.connect).setOnClickListener {
            startActivity(Intent(this, ShuritAccountActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before refresh so its posted results are accepted; this restarts the polling loop
        // that onPause ended.
        running = true
        refresh()
    }

    override fun onPause() {
        running = false
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * Clearing orderId means a tap on paid cannot claim the previous plan's order while the new
     * one is still being requested.
     */
    private fun choose(plan: String, kind: String) {
        chosenPlan = plan
        chosenKind = kind
        orderId = ""
        refresh()
    }

    private fun refresh() {
        // With no token, no request is made and no retry is scheduled. Only onResume, such as
        // after returning from the account screen, checks again.
        if (ShuritPrefs.token(this).isBlank()) {
            findViewById<TextView>(R.id.lockTitle).text = "צריך חשבון"
            findViewById<TextView>(R.id.lockBody).text =
                "קודם מחברים את החשבון בסריקה מהטלפון."
            findViewById<Button>(R.id.connect).visibility = View.VISIBLE
            findViewById<Button>(R.id.paid).isEnabled = false
            return
        }
        findViewById<Button>(R.id.connect).visibility = View.GONE
        // Each refresh starts a new thread for the network calls; views are touched only inside
        // handler.post.
        Thread {
            try {
                val gameId = ShuritPrefs.gameId(this)
                val access = ShuritAccess.fetch(this, gameId)
                val mode = access.optString("mode")
                val verdict = ShuritAccessGate.decide(access.optInt("_status", -1), mode,
                    access.optString("error"))
                // The branches are checked in order, so mode is read only after the gate verdict
                // has ruled out the no-server and unauthorized cases.
                when {
                    verdict == ShuritAccessGate.Verdict.NO_SERVER ||
                        verdict == ShuritAccessGate.Verdict.UNAUTHORIZED -> {
                        handler.post {
                            if (!running) return@post
                            // An unauthorized device gets its own message
                            // instead of the connectivity one.
                            showNoServer(unauthorized = verdict ==
                                ShuritAccessGate.Verdict.UNAUTHORIZED)
                            // Connectivity and authorization problems retry every 10 seconds,
                            // faster than the 45-second polling of the limit and paywall screens.
                            handler.postDelayed({ if (running) refresh() }, 10000)
                        }
                    }
                    mode == "licensed" || mode == "trial" -> {
                        // Entitled (licensed / trial) — back to play.
                        handler.post { if (!isFinishing) finish() }
                    }
                    mode == "device_limit" -> handler.post {
                        if (!running) return@post
                        showLimit(access)
                        handler.postDelayed({ if (running) refresh() }, 45000)
                    }
                    else -> {
                        // This stays null until a plan is chosen. Once one is, every refresh,
                        // including the 45-second polls, posts a new order request.
                        var order: JSONObject? = null
                        if (chosenPlan.isNotBlank()) {
                            order = ShuritNet.post(
                                "${ShuritPrefs.baseUrl(this)}/api/orders/device",
                                JSONObject().put("gameId", gameId)
                                    .put("plan", chosenPlan)
                                    .put("kind", chosenKind),
                                ShuritNet.auth(this),
                            )
                        }
                        handler.post {
                            if (!running) return@post
                            showPaywall(order)
                            handler.postDelayed({ if (running) refresh() }, 45000)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the access fetch or the order post ends here, and it always
                // shows the connectivity message, never the unauthorized one.
                handler.post {
                    showNoServer(false)
                    handler.postDelayed({ if (running) refresh() }, 10000)
                }
            }
        }.start()
    }

    private fun showNoServer(unauthorized: Boolean) {
        findViewById<TextView>(R.id.lockTitle).text =
            if (unauthorized) "החיבור לחשבון לא אומת" else "אין קשר לשרת"
        findViewById<TextView>(R.id.lockBody).text =
            if (unauthorized) "פתחו 'חשבון' וסרקו שוב את ה-QR מהטלפון. אם זה לא עוזר, כתבו לנו בוואטסאפ 055-000-0000."
            else "לא הצלחנו לבדוק את החשבון כרגע. מנסים שוב אוטומטית. בדקו שהטלוויזיה מחוברת לאינטרנט."
        findViewById<TextView>(R.id.lockPrice).text = ""
        findViewById<Button>(R.id.planStandard).visibility = View.GONE
        findViewById<Button>(R.id.planFriends).visibility = View.GONE
    }

    private fun showLimit(access: JSONObject) {
        // Missing fields fall back: maxDevices becomes 2, devicesInUse equals maxDevices (so the
        // body reads 2 of 2), and an upgradeIls of 0 hides the upgrade button.
        val maxDevices = access.optInt("maxDevices", 2)
        val devicesInUse = access.optInt("devicesInUse", maxDevices)
        val upgradeIls = access.optInt("upgradeIls", 0)
        findViewById<TextView>(R.id.lockTitle).text = "הגענו למכסה"
        findViewById<TextView>(R.id.lockBody).text =
            "הרישיון כבר פתוח על $devicesInUse מתוך $maxDevices טלוויזיות. " +
                "הטלוויזיה הזו לא נכנסת למכסה. אפשר לנתק טלוויזיה ישנה מעמוד החשבון בטלפון, והמקום יתפנה."
        findViewById<TextView>(R.id.lockPrice).text =
            if (upgradeIls > 0) "שדרוג למסלול חברים ב־${upgradeIls} ₪, עד 5 טלוויזיות"
            else "מסלול חברים כבר פתוח"
        findViewById<Button>(R.id.planStandard).visibility = View.GONE
        findViewById<Button>(R.id.planFriends).apply {
            if (upgradeIls > 0) {
                visibility = View.VISIBLE
                text = "שדרוג ב־$upgradeIls ₪"
                setOnClickListener { choose("friends", "upgrade") }
            } else {
                visibility = View.GONE
            }
        }
        if (chosenKind == "upgrade" && chosenPlan == "friends") {
        }
        // The order lines are cleared on each limit refresh; requestUpgradeOrder refills them
        // asynchronously, and only showOrder can re-enable paid.
        findViewById<TextView>(R.id.bitLine).text = ""
        findViewById<TextView>(R.id.orderId).text = ""
        findViewById<TextView>(R.id.lockStatus).text =
            "המסך נבדק כל כמה רגעים. אחרי ניתוק או אישור שדרוג הוא נפתח לבד."
        findViewById<Button>(R.id.paid).isEnabled = false
        // This runs on every device-limit refresh once an upgrade has been chosen, so a new
        // upgrade order is requested every 45 seconds.
        if (chosenKind == "upgrade") requestUpgradeOrder()
    }

    private fun requestUpgradeOrder() {
        Thread {
            try {
                val order = ShuritNet.post(
                    "${ShuritPrefs.baseUrl(this)}/api/orders/device",
                    JSONObject().put("gameId", ShuritPrefs.gameId(this))
                        .put("plan", "friends").put("kind", "upgrade"),
                    ShuritNet.auth(this),
                )
                handler.post {
                    if (!running) return@post
                    // A missing amountIls shows 100 here, while the paywall path falls back to 0.
                    showOrder(order, "מעבירים בדיוק ${order.optInt("amountIls", 100)} ₪")
                }
            } catch (_: Exception) {
                // This posted failure text is shown without checking running.
                handler.post { findViewById<TextView>(R.id.lockStatus).text = "לא נפתחה הזמנת שדרוג." }
            }
        }.start()
    }

    private fun showPaywall(order: JSONObject?) {
        findViewById<TextView>(R.id.lockTitle).text = "הניסיון נגמר"
        findViewById<TextView>(R.id.lockBody).text =
            "הניסיון נגמר. רכשו עכשיו בביט. רגיל: 299 ₪ עד שתי טלוויזיות, חד־פעמי. מסלול חברים: 399 ₪ עד חמש. לא מנוי."
        findViewById<TextView>(R.id.lockPrice).text = "ביט אל 052-0000000"
        findViewById<Button>(R.id.planStandard).visibility = View.VISIBLE
        findViewById<Button>(R.id.planFriends).visibility = View.VISIBLE
        findViewById<Button>(R.id.planStandard).apply {
            visibility = View.VISIBLE
            text = "רגיל · 299 ₪ · 2 טלוויזיות"
            // This resets both listeners to "purchase", so a friends button that the limit screen
            // set to "upgrade" buys normally again.
            setOnClickListener { choose("standard", "purchase") }
        }
        findViewById<Button>(R.id.planFriends).apply {
            visibility = View.VISIBLE
            text = "מסלול חברים · 399 ₪ · 5 טלוויזיות"
            setOnClickListener { choose("friends", "purchase") }
        }
        // Null means no plan has been chosen yet: paid stays disabled and the order lines show
        // only the prompt.
        if (order == null) {
            findViewById<TextView>(R.id.bitLine).text = "אחרי בחירת מסלול מופיע מספר הזמנה."
            findViewById<TextView>(R.id.orderId).text = ""
            findViewById<TextView>(R.id.lockStatus).text = ""
            findViewById<Button>(R.id.paid).isEnabled = false
            return
        }
        showOrder(order, "מעבירים בדיוק ${order.optInt("amountIls")} ₪")
    }

    private fun showOrder(order: JSONObject, amountLine: String) {
        // This is stored for claimPaid. If the response has no orderId, the field shows "..." and
        // paid stays disabled.
        orderId = order.optString("orderId")
        val bitDisplay = order.optString("bitDisplay").ifBlank { "052-0000000" }
        findViewById<TextView>(R.id.bitLine).text =
            "$amountLine בביט אל $bitDisplay, ובהערה רושמים את מספר ההזמנה."
        findViewById<TextView>(R.id.orderId).text = if (orderId.isBlank()) "..." else orderId
        findViewById<TextView>(R.id.lockStatus).text =
            if (order.optString("status") == "pending_review")
                "קיבלנו שסימנתם ששילמתם. בודקים את הביט. המסך נפתח אחרי האישור."
            else "אחרי ההעברה לוחצים «שילמתי»."
        // Only awaiting_payment enables the button. After a claim the status becomes
        // pending_review, so the same order cannot be claimed again from here.
        findViewById<Button>(R.id.paid).isEnabled =
            orderId.isNotBlank() && order.optString("status") == "awaiting_payment"
    }

    private fun claimPaid() {
        if (orderId.isBlank()) return
        // The button is disabled at once to block repeat taps; the following refresh sets it again
        // from the order's status.
        findViewById<Button>(R.id.paid).isEnabled = false
        Thread {
            try {
                ShuritNet.post(
                    "${ShuritPrefs.baseUrl(this)}/api/orders/$orderId/paid",
                    JSONObject(),
                    ShuritNet.auth(this),
                )
            } catch (_: Exception) {}
            handler.post { if (running) refresh() }
        }.start()
    }
}
