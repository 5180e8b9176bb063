package com.ixverix.stocktapandroid.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

/**
 * Polyline through [values] spread evenly across [size]; [low]..[high] maps bottom to top. A flat
 * series (high == low) draws along the middle.
 */
private fun linePath(values: List<Float>, size: Size, low: Float, high: Float): Path = Path().apply {
    val span = high - low
    val step = if (values.size > 1) size.width / (values.size - 1) else 0f
    values.forEachIndexed { i, v ->
        val y = if (span == 0f) size.height / 2f else size.height * (1f - (v - low) / span)
        if (i == 0) moveTo(0f, y) else lineTo(i * step, y)
    }
}

/** Small trend line for list rows: accent when [positive], danger otherwise. */
@Composable
fun SparklineView(values: List<Float>, positive: Boolean, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    Canvas(modifier) {
        if (values.size < 2) return@Canvas
        drawPath(
            linePath(values, size, values.min(), values.max()),
            if (positive) colors.accent else colors.danger,
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * Price line with a soft fill below it and, when [referenceLine] is set (the previous close), a
 * dashed baseline. The vertical range covers the reference too, so the baseline is always on the
 * chart.
 */
@Composable
fun PriceChart(values: List<Float>, referenceLine: Float?, positive: Boolean, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    val line = if (positive) colors.accent else colors.danger
    Canvas(modifier) {
        if (values.size < 2) return@Canvas
        val low = minOf(values.min(), referenceLine ?: values.min())
        val high = maxOf(values.max(), referenceLine ?: values.max())
        // A small margin keeps the stroke inside the canvas at the extremes.
        val pad = 4.dp.toPx()
        val inner = Size(size.width, size.height - pad * 2)
        val path = linePath(values, inner, low, high).apply { translate(Offset(0f, pad)) }
        val fill = Path().apply {
            addPath(path)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(fill, Brush.verticalGradient(listOf(line.copy(alpha = 0.18f), Color.Transparent)))
        if (referenceLine != null) {
            val y = pad + if (high == low) inner.height / 2f else inner.height * (1f - (referenceLine - low) / (high - low))
            drawLine(
                colors.inkTertiary,
                Offset(0f, y),
                Offset(size.width, y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
        }
        drawPath(path, line, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
