package com.ixverix.stocktapandroid

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub
import stubs.HttpStub
import stubs.KeyStoreStub
import stubs.SignInStub

/**
 * The host's part, for the tests and the start: the stand-ins of stubs/ on loopback with the app's settings pointed at
 * them, MainActivity under Robolectric, and the browser's part of sign-in.
 */
object StandIns {
    private val projectId = System.getProperty("EXPO_PUBLIC_PROJECT_ID") ?: "stocktap-dev"
    /**
     * Lazy, so nothing starts when -Dservers names another start's servers.
     */
    val signIn by lazy { SignInStub(projectId = projectId) }
    val backend by lazy { BackendStub(signIn) }
    /** Backend URL, sign-in URL and app key: another start's (`-Dservers=` as it printed them), else this JVM's own stand-ins'. */
    val servers: String = System.getProperty("servers").orEmpty().ifBlank { "${backend.baseUrl},${signIn.baseUrl},${signIn.appKey}" }
    private var users = 0

    /**
     * This must run before the application is created, because it sets the settings the app reads.
     * StandInsPlugin and Phone read servers only to trigger it.
     */
    init {
        // Needs at least three comma-separated parts, or the destructuring throws; any further
        // parts are ignored.
        val (backendUrl, signInUrl, appKey) = servers.split(',')
        System.setProperty("EXPO_PUBLIC_RORK_FUNCTIONS_URL", backendUrl)
        System.setProperty("EXPO_PUBLIC_RORK_AUTH_URL", signInUrl)
        System.setProperty("EXPO_PUBLIC_RORK_APP_KEY", appKey)
        System.setProperty("EXPO_PUBLIC_PROJECT_ID", projectId)
        KeyStoreStub.install()
        HttpStub.install()
    }

    /** A username no one has taken yet in this run. */
    @Synchronized fun newUser(prefix: String = "user") = "$prefix${++users}"
}

/**
 * The Compose rule for a [Phone]: the screens' coroutines (LaunchedEffect, rememberCoroutineScope) resume on the main
 * thread after network calls, as on a phone.
 */
@OptIn(ExperimentalTestApi::class)
fun phoneRule() = createEmptyComposeRule(Dispatchers.Main)

/** One phone running the app. */
class Phone(private val rule: ComposeTestRule, intent: Intent? = null) {
    // Reading servers makes sure the settings exist before the activity is built.
    init { StandIns.servers; KeyStoreStub.clear() }
    // Replaced by restart(), so callers must read it again rather than keep the old one.
    var controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        private set
    val activity: MainActivity get() = controller.get()

    /** The app's process ends and starts again on this phone: a new graph over the same stored data, then a new MainActivity. */
    fun restart() {
        // The old activity is torn down and its queued work drained before the application's
        // onCreate builds a new graph over the stored data.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        (RuntimeEnvironment.getApplication() as StockTapApplication).onCreate()
        // The first intent is not passed again, so a restart starts plainly.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A link opened from outside the app (browser, QR code, NFC tag). */
    fun open(url: String) {
        // Delivered to the running activity, as a tapped link would be, rather than starting a new
        // one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        rule.waitForIdle()
    }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 20_000) = until("\"$text\" shows", timeoutMs) { has(text) }

