/*
 * Builds the entry form's content as a lambda that a lazy list item can host, with all form state
 * held in MutableState objects owned by the caller. The amount field stores new text only when it
 * matches amountRegex, so a rejected keystroke leaves the field unchanged. Both the note field's
 * Done key and the Add button call submitToday with the same database, focus manager, callback and
 * states. Tapping a label writes it to category, while the add chip and long presses only set
 * newLabel and editLabel for the caller to act on.
 */
package com.zallevo.expensecounter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Entry form shown as an item of the today list: amount, note, label choice and the add button
internal fun todayScreenItem(
    amount: MutableState<String>,
    db: ExpenseDb,
    note: MutableState<String>,
    category: MutableState<String>,
    focus: FocusManager,
    onChanged: () -> Unit,
    labels: List<String>,
    custom: Set<String>,
    newLabel: MutableState<Boolean>,
    editLabel: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Big amount input
        OutlinedTextField(
            value = amount.value,
            onValueChange = remember(amount) {
                { v: String -> if (v.matches(amountRegex)) amount.value = v }
            },
            textStyle = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Light),
            prefix = { Text("Rp ", fontSize = 20.sp, color = Pal.Gold) },
            placeholder = { Text("0") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Next,
            ),
            colors = fieldColors(),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // The note is stored exactly as typed; remember(note) keeps one lambda for as long as the
        // same state object is passed in.
        OutlinedTextField(
            value = note.value,
            onValueChange = remember(note) { { v: String -> note.value = v } },
            placeholder = { Text("Note (optional)") },
            singleLine = true,
            textStyle = TextStyle(fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = remember(amount, db, note, category, focus, onChanged) {
                {
                    // Done submits whatever the amount text holds, since the parseAmount check
                    // below only gates the Add button.
                    submitToday(db, focus, onChanged, amount, note, category)
                }
            }),
            colors = fieldColors(),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // The chip matching category.value is shown as selected, and the labels in custom are
        // passed to LabelRow separately as customLabels.
        LabelRow(
            labels = labels,
            selected = category.value,
            customLabels = custom,
            onSelect = remember(category) { { v: String -> category.value = v } },
            onAdd = remember { { newLabel.value = true } },
            onLongClick = remember { { v: String -> editLabel.value = v } },
        )

        // Reading amount.value here makes this item recompose whenever the amount changes, so the
        // enabled state tracks the current text.
        GoldButton(
            text = "Add",
            onClick = remember(amount, db, note, category, focus, onChanged) {
                {
                    // The remember keys list every value this lambda captures, so a new database,
                    // focus manager or callback rebuilds it.
                    submitToday(db, focus, onChanged, amount, note, category)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = Fmt.parseAmount(amount.value) != null,
        )
    }
}
