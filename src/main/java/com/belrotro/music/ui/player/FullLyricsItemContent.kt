package com.belrotro.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belrotro.music.data.model.LyricLine
import kotlin.jvm.internal.Lambda

/** Renders one line of the full lyrics screen; tapping it seeks to the line. */
class FullLyricsItemContent(
    internal val items: List<LyricLine>,
    internal val currentLyricIndex: Int,
    internal val karaoke: Boolean,
    internal val positionMs: Long,
    internal val onSeek: (Long) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty: Int
        // With no state for scope in bits 1-2, the composer decides: 4 marks it changed, 2
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when bit 0 is clear and bits 1, 4 and 7 are set, and the composer allows it.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            val line = items[index]
            composer.startReplaceGroup(1544992077)
            // A currentLyricIndex outside the list marks no line as current, so every line is
            // drawn plain.
            val isCurrent = index == currentLyricIndex
            // Only the current line is rendered word by word, and only when karaoke timing exists.
            val text = if (isCurrent && karaoke && !line.words.isEmpty()) {
                karaokeLineText(line, positionMs)
            } else {
                AnnotatedString(line.text)
            }
            val modifier = Modifier.fillMaxWidth()
            composer.startReplaceGroup(49853938)
            // The click action is rebuilt only when onSeek or the line changes, so clickable keeps
            // the same lambda otherwise.
            val invalid = composer.changed(onSeek) or composer.changedInstance(line)
            var remembered = composer.rememberedValue()
            // Composer.Empty means this slot has no remembered value yet, as on first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = FullLyricsSeekAction(onSeek, line)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            // clickable comes before padding, so taps on the padded area also seek.
            val lineModifier = modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 11.dp)
            val textAlign = TextAlign.Center
            val fontSize = if (isCurrent) 23.sp else 16.sp
            // The current line is 23 sp text on 31 sp lines, the others 16 sp on 23 sp.
            val lineHeight = (if (isCurrent) 31 else 23).sp
            val weight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            // Only text, modifier, color, fontSize, fontWeight, textAlign and lineHeight are set;
            // the trailing arguments are the composer, the changed flags and the default mask.
            Text(
                text, lineModifier,
                if (isCurrent) Color(0xFFFFD28A) else PlayerTextSecondary.copy(alpha = 0.55f),
                fontSize, null, weight, null, 0L, null, textAlign, lineHeight, 0, false, 0, 0, null, null,
                null, composer, 0, 0, 260560,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
