// Stand-in server for every outside service BelroTro calls, which can't be reached here: NetEase's web API
// (music.163.com), the chart API (node.api.xfabe.com), the Kuwo API (www.kuwo.cn), the direct-link resolver
// (api.nrp.example), the saying API (api.yujn.cn) and the app's own server (music-server.example,
// index.php?route=api/...), plus its own WAV streams (/audio/<songId>) and covers (/cover/<id>.png).
// The app reaches it through the `belrotro.server` system property: a request to scheme://host/path?query
// arrives here as /host/path?query. Every reply is computed from the request and the Catalog.
package com.belrotro.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.sin

data class AnnouncementEntry(val id: Long, val title: String, val content: String, val createdAt: Long)

data class SayingEntry(val id: Long, val content: String, val author: String, val source: String, val createdAt: Long)

class StandInServer private constructor(private val http: HttpServer) {

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    /** The catalog served; tests may add or remove songs and playlists. */
    val songs: MutableList<CatalogSong> = CopyOnWriteArrayList(Catalog.songs)
    val playlists: MutableList<CatalogPlaylist> = CopyOnWriteArrayList(Catalog.playlists)

    /** The AppConfig JSON fields, all strings as the app server sends them. */
    val config: MutableMap<String, String> = ConcurrentHashMap(
        mapOf(
            "search_enabled" to "1", "play_enabled" to "1", "download_enabled" to "1", "force_update" to "0",
            "latest_version" to "1.23.5", "download_url" to "", "update_log" to "", "notice" to "",
            "notice_times" to "1", "notice_seconds" to "5", "announcement_popup" to "1",
        )
    )
    val announcements: MutableList<AnnouncementEntry> = CopyOnWriteArrayList(
        listOf(
            AnnouncementEntry(1, "欢迎使用", "搜索、播放、收藏与歌单同步都已可用。", 1_717_200_000),
            AnnouncementEntry(2, "新版本上线", "新增逐字歌词与听歌缓存。", 1_719_800_000),
        )
    )
    val sayings: MutableList<SayingEntry> = CopyOnWriteArrayList(
        listOf(
            SayingEntry(1, "生活不止眼前的苟且，还有诗和远方。", "高晓松", "生活不止眼前的苟且", 1_717_200_000),
            SayingEntry(2, "音乐是灵魂的语言。", "纪伯伦", "先知", 1_718_000_000),
            SayingEntry(3, "凡是过往，皆为序章。", "莎士比亚", "暴风雨", 1_719_000_000),
        )
    )

    /** Report counts per type ("launch", "login", "play"), and the song ids of play reports in order. */
    val reports: MutableMap<String, AtomicInteger> = ConcurrentHashMap()
    val playReports: MutableList<String> = CopyOnWriteArrayList()

    /** Every request as "/host/path?query", in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Hosts that answer HTTP 500, to see the app's error paths. */
    val failingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun reportCount(type: String): Int = reports[type]?.get() ?: 0

    class User(
        val id: Long, val username: String, var nickname: String, val passwordHash: String,
        val createdAt: Long, var lastLoginAt: Long = 0, var device: String = "",
        var favorites: JsonElement? = null, var playlists: JsonElement? = null, var playlistFavs: JsonElement? = null,
    )

    val users: MutableMap<String, User> = ConcurrentHashMap()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sayingTurn = AtomicInteger()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val audioCache = ConcurrentHashMap<String, ByteArray>()

