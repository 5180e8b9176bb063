/*
 * Draws the app's small glyphs on Compose canvases: a success check, a contactless signal, pulse
 * rings, a QR code, a spinner and a circular badge. All but QrCodeView take their colors from
 * StockTapTheme. The canvas glyphs size their shapes from the canvas's shorter side and centre
 * them, so non-square sizes stay centred. The looping glyphs read a phase from a remembered
 * infinite transition inside the draw block, so each frame redraws. SuccessCheck instead runs two
 * one-shot Animatables from effects. QrCodeView caches the encoded matrix per text and paints one
 * square per dark module.
 */
package com.ixverix.stocktapandroid.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.core.util.QrCode
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme
import kotlinx.coroutines.delay

/** Animated success check — spring scale + stroke-draw. */
@Composable
fun SuccessCheck(size: Dp, modifier: Modifier = Modifier, animate: Boolean = true) {
    val colors = StockTapTheme.colors
    // With animate false, both values start at 1, so the check shows fully drawn at full size.
    // remember has no key, so changing animate later does not reset these starting values.
    val draw = remember { Animatable(if (animate) 0f else 1f) }
    val scale = remember { Animatable(if (animate) 0.6f else 1f) }
    // Scale and stroke use separate effects so they run at the same time. Both restart only when
    // animate changes.
    LaunchedEffect(animate) {
        if (animate) {
            // A damping ratio below 1 lets the spring overshoot, so the disc briefly grows past
            // full size before settling at 1.
            scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 380f))
        }
    }
    LaunchedEffect(animate) {
        if (animate) {
            // Holding back the stroke for 120 ms lets the disc start growing before the check
            // begins to draw.
            delay(120)
            draw.animateTo(1f, tween(420))
        }
    }
    // One PathMeasure is kept across frames and re-pointed at the freshly built path on every
    // draw.
    val measure = remember { PathMeasure() }
    Canvas(modifier.size(size)) {
        // The disc and check coordinates both scale with s. For example, a 48 px canvas at scale
        // 0.6 gives s = 28.8 and a 14.4 px radius.
        val s = this.size.minDimension * scale.value
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        drawCircle(colors.accent, radius = s / 2f, center = center)

        val check = Path().apply {
            moveTo(center.x - s * 0.22f, center.y + s * 0.02f)
            lineTo(center.x - s * 0.06f, center.y + s * 0.18f)
            lineTo(center.x + s * 0.25f, center.y - s * 0.16f)
        }
        measure.setPath(check, false)
        val partial = Path()
        // This copies the first draw-fraction of the whole two-leg length into partial. At draw
        // 0.5, the tip stops halfway along the combined length, wherever that falls.
        measure.getSegment(0f, measure.length * draw.value, partial, true)
        drawPath(
            partial,
            Color.White,
            style = Stroke(width = s * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Contactless / signal glyph — radiating arcs over a phone. */
@Composable
fun ContactlessGlyph(size: Dp, modifier: Modifier = Modifier, active: Boolean = true) {
    val colors = StockTapTheme.colors
    // phase runs from 0 to 1 every 1600 ms, then jumps back to 0.
    val infinite = rememberInfiniteTransition(label = "contactless")
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    // The canvas paints the halo and arcs behind, and the Box centres the phone tile on top.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val s = this.size.minDimension
            val center = Offset(this.size.width / 2f, this.size.height / 2f)
            // halo
            drawCircle(colors.accentTint, radius = s / 2f, center = center)
            drawCircle(colors.accent.copy(alpha = 0.25f), radius = s / 2f, center = center, style = Stroke(1.dp.toPx()))
            // arcs
            for (i in 0 until 3) {
                // Each arc is offset by a third of a cycle. For example, at phase 0.8, arc 1 gets
                // t = (0.8 + 0.333) % 1 ≈ 0.133.
                val t = (phase + i / 3f) % 1f
                // When inactive, every arc keeps a fixed alpha of 0.35 and, below, a fixed radius,
                // so the arcs look static.
                val alpha = if (active) (1f - t) * 0.9f else 0.35f
                // The base radii are 0.34, 0.56 and 0.78 of the half-size. While active, each
                // grows from 92% to 100% as t rises, e.g. arc 0 with s = 100 goes from 15.6 to 17.
                val r = (s / 2f) * (0.34f + (i * 0.22f)) * (if (active) 0.92f + 0.08f * t else 1f)
                val rect = androidx.compose.ui.geometry.Rect(
                    offset = center - Offset(r, r),
                    size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
                )
                // A start of -40° and a sweep of 80° centre the arc on 0°, the right-hand side.
                // The topLeft shift of 8% of s pushes the arcs rightward of the phone.
                drawArc(
                    color = colors.accent.copy(alpha = alpha),
                    startAngle = -40f,
                    sweepAngle = 80f,
                    useCenter = false,
                    topLeft = rect.topLeft + Offset((s / 2f) * 0.16f, 0f),
                    size = rect.size,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
        // phone glyph
        Box(
            modifier = Modifier
                .size(size * 0.42f)
                .clip(RoundedCornerShape(size * 0.08f))
                .background(colors.primaryControl)
                .padding(size * 0.06f),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Smartphone,
                contentDescription = null,
                modifier = Modifier.size(size * 0.28f),
                tint = colors.onPrimaryControl,
            )
        }
    }
}

/** Expanding pulse rings. */
@Composable
fun PulseRings(size: Dp, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    val infinite = rememberInfiniteTransition(label = "rings")
    val t by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
        label = "ringPhase",
    )
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        for (i in 0 until 3) {
            // The same third-of-a-cycle stagger applies here. At p = 0 a ring is 45% of the size
            // at alpha 0.35, and by p = 1 it fills the canvas at alpha 0.
            val p = (t + i / 3f) % 1f
            val alpha = (1f - p) * 0.35f
            val r = s * (0.45f + 0.55f * p) / 2f
            drawCircle(
                colors.accent.copy(alpha = alpha),
                radius = r,
                center = center,
                style = Stroke(1.5.dp.toPx()),
            )
        }
    }
}

/** On-device QR code renderer. */
@Composable
fun QrCodeView(
    text: String,
    size: Dp,
    modifier: Modifier = Modifier,
    dark: Color = Color(0xFF111827),
) {
    // Encoding reruns only when text changes. A null result leaves the canvas blank through the
    // early return below.
    val matrix = remember(text) { QrCode.encode(text) }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 24 dp removes the 12 dp padding on each side.
        Canvas(Modifier.size(size - 24.dp)) {
            val m = matrix ?: return@Canvas
            // The cell size comes from the shorter side divided by the module count. For example,
            // 200 px and 25 modules give 8 px cells.
            val cell = minOf(this.size.width, this.size.height) / m.size
            for (y in 0 until m.size) for (x in 0 until m.size) {
                if (m.get(x, y)) {
                    // The extra 0.5 px on each square overlaps neighbours, hiding hairline seams
                    // when cell is fractional.
                    drawRect(
                        dark,
                        topLeft = Offset(x * cell, y * cell),
                        size = androidx.compose.ui.geometry.Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

/** Circular spinner: a rotating accent arc over a tinted disc. */
@Composable
fun ProgressRing(size: Dp, modifier: Modifier = Modifier) {
    val colors = StockTapTheme.colors
    val infinite = rememberInfiniteTransition(label = "ring")
    // The arc's start angle sweeps a full turn every 1100 ms, then restarts at 0.
    val rot by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "rotation",
    )
    Canvas(modifier.size(size)) {
        val stroke = 4.dp.toPx()
        // A stroke is centred on its path, so insetting by a full stroke width leaves half a
        // stroke of tint between the arc and the disc edge.
        val r = (this.size.minDimension / 2f) - stroke
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        drawCircle(colors.accentTint, radius = this.size.minDimension / 2f, center = center)
        // The 270° sweep leaves a 90° gap, and that gap rotates with rot.
        drawArc(
            color = colors.accent,
            startAngle = rot,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = Offset(center.x - r, center.y - r),
            size = androidx.compose.ui.geometry.Size(r * 2f, r * 2f),
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

/** Filled circular icon badge. */
@Composable
fun IconBadge(
    size: Dp,
    modifier: Modifier = Modifier,
    background: Color? = null,
    content: @Composable () -> Unit,
) {
    val colors = StockTapTheme.colors
    // A null background falls back to accentTint. Clipping before the background makes the fill
    // circular and also clips content to the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(background ?: colors.accentTint),
        contentAlignment = Alignment.Center,
    ) { content() }
}
