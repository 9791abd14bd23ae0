package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

/**
 * UI state for the comments list. More pages can be loaded while [hasMore] is set;
 * [sort] decides which order we're paging through.
 */
data class CommentsUiState(
    val comments: List<NeteaseComment> = emptyList(),
    val sort: CommentSort = CommentSort.HOT,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val total: Long = 0L,
    val error: String? = null,
)
