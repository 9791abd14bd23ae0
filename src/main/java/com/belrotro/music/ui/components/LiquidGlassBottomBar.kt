/*
 * Draws a translucent capsule bottom bar whose highlight pill sits under the selected item and
 * springs to it whenever the caller changes the selection. The caller owns the selection: the bar
 * only reports choices through onSelect and redraws from the selectedIndex it receives. A
 * horizontal drag adds its pixel distance to the pill's position, and on release the nearest slot
 * is chosen. A tap selects its item directly. The drag distance in dragAccum is shared by the pill
 * offset, the drag handler and the tap handler, and each of them reads or clears it.
 */
package com.belrotro.music.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 玻璃半透明底栏。
 * - 选中项下方有一个胶囊形指示泡，随选中项弹性移动。
 * - 拖拽：水平手势跟随，松手吸附最近项；点击直接选中该项。
 */
@Composable
fun LiquidGlassBottomBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    items: List<BottomBarItem>,
) {
    // The light and dark palettes differ only in their colours; the shape and sizes below are the
    // same in both.
    val isLight = isLightTheme()
    val barBg = if (isLight) Color(0xE6FFFFFF) else Color(0xCC111A2F) // 0.9α / 0.8α
    val barBorder = if (isLight) Color(0x66FFFFFF) /* 0.4α */ else Color(0x33FFFFFF) /* 0.2α */
    val indicatorFill = if (isLight) Color(0x2E16A34A) /* 0.18α */ else Color(0x3367E8F9) /* 0.2α */
    val barShape = RoundedCornerShape(30.dp) // 胶囊
    val density = LocalDensity.current
    // The value is in pixels, positive to the right, and is remembered across recompositions. It
    // is cleared on drag end, on cancel and on tap, so the pill never keeps a leftover offset.
    var dragAccum by remember { mutableFloatStateOf(0f) } // 拖拽累积位移（px）

    // 宽度 92%，高度 58dp，轻微浮起。
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth(0.92f)
            .height(58.dp)
            .graphicsLayer {
                // With clip = false the shadow is not cut off by the layer, and the clip that
                // follows trims only the background and border to the capsule.
                shadowElevation = 12.dp.toPx()
                shape = barShape
                clip = false
            }
            .clip(barShape)
            .background(barBg)
            .border(1.dp, barBorder, barShape),
        contentAlignment = Alignment.Center,
    ) {
        // For example, a 360dp bar with 4 items gives 90dp slots and a 74dp pill, and index 2
        // starts at 8 + 180 = 188dp.
        val itemWidth = this.maxWidth / items.size
        val indicatorWidth = itemWidth - 16.dp // 指示避让两端 8dp
        val indicatorOffset = 8.dp + itemWidth * selectedIndex
        // A damping ratio of 0.5 is underdamped, so the pill overshoots its target slightly before
        // settling.
        val animatedOffset by animateDpAsState(
            targetValue = indicatorOffset,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
            label = "glassBarIndicatorX",
        )
        // The raw drag is added on top of the spring position so the indicator tracks the finger.
        // It returns to zero on release, cancel or tap.
        val dragOffset = with(density) { dragAccum.toDp() }
        // The pill is placed before the Row, so it is drawn underneath the icons and labels.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = animatedOffset + dragOffset)
                .width(indicatorWidth)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp)) // 胶囊
                .background(indicatorFill),
        )
        // The pointer input is keyed on the item count, selection and item width. The gesture
        // restarts when any changes, so onDragEnd reads the current selectedIndex and width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(items.size, selectedIndex, itemWidth) {
                    // On release the pill's start in pixels is divided by the slot width and
                    // rounded. At density 1 with 90dp slots and index 1, the start is 98px. A
                    // +60px drag gives 158/90 ≈ 1.76, which rounds to 2, and −60px gives 38/90 ≈
                    // 0.42, which rounds to 0. The result is clamped to a valid index, and
                    // onSelect is called only when the slot changes.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val w = with(density) { itemWidth.toPx() }
                            val indicatorPx = with(density) { (8.dp + itemWidth * selectedIndex).toPx() }
                            val target = ((indicatorPx + dragAccum) / w).roundToInt().coerceIn(0, items.size - 1)
                            dragAccum = 0f
                            if (target != selectedIndex) onSelect(target)
                        },
                        onDragCancel = { dragAccum = 0f },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            dragAccum += amount
                        },
                    )
                },
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each column has weight 1 inside a full-width Row, so its width equals itemWidth and
            // taps line up with the drag's slot maths.
            items.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                val tint = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The indication is null, so there is no ripple; the moving pill is the only
                // selection feedback.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(58.dp)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClick = {
                                dragAccum = 0f
                                onSelect(index)
                            },
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label is also used as the icon's accessibility description.
                    Icon(imageVector = item.icon, contentDescription = item.label, tint = tint)
                    Text(
                        text = item.label,
                        color = tint,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
