/*
 * Shows the user's custom labels and opens dialogs to add, rename or delete them. The list is read
 * from the database only when `version` changes. Taps on "New label" or on a label card only set
 * two shared state holders. `LabelDialogs` watches those holders, shows the matching dialog, runs
 * the database change and calls `onChanged`. The list reloads only after the caller passes a
 * different `version`.
 */
package com.zallevo.expensecounter

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun LabelsScreen(db: ExpenseDb, version: Int, onChanged: () -> Unit) {
    // Keyed on `version`, so `customLabels()` runs on first composition and then only when
    // `version` changes; a database edit alone does not refresh this list.
    val custom = remember(version) { db.customLabels() }
    // Keeping the `MutableState` objects, not just the delegates, lets the same holders go to
    // `LabelDialogs`, which opens and closes dialogs by writing to them.
    val newLabelState = remember { mutableStateOf(false) }
    var newLabel by newLabelState
    val editLabelState = remember { mutableStateOf<String?>(null) }
    var editLabel by editLabelState

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

        item {
            Text(
                "Labels are the entry types that fill each box in the boxy layout " +
                    "grid. The three built-in labels (Expense, Income, Transfer) are " +
                    "always available; add your own for any entry that belongs with " +
                    "them. They apply to all unlocked boxes, and turn purple there " +
                    "so custom-labelled entries are easy to spot. Labels survive " +
                    "backup and restore; existing entries keep their labels.",
                style = MaterialTheme.typography.bodySmall)
        }

        item { GoldButton("New label", { newLabel = true }, Modifier.fillMaxWidth()) }

        item { Text("Custom labels", style = MaterialTheme.typography.titleMedium) }
        if (custom.isEmpty()) {
            item {
                Text(
                    "No custom labels yet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray)
            }
        } else {
            // Each label's text is its item key, so `customLabels()` must return distinct names,
            // since `LazyColumn` requires unique keys.
            items(custom, key = { it }) { lb ->
                Card(Modifier.fillMaxWidth()) {
                    // Setting `editLabel` to this name makes `LabelDialogs` show the edit dialog
                    // for it on the next recomposition.
                    Row(modifier = Modifier.clickable { editLabel = lb }
                        .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(lb, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        Text("Tap to edit", style = MaterialTheme.typography.labelSmall, color = Rose)
                    }
                }
            }
        }

        item {
            Spacer(Modifier.height(8.dp))
            Text(
                "Deleting a label keeps every entry that used it intact. In box " +
                    "filters it's grouped under Others → Labels.",
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray)
        }
    }

    // Called outside the `LazyColumn`, so a dialog appears whatever the scroll position.
    LabelDialogs(db, newLabelState, editLabelState, onChanged)
}

/** The new-label and edit-label dialogs, opened from the Labels screen and from Today's chips. */
@Composable
internal fun LabelDialogs(
    db: ExpenseDb,
    newLabelState: MutableState<Boolean>,
    editLabelState: MutableState<String?>,
    onChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    var newLabel by newLabelState
    var editLabel by editLabelState

    fun toast(msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

    // A false result from `addLabel` makes it show a toast instead of calling `onChanged`, and the
    // dialog closes either way.
    if (newLabel) {
        LabelDialog(current = null, onSave = { nm ->
            if (db.addLabel(nm)) onChanged() else toast("That label already exists")
            newLabel = false
        }, onDelete = null, onDismiss = { newLabel = false })
    }

    // Saving the same name skips `renameLabel` and still calls `onChanged`. For example, editing
    // "Gift" and saving "Gift" makes no database call. A rename the database refuses shows a toast
    // and skips `onChanged`. Delete always clears the dialog before `onChanged`.
    editLabel?.let { old ->
        LabelDialog(current = old, onSave = { nm ->
            if (nm != old && !db.renameLabel(old, nm)) toast("That name is already used") else onChanged()
            editLabel = null
        }, onDelete = {
            db.deleteLabel(old)
            editLabel = null; onChanged()
        }, onDismiss = { editLabel = null })
    }
}
