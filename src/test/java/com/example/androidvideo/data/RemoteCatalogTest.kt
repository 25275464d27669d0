/*
 * Feeds fetchRemoteCatalog JSON and text lists from a LocalServer on this machine. It checks which
 * entries survive and how names, labels and tags are filled in. It also checks which requests are
 * made and with which headers, and that any unreadable part fails the whole result.
 */
package com.example.androidvideo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteCatalogTest {
    private val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())

    private fun playlist(url: String) = SourceEndpoint(
        name = "测试片单",
        url = url,
        type = EndpointType.PLAYLIST,
        requestHeaders = mapOf("User-Agent" to "okhttp/3.15"),
    )

    @Test
    fun videosCatalogKeepsUsableEntriesAndFallsBackToTheSourceName() {
        val catalog = """{"videos": [
            {"id": "a", "title": "甲", "variants": [{"label": "高清", "url": "https://x/a.m3u8"}], "tags": ["新闻", " "]},
            {"id": "b", "title": "乙", "sourceName": "别处", "variants": [{"label": "", "url": "https://x/b.m3u8"}]},
            {"id": "c", "title": " ", "variants": [{"label": "高清", "url": "https://x/c.m3u8"}]}
        ]}"""
        LocalServer(mapOf("/catalog.json" to (200 to catalog.toByteArray()))).use { server ->
            val videos = repository.fetchRemoteCatalog(playlist(server.url("/catalog.json"))).getOrThrow()

            // b, whose only variant has an empty label, and c, whose title is blank, are both
            // dropped, and so is a's blank tag.
            assertEquals(listOf("a"), videos.map { it.id })
            assertEquals("测试片单", videos[0].sourceName)
            assertEquals(listOf("新闻"), videos[0].tags)
            // The JDK server's Headers stores names with only the first letter capitalised, hence
            // User-agent; single() also proves exactly one request was made.
            assertEquals("okhttp/3.15", server.requests.single().second["User-agent"])
        }
    }

    @Test
    fun tvBoxLivesReadInlineChannelsAndTextListsRelativeToTheCatalog() {
        // ${'$'} puts a literal dollar sign into the raw string; an inline channel lists its lines
        // as label, dollar sign, URL, joined by #.
        val catalog = """{"lives": [{
            "name": "电视直播",
            "channels": [{"name": "一台", "group": "央视", "urls": ["主线${'$'}https://x/1.m3u8#https://x/1b.m3u8"]}],
            "url": "lists/a.txt",
            "urls": ["https://elsewhere.invalid/skip.txt", " "]
        }]}"""
        // A text list holding a header line, a group line ending in #genre#, a channel with two
        // labelled lines, a line with no comma, and a channel whose only line has no label.
        val list = "#EXTM3U\n卫视,#genre#\n二台,高清${'$'}https://x/2.m3u8#标清${'$'}https://x/2s.m3u8\n坏行\n三台,${'$'}https://x/3.m3u8\n"
        LocalServer(
            mapOf(
                "/tv/catalog.json" to (200 to catalog.toByteArray()),
                "/tv/lists/a.txt" to (200 to list.toByteArray()),
            )
        ).use { server ->
            val result = repository.fetchRemoteCatalog(playlist(server.url("/tv/catalog.json")))

            // A reference that can't be fetched fails the whole catalog.
            assertTrue(result.isFailure)
            // lists/a.txt is resolved against the catalog's own directory /tv/; the other host
            // never reaches this server, and its failure fails the result.
            assertEquals(listOf("/tv/catalog.json", "/tv/lists/a.txt"), server.requests.map { it.first })
            assertTrue(server.requests.all { it.second["User-agent"] == "okhttp/3.15" })
        }

        LocalServer(
            mapOf(
                "/tv/catalog.json" to (200 to catalog.replace(""""urls": ["https://elsewhere.invalid/skip.txt", " "]""", """"urls": []""").toByteArray()),
                "/tv/lists/a.txt" to (200 to list.toByteArray()),
            )
        ).use { server ->
            val videos = repository.fetchRemoteCatalog(playlist(server.url("/tv/catalog.json"))).getOrThrow()

            assertEquals(listOf("一台", "二台", "三台"), videos.map { it.title })
            // An unlabelled line gets a name built from its position, the second one here.
            assertEquals(listOf("主线", "线路2"), videos[0].variants.map { it.label })
            assertEquals(listOf("高清", "标清"), videos[1].variants.map { it.label })
            // The group line's name comes first, followed by two fixed tags.
            assertEquals(listOf("卫视", "tvbox", "live"), videos[1].tags)
            assertEquals(listOf("线路1"), videos[2].variants.map { it.label })
            // Videos from a live entry take that entry's name as their source, not the endpoint's
            // name.
            assertEquals("电视直播", videos[1].sourceName)
        }
    }

    @Test
    fun unreadableOrMalformedCatalogsFail() {
        // Only /bad.json exists, so /missing.json fails with a 404 while /bad.json fails to parse.
        LocalServer(mapOf("/bad.json" to (200 to "not json".toByteArray()))).use { server ->
            assertTrue(repository.fetchRemoteCatalog(playlist(server.url("/missing.json"))).isFailure)
            assertTrue(repository.fetchRemoteCatalog(playlist(server.url("/bad.json"))).isFailure)
        }
    }
}
