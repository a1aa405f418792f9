/*
 * Checks IdCardValidator.isValid against a table of 18-character ID numbers covering the check
 * digit, the date and the length.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import com.hihonor.gamecenter.fallback.core.utils.IdCardValidator
import org.junit.Assert.assertEquals
import org.junit.Test

class IdCardValidatorTest {
    @Test
    fun acceptsOnlyEighteenCharactersWithARealDateAndTheCheckDigit() {
        val cases = mapOf(
            "11010519491231002X" to true,
            "11010519491231002x" to true,
            "440304200002291236" to true, // 29 February of a leap year
            "110105194912310021" to false, // wrong check digit
            "440304199902291236" to false, // 29 February of a common year
            "440304199913011236" to false, // month 13
            "440304199904311237" to false, // 31 April
            "11010519491231002" to false,
            "11010519491231002XX" to false,
            "1101051949123100AX" to false,
            "" to false,
        )
        // The whole map is compared in one go, so a failure shows every case whose result differs.
        assertEquals(cases, cases.mapValues { IdCardValidator.isValid(it.key) })
    }
}
