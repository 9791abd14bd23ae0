/*
 * Draws the search tab from four view-model flows: the search state, the suggestion dropdown, a
 * daily saying and the player state. Typing goes to onKeywordChange while the field shows
 * state.keyword, so each keystroke passes through the view model. Submitting from the keyboard or
 * the icon clears focus and calls search. The result area shows exactly one of spinner, error,
 * empty message or paged list, and the suggestion dropdown is drawn after it in the same Box so it
 * lies over the results. The small classes at the end are callables holding a list or an item for
 * the lazy lists' key, content-type and click parameters.
 */
package com.belrotro.music.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belrotro.music.data.model.Song
import com.belrotro.music.data.model.SongSuggestion
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.GlassSurface

/** 搜索页：搜索框、建议下拉、分页结果，顶部是每日一言。 */
@Composable
fun HomeScreen(viewModel: MainViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val suggest by viewModel.suggest.collectAsStateWithLifecycle()
    val saying by viewModel.saying.collectAsStateWithLifecycle()
    // Kept as a State rather than delegated; its value is read inside each result row, not here.
    val playerState = viewModel.playerState.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    // Shared by the keyboard search action and the search icon; focus is cleared before the search
    // starts.
    val submit = {
        focus.clearFocus()
        viewModel.search()
    }
    // One method reference shared by every suggestion row through SuggestPickAction.
    val onPick: (SongSuggestion) -> Unit = viewModel::applySuggestion

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text(
            "搜索",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        )
        // Shown only when a saying exists and its content is not blank; the author suffix is added
        // only when the author is not blank.
        saying?.takeIf { it.content.isNotBlank() }?.let { s ->
            Text(
                "每日一言：" + s.content + if (s.author.isNotBlank()) " —— ${s.author}" else "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        GlassSurface(Modifier.fillMaxWidth(), cornerRadius = 18.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // All four container and indicator colors are transparent, so only the surrounding
                // GlassSurface shows behind the field.
                TextField(
                    value = state.keyword,
                    onValueChange = viewModel::onKeywordChange,
                    placeholder = { Text("歌曲名或歌手名") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = submit) { Icon(Icons.Filled.Search, contentDescription = "搜索") }
            }
        }
        // weight(1f) gives this Box the height left below the search field; results and the
        // dropdown are stacked inside it.
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
            // Order matters. The spinner shows only while loading with no songs yet, so during
            // paging the list stays visible. Any error then hides the results even if songs exist.
            // An empty list shows a prompt before the first search and a no-results message after.
            when {
                state.isLoading && state.songs.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.error != null ->
                    Text("搜索失败：${state.error}", color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center))
                state.songs.isEmpty() ->
                    Text(
                        if (state.hasSearched) "没有找到相关歌曲" else "输入关键字搜索歌曲",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                else -> Column(Modifier.fillMaxSize()) {
                    // One snapshot of the list is shared by the key, content-type and row code, so
                    // they all index the same songs.
                    val items = state.songs
                    // weight(1f) leaves room below for the paging row.
                    LazyColumn(Modifier.weight(1f)) {
                        // Keys join index and id, e.g. "3_abc", so the same song id appearing
                        // twice still gets distinct keys.
                        items(
                            items.size,
                            key = HomeItemKeyLambda({ index, song -> "${index}_${song.id}" }, items),
                            contentType = HomeItemContentTypeLambda(items),
                        ) { index ->
                            val item = items[index]
                            // Reading the state during composition makes the row recompose when playback changes.
                            val ps by playerState
                            val current = ps.song
                            // Compared by id, so a different Song object with the same id still shows as playing.
                            val isPlaying = current?.id == item.id
                            // The click sends the index, so the view model plays from its own
                            // search list.
                            SongRow(
                                song = item,
                                isPlaying = isPlaying,
                                onClick = { viewModel.playSearchSong(index) },
                            )
                            // A divider follows every row, including the last one.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Previous is disabled on page 1 and while loading; next is disabled once
                        // isEnd is set or while loading.
                        TextButton(onClick = viewModel::prevPage, enabled = state.page > 1 && !state.isLoading) { Text("上一页") }
                        Text("第 ${state.page} 页", style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = viewModel::nextPage, enabled = !state.isEnd && !state.isLoading) { Text("下一页") }
                    }
                }
            }
            // Drawn last in the Box so it covers the results while expanded; its height is capped
            // at 360dp.
            if (suggest.expanded) {
                GlassSurface(Modifier.fillMaxWidth().heightIn(max = 360.dp), cornerRadius = 18.dp, elevation = 16.dp) {
                    Column {
                        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("猜你想搜", style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                            if (suggest.isLoading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            // Closing goes through dismissSuggest; the expanded flag itself lives
                            // in the view model.
                            IconButton(onClick = viewModel::dismissSuggest) { Icon(Icons.Filled.Close, contentDescription = "收起") }
                        }
                        val suggestItems = suggest.items
                        // Within the capped height this inner list scrolls on its own.
                        LazyColumn {
                            // Keyed by index plus neteaseId, like the result list.
                            items(
                                suggestItems.size,
                                key = SuggestItemKeyLambda({ index, s -> "${index}_${s.neteaseId}" }, suggestItems),
                                contentType = SuggestItemContentTypeLambda(suggestItems),
                            ) { index ->
                                val item = suggestItems[index]
                                // clickable comes before padding, so the tap area includes the
                                // padded edges; the tap hands this row's item to applySuggestion.
                                Column(
                                    Modifier.fillMaxWidth().clickable(onClick = SuggestPickAction(onPick, item))
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        item.subtitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a key function of index and song into the index-only key that items(count) calls, looking
 * the song up in the captured list.
 */
private class HomeItemKeyLambda(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Passes the index and its song to key; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Content-type callable for result rows; it reports null for every index, so all rows share one
 * type.
 */
private class HomeItemContentTypeLambda(
    private val items: List<Song>,
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, even though null is returned.
        items[index]
        return null
    }
}

/**
 * Same adapter as HomeItemKeyLambda, for the suggestion list.
 */
private class SuggestItemKeyLambda(
    private val key: (Int, SongSuggestion) -> Any,
    private val items: List<SongSuggestion>,
) : (Int) -> Any {
    /**
     * Passes the index and its suggestion to key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Content-type callable for suggestion rows, null for every index like the result rows.
 */
private class SuggestItemContentTypeLambda(
    private val items: List<SongSuggestion>,
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, even though null is returned.
        items[index]
        return null
    }
}

/**
 * Click handler given to each suggestion row's clickable; it keeps the callback and the item as
 * fields instead of in a captured lambda.
 */
private class SuggestPickAction(
    private val onPick: (SongSuggestion) -> Unit,
    private val item: SongSuggestion,
) : () -> Unit {
    /**
     * Holds one suggestion, so each row hands its own item to onPick.
     */
    override fun invoke() {
        onPick(item)
    }
}
