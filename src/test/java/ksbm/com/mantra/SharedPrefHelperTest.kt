/*
 * Round-trip test of SharedPrefHelper for booleans, ints, floats, longs, strings and enums, plus
 * defaults for missing keys, delete, has, clearAllData and the exception on a type it does not
 * store.
 */
package ksbm.com.mantra

import com.rentenia.preference.SharedPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPrefHelperTest {
    private enum class Mode { SLOW }

    @Test
    fun savesReadsDeletesAndClears() {
        Device.reset()
        val prefs = SharedPrefHelper.getInstance()
        prefs.save("b", true)
        prefs.save("i", 3)
        prefs.save("f", 1.5f)
        prefs.save("l", 7L)
        prefs.save("s", "om")
        // An enum is saved by its name and read back as the string "SLOW".
        prefs.save("e", Mode.SLOW)
        assertEquals(listOf<Any>(true, 3, 1.5f, 7L, "om", "SLOW"),
                listOf<Any>(prefs["b", false], prefs["i", 0], prefs["f", 0f], prefs["l", 0L], prefs["s", ""], prefs["e", ""]))
        assertEquals("none", prefs["missing", "none"])

        prefs.delete("s")
        assertFalse(prefs.has("s"))
        assertTrue(prefs.has("i"))
        prefs.clearAllData()
        assertFalse(prefs.has("i"))
    }

    @Test(expected = RuntimeException::class)
    fun savingAnUnsupportedTypeThrows() {
        Device.reset()
        // A List is not among the stored types, so save is expected to throw a RuntimeException.
        SharedPrefHelper.getInstance().save("list", listOf(1))
    }
}
