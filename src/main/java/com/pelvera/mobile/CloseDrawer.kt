/*
 * Suspends until the navigation drawer has finished closing.
 */
package com.pelvera.mobile

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
