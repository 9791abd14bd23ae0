@file:JvmName("MainViewModelKt")

package com.belrotro.music.ui

/**
 * File-private. The hot-comment cap of 100 equals two pages of 50.
 */
private const val COMMENT_PAGE_SIZE = 50

private const val COMMENT_HOT_LIMIT = 100  // 热评保留数
