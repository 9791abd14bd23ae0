/*
 * Turns raw JSON response text from the Netease music service into the app's model objects:
 * playlists, charts, songs, search hits, comments and timed lyric lines. Every public parser takes
 * the raw string, walks it with Gson and reads fields through the private helpers, which turn
 * missing, null or mistyped fields into null or zero instead of throwing. Entries without an id or
 * required text are dropped with mapNotNull, and absent fields get defaults. Most parsers use
 * parseObject and return an empty or null result on malformed text. parseRecommend, parseHot and
 * parseDetail parse directly, so malformed JSON throws from them.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.LyricLine
import com.belrotro.music.data.model.LyricTiming
import com.belrotro.music.data.model.LyricWord
import com.belrotro.music.data.model.MusicChart
import com.belrotro.music.data.model.NeteaseComment
import com.belrotro.music.data.model.NeteaseSong
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.SongSuggestion
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** 网易云接口响应解析器。 */
object NeteaseParser {

    private fun asObject(element: JsonElement): JsonObject = element.asJsonObject

    /**
     * Returns null when the key is missing, is JSON null or holds an object or array. A numeric
     * primitive comes back as its text, so "id": 123 yields "123", which is why ids are read as
     * strings.
     */
    private fun JsonObject.getStringField(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.takeIf { it.isJsonPrimitive }?.runCatching { asString }?.getOrNull()

    /**
     * Anything that is not a whole number falls back to 0; for example "1.5" fails toLongOrNull
     * and gives 0L, as does a missing key.
     */
    private fun JsonObject.getLongField(key: String): Long =
        getStringField(key)?.toLongOrNull() ?: 0L

    private fun JsonObject.getIntField(key: String): Int =
        getStringField(key)?.toIntOrNull() ?: 0

    /**
     * Wraps both the JSON syntax check and the object cast, so malformed text or a top-level array
     * gives null instead of an exception.
     */
    private fun String.parseObject(): JsonObject? =
        runCatching { asObject(JsonParser.parseString(this)) }.getOrNull()

    /**
     * Artist entries that are not objects or that lack a name are skipped, so the list can be
     * shorter than the array.
     */
    private fun JsonObject.artistNames(): List<String> =
        getAsJsonArray("artists")?.mapNotNull { el ->
            runCatching { el.asJsonObject.getStringField("name") }.getOrNull()
        }.orEmpty()

    private fun parseComments(array: JsonArray?): List<NeteaseComment>? =
        array?.mapNotNull { parseComment(it) }

    fun parseRecommend(raw: String): List<Playlist> {
        // A missing "result" array means no playlists, but an element that is not an object will
        // still throw from asObject.
        val array = asObject(JsonParser.parseString(raw)).getAsJsonArray("result")
            ?: return emptyList()
        return array.mapNotNull { el ->
            val obj = asObject(el)
            val id = obj.getStringField("id") ?: return@mapNotNull null
            Playlist(
                id = id,
                name = obj.getStringField("name").orEmpty(),
                coverUrl = ImageProxy.transform(obj.getStringField("picUrl")),
                playCount = obj.getLongField("playCount"),
                trackCount = obj.getIntField("trackCount"),
            )
        }
    }

    fun parseHot(raw: String): List<Playlist> {
        // Same mapping as parseRecommend except the list sits under "playlists" and the cover
        // under "coverImgUrl".
        val array = asObject(JsonParser.parseString(raw)).getAsJsonArray("playlists")
            ?: return emptyList()
        return array.mapNotNull { el ->
            val obj = asObject(el)
            val id = obj.getStringField("id") ?: return@mapNotNull null
            Playlist(
                id = id,
                name = obj.getStringField("name").orEmpty(),
                coverUrl = ImageProxy.transform(obj.getStringField("coverImgUrl")),
                playCount = obj.getLongField("playCount"),
                trackCount = obj.getIntField("trackCount"),
            )
        }
    }

    fun parseMusicChart(raw: String): MusicChart? {
        val root = raw.parseObject() ?: return null
        val data = root.getAsJsonObject("data") ?: return null
        // Song fields here use flat names such as "artistsname" and "picurl" rather than the
        // nested artists and album objects read elsewhere.
        val songs = data.getAsJsonArray("songs")?.mapNotNull { el ->
            val obj = asObject(el)
            val songId = obj.getStringField("id") ?: return@mapNotNull null
            NeteaseSong(
                id = songId,
                title = obj.getStringField("name").orEmpty(),
                artist = obj.getStringField("artistsname") ?: "未知歌手",
                album = obj.getStringField("album").orEmpty(),
                artwork = ImageProxy.transform(obj.getStringField("picurl")),
                durationMs = obj.getLongField("duration"),
            )
        }.orEmpty()
        return MusicChart(
            name = data.getStringField("listName") ?: "热歌榜",
            coverUrl = ImageProxy.transform(data.getStringField("listImg")),
            desc = data.getStringField("listDesc").orEmpty(),
            songs = songs,
        )
    }

    fun parseCommentsPage(raw: String, pageSize: Int): CommentsPage {
        // Unparseable text yields an empty page with total 0 and no further pages.
        val root = raw.parseObject() ?: return CommentsPage(emptyList(), 0L, false)
        val comments = parseComments(root.getAsJsonArray("comments")).orEmpty()
        val total = root.getLongField("total")
        // The "more" flag is optional; a value that cannot be read as a boolean counts as absent.
        val moreFlag = root.get("more")?.let { el ->
            runCatching { el.asBoolean }.getOrNull()
        }
        // Without a flag the page is assumed full when it reached pageSize: with pageSize 20, 20
        // comments gives true and 15 gives false. The empty check ensures an empty page never
        // reports more, even if the server says so.
        val hasMore = when (moreFlag) {
            null -> comments.size >= pageSize
            else -> moreFlag
        } && comments.isNotEmpty()
        return CommentsPage(comments, total, hasMore)
    }

    fun parseHotComments(raw: String): List<NeteaseComment> {
        val root = raw.parseObject() ?: return emptyList()
        val hot = parseComments(root.getAsJsonArray("hotComments")).orEmpty()
        val top = parseComments(root.getAsJsonArray("topComments")).orEmpty()
        // Falls back to the ordinary "comments" array when neither pinned list has entries.
        if (hot.isEmpty() && top.isEmpty()) {
            return parseComments(root.getAsJsonArray("comments")).orEmpty()
        }
        // Top comments come first so distinctBy keeps the top copy of any duplicate, and the
        // merged list is then ordered by likes, highest first.
        return (top + hot)
            .distinctBy { it.commentKey() }
            .sortedByDescending { it.likedCount }
    }

    private fun NeteaseComment.commentKey(): String =
        if (id != 0L) "id:$id" else "${nickname}|${time}|${content}"

    private fun parseComment(el: JsonElement): NeteaseComment? {
        val obj = asObject(el)
        // A comment without text is dropped; a missing user object only falls back to a fixed
        // anonymous nickname.
        val content = obj.getStringField("content") ?: return null
        val user = obj.getAsJsonObject("user")
        return NeteaseComment(
            id = obj.getLongField("commentId"),
            nickname = user?.getStringField("nickname") ?: "匿名用户",
            avatarUrl = ImageProxy.transform(user?.getStringField("avatarUrl")),
            content = content,
            likedCount = obj.getLongField("likedCount"),
            time = obj.getLongField("time"),
        )
    }

    /** 解析搜索结果中的首个歌曲 id。 */
    fun parseSearchSongId(raw: String): String? {
        val root = raw.parseObject() ?: return null
        val songs = root.getAsJsonObject("result")?.getAsJsonArray("songs") ?: return null
        // Only the first hit is examined; if it has no id the result is null even when later songs
        // have one.
        return songs.firstOrNull()?.let { asObject(it).getStringField("id") }
    }

    fun parseSuggestions(raw: String): List<SongSuggestion> {
        val songs = raw.parseObject()
            ?.getAsJsonObject("result")
            ?.getAsJsonArray("songs")
            ?: return emptyList()
        return songs.mapNotNull { el ->
            val song = runCatching { asObject(el) }.getOrNull() ?: return@mapNotNull null
            val id = song.getStringField("id") ?: return@mapNotNull null
            val name = song.getStringField("name") ?: return@mapNotNull null
            val artist = song.artistNames().joinToString("/")
            // getAsJsonObject throws when "album" is present but not an object, so the failure is
            // caught and treated as no album.
            val album = song.runCatching { getAsJsonObject("album") }.getOrNull()
            SongSuggestion(
                neteaseId = id,
                name = name,
                artist = artist,
                album = album?.getStringField("name").orEmpty(),
                coverUrl = ImageProxy.transform(album?.getStringField("picUrl")).orEmpty(),
                durationMs = song.getLongField("duration"),
            )
        }
    }

    fun parseSearchSongs(raw: String): List<NeteaseSongHit> {
        val songs = raw.parseObject()
            ?.getAsJsonObject("result")
            ?.getAsJsonArray("songs")
            ?: return emptyList()
        return songs.mapNotNull { el ->
            val song = runCatching { asObject(el) }.getOrNull() ?: return@mapNotNull null
            val id = song.getStringField("id") ?: return@mapNotNull null
            val name = song.getStringField("name") ?: return@mapNotNull null
            NeteaseSongHit(
                id = id,
                name = name,
                artist = song.artistNames().joinToString("/"),
            )
        }
    }
    /** 解析歌单详情。 */
    fun parseDetail(raw: String): Pair<Playlist, List<NeteaseSong>> {
        // A missing "result" object gives a placeholder playlist with id "0" and no tracks.
        val result = asObject(JsonParser.parseString(raw)).getAsJsonObject("result")
            ?: return Playlist("0", "加载失败") to emptyList()
        val playlist = Playlist(
            id = result.getStringField("id") ?: "0",
            name = result.getStringField("name") ?: "未知歌单",
            coverUrl = ImageProxy.transform(result.getStringField("coverImgUrl")),
            playCount = result.getLongField("playCount"),
            trackCount = result.getIntField("trackCount"),
        )
        val tracks = result.getAsJsonArray("tracks") ?: return playlist to emptyList()
        val songs = tracks.mapNotNull { el ->
            val track = asObject(el)
            val songId = track.getStringField("id") ?: return@mapNotNull null
            // Only the first artist is kept, unlike the search parsers, which join all names with
            // "/"; songs built here carry no duration.
            val artist = track.getAsJsonArray("artists")
                ?.firstOrNull()
                ?.let { asObject(it).getStringField("name") }
                ?: "未知歌手"
            val album = track.getAsJsonObject("album")
            NeteaseSong(
                id = songId,
                title = track.getStringField("name").orEmpty(),
                artist = artist,
                album = album?.getStringField("name").orEmpty(),
                artwork = ImageProxy.transform(album?.getStringField("picUrl")),
            )
        }
        return playlist to songs
    }

    /** 解析网易云逐字歌词 yrc。 */
    fun parseYrc(raw: String): List<LyricLine> {
        val root = raw.parseObject() ?: return emptyList()
        val yrc = root.getAsJsonObject("yrc") ?: return emptyList()
        val text = yrc.getStringField("lyric")?.takeIf { it.isNotBlank() } ?: return emptyList()
        // A line looks like "[1000,2500](1000,300,0)Hel(1300,200,0)lo": start and duration in ms,
        // then words each prefixed by start, duration and a third number that is ignored.
        val lineRe = Regex("^\\[(\\d+),(\\d+)\\](.*)$")
        // Each word's text runs up to the next "(", so a literal parenthesis inside the lyric ends
        // the word early.
        val wordRe = Regex("\\((\\d+),(\\d+),\\d+\\)([^(]*)")
        return text.lineSequence().mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            val match = lineRe.find(trimmed) ?: return@mapNotNull null
            val lineStart = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val lineDuration = match.groupValues[2].toLongOrNull() ?: 0L
            // 起始时间与时长都为 0 的行跳过
            if (lineStart == 0L && lineDuration == 0L) return@mapNotNull null
            val body = match.groupValues[3]
            val words = buildList<LyricWord> {
                for (word in wordRe.findAll(body)) {
                    val s = word.groupValues[1].toLongOrNull() ?: continue
                    val d = word.groupValues[2].toLongOrNull() ?: 0L
                    val chars = word.groupValues[3]
                    if (chars.isEmpty()) continue
                    // A zero duration would make start equal to end, so the span is forced to at
                    // least 1 ms; (1300,0,0) becomes 1300 to 1301.
                    val end = (s + d).coerceAtLeast(s + 1)
                    // LyricTiming.split may return more than one LyricWord for a single timed
                    // chunk, hence addAll.
                    addAll(LyricTiming.split(chars, s, end))
                }
            }
            // Lines whose body has no usable timed words are dropped; the line text is rebuilt
            // from the word texts.
            if (words.isEmpty()) return@mapNotNull null
            LyricLine(
                timeMs = lineStart,
                text = words.joinToString("") { it.text },
                words = words,
            )
        }.sortedBy { it.timeMs }.toList()
    }

