/*
 * Catalog source: either a remote URL or a named asset file.
 */
package com.example.androidvideo.data

sealed interface CatalogLocation {
    data class Remote(val url: String) : CatalogLocation
    data class Asset(val fileName: String) : CatalogLocation
}
