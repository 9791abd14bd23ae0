package com.belrotro.music.data

/**
 * 更新日志 —— 每个版本的改动记录，随应用打包。
 */

data class ChangelogEntry(
    val version: String,
    val items: List<String>,
)
