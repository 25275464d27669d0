/*
 * Sort orders for the home catalog, each carrying its display label.
 */
package com.example.androidvideo.ui.home

enum class HomeSortOption(val label: String) {
    TitleAsc("标题 A-Z"),
    TitleDesc("标题 Z-A"),
    SourceAsc("来源 A-Z"),
}
