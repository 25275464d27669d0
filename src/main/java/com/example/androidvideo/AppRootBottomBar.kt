/*
 * Draws the app's bottom navigation bar with one item for each of three destinations. The
 * highlighted item is the one whose route equals the route of the current back-stack entry, and a
 * tap navigates to that item's route.
 */
package com.example.androidvideo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * The three top-level destinations; each opens at its own screen, above Home on the back stack.
 */
@Composable
fun AppRootBottomBar(navController: NavController) {
    // Read as state, so the bar recomposes and moves its highlight whenever the back stack
    // changes.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    NavigationBar {
        listOf(
            Triple(AppDestination.Home, "首页", Icons.Filled.Home),
            Triple(AppDestination.History, "历史", Icons.Filled.History),
            Triple(AppDestination.Settings, "设置", Icons.Filled.Settings),
        ).forEach { (destination, label, icon) ->
            NavigationBarItem(
                selected = currentRoute == destination.route,
                onClick = {
                    navController.navigate(destination.route) {
                        // Pops back to the graph's start destination but keeps it, so switching
                        // between tabs does not pile up entries.
                        popUpTo(navController.graph.findStartDestination().id)
                        // Tapping the item that is already on top does not push a second copy of
                        // it.
                        launchSingleTop = true
                    }
                },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
