package com.hihonor.gamecenter.fallback.core.utils

/**
 * Checks a mainland resident ID number: 17 digits and a final digit or X, a real birth date in
 * characters 7 to 14, and the check digit (ISO 7064 MOD 11-2) in the last place.
 */
object IdCardValidator {
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_DIGITS = "10X98765432"
    private val DAYS_IN_MONTH = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    @JvmStatic
    fun isValid(idCard: String?): Boolean {
        val id = idCard?.uppercase() ?: return false
        if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
        val year = id.substring(6, 10).toInt()
        val month = id.substring(10, 12).toInt()
        val day = id.substring(12, 14).toInt()
        if (month !in 1..12) return false
        val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val days = if (month == 2 && leap) 29 else DAYS_IN_MONTH[month - 1]
        if (day !in 1..days) return false
        val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
        return id[17] == CHECK_DIGITS[sum % 11]
    }
}