    /** Lets the app run (its main looper, and real time for its network calls) until [condition] holds. */
    fun until(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is in wall-clock time, because network replies come on real threads.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        // The condition is checked once before any waiting, so a screen that is already ready
        // costs nothing.
        rule.waitForIdle()
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("waited in vain until $what; the screen shows:\n${screen()}")
            // Each round sleeps 20 ms for the network threads, then moves the main looper and the
            // Compose clock on by the same 20 ms, so delays and animations keep pace.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(20)
            rule.waitForIdle()
        }
    }

    /** Lets the app run for [ms] milliseconds. */
    fun runFor(ms: Long) = System.nanoTime().let { start -> until("$ms ms pass") { System.nanoTime() - start > ms * 1_000_000 } }

    /** A line on screen: its [label], the control a tap on it presses (if any), and that switch's state. */
    private class Item(val node: SemanticsNode, val label: String, var control: SemanticsNode?, var switch: ToggleableState? = null)

    private fun items(): List<Item> {
        val items = mutableListOf<Item>()
        fun walk(node: SemanticsNode) {
            // A field's text is marked with a trailing "_" so it can be told apart from plain text
            // in screen().
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText).let { if (it == null) emptyList() else listOf("${it.text}_") } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            val label = texts.joinToString(" ").trim()
            // Only a node that has its own click action counts as a control. The text inside a
            // button is a separate, lower node.
            val control = node.takeIf { SemanticsActions.OnClick in it.config }
            val state = node.config.getOrNull(SemanticsProperties.ToggleableState)
            if (label.isNotEmpty()) items += Item(node, label, control)
            else if (state != null) {
                // A switch without words: its title is the first text in its row, and a tap on the title flips it.
                val row = node.layoutInfo.parentInfo?.coordinates?.boundsInRoot()
                // Items are collected top-down, so the row's title is already in the list. With no
                // titled row, the switch is listed as "switch".
                val title = items.firstOrNull { row != null && row.contains(it.node.boundsInRoot.center) }
                    ?: Item(node, "switch", null).also { items += it }
                title.control = control
                title.switch = state
            }
            node.children.forEach(::walk)
        }
        /**
         * Every root is walked, so dialogs and popups, which have their own roots, show up too.
         */
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return items
    }

    /** The texts on screen, a line each; [brackets] mark what can be tapped, (off) what is disabled. */
    fun screen(): String = items().joinToString("\n") { item ->
        val off = if (SemanticsProperties.Disabled in (item.control ?: item.node).config) " (off)" else ""
        val switch = item.switch?.let { if (it == ToggleableState.On) " (switch: on)" else " (switch: off)" }.orEmpty()
        (if (item.control != null) "[${item.label}]" else item.label) + switch + off
    }

    /** The enabled control labelled exactly [text], else the first whose label contains it. */
    fun control(text: String): SemanticsNode? {
        // Disabled controls never match. An exact label wins over a partial one, so "1" picks the
        // keypad key before "10 AAPL".
        val controls = items().mapNotNull { item -> item.control?.takeIf { SemanticsProperties.Disabled !in it.config }?.let { item.label to it } }
        return (controls.firstOrNull { it.first == text } ?: controls.firstOrNull { text in it.first })?.second
    }

    /** Taps the control labelled [text] (see [control]), once it can be tapped. */
    fun tap(text: String) {
        var node: SemanticsNode? = null
        until("\"$text\" can be tapped") { node = control(text); node != null }
        val id = node!!.id
        // The node is matched by its id, since its label may match several nodes. Scrolling fails
        // outside a scrollable list, and that failure is ignored.
        rule.onNode(SemanticsMatcher("node $id") { it.id == id }).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Replaces the text of the field that has the focus, else of the first field. */
    fun type(text: String) {
        val focused = rule.onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes().isNotEmpty()
        rule.onAllNodes(if (focused) hasSetTextAction() and isFocused() else hasSetTextAction()).onFirst().performTextReplacement(text)
    }

    /** The page the app opened in the browser, if it opened one since the last call. */
    fun openedPage(): String? = shadowOf(activity).nextStartedActivity?.dataString

    /** Signs in through the browser flow as [user] and hands the sign-in page's redirect back to the app. */
    fun signIn(user: String) {
        tap("Continue with Google")
        var page: String? = null
        until("the app opens the sign-in page") { page = openedPage(); page != null }
        open(browse(page!!, user))
    }

    /** Signs in, claims [user] as the username, secures the device and opens the app. */
    fun onboard(user: String) {
        signIn(user)
        waitFor("Choose a handle")
        type(user)
        tap("Claim @$user")
        tap("Open StockTap")
        waitFor("Portfolio")
    }
}

/** Pulls the scrollable list on screen down (pull to refresh). */
internal fun pullToRefresh(rule: ComposeTestRule) =
    rule.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }

/** The browser's part: requests the sign-in page as [user] and returns where it redirects. */
fun browse(page: String, user: String): String {
    // The user is added to the existing query with "&", or a new one is started with "?".
    val connection = URL(page + (if ('?' in page) "&" else "?") + "user=" + user).openConnection() as HttpURLConnection
    // The redirect must not be followed, because its Location is the app's own callback link.
    connection.instanceFollowRedirects = false
    return connection.getHeaderField("Location") ?: error("the sign-in page answered ${connection.responseCode}")
}

/** Calls the backend's API as [user] (with their token) and returns the reply; throws with the reply unless it is 200. */
fun backend(user: String, method: String, path: String, body: String? = null): JsonObject {
    val c = URL(StandIns.backend.baseUrl + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", "Bearer " + StandIns.signIn.accessToken(user))
    c.setRequestProperty("Content-Type", "application/json")
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
    // HttpURLConnection throws from inputStream on 400 and above, so the error body is read from
    // errorStream.
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    check(c.responseCode == 200) { "$method $path answered ${c.responseCode}: $text" }
    return Json.parseToJsonElement(text).jsonObject
}

/** A new user with a claimed username (and [displayName], if given), made directly on the backend. */
fun backendUser(prefix: String, displayName: String? = null) = StandIns.newUser(prefix).also {
    // Without a display name the field is left out of the JSON rather than sent as null.
    backend(it, "POST", "/v1/me/username", """{"username":"$it"${displayName?.let { n -> ",\"displayName\":\"$n\"" }.orEmpty()}}""")
}

/** How many shares of [ticker] the backend holds for [user]. */
fun shares(user: String, ticker: String): BigDecimal = backend(user, "GET", "/v1/portfolio")["holdings"]!!.jsonArray
    .map { it.jsonObject }.first { it.str("asset", "ticker") == ticker }.let { BigDecimal(it.str("quantity")) }

/** The string at the path [keys] in a backend reply: `str("sender", "id")`. */
fun JsonObject.str(vararg keys: String): String =
    keys.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[keys.last()]!!.jsonPrimitive.content

/** Starts the stand-ins and sets the app's settings before Robolectric creates the application. */
class StandInsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() { StandIns.servers }
}
