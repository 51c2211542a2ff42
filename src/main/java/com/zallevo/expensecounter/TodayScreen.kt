package com.zallevo.expensecounter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// What the amount fields accept while typing: digits and commas, then up to two decimals.
val amountRegex = Regex("[0-9,]{0,12}(\\.[0-9]{0,2})?")

/** Stores the form's entry for now and clears the form; amount text that doesn't parse adds nothing. */
internal fun submitToday(
    db: ExpenseDb,
    focus: FocusManager,
    onChanged: () -> Unit,
    amount: MutableState<String>,
    note: MutableState<String>,
    category: MutableState<String>,
) {
    val paise = Fmt.parseAmount(amount.value) ?: return
    db.add(paise, note.value.trim(), System.currentTimeMillis(), category.value)
    amount.value = ""
    note.value = ""
    category.value = ""
    focus.clearFocus()
    onChanged()
}

@Composable
fun TodayScreen(db: ExpenseDb, version: Int, changed: () -> Unit) {
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val newLabel = remember { mutableStateOf(false) }
    val editLabel = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Entry?>(null) }
    val now = System.currentTimeMillis()
    val entries = remember(version) { db.entriesForDay(Fmt.dayKey(now)) }
    val custom = remember(version) { db.customLabels() }
    val focus = LocalFocusManager.current

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { DayHeader(Fmt.longDate(now), entries) }
        item(content = todayScreenItem(
            amount, db, note, category, focus, changed,
            Labels.preset + custom, custom.toSet(), newLabel, editLabel,
        ))
        entryItems(entries, { editing = it })
    }

    editing?.let { EntryDialog(db, it, it.day, changed) { editing = null } }
    LabelDialogs(db, newLabel, editLabel, changed)
}

/** A day's title with its total and count, over its entry list. */
@Composable
internal fun DayHeader(title: String, entries: List<Entry>) {
    Column {
        Text(title, style = TextStyle(fontFamily = SerifFont, fontSize = 24.sp, brush = goldBrush))
        Text(
            Fmt.rupees(entries.sumOf { it.amountPaise }),
            color = Pal.textMain, fontSize = 30.sp, fontWeight = FontWeight.Light,
        )
        Text(Fmt.entriesLabel(entries.size), color = Pal.textDim, fontSize = 12.sp)
    }
}

/**
 * Edits an entry (Save keeps it on its day, Delete removes it), or with entry null adds one to day,
 * stamped with the current time of day.
 */
@Composable
internal fun EntryDialog(db: ExpenseDb, entry: Entry?, day: String, onChanged: () -> Unit, onDismiss: () -> Unit) {
    var amount by remember { mutableStateOf(entry?.let { Fmt.plain(it.amountPaise) } ?: "") }
    var note by remember { mutableStateOf(entry?.note ?: "") }
    var category by remember { mutableStateOf(entry?.category ?: "") }
    val custom = remember { db.customLabels() }
    val paise = Fmt.parseAmount(amount)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (entry == null) "New entry" else "Edit entry") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    amount, { if (it.matches(amountRegex)) amount = it },
                    singleLine = true, placeholder = { Text("Amount") }, colors = fieldColors(),
                )
                OutlinedTextField(
                    note, { note = it },
                    singleLine = true, placeholder = { Text("Note (optional)") }, colors = fieldColors(),
                )
                LabelRow(Labels.preset + custom, category, custom.toSet(), { category = it })
            }
        },
        confirmButton = {
            TextButton(
                {
                    if (paise != null) {
                        if (entry == null) db.add(paise, note.trim(), Fmt.timestampOnDay(day), category)
                        else db.update(entry.id, paise, note.trim(), category)
                        onChanged()
                        onDismiss()
                    }
                },
                enabled = paise != null,
            ) { Text("Save", color = Pal.GoldText) }
        },
        dismissButton = {
            Row {
                if (entry != null) {
                    TextButton({ db.delete(entry.id); onChanged(); onDismiss() }) { Text("Delete", color = Pal.danger) }
                }
                TextButton(onDismiss) { Text("Cancel", color = Pal.textDim) }
            }
        },
        containerColor = Pal.Surface,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = dialogProperties,
    )
}
