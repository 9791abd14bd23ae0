package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentTimeDescending<T> : Comparator<T> {
  /**
   * Arguments are swapped so newer comments sort first; elements must be NeteaseComment.
   */
  override fun compare(a: T?, b: T?): Int = compareValues((b as NeteaseComment).time, (a as NeteaseComment).time)
}
