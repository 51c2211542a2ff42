package com.zallevo.expensecounter

/** One counted expense. Amounts are stored in paise. */
data class Entry(
    val id: Long,
    val amountPaise: Long,
    val note: String,
    val createdAt: Long,   // epoch millis
    val day: String,       // day key of createdAt
    val category: String = ""
)
