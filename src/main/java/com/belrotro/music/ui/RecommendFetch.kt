/*
 * Wraps the repository recommend call in a Result, capturing any thrown exception.
 */
package com.belrotro.music.ui

internal class RecommendFetch(private val model: MainViewModel) {
  suspend operator fun invoke() =
    runCatching { model.neteaseRepository.recommend() }
}
