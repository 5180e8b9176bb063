// Stands in for the StockTap backend (EXPO_PUBLIC_RORK_FUNCTIONS_URL, every route of core/network/StockTapApi.kt):
// users and usernames, device keys, assets with computed quotes and history, a holdings ledger, intents executed
// against the ECDSA signature of the caller's registered device key, tap sessions, escrowed links and requests.
package stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode.HALF_EVEN
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin

class BackendStub(private val signIn: SignInStub) {
    var intentTtl: Duration = Duration.ofMinutes(10)
    var tapTtl: Duration = Duration.ofMinutes(2)
    var linkTtl: Duration = Duration.ofDays(7)
    var requestTtl: Duration = Duration.ofDays(7)
    /** Shares every new user starts with (ticker to quantity). */
    var startingHoldings: Map<String, BigDecimal> = mapOf("AAPL" to BigDecimal(10), "NVDA" to BigDecimal(25), "VOO" to BigDecimal(4))

    class Asset(val ticker: String, val name: String, val kind: String, val color: String, val base: Double, val about: String)

    val assets = listOf(
        Asset("AAPL", "Apple Inc.", "stock", "#1D1D1F", 190.0, "Consumer electronics, software and services."),
        Asset("MSFT", "Microsoft Corporation", "stock", "#00A4EF", 410.0, "Cloud computing, productivity software and gaming."),
        Asset("NVDA", "NVIDIA Corporation", "stock", "#76B900", 120.0, "Graphics processors and AI accelerators."),
        Asset("TSLA", "Tesla, Inc.", "stock", "#CC0000", 240.0, "Electric vehicles and energy storage."),
        Asset("VOO", "Vanguard S&P 500 ETF", "etf", "#96151D", 480.0, "Tracks the S&P 500 index."),
        Asset("QQQ", "Invesco QQQ Trust", "etf", "#2C3E91", 440.0, "Tracks the Nasdaq-100 index."),
    )

    private class Pos(var qty: BigDecimal, var avg: BigDecimal?)
    private class Device(val id: String, val fingerprint: String, var key: PublicKey, var hardwareBacked: Boolean,
                         var name: String?, val createdAt: Instant, var lastUsedAt: Instant? = null)
    private class User(val id: String, val createdAt: Instant, var username: String, var displayName: String) {
        val devices = mutableListOf<Device>()
        val holdings = sortedMapOf<String, Pos>()
    }
    private class Intent(val id: String, val sender: User, val asset: Asset, val mode: String, val value: BigDecimal,
                         val price: BigDecimal, val shares: BigDecimal, val usd: BigDecimal, val method: String,
                         val token: String?, val sessionExpires: Instant, var recipient: User?, val requestCode: String?,
                         val memo: String?, val createdAt: Instant, var expiresAt: Instant) {
        var status = "open"
        var transferId: String? = null
    }
    private class Transfer(val id: String, val intentId: String, val sender: User, val recipient: User, val asset: Asset,
                           val shares: BigDecimal, val usd: BigDecimal, val price: BigDecimal, val method: String,
                           val memo: String?, val at: Instant, val reference: String = "stl_" + randomToken(9))
    private class Link(val id: String, val code: String, val creator: User, val asset: Asset, val shares: BigDecimal,
                       val usd: BigDecimal, val message: String?, val intentId: String, val createdAt: Instant, val expiresAt: Instant) {
        var status = "active"
        var claimedBy: User? = null
        var claimedAt: Instant? = null
    }
    private class Req(val id: String, val code: String, val requester: User, val asset: Asset, val mode: String,
                      val value: BigDecimal, val note: String?, val createdAt: Instant, val expiresAt: Instant) {
        var status = "open"
        var paidBy: User? = null
        var paidTransferId: String? = null
    }
    private class ApiError(val status: Int, val code: String, message: String, val detail: String?) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val intents = LinkedHashMap<String, Intent>()
    private val transfers = LinkedHashMap<String, Transfer>()
    private val links = LinkedHashMap<String, Link>()
    private val requests = LinkedHashMap<String, Req>()
    private val reserved = setOf("stocktap", "admin", "support", "help", "root", "system", "api", "search", "escrow")
    private val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC", "SunEC")
        .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

