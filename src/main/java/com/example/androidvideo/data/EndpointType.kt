/*
 * Kinds of source endpoint: a single direct link or a playlist.
 */
package com.example.androidvideo.data

enum class EndpointType {
    DIRECT_LINK,
    PLAYLIST,
}
