/*
 * Checks how VideoCatalogRepository stores playback history and source endpoints, reading each
 * back through its flow. Each test first empties the preferences store, so nothing carries over
 * from one test to the next.
 */
package com.example.androidvideo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.clearAppData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogStoreTest {
    private val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())

    @Before
    fun clean() {
        clearAppData()
    }

    /**
     * Plays differ only in URL, line label and time, and the time doubles as the expected order.
     */
    private fun play(url: String, label: String, at: Long) =
        PlaybackHistoryEntry(title = "t", sourceName = "s", variantLabel = label, streamUrl = url, playedAt = at, isCustomInput = false)

    /**
     * Runs twenty-two plays, then two more of URL 5: one with the same label at 30 and one with
     * another label at 31. Whether or not the play at 30 replaces the earlier one, the newest
     * twenty run 31, 30, 22 and downward, leaving out plays 1 to 3.
     */
    @Test
    fun historyKeepsOneEntryPerLineNewestFirstAndAtMostTwenty() = runBlocking {
        (1L..22L).forEach { repository.addPlaybackHistory(play("https://x/$it.mp4", "L", it)) }
        repository.addPlaybackHistory(play("https://x/5.mp4", "L", 30))
        repository.addPlaybackHistory(play("https://x/5.mp4", "other", 31))

        val history = repository.playbackHistory.first()
        assertEquals(20, history.size)
        // The same URL under another label is kept as its own entry, ahead of the earlier label.
        assertEquals(listOf("other", "L"), history.take(2).map { it.variantLabel })
        assertEquals(listOf(31L, 30L, 22L), history.take(3).map { it.playedAt })
        assertFalse(history.any { it.playedAt <= 3L })
    }

    @Test
    fun sourcesFallBackToTheDefaultsOnceClearedAndKeepTheirFlags() = runBlocking {
        repository.addOrReplaceSourceEndpoint(SourceEndpoint(id = "b", name = "b", url = "https://b", enabled = false))
        repository.addOrReplaceSourceEndpoint(SourceEndpoint(id = "a", name = "A", url = "https://a", requestHeaders = mapOf("Referer" to "https://r")))
        // a comes back ahead of b even though it was added second, and both the flags and the
        // headers survive storage.
        assertEquals(
            listOf(Triple("a", true, mapOf("Referer" to "https://r")), Triple("b", false, emptyMap<String, String>())),
            repository.sourceEndpoints.first().map { Triple(it.id, it.enabled, it.requestHeaders) },
        )

        repository.clearSourceEndpoints()
        // Clearing does not leave the list empty: reading it back gives defaultSourceEndpoints().
        assertEquals(defaultSourceEndpoints(), repository.sourceEndpoints.first())
    }
}
