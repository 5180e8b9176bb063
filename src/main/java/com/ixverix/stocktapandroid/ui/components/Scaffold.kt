package com.ixverix.stocktapandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.ixverix.stocktapandroid.StockTapApplication
import com.ixverix.stocktapandroid.di.AppGraph
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

// --- app graph ----------------------------------------------------------------

/** The application's composition root, reached from the current context. */
@Composable
fun rememberAppGraph(): AppGraph = StockTapApplication.graph(LocalContext.current)

/** A ViewModel scoped to the nearest owner, built once from the app graph by [factory]. */
@Composable
inline fun <reified T : ViewModel> graphViewModel(crossinline factory: (AppGraph) -> T): T {
    val graph = rememberAppGraph()
    return viewModel(factory = viewModelFactory { initializer { factory(graph) } })
}

// --- screen frame -------------------------------------------------------------

/**
 * Canvas-coloured screen with optional top and bottom bars. [content] receives the modifier that
 * fills the space left between the bars.
 */
@Composable
fun ScreenScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (Modifier) -> Unit,
) {
    val colors = StockTapTheme.colors
    Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        containerColor = colors.canvas,
        contentColor = colors.ink,
    ) { inner -> content(Modifier.fillMaxSize().padding(inner)) }
}

/** Title bar: back or close at the leading edge, title with optional subtitle, trailing slot. */
@Composable
fun StockTapTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = StockTapTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.canvas)
            .statusBarsPadding()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            CircleIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
            Spacer(Modifier.width(12.dp))
        } else if (onClose != null) {
            CircleIconButton(Icons.Rounded.Close, "Close", onClose)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = STType.headline, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, style = STType.footnote, color = colors.inkSecondary, maxLines = 1)
            }
        }
        trailing?.invoke()
    }
}

/** Pinned action area under the content; children stack in a column. */
@Composable
fun BottomActionBar(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = StockTapTheme.colors
    Column(modifier.fillMaxWidth().background(colors.canvas).navigationBarsPadding()) {
        HairlineDivider()
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), content = content)
    }
}

/** Round icon-only button on the muted surface. */
@Composable
fun CircleIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) {
    val colors = StockTapTheme.colors
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(colors.surfaceMuted)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = colors.ink, modifier = Modifier.size(18.dp))
    }
}
