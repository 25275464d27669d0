/*
 * Builds the app's root UI: one catalog view model is obtained here, its state is collected with
 * lifecycle awareness, and both are handed to the destinations of a navigation host inside a
 * scaffold with a bottom bar. A settings view model wraps the same catalog view model, so settings
 * changes and screen data go through one catalog. A launched effect asks the catalog to refresh
 * from remote whenever its source endpoints change.
 */
package com.example.androidvideo

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.androidvideo.data.VideoCatalogState
import com.example.androidvideo.data.VideoCatalogViewModel
import com.example.androidvideo.ui.home.HistoryRoute
import com.example.androidvideo.ui.home.HomeRoute
import com.example.androidvideo.ui.player.PlayerScreen
import com.example.androidvideo.ui.settings.SettingsScreen
import com.example.androidvideo.ui.settings.SettingsViewModel

@Composable
fun AppRoot() {
    val navController = rememberNavController()
    // viewModel() returns the same instance for the current owner across recompositions, so Home,
    // History, Player and Settings all read and write one catalog.
    val catalogViewModel: VideoCatalogViewModel = viewModel()
    val catalogState by catalogViewModel.uiState.collectAsStateWithLifecycle()
    // Created directly rather than through viewModel(), so it is kept only by remember and is
    // rebuilt if the catalog view model instance changes.
    val settingsViewModel = remember(catalogViewModel) {
        SettingsViewModel(catalogViewModel = catalogViewModel)
    }

    // Keyed on the endpoint list, so loading reruns only when sourceEndpoints changes, not on
    // every catalog state update.
    LaunchedEffect(catalogState.sourceEndpoints) {
        // Receives the state snapshot that is current when the effect starts; later updates with
        // the same endpoints do not restart it.
        loadSourceEndpoints(catalogViewModel, catalogState)
    }

    // The scaffold's inner padding is passed to every destination so their content is not drawn
    // under the bottom bar.
    Scaffold(
        bottomBar = { AppRootBottomBar(navController = navController) }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = AppDestination.Home.route
        ) {
            composable(AppDestination.Home.route) {
                HomeRoute(
                    innerPadding = innerPadding,
                    navController = navController,
                    catalogState = catalogState,
                    catalogViewModel = catalogViewModel
                )
            }
            composable(AppDestination.History.route) {
                HistoryRoute(
                    innerPadding = innerPadding,
                    catalogState = catalogState,
                    navController = navController
                )
            }
            // videoId is a required string; customUrl is optional and is null when the route
            // leaves it out.
            composable(
                route = AppDestination.Player.route,
                arguments = listOf(
                    navArgument("videoId") { type = NavType.StringType },
                    navArgument("customUrl") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                )
            ) { entry ->
                val videoId = entry.arguments?.getString("videoId").orEmpty()
                // A blank custom URL is treated as absent
                val customUrl = entry.arguments?.getString("customUrl").orEmpty().ifBlank { null }
                PlayerScreen(
                    video = catalogState.allVideos.firstOrNull { it.id == videoId },
                    initialCustomUrl = customUrl,
                    playbackHistory = catalogState.playbackHistory,
                    contentPadding = innerPadding,
                    onSaveHistory = catalogViewModel::addPlaybackHistory,
                    onBack = { navController.popBackStack() }
                )
            }
            composable(AppDestination.Settings.route) {
                SettingsScreen(
                    contentPadding = innerPadding,
                    viewModel = settingsViewModel,
                    onBack = { navController.popBackStack() }
                )
            }
        }
    }
}

/**
 * Loads the remote catalog from the first enabled playlist source. The list is empty only before
 * the repository's first emission (it falls back to the defaults), so nothing is loaded then.
 */
private fun loadSourceEndpoints(catalogViewModel: VideoCatalogViewModel, catalogState: VideoCatalogState) {
    if (catalogState.sourceEndpoints.isNotEmpty()) {
        catalogViewModel.refreshRemoteCatalog()
    }
}
