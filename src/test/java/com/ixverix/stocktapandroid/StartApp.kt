package com.ixverix.stocktapandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start for a person at a terminal (README): MainActivity under Robolectric against the stand-ins, driven by
 * plain commands on standard input; after each, the texts and buttons on screen. Not a test (mvn test skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = phoneRule()
    private var user = System.getProperty("user") ?: "alex"

    @Test fun run() {
        val phone = Phone(rule)
        settle(phone)
        println(phone.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: return
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "show", "" -> {}
                    "tap" -> if (phone.has(arg)) phone.tap(arg) else println("\"$arg\" is not on screen")
                    "type" -> phone.type(arg)
                    "back" -> phone.activity.onBackPressedDispatcher.onBackPressed()
                    "link" -> phone.open(arg)
                    "wait" -> phone.waitFor(arg)
                    "user" -> { user = arg; println("the browser signs in as $user") }
                    "shot" -> {
                        val view = phone.activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote $arg")
                    }
                    "quit" -> return
                    else -> println("unknown command: $line (show, tap TEXT, type TEXT, back, link URL, shot FILE.png, wait TEXT, user NAME, quit)")
                }
            } catch (e: Throwable) {
                println(e.message?.lineSequence()?.first() ?: e.toString())
            }
            settle(phone)
            println(phone.screen())
        }
    }

    /** Lets the app run until its screen stays the same for a second (at most 8 s), playing the browser on the way. */
    private fun settle(phone: Phone) {
        var last = ""
        var since = System.nanoTime()
        runCatching {
            phone.until("the screen settles", 8_000) {
                phone.openedPage()?.let { page ->
                    println("(browser: $page as $user)")
                    runCatching { phone.open(browse(page, user)) }.onFailure { println(it.message) }
                }
                val now = phone.screen()
                if (now != last) { last = now; since = System.nanoTime() }
                System.nanoTime() - since > 1_000_000_000
            }
        }
    }
}
