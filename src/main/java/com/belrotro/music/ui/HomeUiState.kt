package com.belrotro.music.ui

import com.belrotro.music.data.model.Song

/**
 * 搜索页状态：关键字、当前页结果与页码（从 1 开始）、是否已到末页、加载中、是否搜索过、错误信息。
 */
data class HomeUiState(
    val keyword: String = "",
    val songs: List<Song> = emptyList(),
    val page: Int = 1,
    val isEnd: Boolean = false,
    val isLoading: Boolean = false,
    val hasSearched: Boolean = false,
    val error: String? = null,
)
