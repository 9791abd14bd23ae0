package com.belrotro.music.ui.profile

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读取本地音频所需的权限：Android 13 起为 READ_MEDIA_AUDIO。 */
internal val localAudioPermission: String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

internal fun hasLocalAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, localAudioPermission) == PackageManager.PERMISSION_GRANTED

/** 查询设备上的音乐文件（MediaStore），localUri 为 content URI，localQuality 为文件格式。 */
internal fun queryLocalSongs(context: Context): List<Song> {
    val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.DISPLAY_NAME,
    )
    val songs = mutableListOf<Song>()
    context.contentResolver.query(
        uri, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, "${MediaStore.Audio.Media.TITLE} ASC"
    )?.use { c ->
        while (c.moveToNext()) {
            val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
            val name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)).orEmpty()
            songs += Song(
                id = "local_$id",
                title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) ?: name,
                artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                    ?.takeIf { it != MediaStore.UNKNOWN_STRING }.orEmpty(),
                album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)).orEmpty(),
                localUri = ContentUris.withAppendedId(uri, id).toString(),
                localQuality = name.substringAfterLast('.', "").uppercase().ifBlank { null },
            )
        }
    }
    return songs
}

/** 本地音乐：先申请读取音频权限，再列出设备上的歌曲，点击以整个列表为队列播放。 */
@Composable
fun LocalScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    var granted by remember { mutableStateOf(hasLocalAudioPermission(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) { if (!granted) launcher.launch(localAudioPermission) }
    val songs by produceState(emptyList<Song>(), granted) {
        if (granted) value = withContext(Dispatchers.IO) { queryLocalSongs(context) }
    }
    SongListPage(
        viewModel = viewModel,
        title = "本地音乐",
        songs = songs,
        emptyText = if (granted) "没有找到本地音乐" else "需要读取音频的权限",
        onBack = onBack,
        onPlay = { viewModel.playLocalSong(songs, it) },
        extra = { it.localQuality },
        actions = { if (!granted) TextButton(onClick = { launcher.launch(localAudioPermission) }) { Text("授权") } },
    )
}
