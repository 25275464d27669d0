/*
 * Builds the starting endpoint list: one enabled playlist read from a bundled asset URL, with a
 * fixed id that stays the same across calls.
 */
package com.example.androidvideo.data

fun defaultSourceEndpoints(): List<SourceEndpoint> = listOf(
    SourceEndpoint(
        id = "builtin-demo-playlist",
        name = "内置演示直播列表",
        url = "asset:///demo_catalog.json",
        type = EndpointType.PLAYLIST,
        enabled = true,
        notes = "应用内置的公开演示直播列表，可直接刷新体验。"
    )
)
