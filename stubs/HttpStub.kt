// Stands in for the phone's HTTP stack where the JVM's differs: Android's HttpURLConnection (under Ktor's Android
// engine) sends PATCH, the JVM's refuses any method outside its fixed list. This puts PATCH on that list (TRACE,
// which the app never sends, gives up its place). Needs --add-opens java.base/java.net=ALL-UNNAMED.
package stubs

import java.net.HttpURLConnection

object HttpStub {
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        // TRACE is then refused by the JVM, which normally accepts it.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
