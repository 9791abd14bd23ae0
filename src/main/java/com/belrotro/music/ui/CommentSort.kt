package com.belrotro.music.ui

/**
 * Sort order for the comment list.
 */
enum class CommentSort { HOT, NEW }
