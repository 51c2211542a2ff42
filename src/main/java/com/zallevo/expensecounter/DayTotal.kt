/*
 * Data holder pairing a day key with a paise total and a count.
 */
package com.zallevo.expensecounter

data class DayTotal(val day: String, val totalPaise: Long, val count: Int)
