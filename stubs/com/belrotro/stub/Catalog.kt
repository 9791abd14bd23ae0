// The small catalog the stand-in server (StandInServer) answers from: songs (each both a NetEase song
// and a Kuwo song), their lyrics, playlists, the chart order and a pool of comments.
package com.belrotro.stub

/**
 * One catalog song. [id] is its NetEase id, [rid] its Kuwo rid. [lyrics] lines are spread over the
 * song; [yrc] says whether NetEase also has word-timed lyrics. The resolver gives a 30 s trial clip
 * on sources 1..[trialSources] (0: never, 3: always). Without [neteaseCover], NetEase's answers (playlist
 * detail, chart) send no cover for it, as the real service at times does; Kuwo still has one.
 */
data class CatalogSong(
    val id: String,
    val rid: String,
    val name: String,
    val artist: String,
    val album: String,
    val seconds: Int,
    val plays: Long,
    val lyrics: List<String>,
    val yrc: Boolean = true,
    val trialSources: Int = 0,
    val neteaseCover: Boolean = true,
) {
    val artists: List<String> get() = artist.split('/')
    val durationMs: Long get() = seconds * 1000L

    /** (start, duration) in ms of each lyric line: first line at 8 s, the rest evenly to 10 s before the end. */
    fun lineTimes(): List<Pair<Long, Long>> {
        val first = 8_000L
        val step = (durationMs - 10_000L - first) / lyrics.size.coerceAtLeast(1)
        return lyrics.indices.map { first + it * step to step }
    }
}

data class CatalogPlaylist(
    val id: String,
    val name: String,
    /** "recommend" or "hot" */
    val kind: String,
    val playCount: Long,
    val songIds: List<String>,
)

object Catalog {
    val songs = listOf(
        CatalogSong("2001001", "880101", "夏日来信", "林夏", "夏日来信", 215, 982_000,
            listOf("风把信吹到窗前", "你写下整个夏天", "蝉声落在纸上", "我读了一遍又一遍", "夏日来信 不说再见")),
        CatalogSong("2001002", "880102", "蝉鸣", "林夏", "夏日来信", 188, 431_000,
            listOf("午后的树荫很长", "蝉鸣一声一声唱", "我们躲进旧时光", "不去想远方")),
        CatalogSong("2001003", "880103", "晚风吹过", "林夏", "晚风", 242, 1_210_000,
            listOf("晚风吹过街角", "路灯一盏一盏亮了", "你说慢一点走", "月亮就会跟着", "晚风吹过 我们都还在"),
            trialSources = 1),
        CatalogSong("2001004", "880104", "旧车站", "林夏", "晚风", 201, 254_000,
            listOf("旧车站的时钟停了", "站台上没有人等", "我把车票折成船", "放进雨水里"), yrc = false),
        CatalogSong("2001005", "880201", "海岸线", "北岛乐队", "海岸线", 276, 1_560_000,
            listOf("沿着海岸线往北", "浪花拍打着礁石", "我们唱着没名字的歌", "一直开到天黑", "海岸线 没有尽头")),
        CatalogSong("2001006", "880202", "灯塔", "北岛乐队", "海岸线", 233, 712_000,
            listOf("雾里有一束光", "是谁在守着海港", "船回来的时候", "灯塔还亮着"), neteaseCover = false),
        CatalogSong("2001007", "880203", "潮汐", "北岛乐队", "海岸线", 298, 388_000,
            listOf("月亮牵着潮水", "涨了又退", "心事被带走", "又被送回"),
            trialSources = 3),
        CatalogSong("2001008", "880301", "无声", "陈默", "无声", 167, 640_000,
            listOf("有些话不必说出口", "沉默也是一种温柔", "你懂我就够"), yrc = false),
        CatalogSong("2001009", "880302", "雨天日记", "陈默", "无声", 224, 905_000,
            listOf("今天又下雨", "我在日记里写你", "伞忘在了车里", "心事淋湿一地", "雨天日记 写到这里")),
        CatalogSong("2001010", "880303", "一个人的城市", "陈默", "无声", 259, 1_080_000,
            listOf("一个人的城市", "地铁穿过夜色", "霓虹不认识我", "我也不认识它")),
        CatalogSong("2001011", "880401", "月光", "苏晚", "月光集", 196, 1_340_000,
            listOf("月光落在你肩上", "像一层薄薄的霜", "我不敢大声讲", "怕惊醒这晚的安详")),
        CatalogSong("2001012", "880402", "星河", "苏晚/陈默", "月光集", 231, 860_000,
            listOf("抬头是一整条星河", "你数着 我听着", "流星划过的时刻", "我们都没有说")),
        CatalogSong("2001013", "880403", "月光 (伴奏)", "苏晚", "月光集", 196, 52_000, emptyList(), yrc = false),
    )

    val playlists = listOf(
        CatalogPlaylist("3001", "夏夜私享 · 温柔华语", "recommend", 128_000, listOf("2001001", "2001002", "2001003", "2001011", "2001012")),
        CatalogPlaylist("3002", "海风与灯塔", "recommend", 86_000, listOf("2001005", "2001006", "2001007", "2001004")),
        CatalogPlaylist("3003", "雨天独处", "recommend", 54_000, listOf("2001008", "2001009", "2001010", "2001003")),
        CatalogPlaylist("3101", "华语热歌", "hot", 2_300_000, listOf("2001005", "2001011", "2001003", "2001010", "2001001", "2001009")),
        CatalogPlaylist("3102", "治愈民谣", "hot", 980_000, listOf("2001002", "2001004", "2001006", "2001012")),
        CatalogPlaylist("3103", "深夜电台", "hot", 1_500_000, listOf("2001010", "2001008", "2001007", "2001011", "2001013")),
    )

    const val CHART_NAME = "飙升榜"
    const val CHART_DESC = "按播放量排序的本周热歌"

    val commentUsers = listOf("晚风少年", "听海的人", "月亮不睡我不睡", "雨天收藏家", "夏至", "路过的猫", "一只耳机", "北方的岛")

    val commentTexts = listOf(
        "单曲循环了一整晚", "前奏一响就想哭", "这首歌陪我度过了高三", "评论区的人都好温柔",
        "副歌太好听了", "第一次听就喜欢上了", "适合一个人在夜里听", "有人和我一样在等更新吗",
        "歌词写进心里了", "每年夏天都会回来听",
    )

    /** How many comments a catalog song has: the first song 64, each next one 4 fewer (at least 8). */
    fun commentCount(index: Int): Int = (64 - index * 4).coerceAtLeast(8)
}
