package com.belrotro.music.ui

import com.belrotro.music.data.model.SongSuggestion

/** 歌曲推荐面板状态 */
data class SuggestUiState(
    val items: List<SongSuggestion> = emptyList(),
    val isLoading: Boolean = false,
    val expanded: Boolean = false            // 面板是否展开
)
