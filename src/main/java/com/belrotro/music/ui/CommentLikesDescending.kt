package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentLikesDescending : Comparator<NeteaseComment> {
  /**
   * Comparing b before a puts the most-liked first.
   */
  override fun compare(a: NeteaseComment, b: NeteaseComment): Int = compareValues(b.likedCount, a.likedCount)
}
