package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentTimeThenDescending(private val previous: Comparator<NeteaseComment>) : Comparator<NeteaseComment> {
  override fun compare(a: NeteaseComment, b: NeteaseComment): Int {
    val result = previous.compare(a, b)
    // Time only breaks ties left by previous, newest first.
    return if (result != 0) result else compareValues(b.time, a.time)
  }
}
