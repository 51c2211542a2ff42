/*
 * Converts between paise amounts, typed rupee strings and display text, and between epoch millis
 * and the yyyy-MM-dd day keys stored in the database. dayKey, prettyDay and timestampOnDay work in
 * the device's default time zone. utcMillisOfDay and keyFromUtcMillis work in UTC and undo each
 * other. Date formatters are created on each call rather than shared.
 */
package com.zallevo.expensecounter

import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object Fmt {
    /**
     * The en-IN locale sets the digit grouping used in rupees.
     */
    private val indian = Locale.Builder().setLanguage("en").setRegion("IN").build()

    // Paise value -> "₹1,234" or "₹1,234.50" (Indian digit grouping).
    fun rupees(paise: Long): String {
        // The sign is removed first so that division and remainder work on a non-negative value:
        // -123450 gives whole 1234 and frac 50, then "-₹1,234.50", and 5 gives "₹0.05".
        val neg = paise < 0
        val a = abs(paise)
        val whole = a / 100
        val frac = (a % 100).toInt()
        val w = NumberFormat.getIntegerInstance(indian).format(whole)
        val body = if (frac == 0) w else "$w.${frac.toString().padStart(2, '0')}"
        return (if (neg) "-" else "") + "₹" + body
    }

    // Paise value -> plain digits, e.g. 123450 -> "1234.50"
    fun plain(paise: Long): String {
        val whole = paise / 100
        val frac = (paise % 100).toInt()
        return if (frac == 0) "$whole" else "$whole.${frac.toString().padStart(2, '0')}"
    }

    // Parses a rupee string the way the user typed it. Returns null if invalid or not positive.
    fun parseAmount(input: String): Long? {
        val t = input.trim().replace(",", "")
        if (t.isEmpty()) return null
        val bd = t.toBigDecimalOrNull() ?: return null
        if (bd.signum() <= 0) return null
        // movePointRight(2) turns rupees into paise, and HALF_UP rounds any extra decimals:
        // "1,234.567" becomes 1234.567, then 123456.7, then 123457. Zero or negative input such as
        // "0" or "-5" has already returned null.
        return bd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()
    }

    /**
     * The day is taken in the default time zone; Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    fun dayKey(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    fun prettyDay(key: String, now: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val today = dayKey(cal.timeInMillis)
        // Calendar.add crosses month and year boundaries, so on the first day of a month yesterday
        // is the last day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = dayKey(cal.timeInMillis)
        return when (key) {
            today -> "Today"
            yesterday -> "Yesterday"
            else -> {
                // Any other key is parsed as local midnight and shown as a weekday and date in the
                // device locale.
                val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key)
                SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(d)
            }
        }
    }

    // Timestamp on the given day carrying the current time of day.
    fun timestampOnDay(key: String, now: Long = System.currentTimeMillis()): Long {
        val p = key.split("-")
        val nowCal = Calendar.getInstance().apply { timeInMillis = now }
        val cal = Calendar.getInstance().apply {
            // clear() zeroes every field, so the result has the hour, minute and second of now but
            // milliseconds of 0. Calendar months start at 0, hence the -1.
            clear()
            set(
                p[0].toInt(), p[1].toInt() - 1, p[2].toInt(),
                nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE),
                nowCal.get(Calendar.SECOND)
            )
        }
        return cal.timeInMillis
    }

    // UTC-midnight millis for a day key.
    fun utcMillisOfDay(key: String): Long {
        val p = key.split("-")
        // This gives midnight UTC of the key's date; keyFromUtcMillis turns that value back into
        // the same key.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(p[0].toInt(), p[1].toInt() - 1, p[2].toInt())
        }.timeInMillis
    }

    fun keyFromUtcMillis(ms: Long): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
        // Adding 1 undoes Calendar's zero-based month; Locale.US keeps the padded digits ASCII.
        return "%04d-%02d-%02d".format(
            Locale.US, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    fun prettyMonth(key: String): String {
        // Takes a yyyy-MM key and returns the full month name and year in the device locale.
        val d = SimpleDateFormat("yyyy-MM", Locale.US).parse(key)
        return SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(d)
    }

    fun dateTime(ms: Long): String =
        SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(Date(ms))

    fun longDate(ms: Long): String =
        SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(ms))

    fun time(ms: Long): String =
        SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ms))

    fun entriesLabel(n: Int): String = if (n == 1) "1 entry" else "$n entries"
}
