package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentLikesDescending<T> : Comparator<T> {
  /**
   * Comparing b before a puts the most-liked first; null or non-NeteaseComment elements throw.
   */
  override fun compare(a: T?, b: T?): Int = compareValues((b as NeteaseComment).likedCount, (a as NeteaseComment).likedCount)
}
