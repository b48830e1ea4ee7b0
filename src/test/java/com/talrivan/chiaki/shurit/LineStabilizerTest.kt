/*
 * Feeds a LineStabilizer one text read at a time and checks which push returns a confirmed line,
 * what pending and takeFresh report, how keyOf normalises text and how much OCR noise similar
 * tolerates. A line is confirmed on its second similar sighting and isn't returned again while it
 * stays on screen. takeFresh hands out a new line once, and forget clears what was seen. JUnit
 * builds a new test object for each test, so every test starts with an empty s.
 */
package com.talrivan.chiaki.shurit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** LineStabilizer's rules: confirm on a repeat sighting, fresh once, OCR noise, forget, short text. */
class LineStabilizerTest {
    private val s = LineStabilizer()

    @Test
    fun confirmsOnRepeatOnceWhileOnScreen() {
        assertNull(s.push("Where is the car?"))
        assertTrue(s.pending)
        // Surrounding spaces don't matter, and the confirmed text comes back trimmed.
        assertEquals("Where is the car?", s.push(" Where is the car? "))
        assertFalse(s.pending)
        // Further sightings of a confirmed line return null.
        assertNull(s.push("Where is the car?"))
        assertNull(s.push("Where is the car?"))
        // Once another line is confirmed, the first one confirms again after two sightings.
        assertNull(s.push("Get in, now"))
        assertEquals("Get in, now", s.push("Get in, now"))
        assertNull(s.push("Where is the car?"))
        assertEquals("Where is the car?", s.push("Where is the car?"))
    }

    @Test
    fun freshLineHandedOutOnce() {
        assertNull(s.takeFresh())
        s.push("Follow that truck")
        // A new line is fresh from its first sighting, before it is confirmed, and takeFresh gives
        // it only once.
        assertEquals("Follow that truck", s.takeFresh())
        assertNull(s.takeFresh())
        s.push("Follow that truck")
        // Seeing the same line again doesn't make it fresh again.
        assertNull(s.takeFresh())
    }

    @Test
    fun ocrNoiseIsTolerated() {
        // keyOf lowercases, drops punctuation and collapses runs of spaces.
        assertEquals("hello lamar", LineStabilizer.keyOf("  Hello,  LAMAR!! "))
        assertTrue(LineStabilizer.similar("you got the money", "y0u got the m0ney"))
        assertFalse(LineStabilizer.similar("you got the money", "see you tomorrow"))
        // One differing character in three letters fails, while two digit-for-letter swaps in a
        // seventeen-character line pass.
        assertFalse(LineStabilizer.similar("abc", "abd"))
        s.push("You got the money?")
        // A similar second read confirms, and the text returned is that second read.
        assertEquals("Yo got the money", s.push("Yo got the money"))
        // A similar read of a line already confirmed returns null.
        assertNull(s.push("You got the m0ney"))
    }

    @Test
    fun shortTextConfirmsNothingAndForgetStartsOver() {
        assertNull(s.push(""))
        // Two characters never become pending, so repeats confirm nothing and nothing is fresh.
        assertNull(s.push("ok"))
        assertNull(s.push("ok"))
        assertFalse(s.pending)
        assertNull(s.takeFresh())
        // Short reads between two sightings change nothing.
        s.push("Drive me home")
        s.push("")
        // An empty read between two sightings doesn't reset the count.
        assertEquals("Drive me home", s.push("Drive me home"))
        s.forget()
        // After forget, the line needs two sightings again and is fresh again.
        assertNull(s.push("Drive me home"))
        assertEquals("Drive me home", s.takeFresh())
        assertEquals("Drive me home", s.push("Drive me home"))
    }
}