    private val server = startServer(::handle)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.shutdown()

    /** The deterministic price of [asset] at [time] (changes once a minute). */
    fun price(asset: Asset, time: Instant): BigDecimal {
        val t = (time.epochSecond / 60 * 60).toDouble()
        val ph = (asset.ticker.hashCode() and 0xffff) / 65536.0 * 2 * PI
        fun wave(period: Double, amp: Double, k: Int) = amp * sin(t / period * 2 * PI + k * ph)
        val f = 1 + wave(86400.0 * 90, 0.10, 1) + wave(86400.0 * 9, 0.04, 2) + wave(86400.0, 0.012, 3) + wave(3600.0, 0.004, 5)
        return BigDecimal(asset.base * f).setScale(2, HALF_EVEN)
    }

    private fun fail(status: Int, code: String, message: String, detail: String? = null): Nothing =
        throw ApiError(status, code, message, detail)

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { 200 to route(ex) }
        } catch (e: ApiError) {
            e.status to buildJsonObject {
                putJsonObject("error") { put("code", e.code); put("message", e.message); opt("detail", e.detail) }
            }
        }
        ex.reply(status, body)
    }

    private fun route(ex: HttpExchange): JsonObject {
        val claims = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let(signIn::verify)
            ?: fail(401, "UNAUTHORIZED", "Sign in again.")
        val sub = claims.str("sub")!!
        val now = Instant.now()
        val me = users.getOrPut(sub) { provision(sub, claims.str("name").orEmpty(), now) }
        sweep(now)
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase() ?: ex.requestMethod
        val s = ex.requestURI.path.trim('/').split('/')
        val q = ex.query()
        val b = ex.jsonBody() ?: fail(400, "BAD_REQUEST", "The request body isn't a JSON object.")
        fun at(m: String, vararg p: String) = method == m && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        return when {
            at("GET", "v1", "me") -> profile(me)
            at("PATCH", "v1", "me") -> {
                val name = b.str("displayName")?.trim().orEmpty()
                if (name.isEmpty() || name.length > 50) fail(422, "DISPLAY_NAME_INVALID", "Enter a display name.")
                me.displayName = name
                profile(me)
            }
            at("POST", "v1", "me", "username") -> {
                val name = b.str("username").orEmpty()
                usernameProblem(name)?.let { fail(422, it.first, it.second) }
                if (users.values.any { it.username == name && it !== me }) fail(409, "USERNAME_TAKEN", "@$name is already taken.")
                me.username = name
                b.str("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.let { me.displayName = it }
                if (me.displayName.isEmpty()) me.displayName = name
                profile(me)
            }
            at("GET", "v1", "usernames", "*", "availability") -> buildJsonObject {
                put("username", s[2])
                put("available", usernameProblem(s[2]) == null && users.values.none { it.username == s[2] && it !== me })
            }
            at("POST", "v1", "me", "device-keys") -> registerDevice(me, b, now)
            at("GET", "v1", "users", "search") -> {
                val text = q["q"].orEmpty().trim().removePrefix("@").lowercase()
                val found = if (text.isEmpty()) emptyList() else users.values.filter {
                    it.username.isNotEmpty() && (it.username.startsWith(text) || it.displayName.lowercase().contains(text))
                }.take(20)
                buildJsonObject { putJsonArray("users") { found.forEach { add(preview(it)) } } }
            }
            at("GET", "v1", "users", "*") -> preview(byUsername(s[2].lowercase()) ?: fail(404, "RECIPIENT_NOT_FOUND", "We couldn't find @${s[2]}."))
            at("GET", "v1", "assets") -> {
                val text = q["q"].orEmpty().trim().lowercase()
                val found = assets.filter { text.isEmpty() || it.ticker.lowercase().startsWith(text) || it.name.lowercase().contains(text) }
                buildJsonObject { putJsonArray("assets") { found.forEach { add(assetJson(it)) } } }
            }
            at("GET", "v1", "assets", "*") -> assetJson(asset(s[2]))
            at("GET", "v1", "market", "quotes") -> buildJsonObject {
                putJsonObject("quotes") {
                    q["symbols"].orEmpty().split(",").mapNotNull { t -> assets.find { it.ticker == t.trim().uppercase() } }
                        .forEach { a -> put(a.ticker, quote(a, now)) }
                }
            }
            at("GET", "v1", "market", "history") -> history(asset(q["symbol"].orEmpty()), q["range"] ?: "1D", now)
            at("GET", "v1", "portfolio") -> buildJsonObject {
                putJsonArray("holdings") {
                    me.holdings.filter { it.value.qty.signum() > 0 }.forEach { (t, p) ->
                        add(buildJsonObject {
                            put("asset", assetJson(asset(t))); put("quantity", plain(p.qty))
                            opt("averageCost", p.avg?.setScale(2, HALF_EVEN)?.toPlainString())
                        })
                    }
                }
            }
            at("GET", "v1", "transfers") -> buildJsonObject {
                putJsonArray("transfers") {
                    transfers.values.filter { it.sender === me || it.recipient === me }.sortedByDescending { it.at }
                        .forEach { add(transferJson(it)) }
                }
            }
            at("GET", "v1", "transfers", "*") -> transferJson(
                transfers[s[2]]?.takeIf { it.sender === me || it.recipient === me } ?: fail(404, "TRANSFER_NOT_FOUND", "This transfer doesn't exist.")
            )
            at("POST", "v1", "transfers", "intents") -> intentJson(createIntent(me, b, now), now)
            at("GET", "v1", "transfers", "intents", "*") -> intentJson(
                intents[s[3]]?.takeIf { it.sender === me || it.recipient === me } ?: fail(404, "INTENT_NOT_FOUND", "This transfer no longer exists."), now
            )
            at("POST", "v1", "transfers", "intents", "*", "recipient") -> {
                val i = ownIntent(me, s[3])
                val r = users[b.str("recipientID")] ?: fail(404, "RECIPIENT_NOT_FOUND", "We couldn't find that person.")
                if (r === me) fail(403, "CANNOT_SEND_TO_SELF", "You can't send stock to yourself.")
                if (i.recipient != null && i.recipient !== r) fail(409, "SESSION_TAKEN", "Someone else already joined this transfer.")
                openOrFail(i, now)
                i.recipient = r
                intentJson(i, now)
            }
            at("POST", "v1", "transfers", "intents", "*", "cancel") -> {
                val i = ownIntent(me, s[3])
                if (i.status == "open") i.status = "cancelled"
                intentJson(i, now)
            }
            at("POST", "v1", "transfers", "intents", "*", "execute") -> transferJson(execute(me, ownIntent(me, s[3]), b, now))
            at("POST", "v1", "tap", "sessions", "*", "join") -> {
                val i = intents.values.find { it.token == s[3] && it.method == "tap" }
                    ?: fail(404, "SESSION_NOT_FOUND", "This tap session doesn't exist or was already used.")
                if (i.sender === me) fail(403, "CANNOT_SEND_TO_SELF", "You can't send stock to yourself.")
                if (i.recipient != null && i.recipient !== me) fail(409, "SESSION_TAKEN", "Someone else already joined this tap session.")
                when (state(i, now)) {
                    "cancelled" -> fail(404, "SESSION_NOT_FOUND", "This tap session doesn't exist or was already used.")
                    "expired" -> fail(410, "SESSION_EXPIRED", "The tap session timed out.")
                    "open" -> { i.recipient = me; i.expiresAt = maxOf(i.expiresAt, now + tapTtl) }
                }
                intentJson(i, now)
            }
            at("GET", "v1", "links") -> buildJsonObject {
                putJsonArray("links") { links.values.filter { it.creator === me }.sortedByDescending { it.createdAt }.forEach { add(linkJson(it)) } }
            }
            at("POST", "v1", "links") -> linkJson(createLink(me, b, now))
            at("GET", "v1", "links", "*") -> linkJson(link(s[2]))
            at("POST", "v1", "links", "*", "claim") -> transferJson(claimLink(me, link(s[2]), now))
            at("POST", "v1", "links", "*", "cancel") -> {
                val l = link(s[2]).takeIf { it.creator === me } ?: fail(404, "LINK_NOT_FOUND", "This StockLink doesn't exist.")
                when (l.status) {
                    "claimed" -> fail(409, "LINK_ALREADY_CLAIMED", "This StockLink was already claimed.")
                    "expired" -> fail(410, "LINK_EXPIRED", "This StockLink has expired.")
                    "active" -> { l.status = "cancelled"; credit(me, l.asset, l.shares, null) }
                }
                linkJson(l)
            }
            at("POST", "v1", "requests") -> {
                val a = asset(b.str("ticker").orEmpty())
                val amount = b["amount"] as? JsonObject
                val (mode, value) = amountOf(amount?.str("mode"), amount?.str("value"))
                checkLimits(if (mode == "usd") value else value.multiply(price(a, now)).setScale(2, HALF_EVEN))
                val note = (b.str("note") ?: b.str("memo"))?.trim()?.takeIf { it.isNotEmpty() }
                val r = Req("req_" + randomToken(9), randomToken(9), me, a, mode, value, note, now, now + requestTtl)
                requests[r.id] = r
                requestJson(r)
            }
            at("GET", "v1", "requests", "*") -> requestJson(request(s[2]))
            else -> fail(404, "NOT_FOUND", "No route for $method ${ex.requestURI.path}.")
        }
    }


    private fun provision(id: String, name: String, now: Instant) = User(id, now, "", name).also { u ->
        startingHoldings.forEach { (t, qty) -> u.holdings[t] = Pos(qty, price(asset(t), now.minus(Duration.ofDays(30)))) }
    }

    private fun byUsername(name: String) = users.values.find { it.username.isNotEmpty() && it.username == name }

    private fun usernameProblem(u: String): Pair<String, String>? = when {
        u.length < 3 -> "USERNAME_INVALID" to "At least 3 characters."
        u.length > 20 -> "USERNAME_INVALID" to "At most 20 characters."
        u.first() !in 'a'..'z' -> "USERNAME_INVALID" to "Start with a letter."
        !u.all { it in 'a'..'z' || it in '0'..'9' || it == '_' } -> "USERNAME_INVALID" to "Use lowercase letters, numbers and underscores."
        u in reserved -> "USERNAME_RESERVED" to "That name is reserved."
        else -> null
    }

    private fun registerDevice(me: User, b: JsonObject, now: Instant): JsonObject {
        val raw = runCatching { Base64.getDecoder().decode(b.str("publicKey")) }.getOrNull()
        val key = raw?.let(::ecKey) ?: fail(422, "DEVICE_KEY_INVALID", "The device key couldn't be read.")
        val fp = b.str("fingerprint").orEmpty()
        val xy = fixed(key.w.affineX) + fixed(key.w.affineY)
        if (fp.isNotEmpty() && !fp.equals(hex(sha256(xy)), ignoreCase = true))
            fail(422, "DEVICE_KEY_INVALID", "The key fingerprint doesn't match the key.")
        val hw = b.str("hardwareBacked") == "true"
        val d = me.devices.find { it.fingerprint == fp }?.apply { this.key = key; hardwareBacked = hw; name = b.str("deviceName") }
            ?: Device("dev_" + randomToken(9), fp, key, hw, b.str("deviceName"), now).also { me.devices += it }
        return deviceJson(d)
    }

    private fun ecKey(raw: ByteArray): ECPublicKey? = runCatching {
        val kf = KeyFactory.getInstance("EC", "SunEC")
        val xy = when {
            raw.size == 64 -> raw
            raw.size == 65 && raw[0] == 4.toByte() -> raw.copyOfRange(1, 65)
            else -> return@runCatching kf.generatePublic(X509EncodedKeySpec(raw)) as ECPublicKey
        }
        val point = ECPoint(BigInteger(1, xy.copyOfRange(0, 32)), BigInteger(1, xy.copyOfRange(32, 64)))
        kf.generatePublic(ECPublicKeySpec(point, p256)) as ECPublicKey
    }.getOrNull()

    private fun fixed(n: BigInteger): ByteArray = n.toByteArray().let {
        if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** Checks the signed authorization in [b] against intent [i] paying [recipientId], as WalletService.authorize builds it. */
    private fun verifyAuthorization(me: User, i: Intent, recipientId: String, b: JsonObject, now: Instant) {
        val a = b["authorization"] as? JsonObject ?: fail(422, "SIGNATURE_INVALID", "The transfer wasn't signed.")
        val payload = a.str("payload").orEmpty()
        if (!a.str("payloadDigest").orEmpty().equals(hex(sha256(payload.toByteArray())), ignoreCase = true))
            fail(422, "SIGNATURE_INVALID", "The payload digest doesn't match the payload.")
        val expected = listOf("stocktap.transfer.v1", i.id, i.sender.id, recipientId, i.asset.ticker, plain(i.shares), plain(i.price))
        val parts = payload.split("|")
        if (parts.size != 8 || parts.take(7) != expected || parts[7] != a.str("signedAt") || runCatching { Instant.parse(parts[7]) }.isFailure)
            fail(422, "SIGNATURE_INVALID", "The signed payload doesn't match this transfer.")
        val fp = a.str("deviceKeyFingerprint").orEmpty()
        val candidates = if (fp.isEmpty()) me.devices else me.devices.filter { it.fingerprint == fp }
        if (candidates.isEmpty()) fail(403, "DEVICE_KEY_UNKNOWN", "This device's key isn't registered to your account.")
        val sig = runCatching { Base64.getDecoder().decode(a.str("signature")) }.getOrNull()
        val alg = if (sig?.size == 64) "SHA256withECDSAinP1363Format" else "SHA256withECDSA"
        val device = candidates.firstOrNull { d ->
            sig != null && runCatching {
                Signature.getInstance(alg, "SunEC").run { initVerify(d.key); update(payload.toByteArray()); verify(sig) }
            }.getOrDefault(false)
        } ?: fail(403, "SIGNATURE_INVALID", "The signature doesn't match your device key.")
        device.lastUsedAt = now
    }


    private fun asset(ticker: String) = assets.find { it.ticker == ticker.uppercase() } ?: fail(404, "ASSET_UNKNOWN", "Choose a stock to continue.")

    private fun quote(a: Asset, now: Instant) = buildJsonObject {
        put("ticker", a.ticker); put("price", price(a, now).toPlainString())
        put("previousClose", price(a, now.truncatedTo(ChronoUnit.DAYS).minusSeconds(60)).toPlainString())
        put("asOf", ts(now.truncatedTo(ChronoUnit.MINUTES)))
    }

    private fun history(a: Asset, range: String, now: Instant): JsonObject {
        val (span, step) = when (range) {
            "1D" -> Duration.ofDays(1) to Duration.ofMinutes(15)
            "1W" -> Duration.ofDays(7) to Duration.ofHours(2)
            "1M" -> Duration.ofDays(30) to Duration.ofHours(8)
            "1Y" -> Duration.ofDays(365) to Duration.ofDays(1)
            else -> fail(422, "RANGE_INVALID", "Unknown range $range.")
        }
        val end = now.truncatedTo(ChronoUnit.MINUTES)
        val count = span.dividedBy(step)
        return buildJsonObject {
            put("symbol", a.ticker); put("range", range)
            putJsonArray("points") {
                for (k in count downTo 0) {
                    val t = end.minus(step.multipliedBy(k))
                    add(buildJsonObject { put("date", ts(t)); put("price", price(a, t).toPlainString()) })
                }
            }
        }
    }


    private fun checkHoldings(u: User, a: Asset, shares: BigDecimal) {
        val have = u.holdings[a.ticker]?.qty ?: BigDecimal.ZERO
        if (have < shares) fail(422, "INSUFFICIENT_HOLDINGS", "You have ${plain(have)} ${a.ticker}, but this send needs ${plain(shares)}.",
            "${plain(have)}|${plain(shares)}")
    }

    private fun debit(u: User, a: Asset, shares: BigDecimal) {
        u.holdings.getValue(a.ticker).qty -= shares
    }

    private fun credit(u: User, a: Asset, shares: BigDecimal, price: BigDecimal?) {
        val p = u.holdings.getOrPut(a.ticker) { Pos(BigDecimal.ZERO, null) }
        if (price != null) p.avg = ((p.avg ?: price) * p.qty + price * shares).divide(p.qty + shares, 4, HALF_EVEN)
        p.qty += shares
    }

    private fun record(i: Intent, sender: User, recipient: User, price: BigDecimal, usd: BigDecimal, now: Instant): Transfer {
        credit(recipient, i.asset, i.shares, price)
        return Transfer("tr_" + randomToken(9), i.id, sender, recipient, i.asset, i.shares, usd, price, i.method, i.memo, now)
            .also { transfers[it.id] = it }
    }

    /** Expires links (returning their escrow) and requests whose time is up. */
    private fun sweep(now: Instant) {
        links.values.filter { it.status == "active" && !now.isBefore(it.expiresAt) }.forEach {
            it.status = "expired"; credit(it.creator, it.asset, it.shares, null)
        }
        requests.values.filter { it.status == "open" && !now.isBefore(it.expiresAt) }.forEach { it.status = "expired" }
    }


    private fun amountOf(mode: String?, value: String?): Pair<String, BigDecimal> {
        val v = value?.trim()?.toBigDecimalOrNull()
        if (mode !in setOf("usd", "shares") || v == null || v.signum() <= 0) fail(422, "AMOUNT_INVALID", "Enter an amount to continue.")
        return mode!! to v
    }

    private fun checkLimits(usd: BigDecimal) {
        if (usd < BigDecimal.ONE) fail(422, "AMOUNT_TOO_SMALL", "Sends start at $1.")
        if (usd > BigDecimal(10_000)) fail(422, "AMOUNT_TOO_LARGE", "Sends are limited to $10,000 per transfer.")
    }

    private fun state(i: Intent, now: Instant) = if (i.status == "open" && !now.isBefore(i.expiresAt)) "expired" else i.status

    private fun openOrFail(i: Intent, now: Instant) = when (state(i, now)) {
        "expired" -> fail(410, "INTENT_EXPIRED", "This transfer expired before it was confirmed.")
        "open" -> Unit
        else -> fail(404, "INTENT_NOT_FOUND", "This transfer no longer exists.")
    }

    private fun ownIntent(me: User, id: String) =
        intents[id]?.takeIf { it.sender === me } ?: fail(404, "INTENT_NOT_FOUND", "This transfer no longer exists.")

    private fun createIntent(me: User, b: JsonObject, now: Instant): Intent {
        val method = b.str("method") ?: "username"
        if (method !in setOf("tap", "scan", "username", "link", "request")) fail(422, "METHOD_INVALID", "Unknown transfer method.")
        val req = b.str("requestCode")?.let { request(it) }?.also { r ->
            if (r.requester === me) fail(403, "REQUEST_OWNED_BY_SELF", "This is your own request.")
            if (r.status == "paid") fail(409, "REQUEST_ALREADY_PAID", "This request was already paid.")
            if (r.status == "expired") fail(410, "REQUEST_EXPIRED", "This request has expired.")
        }
        val a = req?.asset ?: asset(b.str("ticker").orEmpty())
        val amount = b["amount"] as? JsonObject
        val (mode, value) = if (req != null) req.mode to req.value else amountOf(amount?.str("mode"), amount?.str("value"))
        val price = price(a, now)
        val shares = if (mode == "usd") value.divide(price, 6, HALF_EVEN) else value
        val usd = if (mode == "usd") value else value.multiply(price).setScale(2, HALF_EVEN)
        checkLimits(usd)
        val recipient = req?.requester ?: b.str("recipientID")?.let { users[it] ?: fail(404, "RECIPIENT_NOT_FOUND", "We couldn't find that person.") }
        if (recipient === me) fail(403, "CANNOT_SEND_TO_SELF", "You can't send stock to yourself.")
        checkHoldings(me, a, shares)
        val tap = method == "tap"
        val expires = now + if (tap) tapTtl else intentTtl
        return Intent("int_" + randomToken(9), me, a, mode, value, price, shares, usd, method, if (tap) randomToken(24) else null,
            expires, recipient, req?.code, b.str("memo")?.trim()?.takeIf { it.isNotEmpty() }, now, expires).also { intents[it.id] = it }
    }

    private fun execute(me: User, i: Intent, b: JsonObject, now: Instant): Transfer {
        if (i.status == "executed") return transfers[i.transferId] ?: fail(404, "INTENT_NOT_FOUND", "This transfer no longer exists.")
        openOrFail(i, now)
        val r = i.recipient ?: fail(409, "RECIPIENT_NOT_FOUND", "Choose who receives this transfer.")
        val req = i.requestCode?.let { request(it) }?.also {
            if (it.status == "paid") fail(409, "REQUEST_ALREADY_PAID", "This request was already paid.")
            if (it.status == "expired") fail(410, "REQUEST_EXPIRED", "This request has expired.")
        }
        verifyAuthorization(me, i, r.id, b, now)
        checkHoldings(me, i.asset, i.shares)
        debit(me, i.asset, i.shares)
        val t = record(i, me, r, i.price, i.usd, now)
        i.status = "executed"; i.transferId = t.id
        req?.apply { status = "paid"; paidBy = me; paidTransferId = t.id }
        return t
    }


    private fun link(key: String) = links.values.find { it.code == key } ?: fail(404, "LINK_NOT_FOUND", "This StockLink doesn't exist.")

    private fun request(key: String) = requests.values.find { it.code == key || it.id == key } ?: fail(404, "REQUEST_NOT_FOUND", "This request doesn't exist.")

    private fun createLink(me: User, b: JsonObject, now: Instant): Link {
        val i = ownIntent(me, b.str("intentID") ?: b.str("intentId").orEmpty())
        links.values.find { it.intentId == i.id }?.let { return it }
        openOrFail(i, now)
        verifyAuthorization(me, i, "escrow", b, now)
        checkHoldings(me, i.asset, i.shares)
        debit(me, i.asset, i.shares)
        i.status = "executed"
        val message = (b.str("message") ?: i.memo)?.trim()?.takeIf { it.isNotEmpty() }
        return Link("lnk_" + randomToken(9), randomToken(9), me, i.asset, i.shares, i.usd, message, i.id, now, now + linkTtl)
            .also { links[it.id] = it }
    }

    private fun claimLink(me: User, l: Link, now: Instant): Transfer {
        if (l.creator === me) fail(403, "LINK_OWNED_BY_SELF", "You created this StockLink, so you can't claim it.")
        when (l.status) {
            "claimed" -> fail(409, "LINK_ALREADY_CLAIMED", "This StockLink was already claimed.")
            "expired" -> fail(410, "LINK_EXPIRED", "This StockLink has expired.")
            "cancelled" -> fail(404, "LINK_NOT_FOUND", "This StockLink doesn't exist.")
        }
        val i = intents.getValue(l.intentId)
        val price = price(l.asset, now)
        val t = record(i, l.creator, me, price, l.shares.multiply(price).setScale(2, HALF_EVEN), now)
        l.status = "claimed"; l.claimedBy = me; l.claimedAt = now
        return t
    }


    private fun JsonObjectBuilder.opt(key: String, value: String?) { if (value != null) put(key, value) }

    private fun ts(i: Instant) = i.truncatedTo(ChronoUnit.SECONDS).toString()
    private fun plain(d: BigDecimal) = if (d.signum() == 0) "0" else d.stripTrailingZeros().toPlainString()

    private fun profile(u: User) = buildJsonObject {
        put("id", u.id); put("username", u.username); put("displayName", u.displayName); put("isVerified", false)
        put("createdAt", ts(u.createdAt))
        putJsonArray("devices") { u.devices.forEach { add(deviceJson(it)) } }
    }

    private fun deviceJson(d: Device) = buildJsonObject {
        put("id", d.id); put("fingerprint", d.fingerprint); put("hardwareBacked", d.hardwareBacked)
        opt("deviceName", d.name); put("createdAt", ts(d.createdAt)); opt("lastUsedAt", d.lastUsedAt?.let(::ts))
    }

    private fun preview(u: User) = buildJsonObject {
        put("id", u.id); put("username", u.username); put("displayName", u.displayName.ifEmpty { u.username })
    }

    private fun assetJson(a: Asset) = buildJsonObject {
        put("ticker", a.ticker); put("name", a.name); put("kind", a.kind); put("brandColorHex", a.color); put("description", a.about)
    }

    private fun amountJson(mode: String, value: BigDecimal) = buildJsonObject { put("mode", mode); put("value", value.toPlainString()) }

    private fun intentJson(i: Intent, now: Instant) = buildJsonObject {
        put("id", i.id); put("sender", preview(i.sender)); i.recipient?.let { put("recipient", preview(it)) }
        put("asset", assetJson(i.asset)); put("amount", amountJson(i.mode, i.value))
        put("quotedPrice", i.price.toPlainString()); put("shares", i.shares.toPlainString()); put("usdValue", i.usd.toPlainString())
        put("method", i.method)
        putJsonObject("session") { opt("value", i.token); put("expiresAt", ts(i.sessionExpires)) }
        put("status", state(i, now)); opt("transferID", i.transferId); opt("requestCode", i.requestCode); opt("memo", i.memo)
        put("createdAt", ts(i.createdAt)); put("expiresAt", ts(i.expiresAt))
    }

    private fun transferJson(t: Transfer) = buildJsonObject {
        put("id", t.id); put("intentID", t.intentId); put("sender", preview(t.sender)); put("recipient", preview(t.recipient))
        put("asset", assetJson(t.asset)); put("shares", t.shares.toPlainString()); put("usdValue", t.usd.toPlainString())
        put("pricePerShare", t.price.toPlainString()); put("method", t.method); put("status", "confirmed"); opt("memo", t.memo)
        put("settlementReference", t.reference); put("feeUSD", "0"); put("createdAt", ts(t.at)); put("confirmedAt", ts(t.at))
    }

    private fun linkJson(l: Link) = buildJsonObject {
        put("id", l.id); put("code", l.code); put("creator", preview(l.creator)); put("asset", assetJson(l.asset))
        put("shares", l.shares.toPlainString()); put("usdValueAtCreation", l.usd.toPlainString()); opt("message", l.message)
        put("status", l.status); l.claimedBy?.let { put("claimedBy", preview(it)) }; opt("claimedAt", l.claimedAt?.let(::ts))
        put("createdAt", ts(l.createdAt)); put("expiresAt", ts(l.expiresAt))
    }

    private fun requestJson(r: Req) = buildJsonObject {
        put("id", r.id); put("code", r.code); put("requester", preview(r.requester)); put("asset", assetJson(r.asset))
        put("amount", amountJson(r.mode, r.value)); opt("note", r.note); put("createdAt", ts(r.createdAt))
        put("expiresAt", ts(r.expiresAt)); put("status", r.status); r.paidBy?.let { put("paidBy", preview(it)) }
        opt("paidTransferID", r.paidTransferId)
    }
}
