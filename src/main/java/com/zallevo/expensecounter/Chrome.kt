package com.zallevo.expensecounter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun appBackground(modifier: Modifier): Modifier =
    modifier.background(Brush.verticalGradient(listOf(Pal.Surface, Pal.Bg)))

/** The app's name, which opens the date picker, and the Labels and Backup actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(onTitleClick: () -> Unit, onLabels: () -> Unit, onBackup: () -> Unit) {
    TopAppBar(
        title = {
            Text(
                stringResource(R.string.app_name),
                Modifier.clickable(onClick = onTitleClick),
                style = TextStyle(fontFamily = SerifFont, fontSize = 22.sp, brush = goldBrush),
            )
        },
        actions = {
            TextButton(onLabels) { Text("Labels", color = Pal.GoldText) }
            TextButton(onBackup) { Text("Backup", color = Pal.GoldText) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

@Composable
fun GoldRule() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(goldBrush))
}

// Leading space in the navigation bar before the tabs.
@Composable
fun NavLeadingSpace() {
    Spacer(Modifier.width(8.dp))
}

/** A screen over the tabs with a back control; the system back closes it too. */
@Composable
fun SubScreen(onBack: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = onBack)
    Column {
        TextButton(onBack) { Text("‹ Back", color = Pal.GoldText) }
        content()
    }
}

/** Date picker offering today and earlier days; hands the picked day key to onPick. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PastDatePicker(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val today = Fmt.utcMillisOfDay(Fmt.dayKey(System.currentTimeMillis()))
    val state = rememberDatePickerState(
        initialSelectedDateMillis = today,
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= today
            override fun isSelectableYear(year: Int) = year <= Fmt.keyFromUtcMillis(today).take(4).toInt()
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ state.selectedDateMillis?.let { onPick(Fmt.keyFromUtcMillis(it)) } }) { Text("Open") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    ) { DatePicker(state) }
}