    fun stop() = http.stop(0)

    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun json(value: Any?, status: Int = 200) =
        Reply(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    private fun error(status: Int, message: String) = json(mapOf("error" to message), status)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val rawQuery = ex.requestURI.rawQuery
        requests += path + (rawQuery?.let { "?$it" } ?: "")
        val q = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val host = path.removePrefix("/").substringBefore('/')
        val rest = path.removePrefix("/$host")
        val reply = runCatching {
            when {
                host in failingHosts -> error(500, "服务暂不可用")
                host == "audio" -> return audio(ex, rest.removePrefix("/"), q)
                host == "cover" -> Reply(200, png(rest.removePrefix("/").removeSuffix(".png")), "image/png")
                rest == "/index.php" -> appServer(ex, q["route"].orEmpty())
                host == "music.163.com" -> netease(rest, q)
                host == "node.api.xfabe.com" && rest == "/api/wangyi/musicChart" -> chart()
                host == "www.kuwo.cn" -> kuwo(rest, q)
                host == "api.nrp.example" && rest == "/song/url" -> resolve(q)
                host == "api.yujn.cn" -> sayings.takeIf { it.isNotEmpty() }
                    ?.let { it[sayingTurn.getAndIncrement() % it.size] }
                    ?.let { json(mapOf("content" to it.content, "author" to it.author, "source" to it.source)) }
                    ?: error(404, "no saying")
                else -> null
            } ?: error(404, "not found: $path")
        }.getOrElse { error(400, it.message ?: it.toString()) }
        send(ex, reply.status, reply.body, reply.type)
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String, offset: Int = 0, length: Int = body.size) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (length == 0) -1 else length.toLong())
            ex.responseBody.use { it.write(body, offset, length) }
        }
        ex.close()
    }

    // ---- catalog helpers ----

    private fun song(id: String?): CatalogSong? = songs.firstOrNull { it.id == id || it.rid == id }

    private fun cover(id: String) = "$baseUrl/cover/$id.png"

    /** Every whitespace-separated token of [keyword] must be in the song's name, artist or album. */
    private fun matches(keyword: String): List<CatalogSong> {
        val tokens = keyword.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        return songs.filter { s ->
            val text = "${s.name} ${s.artist} ${s.album}".lowercase()
            tokens.all { text.contains(it) }
        }
    }

    private fun neteaseSong(s: CatalogSong) = mapOf(
        "id" to s.id.toLong(), "name" to s.name, "duration" to s.durationMs,
        "artists" to s.artists.map { mapOf("name" to it) },
        "album" to mapOf("name" to s.album, "picUrl" to if (s.neteaseCover) cover(s.id) else ""),
    )

    private fun playlistJson(p: CatalogPlaylist, coverKey: String) = mapOf(
        "id" to p.id.toLong(), "name" to p.name, coverKey to cover(p.id),
        "playCount" to p.playCount, "trackCount" to p.songIds.size,
    )

    private fun lrc(s: CatalogSong): String = s.lyrics.zip(s.lineTimes()).joinToString("\n") { (text, t) ->
        "[%02d:%02d.%02d]%s".format(t.first / 60_000, t.first / 1000 % 60, t.first % 1000 / 10, text)
    }

    /** Word-timed lines "[start,dur](wstart,wdur,0)字…": each character gets an equal share of 80 % of the line. */
    private fun yrc(s: CatalogSong): String = s.lyrics.zip(s.lineTimes()).joinToString("\n") { (text, t) ->
        val sing = t.second * 8 / 10
        val per = sing / text.length
        "[${t.first},$sing]" + text.mapIndexed { i, c -> "(${t.first + i * per},$per,0)$c" }.joinToString("")
    }

    private data class Comment(val id: Long, val user: String, val content: String, val likes: Long, val time: Long)

    /** The song's comments, oldest first, drawn from the catalog's pools by the song's place in the catalog. */
    private fun comments(s: CatalogSong): List<Comment> {
        val index = songs.indexOf(s)
        return (0 until Catalog.commentCount(index)).map { k ->
            Comment(
                id = s.id.toLong() * 1000 + k,
                user = Catalog.commentUsers[(k + index) % Catalog.commentUsers.size],
                content = Catalog.commentTexts[(k * 3 + index) % Catalog.commentTexts.size],
                likes = ((k * 37L + index * 11L) * 13) % 997,
                time = 1_700_000_000_000L + index * 86_400_000L + k * 3_600_000L * (1 + index % 3),
            )
        }
    }

    private fun commentJson(c: Comment) = mapOf(
        "commentId" to c.id, "content" to c.content, "likedCount" to c.likes, "time" to c.time,
        "user" to mapOf("nickname" to c.user, "avatarUrl" to cover("u" + Catalog.commentUsers.indexOf(c.user))),
    )

    // ---- NetEase web API ----

    private fun netease(rest: String, q: Map<String, String>): Reply? {
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val offset = q["offset"]?.toIntOrNull() ?: 0
        return when {
            rest == "/api/personalized/playlist" -> json(mapOf("code" to 200,
                "result" to playlists.filter { it.kind == "recommend" }.take(limit).map { playlistJson(it, "picUrl") }))
            rest == "/api/playlist/list" -> json(mapOf("code" to 200,
                "playlists" to playlists.filter { it.kind == "hot" }
                    .let { l -> if (q["order"] == "hot") l.sortedByDescending { it.playCount } else l }
                    .drop(offset).take(limit).map { playlistJson(it, "coverImgUrl") }))
            rest == "/api/playlist/detail" -> playlists.firstOrNull { it.id == q["id"] }?.let { p ->
                json(mapOf("code" to 200, "result" to playlistJson(p, "coverImgUrl") +
                    ("tracks" to p.songIds.mapNotNull { song(it) }.map { neteaseSong(it) })))
            } ?: json(mapOf("code" to 404, "msg" to "歌单不存在"))
            rest.startsWith("/api/v1/resource/comments/R_SO_4_") -> {
                val all = song(rest.substringAfterLast("R_SO_4_"))?.let { comments(it) }.orEmpty()
                val ordered = if (q["sort"] == "new") all.sortedByDescending { it.time } else all
                json(mapOf("code" to 200, "total" to all.size, "more" to (offset + limit < all.size),
                    "comments" to ordered.drop(offset).take(limit).map { commentJson(it) }))
            }
            rest.startsWith("/api/v1/resource/hotcomments/R_SO_4_") -> {
                val all = song(rest.substringAfterLast("R_SO_4_"))?.let { comments(it) }.orEmpty()
                json(mapOf("code" to 200, "total" to all.size, "more" to (offset + limit < all.size),
                    "hotComments" to all.sortedWith(compareByDescending<Comment> { it.likes }.thenByDescending { it.time })
                        .drop(offset).take(limit).map { commentJson(it) }))
            }
            rest == "/api/search/suggest/web" -> json(mapOf("code" to 200,
                "result" to mapOf("songs" to matches(q["s"].orEmpty()).take(limit).map { neteaseSong(it) })))
            rest == "/api/search/get/web" -> matches(q["s"].orEmpty()).let { hits ->
                json(mapOf("code" to 200, "result" to mapOf("songCount" to hits.size,
                    "songs" to hits.drop(offset).take(limit).map { neteaseSong(it) })))
            }
            rest == "/api/song/lyric" -> song(q["id"])?.let { s ->
                if (s.lyrics.isEmpty()) return json(mapOf("code" to 200, "nolyric" to true))
                val body = mutableMapOf<String, Any>("code" to 200)
                if (q["lv"] != null) body["lrc"] = mapOf("lyric" to lrc(s))
                if (q["yv"] == "1" && s.yrc) body["yrc"] = mapOf("lyric" to yrc(s))
                json(body)
            } ?: json(mapOf("code" to 404, "msg" to "歌曲不存在"))
            else -> null
        }
    }

    private fun chart() = json(mapOf("code" to 200, "data" to mapOf(
        "listName" to Catalog.CHART_NAME, "listImg" to cover("chart"), "listDesc" to Catalog.CHART_DESC,
        "songs" to songs.sortedByDescending { it.plays }.map {
            mapOf("id" to it.id, "name" to it.name, "artistsname" to it.artist, "album" to it.album,
                "picurl" to if (it.neteaseCover) cover(it.id) else "", "duration" to it.durationMs)
        },
    )))

    // ---- Kuwo ----

    private fun kuwo(rest: String, q: Map<String, String>): Reply? = when (rest) {
        "/api/search" -> {
            val hits = matches(q["key"].orEmpty())
            val pn = q["pn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val rn = q["rn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
            json(mapOf("code" to 200, "data" to mapOf("total" to hits.size,
                "list" to hits.drop((pn - 1) * rn).take(rn).map {
                    mapOf("rid" to it.rid, "name" to it.name, "artist" to it.artist, "album" to it.album,
                        "pic" to cover(it.id), "duration" to it.seconds)
                })))
        }
        "/api/song" -> song(q["rid"])?.let {
            json(mapOf("code" to 200, "data" to mapOf("pic" to cover(it.id), "lrc" to lrc(it))))
        } ?: json(mapOf("code" to 404))
        "/api/url" -> song(q["rid"])?.let {
            json(mapOf("code" to 200, "data" to mapOf("url" to "$baseUrl/audio/${it.id}?level=${q["br"].orEmpty()}")))
        } ?: json(mapOf("code" to 404))
        else -> null
    }

    // ---- direct-link resolver ----

    private fun resolve(q: Map<String, String>): Reply {
        val s = song(q["id"])
        val source = q["source"]?.toIntOrNull() ?: 1
        if (s == null || source !in 1..3) return json(mapOf("code" to 404))
        val trial = if (source <= s.trialSources) "&trial=1" else ""
        return json(mapOf("code" to 200, "data" to mapOf(
            "url" to "$baseUrl/audio/${s.id}?level=${q["level"].orEmpty()}&source=$source$trial", "lyric" to null)))
    }

    // ---- the app's own server ----

    private fun hash(username: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$username:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "username" to u.username, "nickname" to u.nickname, "banned" to 0,
        "created_at" to u.createdAt, "last_login_at" to u.lastLoginAt, "device" to u.device,
    )

    private fun login(ex: HttpExchange, u: User): Reply {
        u.lastLoginAt = System.currentTimeMillis() / 1000
        u.device = ex.requestHeaders.getFirst("User-Agent").orEmpty()
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.username
        return json(mapOf("token" to token, "user" to userJson(u)))
    }

    private fun appServer(ex: HttpExchange, route: String): Reply? {
        val method = ex.requestMethod
        val body: JsonObject? = if (method == "POST" || method == "PUT") {
            ex.requestBody.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() }
                ?.let { JsonParser.parseString(it).asJsonObject }
        } else null
        fun field(name: String) = body?.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] }?.let { users[it] }
        return when (route) {
            "api/app/config" -> json(config)
            "api/announcements" -> json(announcements.sortedByDescending { it.createdAt }.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "created_at" to it.createdAt)
            })
            "api/sayings/random", "api/sayings/latest" ->
                (if (route.endsWith("latest")) sayings.maxByOrNull { it.createdAt } else sayings.randomOrNull())
                    ?.let { json(mapOf("id" to it.id, "content" to it.content, "author" to it.author, "created_at" to it.createdAt)) }
                    ?: error(404, "暂无标语")
            "api/auth/register" -> {
                val name = field("username").trim()
                val password = field("password")
                when {
                    name.isEmpty() || password.length < 6 -> error(400, "用户名不能为空，密码至少 6 位")
                    users.containsKey(name) -> error(409, "用户名已存在")
                    else -> {
                        val u = User(users.size + 1L, name, field("nickname").ifBlank { name }, hash(name, password),
                            System.currentTimeMillis() / 1000)
                        users[name] = u
                        login(ex, u)
                    }
                }
            }
            "api/auth/login" -> users[field("username").trim()]
                ?.takeIf { it.passwordHash == hash(it.username, field("password")) }
                ?.let { login(ex, it) }
                ?: error(401, "用户名或密码错误")
            "api/stats/report" -> {
                val type = field("type")
                reports.getOrPut(type) { AtomicInteger() }.incrementAndGet()
                if (type == "play") playReports += field("song_id")
                json(mapOf("ok" to true))
            }
            "api/user/me", "api/user/favorites", "api/user/playlists", "api/user/playlist-favs" -> when {
                user == null -> error(401, "未登录")
                route == "api/user/me" -> json(mapOf("user" to userJson(user)))
                method == "PUT" -> {
                    when (route) {
                        "api/user/favorites" -> user.favorites = body?.get("songs")
                        "api/user/playlists" -> user.playlists = body?.get("playlists")
                        else -> user.playlistFavs = body?.get("playlists")
                    }
                    json(mapOf("ok" to true))
                }
                route == "api/user/favorites" -> json(mapOf("songs" to (user.favorites ?: emptyList<Any>())))
                route == "api/user/playlists" -> json(mapOf("playlists" to (user.playlists ?: emptyList<Any>())))
                else -> json(mapOf("playlists" to (user.playlistFavs ?: emptyList<Any>())))
            }
            else -> null
        }
    }

    // ---- media ----

    /**
     * 8 kHz mono 8-bit PCM WAV of the song's length (30 s for a trial clip), a tone whose pitch follows the
     * song's place in the catalog. Honours "Range: bytes=a-" and "bytes=a-b" with 206.
     */
    private fun audio(ex: HttpExchange, id: String, q: Map<String, String>) {
        val s = song(id) ?: return send(ex, 404, "no such song".toByteArray(), "text/plain")
        val seconds = if (q["trial"] == "1") 30 else s.seconds
        val wav = audioCache.getOrPut("${s.id}:$seconds") { wav(seconds, 220.0 + songs.indexOf(s) * 30) }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // A suffix range such as bytes=-500 does not match this pattern and gets the whole file
        // with 200, whereas HTTP defines it as the last 500 bytes.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (range == null) return send(ex, 200, wav, "audio/wav")
        val from = range.groupValues[1].toInt()
        val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(wav.size - 1) ?: (wav.size - 1)
        if (from >= wav.size || from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${wav.size}")
            return send(ex, 416, ByteArray(0), "audio/wav")
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${wav.size}")
        send(ex, 206, wav, "audio/wav", from, to - from + 1)
    }

    private fun wav(seconds: Int, hz: Double): ByteArray {
        val rate = 8000
        val n = seconds * rate
        val buf = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        buf.put("data".toByteArray()).putInt(n)
        for (i in 0 until n) buf.put((128 + 40 * sin(2 * Math.PI * hz * i / rate)).toInt().toByte())
        return buf.array()
    }

    /** A 64×64 solid PNG whose colour (hue) comes from the id. */
    private fun png(id: String): ByteArray {
        val h = (id.hashCode() and 0x7fffffff) % 360 / 60.0
        val x = (1 - Math.abs(h % 2 - 1))
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(1.0, x, 0.0); 1 -> Triple(x, 1.0, 0.0); 2 -> Triple(0.0, 1.0, x)
            3 -> Triple(0.0, x, 1.0); 4 -> Triple(x, 0.0, 1.0); else -> Triple(1.0, 0.0, x)
        }
        val rgb = listOf(r, g, b).map { (40 + it * 180).toInt().toByte() }
        val size = 64
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { rgb.forEach { c -> raw.write(c.toInt()) } } }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        /** Starts a server on 127.0.0.1 (a free port when [port] is 0). */
        fun start(port: Int = 0): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val server = StandInServer(http)
            http.createContext("/") { ex -> server.handle(ex) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            http.start()
            return server
        }
    }
}
