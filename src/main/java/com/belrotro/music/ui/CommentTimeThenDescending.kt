package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseComment

import java.util.Comparator

internal class CommentTimeThenDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
  override fun compare(a: T?, b: T?): Int {
    val result = previous.compare(a, b)
    // Time only breaks ties left by previous, newest first; elements must be NeteaseComment.
    return if (result != 0) result else compareValues((b as NeteaseComment).time, (a as NeteaseComment).time)
  }
}
