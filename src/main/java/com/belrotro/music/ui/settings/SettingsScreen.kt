/*
 * Renders the settings page as a scrollable column of cards bound to MainViewModel. Each setting's
 * StateFlow is collected with lifecycle awareness and shown through the private helpers Group,
 * SwitchRow and Choices, and each change goes straight to a ViewModel setter, so a switch or chip
 * moves only when the ViewModel's flow emits the new value. The play-cache size is handled
 * differently: it is read into local Compose state rather than collected from a flow.
 */
package com.belrotro.music.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.data.model.Quality
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.GlassSurface
import com.belrotro.music.ui.profile.SubPageHeader
import com.belrotro.music.ui.theme.ThemeMode

/** 设置页：主题、取色、通知、歌词、预缓、边听边存、音质与关于。 */
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onOpenAbout: () -> Unit) {
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val systemDynamic by viewModel.systemDynamicColorEnabled.collectAsStateWithLifecycle()
    val coverDynamic by viewModel.coverDynamicColorEnabled.collectAsStateWithLifecycle()
    val notification by viewModel.showNotification.collectAsStateWithLifecycle()
    val karaoke by viewModel.karaokeLyrics.collectAsStateWithLifecycle()
    val prefetch by viewModel.prefetchNextEnabled.collectAsStateWithLifecycle()
    val listenCache by viewModel.listenCacheEnabled.collectAsStateWithLifecycle()
    val quality by viewModel.quality.collectAsStateWithLifecycle()
    // Remembered, so the size is read once on first composition and refreshed only by the clear
    // button below; cache growth while the page stays open is not reflected in the label.
    var cacheMb by remember { mutableLongStateOf(viewModel.listenCacheSizeMb()) }

    Column(Modifier.fillMaxSize()) {
        SubPageHeader("设置", onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Group("外观") {
                // Chip order follows the declaration order of ThemeMode entries, and the chip
                // whose entry equals the collected themeMode is shown as selected.
                Choices(ThemeMode.entries, themeMode, ThemeMode::label, viewModel::setThemeMode)
                SwitchRow("系统动态取色", systemDynamic, viewModel::setSystemDynamicColor)
                SwitchRow("封面取色", coverDynamic, viewModel::setCoverDynamicColor)
            }
            Group("播放") {
                SwitchRow("通知栏播放控制", notification, viewModel::setShowNotification)
                SwitchRow("逐字歌词", karaoke, viewModel::setKaraokeLyrics)
                SwitchRow("预缓下一首", prefetch, viewModel::setPrefetchNext)
                SwitchRow("边听边存", listenCache, viewModel::setListenCache)
                // The weighted label takes the remaining width, which keeps the clear button at
                // the row's end.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("播放缓存 ${cacheMb} MB", modifier = Modifier.weight(1f))
                    // The size is re-read after clearListenCache returns, so the label shows the
                    // size after clearing; reading it first would show the old size.
                    TextButton(onClick = {
                        viewModel.clearListenCache()
                        cacheMb = viewModel.listenCacheSizeMb()
                    }) { Text("清空缓存") }
                }
                Text("音质", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Choices(Quality.entries, quality, Quality::label, viewModel::setQuality)
            }
            // The About entry is a clickable card of its own, outside any Group, and only forwards
            // to onOpenAbout.
            GlassSurface(modifier = Modifier.fillMaxWidth(), onClick = onOpenAbout) {
                Text("关于", modifier = Modifier.fillMaxWidth().padding(16.dp))
            }
        }
    }
}

@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Wraps a titled section in a full-width card; content runs in the inner Column's scope, so
    // its children are stacked with 8 dp spacing below the bold title.
    GlassSurface(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row calls onChange with the inverted current value, and the Switch
    // calls the same callback with its new value, so both paths reach the same setter.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun <T> Choices(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // A chip counts as selected when its option equals selected; tapping any chip, including the
    // selected one, calls onSelect with that option.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
