package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentTimeDescending : Comparator<NeteaseComment> {
  /**
   * Arguments are swapped so newer comments sort first.
   */
  override fun compare(a: NeteaseComment, b: NeteaseComment): Int = compareValues(b.time, a.time)
}
