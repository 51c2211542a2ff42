/*
 * Runs the expense app: the activity opens the database once, wraps the UI in a dark Material
 * theme and starts a backup on a new thread each time it stops. AppRoot keeps all navigation in
 * Compose state (a tab index, an open day, a sub-screen key and a date-picker flag) and picks one
 * screen from them on every recomposition. Each screen gets the same db and a version counter, and
 * editing screens get a callback that bumps version after a change.
 */
package com.zallevo.expensecounter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.zallevo.expensecounter.ui.Fuchsia

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any UI exists, and onStop only follows onCreate, so it is set by
     * the time onStop reads it.
     */
    private lateinit var db: ExpenseDb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before setContent so AppRoot is handed an initialized instance.
        db = ExpenseDb(this)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Pal.Gold,
                    background = Pal.Bg,
                    surface = Pal.Surface,
                    onSurface = Pal.textMain,
                ),
            ) { Surface(color = Pal.Bg, contentColor = Pal.textMain) { AppRoot(db) } }
        }
    }

    // The folder backup is written when the app leaves the screen; runIfNeeded skips unchanged data.
    override fun onStop() {
        super.onStop()
        // The application context, not the activity, is what gets passed to the backup thread.
        val app = applicationContext
        // A new thread on each stop keeps the file work off the main thread.
        Thread { BackupManager.runIfNeeded(app, db) }.start()
    }
}

@Composable
private fun AppRoot(db: ExpenseDb) {
    // Kept with remember, not rememberSaveable, so it restarts at 0 after the activity is
    // recreated, unlike tab and openDay.
    var version by remember { mutableIntStateOf(0) } // bumps whenever data changes
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0 Today · 1 History · 2 Insights
    // ISO date of the day shown inside History; it is read only while tab is 1.
    var openDay by rememberSaveable { mutableStateOf<String?>(null) }
    var sub by rememberSaveable { mutableStateOf<String?>(null) } // null · "labels" · "backup"
    // Not saveable, so an open date picker is closed after recreation.
    var picking by remember { mutableStateOf(false) }
    // Passed to screens that edit data; incrementing version changes an argument of every screen,
    // so they recompose.
    val changed: () -> Unit = { version++ }

    if (picking) {
        // A pick clears any sub-screen and lands on History with that day open, e.g. choosing a
        // date from the Labels screen shows that day's detail.
        PastDatePicker(
            onPick = { iso -> picking = false; sub = null; tab = 1; openDay = iso },
            onDismiss = { picking = false },
        )
    }

    Box(appBackground(Modifier.fillMaxSize())) {
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            AppTopBar(
                onTitleClick = { picking = true },
                onLabels = { sub = "labels" },
                onBackup = { sub = "backup" },
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .background(Color(0xCC0B0B0D))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0x24FFFFFF),
                                Color(0x08FFFFFF),
                            )
                        )
                    )
            ) {
            GoldRule()
            NavigationBar(containerColor = Color.Transparent) {
                // Hide the tab bar only on the deep Labels / Backup screens —
                // History AND the in-History Day view keep the tabs visible.
                if (sub !in listOf("labels", "backup")) {
                    NavLeadingSpace()
                    // The index i is the same tab value the when below tests (0, 1, 2), so
                    // reordering this list changes which screen each item opens; clicking also
                    // clears sub and openDay, so tapping History while a day is open returns to
                    // the list.
                    listOf("Today" to "◎", "History" to "≣", "Insights" to "◈").forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { sub = null; openDay = null; tab = i },
                            icon = { Text(icon, fontSize = 17.sp, color = if (tab == i) Fuchsia else Pal.textDim, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))) },
                            label = { Text(label, fontSize = 9.sp, color = if (tab == i) Fuchsia else Pal.textDim) },
                            colors = NavigationBarItemDefaults.colors(
                                indicatorColor = Pal.Surface2,
                                selectedIconColor = Fuchsia,
                                selectedTextColor = Fuchsia,
                            ),
                        )
                    }
                }
            }
            } // end chrome column
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize().imePadding()) {
        // Copied to a local because the delegated openDay cannot be smart-cast to non-null for
        // DayDetailScreen.
        val day = openDay
        // Order matters: sub is tested first so Labels or Backup cover any tab, and the open-day
        // case comes before the plain History list.
        when {
            sub == "backup" -> SubScreen({ sub = null }) { BackupContent(db, changed, version) }
            sub == "labels" -> SubScreen({ sub = null }) { LabelsScreen(db, version, changed) }
            tab == 0 -> TodayScreen(db, version, changed)
            // The back callback clears openDay, which brings back HistoryScreen, whose item
            // callback sets it again.
            tab == 1 && day != null -> DayDetailScreen(db, day, version, changed, { openDay = null })
            tab == 1 -> HistoryScreen(db, version) { openDay = it }
            else -> InsightsScreen(db, version)
        }
        } // end padded content
    }
    } // end gradient Box
}
