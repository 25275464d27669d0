/*
 * Navigation route patterns; Player also builds concrete routes with videoId in the path and a
 * customUrl query argument.
 */
package com.example.androidvideo

import java.net.URLEncoder

sealed class AppDestination(val route: String) {
    data object Home : AppDestination("home")
    data object History : AppDestination("history")
    data object Settings : AppDestination("settings")
    data object Player : AppDestination("player/{videoId}?customUrl={customUrl}") {
        fun createRoute(videoId: String, customUrl: String? = null): String {
            // Null becomes an empty string, so the argument is always present, and encoding keeps
            // any '&' or '?' in the URL from splitting the route.
            val customArg = URLEncoder.encode(customUrl ?: "", "UTF-8")
            return "player/$videoId?customUrl=$customArg"
        }
    }
}
