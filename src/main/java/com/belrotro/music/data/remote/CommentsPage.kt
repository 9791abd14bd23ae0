/*
 * One page of comments, the overall total, and whether more pages exist.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.NeteaseComment

data class CommentsPage(
    val comments: List<NeteaseComment>,
    val total: Long,
    val hasMore: Boolean
)
