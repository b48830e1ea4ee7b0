package com.talrivan.chiaki.shurit

import android.content.Context
import org.json.JSONObject

object ShuritPs5Watch {
    class Job(
        val code: String,
        val accountId: String,
        val pin: String,
        val host: String,
        val submittedAt: String = ""
    )

    sealed class Result {
        object None : Result()
        class Pending(val job: Job) : Result()
        class Expired(val message: String) : Result()
    }

    /**
     * -1 when the response has no _status or the request throws.
     */
    @Volatile var lastStatus: Int = 0
        private set

    @Volatile var unsupported: Boolean = false
        private set

    fun fetch(context: Context): Result {
        if (ShuritPrefs.token(context).isBlank()) return Result.None
        // `unsupported` is never reset, so after a 404, 405 or 410 no further requests are made.
        if (unsupported) return Result.None
        return try {
            val json: JSONObject = ShuritNet.get(
                ShuritPrefs.baseUrl(context) + "/api/device/ps5",
                ShuritNet.auth(context)
            )

            lastStatus = json.optInt("_status", -1)
            if (lastStatus == 404 || lastStatus == 405 || lastStatus == 410) {
                unsupported = true
            }

            // A missing _status reads as 0 here and yields None.
            when (json.optInt("_status")) {
                200 -> {
                    val job = json.optJSONObject("job")
                    when {
                        // A job counts only with a non-blank accountId. It takes precedence over
                        // the expired flag.
                        job != null && job.optString("accountId").isNotBlank() ->
                            Result.Pending(Job(
                                code = job.optString("code"),
                                accountId = job.optString("accountId"),
                                pin = job.optString("pin"),
                                host = job.optString("host"),
                                submittedAt = job.optString("submittedAt")
                            ))
                        json.optBoolean("expired") ->
                            Result.Expired(json.optString("message"))
                        else -> Result.None
                    }
                }
                else -> Result.None
            }
        } catch (e: Exception) {
            // Any failure, including JSON parsing, yields None instead of propagating.
            lastStatus = -1
            Result.None
        }
    }
}
