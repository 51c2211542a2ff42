/*
 * Renders the insights screen with Jetpack Compose: the chosen period becomes a leading slice of
 * the day key, and the database returns per-category totals for that key. The same row list feeds
 * a summary header, a donut chart and one bar row per category. Rows are reloaded only when the
 * `version` argument or the period key changes, so callers bump `version` after edits to refresh
 * the screen. A row's position in the list picks its color in both the chart and the bar list, and
 * the first row's total sets the full bar width.
 */
package com.zallevo.expensecounter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are picked by row position through sliceColor, which wraps around, so a ninth category
 * reuses the first color.
 */
private val SliceColors = listOf(
    Pal.GoldHi, Pal.Gold, Color(0xFFB04C0E), Color(0xFFF2B48A),
    Pal.GoldLo, Color(0xFFC9A892), Color(0xFFAD3F0A), Pal.textDim,
)

/**
 * Insights: pick a period, see the total spent, a donut breakdown chart,
 * and a category detail list for the current period.
 */
@Composable
fun InsightsScreen(db: ExpenseDb, version: Int) {
    // 0 = Today, 1 = Month, 2 = Year
    var period by rememberSaveable { mutableIntStateOf(1) }

    // The period key is a prefix of this day key: the whole key for Today, the first seven
    // characters for Month and the first four for Year. A day key shorter than seven characters
    // would make substring throw.
    val today = Fmt.dayKey(System.currentTimeMillis())
    val periodKey = when (period) {
        0 -> today
        1 -> today.substring(0, 7)
        else -> today.substring(0, 4)
    }
    // Keyed on both values, so a changed `version` reloads the totals. Because the key is read
    // from the clock on each recomposition, a new period after the day rolls over also reloads
    // them.
    val rows = remember(version, periodKey) { db.categoryTotals(periodKey) }
    val total = rows.sumOf { it.totalPaise }
    val count = rows.sumOf { it.count }
    // The first row's total is the 100% width for every bar. The 1L fallback only applies when
    // there are no rows, and then no bars are drawn.
    val maxVal = rows.firstOrNull()?.totalPaise ?: 1L
    // Indexed by the same 0/1/2 period mapping as the key above.
    val periodTitle = listOf("Spent today", "Spent this month", "Spent this year")[period]

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Insights",
                style = TextStyle(fontFamily = SerifFont, fontSize = 26.sp, fontWeight = FontWeight.Medium, brush = goldBrush),
            )
        }
        item {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .glassTones(
                        Brush.linearGradient(listOf(Color(0x24F7C85B), Color(0x0AF7C85B), Color(0xFF0E1320))),
                        RoundedCornerShape(20.dp)
                    )
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SpacedLabel(periodTitle)
                Spacer(Modifier.height(4.dp))
                // StartEllipsis trims from the left, so the trailing digits of a long amount stay
                // visible.
                Text(
                    Fmt.rupees(total),
                    style = TextStyle(fontFamily = SerifFont, fontSize = 34.sp, brush = goldBrush),
                    maxLines = 1,
                    overflow = TextOverflow.StartEllipsis,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    Fmt.entriesLabel(count),
                    color = Color(0xFF8F99AA),
                    fontSize = 12.sp,
                )
            }
        }
        item {
            TabBar(
                listOf("Today", "Month", "Year"),
                selected = period,
                onSelect = { period = it },
            )
        }
        // The donut is left out when there are no rows, so DonutCard never receives an empty list.
        if (rows.isNotEmpty()) {
            item {
                DonutCard(rows, total)
            }
        }
        item {
            SpacedLabel("Category detail", modifier = Modifier.padding(top = 2.dp, start = 2.dp, bottom = 2.dp))
        }
        if (rows.isEmpty()) {
            item { EmptyPanel("No spending recorded yet.") }
        } else {
            // Item keys are category names, and LazyColumn rejects duplicate keys, so names must
            // be unique within a period. indexOf gives the same index the donut uses, which keeps
            // each bar's dot color in step with its slice.
            items(rows, key = { it.name }) { r ->
                LabelBar(r, total, maxVal, sliceColor(rows.indexOf(r)))
            }
        }
    }
}


/** Thin gold bar row for one category with percentage and amount. */
@Composable
private fun LabelBar(r: CategoryTotal, total: Long, maxVal: Long, dot: Color) {
    // The bar is scaled against the largest row, not the total: 250 against a max of 1000 gives
    // 0.25 of the width. A very small share is raised to 0.03 so a sliver still shows.
    val frac = (r.totalPaise.toFloat() / maxVal).coerceIn(0.03f, 1f)
    // Rounded share of the period total: 333 of 1000 gives 33.3, shown as 33. A zero total shows 0
    // instead of dividing by zero.
    val pct = if (total > 0) Math.round(r.totalPaise * 100.0 / total).toInt() else 0
    Column(
        modifier = Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(10.dp))
            Text(r.name, color = Pal.textMain, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text(
                Fmt.rupees(r.totalPaise),
                style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium, brush = goldBrush),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier.fillMaxWidth().height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Pal.line),
        ) {
            // The gold fill covers `frac` of the grey track drawn by the outer Box.
            Box(
                modifier = Modifier.fillMaxWidth(frac).height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(goldBrush).background(sheen),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "$pct%  ·  ${Fmt.entriesLabel(r.count)}",
            color = Pal.textDim,
            fontSize = 12.sp,
        )
    }
}

/** Eight slice colors for the donut chart, cycling. */
private fun sliceColor(i: Int) = SliceColors[i % SliceColors.size]

/** Donut chart card with colored slices and the total label in the center. */
@Composable
private fun DonutCard(rows: List<CategoryTotal>, total: Long) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(20.dp))
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(200.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(200.dp)) {
                // A Stroke is centered on the arc's path. Insetting by half the stroke and
                // shrinking the arc box by one full stroke keeps the ring inside the 200dp canvas.
                val stroke = 26.dp.toPx()
                val inset = stroke / 2f
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // -90 degrees is twelve o'clock, and positive sweeps run clockwise from there.
                var start = -90f
                // A 2-degree gap separates slices only when there are at least two, so a single
                // category draws a closed ring.
                val gap = if (rows.size > 1) 2f else 0f
                rows.forEachIndexed { i, r ->
                    val sweep = if (total > 0) r.totalPaise * 360f / total else 0f
                    drawArc(
                        color = sliceColor(i),
                        startAngle = start,
                        sweepAngle = (sweep - gap).coerceAtLeast(0.5f),
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(stroke),
                    )
                    // The start moves by the full sweep, not the drawn one, so the gaps never add
                    // up to a drift and the last slice ends back at twelve o'clock.
                    start += sweep
                }
            }
            // This label sits inside the ring because the enclosing Box centers it over the
            // canvas.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SpacedLabel("Total")
                Spacer(Modifier.height(2.dp))
                Text(
                    Fmt.rupees(total),
                    color = Pal.textMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Light,
                    maxLines = 1,
                )
            }
        }
    }
}
