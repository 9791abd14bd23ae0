/*
 * Derives one representative color from cover art and caches it per URL. extract checks the shared
 * cache, then on the IO dispatcher loads a 48-pixel image through Coil and passes its bitmap to
 * dominantColor. dominantColor runs pick with a strict saturation floor and then a looser one.
 * pick buckets sampled pixels by hue, saturation and value and averages the RGB of the fullest
 * bucket.
 */
package com.belrotro.music.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * 从封面图片提取主色，结果按 url 缓存（LRU，最多 24 条）。
 */
object CoverColorExtractor {
    /**
     * The map is access-ordered, so each get refreshes an entry's recency, and inserting a 25th
     * entry evicts the least recently used one. Because reads also reorder the map, every access
     * is synchronized.
     */
    private val cache = object : LinkedHashMap<String, Color>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Color>): Boolean = size > 24
    }

    // url 为空或取色失败时返回 null
    suspend fun extract(context: Context, url: String?): Color? {
        if (url.isNullOrBlank()) return null
        synchronized(cache) { cache[url] }?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                // Hardware bitmaps are disabled because getPixel cannot read them.
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(SAMPLE_SIZE, SAMPLE_SIZE)
                    .allowHardware(false)
                    .build()
                // An error result becomes null through the safe cast, and a thrown exception
                // becomes null through runCatching.
                val result = Coil.imageLoader(context).execute(request) as? SuccessResult
                val drawable = result?.drawable ?: return@runCatching null
                val bitmap = (drawable as? BitmapDrawable)?.bitmap
                    ?: drawable.toBitmap(SAMPLE_SIZE, SAMPLE_SIZE)
                // Only non-null colors are cached, so a URL that fails or has no usable color is
                // retried on the next call.
                dominantColor(bitmap)?.also { synchronized(cache) { cache[url] = it } }
            }.getOrNull()
        }
    }

    private const val SAMPLE_SIZE = 48
    private const val SAMPLE_GRID = SAMPLE_SIZE

    /**
     * 按 hue（每 12°）、饱和度、亮度分桶，
     * 取出现频次最高的桶内像素的颜色均值。
     */
    private fun dominantColor(bitmap: Bitmap): Color? {
        // 第一遍：严格靠近亮度 [0.08, 0.96] 且饱和度 >= 0.12
        pick(bitmap, minSaturation = 0.12f)?.let { return it }
        // 第二遍：放宽条件（仅避免纯黑/纯白）
        return pick(bitmap, minSaturation = 0.02f)
    }

    private fun pick(bitmap: Bitmap, minSaturation: Float): Color? {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return null
        val buckets = hashMapOf<Int, IntArray>()
        // A 100-pixel-wide bitmap gives stepX 2, so x is sampled at 0, 2, …, 98; a bitmap narrower
        // than 96 pixels has every column read.
        val stepX = max(1, w / SAMPLE_GRID)
        val stepY = max(1, h / SAMPLE_GRID)
        var hsv = FloatArray(3)
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val argb = bitmap.getPixel(x, y)
                val a = (argb ushr 24) and 0xFF
                if (a >= 128) {
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF
                    android.graphics.Color.colorToHSV(argb, hsv)
                    val sat = hsv[1]
                    val v = hsv[2]
                    if (v in 0.08f..0.96f && sat >= minSaturation) {
                        val hueBucket = (hsv[0].toInt() / 12) // 12°/桶，30 桶
                        val satBucket = (sat * 4f).toInt()    // 0..4
                        val valBucket = (v * 4f).toInt()      // 0..3
                        // Example: hue 200°, saturation 0.5 and value 0.7 give buckets 16, 2 and
                        // 2, and key 0x100202.
                        val key = (hueBucket shl 16) or (satBucket shl 8) or valBucket
                        val rgbSum = buckets[key]
                        // Each bucket holds the sample count, then the red, green and blue sums.
                        if (rgbSum == null) buckets[key] = intArrayOf(1, r, g, b)
                        else {
                            rgbSum[0] += 1
                            rgbSum[1] += r
                            rgbSum[2] += g
                            rgbSum[3] += b
                        }
                    }
                }
                x += stepX
            }
            y += stepY
        }
        // An empty map means no pixel qualified, so the result is null; a tie goes to whichever
        // bucket the HashMap yields first.
        val best = buckets.values.maxByOrNull { it[0] } ?: return null
        val n = best[0]
        return Color(best[1] / n, best[2] / n, best[3] / n)
    }
}
