package com.zallevo.expensecounter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Every day with entries, newest first, under month headings; tapping a day opens it. */
@Composable
fun HistoryScreen(db: ExpenseDb, version: Int, onOpen: (String) -> Unit) {
    val months = remember(version) { db.dayTotals().groupBy { it.day.take(7) } }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("History", style = TextStyle(fontFamily = SerifFont, fontSize = 26.sp, brush = goldBrush)) }
        if (months.isEmpty()) item { EmptyPanel("No entries yet.") }
        months.forEach { (month, days) ->
            item { SpacedLabel(Fmt.prettyMonth(month), Modifier.padding(top = 8.dp)) }
            items(days, key = { it.day }) { d ->
                Row(
                    Modifier.fillMaxWidth()
                        .glass(RoundedCornerShape(14.dp))
                        .clickable { onOpen(d.day) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(Fmt.prettyDay(d.day), color = Pal.textMain, fontSize = 16.sp)
                        Text(Fmt.entriesLabel(d.count), color = Pal.textDim, fontSize = 12.sp)
                    }
                    Text(Fmt.rupees(d.totalPaise), style = TextStyle(fontSize = 18.sp, brush = goldBrush))
                }
            }
        }
    }
}

/** One day's entries, with the edit dialog and a way to add an entry to that day. */
@Composable
fun DayDetailScreen(db: ExpenseDb, day: String, version: Int, changed: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val entries = remember(version, day) { db.entriesForDay(day) }
    var editing by remember { mutableStateOf<Entry?>(null) }
    var adding by remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { TextButton(onBack) { Text("‹ History", color = Pal.GoldText) } }
        item { DayHeader(Fmt.prettyDay(day), entries) }
        item { OutlineGoldButton("Add entry", { adding = true }, Modifier.fillMaxWidth()) }
        entryItems(entries, { editing = it })
    }

    editing?.let { EntryDialog(db, it, day, changed) { editing = null } }
    if (adding) EntryDialog(db, null, day, changed) { adding = false }
}
