package com.ixverix.stocktapandroid

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    val signIn = SignInStub(projectId = System.getProperty("EXPO_PUBLIC_PROJECT_ID") ?: "stocktap-dev")
    val backend = BackendStub(signIn)
    private var users = 0

    init {
        System.setProperty("EXPO_PUBLIC_RORK_FUNCTIONS_URL", backend.baseUrl)
        System.setProperty("EXPO_PUBLIC_RORK_AUTH_URL", signIn.baseUrl)
        System.setProperty("EXPO_PUBLIC_RORK_APP_KEY", signIn.appKey)
        System.setProperty("EXPO_PUBLIC_PROJECT_ID", signIn.projectId)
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
    init { StandIns.backend; KeyStoreStub.clear() }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()

    /** A link opened from outside the app (browser, QR code, NFC tag). */
    fun open(url: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        rule.waitForIdle()
    }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 20_000) = until("\"$text\" shows", timeoutMs) { has(text) }

    /** Lets the app run (its main looper, and real time for its network calls) until [condition] holds. */
    fun until(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        rule.waitForIdle()
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("waited in vain until $what; the screen shows:\n${screen()}")
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(20)
            rule.waitForIdle()
        }
    }

    /** The texts on screen, a line each; [brackets] mark what can be tapped. */
    fun screen(): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText).let { if (it == null) emptyList() else listOf("${it.text}_") } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            val label = texts.joinToString(" ").trim()
            val off = if (SemanticsProperties.Disabled in node.config) " (off)" else ""
            if (label.isNotEmpty()) lines += if (SemanticsActions.OnClick in node.config) "[$label]$off" else label + off
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return lines.joinToString("\n")
    }

    /** Taps the first thing showing [text], once it can be tapped. */
    fun tap(text: String) {
        val node = hasText(text, substring = true) and isEnabled()
        until("\"$text\" can be tapped") { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node).onFirst().performClick()
    }

    fun type(text: String) = rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)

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

/** The browser's part: requests the sign-in page as [user] and returns where it redirects. */
fun browse(page: String, user: String): String {
    val connection = URL(page + (if ('?' in page) "&" else "?") + "user=" + user).openConnection() as HttpURLConnection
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
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    check(c.responseCode == 200) { "$method $path answered ${c.responseCode}: $text" }
    return Json.parseToJsonElement(text).jsonObject
}

/** A new user with a claimed username (and [displayName], if given), made directly on the backend. */
fun backendUser(prefix: String, displayName: String? = null) = StandIns.newUser(prefix).also {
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
    override fun onSetupApplicationState() { StandIns.backend }
}
