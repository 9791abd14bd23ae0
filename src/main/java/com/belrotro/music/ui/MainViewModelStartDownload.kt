/*
 * Gets a download URL based on the song's source and runs the download on the IO dispatcher. When
 * it finishes, it clears the downloading flag and posts a result tip.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解析下载地址并保存文件，完成后提示结果
 *  - 网易云歌曲：从 [neteasePlayResolver] 拿对应品质直链
 *  - 其他歌曲：从 [repository] 解析播放地址
 */
suspend fun MainViewModel.startDownloadFlow(song: Song, quality: Quality) {
    val url = if (song.neteaseId == null) {
        repository.resolvePlayUrl(song.id, quality)
    } else {
        // This URL can be null when the resolver finds no result.
        neteasePlayResolver.resolve(song.neteaseId, quality)?.url
    }
    val ok = withContext(Dispatchers.IO) { DownloadTask(url, this@startDownloadFlow, song, quality)() }
    _downloading.value = false
    _serverTip.value = if (ok) "已下载 ${quality.label} 音质" else "下载失败，请检查网络后重试"
}
