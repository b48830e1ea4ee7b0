package com.talrivan.chiaki.shurit

/**
 * Turns the OCR text of successive frames into subtitle lines. A line is confirmed when a second
 * frame shows a similar text, and is handed out once; while it stays on screen it is not handed out
 * again. Empty and very short reads are ignored, so they neither confirm nor reset anything.
 */
class LineStabilizer {

    private var candidate = ""        // key of the line seen once, awaiting its repeat
    private var fresh: String? = null // that line, until takeFresh() hands it out
    private var shown = ""            // key of the confirmed line still on screen

    /** A line was seen once and waits for the frame that confirms it. */
    val pending get() = candidate.isNotEmpty()

    /** Feeds one frame's text; returns the line it confirms, or null. */
    fun push(raw: String): String? {
        val key = keyOf(raw)
        if (key.length < MIN_CHARS || similar(key, shown)) return null
        if (pending && similar(key, candidate)) {
            shown = key
            candidate = ""
            fresh = null
            return raw.trim()
        }
        // A different line: it becomes the candidate, replacing any earlier one.
        candidate = key
        fresh = raw.trim()
        return null
    }

    /** The newly seen, not yet confirmed line, handed out once. */
    fun takeFresh(): String? = fresh.also { fresh = null }

    /** Clears everything, so the line on screen is detected again. */
    fun forget() {
        candidate = ""
        fresh = null
        shown = ""
    }

    companion object {
        private const val MIN_CHARS = 3
        private const val CHARS_PER_EDIT = 5   // noise allowed: one edit per 5 characters (20%)

        /** Lower case, letters and digits only, single spaces. */
        fun keyOf(line: String) = line.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

        /** Same line despite OCR noise: edit distance at most 20% of the longer key. */
        fun similar(a: String, b: String): Boolean {
            if (a == b) return true
            val longer = maxOf(a.length, b.length)
            if ((longer - minOf(a.length, b.length)) * CHARS_PER_EDIT > longer) return false
            var prev = IntArray(b.length + 1) { it }
            for (i in a.indices) {
                val cur = IntArray(b.length + 1)
                cur[0] = i + 1
                for (j in b.indices) {
                    cur[j + 1] = minOf(prev[j + 1] + 1, cur[j] + 1, prev[j] + if (a[i] == b[j]) 0 else 1)
                }
                prev = cur
            }
            return prev[b.length] * CHARS_PER_EDIT <= longer
        }
    }
}
