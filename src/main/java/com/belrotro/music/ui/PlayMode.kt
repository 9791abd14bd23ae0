/*
 * Playback order modes, each carrying the label shown in the UI.
 */
package com.belrotro.music.ui

enum class PlayMode(val label: String) {
    SEQUENCE   ("顺序播放"),
    REPEAT_ONE ("单曲循环"),
    REPEAT_ALL ("列表循环"),
    SHUFFLE    ("随机播放"),
}
