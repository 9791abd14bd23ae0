/*
 * Starts the first comment page and the hot comments concurrently, then fetches a second page only
 * when there are no hot comments and more exist.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment
import com.belrotro.music.data.remote.CommentsPage

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadCommentsPage(viewModel: MainViewModel, id: String): Triple<CommentsPage, List<NeteaseComment>, CommentsPage?> = coroutineScope {
    val hot = async { runCatching { viewModel.neteaseRepository.hotComments(id, COMMENT_HOT_LIMIT) }.getOrDefault(emptyList()) }
    // Unlike the hot comments, this call is not wrapped, so its failure propagates out of
    // coroutineScope and cancels the hot request.
    val pageDef = async { viewModel.neteaseRepository.comments(id, COMMENT_PAGE_SIZE, 0) }
    val page = pageDef.await()
    val hotList = hot.await()
    // Offset COMMENT_PAGE_SIZE asks for the page right after the first; a failure here gives null
    // instead of an error.
    val page2 = if (hotList.isEmpty() && page.hasMore) {
        runCatching { viewModel.neteaseRepository.comments(id, COMMENT_PAGE_SIZE, COMMENT_PAGE_SIZE) }.getOrNull()
    } else null
    Triple(page, hotList, page2)
}
