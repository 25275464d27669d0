package com.example.androidvideo

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.androidvideo.data.videoPreferencesDataStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowSystemClock

/**
 * The rule type that createAndroidComposeRule<MainActivity>() returns, so these helpers can extend
 * it.
 */
internal typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The stored sources, sort choice and history live in one DataStore shared by the whole run. */
internal fun clearAppData(): Unit = runBlocking {
    // Removes every key, so each test starts from the defaults whatever an earlier test stored.
    ApplicationProvider.getApplicationContext<Context>().videoPreferencesDataStore.edit { it.clear() }
}

/** Every text on screen, in layout order. */
internal fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::collect)
    // The unmerged tree lists texts inside merged nodes such as buttons one by one. Each parent
    // comes before its children.
    return collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * Waits for a text; with advanceClock, Robolectric's clock moves on meanwhile, so that the
 * player's delayed work and retries come due.
 */
internal fun MainRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000, advanceClock: Boolean = false) {
    waitUntil(timeoutMillis) {
        // Each poll moves the clock 50 ms, so how much simulated time passes depends on how often
        // waitUntil polls, not on timeoutMillis.
        if (advanceClock) ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * An HTTP server on this machine: each path answers with its status and body; every request's
 * path and headers are kept.
 */
internal class LocalServer(private val routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    /**
     * The handler thread appends while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /**
     * Port 0 lets the system pick a free port, and url() reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // HttpServer normalises header names (e.g. "User-agent"). Repeated values are joined
            // with commas.
            requests += path to exchange.requestHeaders.mapValues { it.value.joinToString(",") }
            // Unknown paths answer 404 with the body "not found".
            val (status, body) = routes[path] ?: (404 to "not found".toByteArray())
            // The length must be sent before the body. A length of 0 makes HttpServer send a
            // chunked reply.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
