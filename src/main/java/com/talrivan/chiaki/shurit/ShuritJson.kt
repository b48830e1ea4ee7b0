/*
 * Checks and reads JSON text with a hand-written recursive-descent Parser that walks a string by
 * index. isObject validates that the whole text is one object, while topLevelValue scans a
 * top-level object's members itself and asks Parser.readValue for each value. Both strip
 * surrounding whitespace and a leading byte order mark first, and both reject any trailing text.
 * Parser keeps its position in i, and each reading method moves it past what it consumed, so calls
 * must follow the text in order.
 */
package com.talrivan.chiaki.shurit

/** Minimal strict JSON object parser. */
object ShuritJson {
    fun isObject(text: String): Boolean {
        // The first trim exposes a mark that has whitespace before it, and the second trim drops
        // whitespace after the mark.
        val p = Parser(text.trim().removePrefix("\uFEFF").trim())
        p.skipWs()
        if (p.eof() || p.peek() != '{') return false
        // value(0) counts the object itself as depth 0, so its members sit at depth 1 and nesting
        // deeper than 64 levels fails.
        if (!p.value(0)) return false
        p.skipWs()
        return p.eof()
    }

    /**
     * Returns null when the text is not a valid object or lacks key, and NULL when the key is
     * present with a JSON null. Strings come back as String, true and false as Boolean, and
     * numbers as Double. Nested objects and arrays carry no content, so they also yield NULL. With
     * a duplicate key the last occurrence wins, because found is overwritten.
     */
    fun topLevelValue(text: String, key: String): Any? {
        val p = Parser(text.trim().removePrefix("\uFEFF").trim())
        p.skipWs()
        if (p.eof() || p.peek() != '{') return null
        p.next()
        p.skipWs()
        // An empty object has no keys, so the answer is null.
        if (!p.eof() && p.peek() == '}') {
            return null
        }
        var found: Any? = null
        var hit = false
        while (true) {
            p.skipWs()
            // string() also rejects a trailing comma: in {"a":1,} it meets '}' where it needs a
            // quote.
            val k = p.string() ?: return null
            p.skipWs()
            if (p.eof() || p.next() != ':') return null
            p.skipWs()
            // Members are read at depth 0 here, one level less than isObject counts them. The
            // whole value is consumed even when its key does not match, so the scan stays aligned
            // on the separators.
            val v = p.readValue(0) ?: return null
            if (k == key) {
                hit = true
                found = v.value
            }
            p.skipWs()
            if (p.eof()) return null
            when (p.next()) {
                ',' -> continue
                '}' -> break
                else -> return null
            }
        }
        p.skipWs()
        if (!p.eof()) return null
        // found is null both for JSON null and for object or array values, so hit alone tells a
        // present key from an absent one.
        return if (hit) found ?: NULL else null
    }

    /**
     * Wraps a parsed value so readValue can use null for failure and still return a success whose
     * content is null.
     */
    private class V(val value: Any?)

    /** Marker for a JSON null value inside topLevelValue. */
    object NULL

    private class Parser(val s: String) {
        var i = 0

        fun eof() = i >= s.length

        /**
         * peek and next index s directly and throw at the end of the text, so each call site
         * checks eof() first.
         */
        fun peek() = s[i]

        operator fun next() = s[i++]

        fun skipWs() {
            while (!eof() && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun value(depth: Int): Boolean = readValue(depth) != null

        fun readValue(depth: Int): V? {
            // The limit bounds recursion through obj and arr; a value at depth 65 fails.
            if (depth > 64 || eof()) return null
            return when (peek()) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> string()?.let { V(it) }
                't' -> if (s.startsWith("true", i)) {
                    // startsWith only checks the literal, so in "truex" the stray letter is left
                    // for the caller's separator check, which rejects it.
                    i += 4
                    V(true)
                } else {
                    null
                }

                'f' -> if (s.startsWith("false", i)) {
                    i += 5
                    V(false)
                } else {
                    null
                }

                'n' -> if (s.startsWith("null", i)) {
                    i += 4
                    V(NULL)
                } else {
                    null
                }

                else -> number()
            }
        }

        /**
         * Validates an object without keeping its members. It expects i on '{' and returns V(null)
         * on success.
         */
        private fun obj(depth: Int): V? {
            i++
            skipWs()
            if (!eof() && peek() == '}') {
                i++
                return V(null)
            }
            while (true) {
                skipWs()
                string() ?: return null
                skipWs()
                if (eof() || next() != ':') return null
                skipWs()
                value(depth + 1).let { if (!it) return null }
                skipWs()
                if (eof()) return null
                when (next()) {
                    ',' -> continue
                    '}' -> return V(null)
                    else -> return null
                }
            }
        }

        private fun arr(depth: Int): V? {
            i++
            skipWs()
            if (!eof() && peek() == ']') {
                i++
                return V(null)
            }
            while (true) {
                skipWs()
                if (!value(depth + 1)) return null
                skipWs()
                if (eof()) return null
                when (next()) {
                    ',' -> continue
                    ']' -> return V(null)
                    else -> return null
                }
            }
        }

        /**
         * Expects i on the opening quote and leaves it just past the closing one, decoding escapes
         * as it goes. Unescaped characters below 0x20 fail.
         */
        fun string(): String? {
            if (eof() || next() != '"') return null
            val out = StringBuilder()
            while (true) {
                if (eof()) return null
                val c = next()
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (eof()) return null
                        val e = next()
                        when (e) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) return null
                                val hex = s.substring(i, i + 4)
                                // toIntOrNull would take a leading sign; an escape is four hex digits.
                                if (hex[0] == '+' || hex[0] == '-') return null
                                out.append(hex.toIntOrNull(16)?.toChar() ?: return null)
                                i += 4
                            }

                            else -> return null
                        }
                    }

                    else -> {
                        if (c.code < 0x20) return null
                        out.append(c)
                    }
                }
            }
        }

        private fun number(): V? {
            val start = i
            if (!eof() && peek() == '-') i++
            var digits = 0
            while (!eof() && s[i].isDigit()) {
                i++
                digits++
            }
            // A lone "-", a leading "." such as ".5" and leading zeros such as "007" are rejected.
            if (digits == 0 || (digits > 1 && s[i - digits] == '0')) return null
            if (!eof() && s[i] == '.') {
                i++
                var f = 0
                while (!eof() && s[i].isDigit()) {
                    i++
                    f++
                }
                if (f == 0) return null
            }
            if (!eof() && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (!eof() && (s[i] == '+' || s[i] == '-')) i++
                var e = 0
                while (!eof() && s[i].isDigit()) {
                    i++
                    e++
                }
                if (e == 0) return null
            }
            // An exponent beyond Double's range, such as 1e400, gives Infinity rather than
            // failing.
            return V(s.substring(start, i).toDoubleOrNull())
        }
    }
}
