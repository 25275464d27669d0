/*
 * The two network operations that playlist endpoints offer on the settings screen.
 */
package com.example.androidvideo.ui.settings

enum class RemoteAction {
    REFRESH,
    TEST_CONNECTION
}
