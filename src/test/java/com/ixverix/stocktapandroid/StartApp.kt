/*
 * Runs the app for a person at a terminal rather than as a check: after setting up NFC, a waiting
 * biometric prompt and a clipboard listener, it reads one command per line from standard input,
 * acts on the Phone, then lets the app settle and prints the screen. settle also plays the outside
 * world, printing shared texts and following any page the app starts through browse as the current
 * user. An error from one command is printed as its first line and the loop goes on; end of input
 * or quit ends the run.
 */
package com.ixverix.stocktapandroid

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import android.nfc.NfcAdapter
import com.ixverix.stocktapandroid.core.deeplinks.StockTapLinkBuilder
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.BiometricStub
import stubs.NfcStub

/**
 * The app's start for a person at a terminal (README): MainActivity under Robolectric against the stand-ins, driven by
 * plain commands on standard input; after each, the texts and buttons on screen. Not a test (mvn test skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = phoneRule()
    /**
     * The account the browser signs in as when settle follows a page; the user command changes it.
     */
    private var user = System.getProperty("user") ?: "alex"

    @Test fun run() {
        println("stand-ins: -Dservers=${StandIns.servers} (a second start given this is a second phone on them)")
        // This phone has NFC, its biometric prompt waits for confirm or cancel, and what the app copies is printed.
        NfcStub.enable()
        // WAIT leaves each prompt up so the confirm and cancel commands can answer it.
        BiometricStub.answer = BiometricStub.Answer.WAIT
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        clipboard.addPrimaryClipChangedListener { println("(copied: ${clipboard.primaryClip?.getItemAt(0)?.text})") }
        val phone = Phone(rule)
        settle(phone)
        println(phone.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            // End of input ends the run just as quit does.
            val line = input.readLine()?.trim() ?: return
            // Everything after the first space, or empty when there is none.
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "show", "" -> {}
                    "tap" -> if (phone.control(arg) != null) phone.tap(arg) else println("nothing on screen called \"$arg\" can be tapped")
                    "type" -> phone.type(arg)
                    "back" -> phone.activity.onBackPressedDispatcher.onBackPressed()
                    "link" -> phone.open(arg)
                    "pull" -> pullToRefresh(rule)
                    "restart" -> phone.restart()
                    "near" -> {
                        // NAME's phone (its tag service serving NAME's profile link) is held against this one.
                        val url = StockTapLinkBuilder.profile(arg.removePrefix("@"))
                        // While the app is reading, the other phone is tapped against it;
                        // otherwise the NDEF intent is delivered to the running activity.
                        if (shadowOf(NfcAdapter.getDefaultAdapter(phone.activity)).isInReaderMode) NfcStub.tap(NfcStub.otherPhone(url))
                        else phone.controller.newIntent(NfcStub.ndefIntent(url))
                    }
                    "confirm", "cancel" -> when {
                        // Both commands act on Robolectric's current prompt, so with none up they
                        // only print.
                        ShadowBiometricPrompt.getCurrentPrompt() == null -> println("no biometric prompt is up")
                        line == "confirm" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                        else -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user.")
                    }
                    "wait" -> phone.waitFor(arg)
                    "user" -> { user = arg; println("the browser signs in as $user") }
                    "shot" -> {
                        val view = phone.activity.window.decorView
                        // Drawing the decor view into a bitmap of its size gives real pixels
                        // because the class runs in the NATIVE graphics mode.
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote $arg")
                    }
                    "quit" -> return
                    else -> println("unknown command: $line (show, tap TEXT, type TEXT, back, pull, link URL, near NAME, " +
                        "confirm, cancel, restart, shot FILE.png, wait TEXT, user NAME, quit)")
                }
            } catch (e: Throwable) {
                // Only the first line of the message is printed, so a failing command reports
                // briefly and the loop continues.
                println(e.message?.lineSequence()?.first() ?: e.toString())
            }
            settle(phone)
            println(phone.screen())
            ShadowBiometricPrompt.getCurrentPrompt()?.let { println("(biometric prompt up: ${it.title}; confirm or cancel)") }
        }
    }

    /** Lets the app run until its screen stays the same for two seconds (at most 8 s), playing the browser on the way. */
    private fun settle(phone: Phone) {
        var last = ""
        var since = System.nanoTime()
        // A timeout after 8 s is swallowed here, so a screen that keeps changing still returns to
        // the prompt.
        runCatching {
            phone.until("the screen settles", 8_000) {
                // Each poll takes the next started activity: a chooser is printed as shared text,
                // and one with data is treated as a browser page whose result is opened in the
                // app.
                val started = shadowOf(phone.activity).nextStartedActivity
                val page = started?.dataString
                if (started?.action == Intent.ACTION_CHOOSER) {
                    println("(shared: ${started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)})")
                } else if (page != null) {
                    println("(browser: $page as $user)")
                    runCatching { phone.open(browse(page, user)) }.onFailure { println(it.message) }
                }
                val now = phone.screen()
                if (now != last) { last = now; since = System.nanoTime() }
                // Done once two seconds pass with no change; every change restarts the count.
                System.nanoTime() - since > 2_000_000_000
            }
        }
    }
}