    /** 解析 LRC 歌词。 */
    fun parseLyric(raw: String): List<LyricLine> {
        val root = raw.parseObject() ?: return emptyList()
        val lyricContent = root.getAsJsonObject("lrc")?.getStringField("lyric") ?: return emptyList()
        // Accepts a one- or two-digit minute and second with an optional fraction after "." or
        // ":". Only the first timestamp on a line is read.
        val lineRe = Regex("\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]\\s*(.*)")
        return lyricContent.lineSequence().mapNotNull { line ->
            val match = lineRe.find(line) ?: return@mapNotNull null
            val text = match.groupValues[4].trim()
            if (text.isEmpty()) return@mapNotNull null
            val minutes = match.groupValues[1].toLong()
            val seconds = match.groupValues[2].toLong()
            // The fraction is scaled by its digit count: "[01:02.5]" gives 500 ms and "[01:02.05]"
            // gives 50 ms.
            val milliseconds = match.groupValues[3].let { ms ->
                when (ms.length) {
                    0 -> 0L
                    1 -> ms.toLong() * 100
                    2 -> ms.toLong() * 10
                    else -> ms.toLong()
                }
            }
            // For "[01:02.5]" this is (1 * 60 + 2) * 1000 + 500 = 62500 ms. Lines with empty text
            // were dropped above, so blank timestamp lines produce nothing.
            LyricLine((minutes * 60 + seconds) * 1000 + milliseconds, text)
        }.sortedBy { it.timeMs }.toList()
    }
}
