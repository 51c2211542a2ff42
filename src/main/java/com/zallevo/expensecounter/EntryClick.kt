/*
 * Renders expense entries as tappable rows in a lazy list. entryItems emits one item per entry,
 * and each row's tap goes through an EntryClick that holds the callback and that row's entry. A
 * row shows the entry's time, its note and category when present, and its amount formatted by Fmt.
 */
package com.zallevo.expensecounter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Binds one entry to the callback, so each tap calls onClick with that row's entry.
 */
private class EntryClick(
    private val onClick: ((Entry) -> Unit),
    private val e: Entry
) : Function0<Unit> {
    override fun invoke() {
        onClick(e)
    }
}

/**
 * The entry rows that Today and a day's view show; tapping a row hands its entry to onClick. A key
 * of null keeps the row's position as its key.
 */
fun LazyListScope.entryItems(
    entries: List<Entry>,
    onClick: (Entry) -> Unit,
    key: (Entry) -> Any? = EntryItemsDefaultKey,
) {
    // Compose requires keys to be unique in the list, and positions used for null results share
    // that key space with the key function's values.
    items(entries.size, key = { i -> key(entries[i]) ?: i }) { i ->
        val e = entries[i]
        Row(
            Modifier.fillMaxWidth()
                .glass(RoundedCornerShape(14.dp))
                .clickable(onClick = EntryClick(onClick, e))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(Fmt.time(e.createdAt), color = Pal.textDim, fontSize = 12.sp)
            // The weight(1f) column fills the space between time and amount, even when the empty
            // note and category are both skipped.
            Column(Modifier.weight(1f)) {
                if (e.note.isNotEmpty()) Text(e.note, color = Pal.textMain, fontSize = 15.sp)
                if (e.category.isNotEmpty()) Text(e.category, color = Pal.GoldText, fontSize = 12.sp)
            }
            Text(Fmt.rupees(e.amountPaise), color = Pal.textMain, fontSize = 17.sp)
        }
    }
}
