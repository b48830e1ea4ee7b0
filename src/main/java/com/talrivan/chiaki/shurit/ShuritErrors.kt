/*
 * Holds the Hebrew messages shown for network, pairing and streaming failures. ps5NotFound and
 * streamQuitHe pick a message by matching the code or reason they are given. registerFailed and
 * registerTimeout always return the same text.
 */
package com.talrivan.chiaki.shurit

/**
 * ShuritErrors.kt — מקבץ מחרוזות שגיאה בעברית.
 */
object ShuritErrors {

    const val SAME_NETWORK =
        "ודאו שהטלוויזיה וה-PS5 מחוברים לאותה רשת (אותו נתב ואותו Wi-Fi), ולא לרשת אורחים או לרשת נפרדת."

    const val WAITING_PS5_STEPS =
        "הישארו במסך הזה עד שהפלייסטיישן נרשם.\n" +
        "ב-PS5: הגדרות ← מערכת ← משחק מרחוק ← קישור מכשיר.\n" +
        "הטלוויזיה וה-PS5 חייבים להיות על אותה רשת."

    /**
     * Only the exact codes "no_network" and "no_ipv4" get their own short fixes. Any other code,
     * including an empty one, gets the three-step checklist. The TV's address is added in
     * parentheses only when localIp is non-null.
     */
    fun ps5NotFound(localIp: String?, error: String): String {
        return when (error) {
            "no_network" ->
                "הטלוויזיה לא מחוברת לאינטרנט. חברו אותה לרשת ונסו שוב."
            "no_ipv4" ->
                "לטלוויזיה אין כתובת רשת תקינה. נתקו וחברו את ה-Wi-Fi או הכבל ונסו שוב."
            else -> "לא מצאנו PS5 ברשת" + (localIp?.let { " (הטלוויזיה ברשת $it)" } ?: "") + ".\n" +
                "1. ודאו שה-PS5 דלוק או במצב מנוחה (לא כבוי לגמרי).\n" +
                "2. ודאו שהטלוויזיה וה-PS5 מחוברים לאותה רשת (אותו נתב ואותו Wi-Fi), ולא לרשת אורחים או לרשת נפרדת.\n" +
                "3. ב-PS5: הגדרות ← מערכת ← משחק מרחוק ← הפעלת משחק מרחוק."
        }
    }

    fun registerFailed(): String =
        "הקישור נכשל. הקוד בן 8 הספרות פג אחרי כמה דקות או שהוקלד לא נכון.\n" +
        "ב-PS5: הגדרות ← מערכת ← משחק מרחוק ← קישור מכשיר, ואז שולחים קוד חדש מהטלפון.\n" +
        "ודאו שהטלוויזיה וה-PS5 מחוברים לאותה רשת (אותו נתב ואותו Wi-Fi), ולא לרשת אורחים או לרשת נפרדת."

    fun registerTimeout(): String =
        "ה-PS5 לא ענה. ודאו שהוא דלוק, ושהקוד בן 8 הספרות עדיין מוצג עליו.\n" +
        "ודאו שהטלוויזיה וה-PS5 מחוברים לאותה רשת (אותו נתב ואותו Wi-Fi), ולא לרשת אורחים או לרשת נפרדת."

    fun streamQuitHe(reason: String): String {
        // Uppercasing makes the matching case-insensitive, so "connect_failed" and "Connect" both
        // reach the first branch.
        val r = reason.uppercase()
        // Branches are checked in order against substrings. A reason containing both TIMEOUT and
        // AUTH therefore gets the connection message, and reordering the branches changes which
        // message wins.
        return when {
            "UNREACHABLE" in r || "CONNECT" in r || "TIMEOUT" in r ->
                "אין חיבור ל-PS5. ודאו שהטלוויזיה וה-PS5 מחוברים לאותה רשת (אותו נתב ואותו Wi-Fi), ולא לרשת אורחים או לרשת נפרדת.\n" +
                "ודאו גם שה-PS5 דלוק או במצב מנוחה."
            "REGIST" in r || "AUTH" in r || "INVALID" in r ->
                "ה-PS5 לא מקושר. חזרו למסך הראשי, \"רישום הפלייסטיישן\", וקשרו מחדש."
            "CONSOLE_IN_USE" in r || "IN_USE" in r ->
                "ה-PS5 בשימוש במכשיר אחר. סגרו את משחק מרחוק במכשיר השני ונסו שוב."
            else ->
                "השידור נעצר. אפשר ללחוץ \"התחברות מחדש\". אם זה חוזר: ודאו שה-PS5 דלוק ושהטלוויזיה וה-PS5 על אותה רשת."
        }
    }
}
