/*
 * Renders one media route as a picker row. The row shows a cast icon and the route name in
 * semibold, with an optional smaller description line below the name.
 */
package com.pelvera.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.mediarouter.media.MediaRouter

/**
 * Holds the route only to read its name and description while composing.
 */
internal class ChromecastRouteItem(private val route: MediaRouter.RouteInfo) {

    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // No content description is set, so the route name text is what accessibility services
            // read for the row.
            Icon(Icons.Rounded.Cast, contentDescription = null, tint = MaterialTheme.colorScheme.primary)

            Column {
                Text(
                    text = route.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The second line appears only when the description has visible text. For example,
                // null, "" and "  " all show just the name, and "Living room TV" shows as a second
                // line in the onSurfaceVariant colour.
                route.description
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
            }
        }
    }
}
