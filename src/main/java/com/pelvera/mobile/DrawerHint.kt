/*
 * Shows the hint line in the drawer's history list.
 */
package com.pelvera.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DrawerHint(drawerSearch: MutableState<String>) {
    // A query made only of spaces trims to empty. It then shows the no-history text instead of the
    // not-found text.
    val q = drawerSearch.value.trim()
    Text(
        text = if (q.isEmpty()) {
            stringResource(R.string.drawer_no_history)
        } else {
            stringResource(R.string.drawer_not_found)
        },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
