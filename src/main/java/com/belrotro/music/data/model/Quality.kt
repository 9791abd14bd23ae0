/*
 * Defines the three selectable quality levels, each pairing a display label, an API value and a
 * download file extension.
 */
package com.belrotro.music.data.model

/**
 * 音质档位：[label] 为界面文案，[apiLevel] 为接口参数（也用作下载记录的音质），[fileExtension] 为下载文件后缀。
 */
enum class Quality(val label: String, val apiLevel: String, val fileExtension: String) {
    STANDARD("标准", "standard", "mp3"),
    HIGH("极高", "exhigh", "mp3"),
    LOSSLESS("无损", "lossless", "flac"),
}
