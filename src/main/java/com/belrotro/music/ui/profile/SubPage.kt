package com.belrotro.music.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.GlassIconButton
import com.belrotro.music.ui.favorite.FavoriteBackIcon
import com.belrotro.music.ui.home.SongRow

/** 子页面顶栏：返回按钮、标题、右侧操作。 */
@Composable
internal fun SubPageHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlassIconButton(onClick = onBack, size = 40.dp) { FavoriteBackIcon() }
        Spacer(Modifier.width(12.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        actions()
    }
}

/** 一行歌曲（[SongRow]），后附说明（如音质）与可选的移除按钮。 */
@Composable
internal fun SongItem(
    song: Song,
    isPlaying: Boolean,
    onClick: () -> Unit,
    extra: String? = null,
    onRemove: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        SongRow(song, isPlaying, onClick, Modifier.weight(1f))
        if (extra != null) {
            Text(extra, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, contentDescription = "移除") }
        }
    }
}

/** 歌曲列表子页面：顶栏 + 列表，空列表显示提示。 */
@Composable
internal fun SongListPage(
    viewModel: MainViewModel,
    title: String,
    songs: List<Song>,
    emptyText: String,
    onBack: () -> Unit,
    onPlay: (Int) -> Unit,
    onRemove: ((Song) -> Unit)? = null,
    extra: (Song) -> String? = { null },
    actions: @Composable RowScope.() -> Unit = {},
) {
    val ps by viewModel.playerState.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        SubPageHeader(title, onBack, actions)
        if (songs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                itemsIndexed(songs, key = { i, s -> "$i:${s.id}" }) { index, song ->
                    SongItem(
                        song = song,
                        isPlaying = ps.song?.id == song.id,
                        onClick = { onPlay(index) },
                        extra = extra(song),
                        onRemove = onRemove?.let { { it(song) } },
                    )
                }
            }
        }
    }
}
