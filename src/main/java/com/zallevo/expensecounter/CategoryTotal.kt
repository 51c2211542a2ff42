/*
 * Data holder pairing a name with a paise total and a count.
 */
package com.zallevo.expensecounter

data class CategoryTotal(val name: String, val totalPaise: Long, val count: Int)
