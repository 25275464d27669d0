/*
 * Sort choices: default order, or by title or source, ascending or descending.
 */
package com.example.androidvideo.data

enum class SortPreference {
    DEFAULT,
    TITLE_ASC,
    TITLE_DESC,
    SOURCE_ASC,
    SOURCE_DESC,
}
