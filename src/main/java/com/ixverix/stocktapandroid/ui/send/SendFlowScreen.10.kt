package com.ixverix.stocktapandroid.ui.send

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.stocktapandroid.model.UserPreview
import com.ixverix.stocktapandroid.ui.components.StCard
import com.ixverix.stocktapandroid.ui.components.StockTapAvatar
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

// Card showing the avatar, name and handle of the recipient.
@Composable
private fun RecipientCard(user: UserPreview) {
    val colors = StockTapTheme.colors
    StCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockTapAvatar(preview = user, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text column take all width left after the avatar and spacer, so
            // a long name or handle wraps or clips inside the card instead of pushing the row
            // wider.
            Column(modifier = Modifier.weight(1f)) {
                // The caption labels the card as the recipient.
                Text("To", color = colors.inkTertiary, style = STType.caption)
                Text(user.displayName, color = colors.ink, style = STType.subheadlineSemibold)
                // The handle is drawn in the accent colour, while the name uses ink, to set it
                // apart from the name above it.
                Text(user.handle, color = colors.accent, style = STType.footnote)
            }
        }
    }
}
