/*
 * Draws the app's glass look in Jetpack Compose: a full-screen backdrop, a shared rim-and-glow
 * overlay, and card, icon-button and primary-button containers. Each container picks a branch from
 * the theme background's luminance. Above 0.5 it draws a flat white fill with a small shadow;
 * otherwise it draws a translucent gradient topped by glassFresnel. Clickable containers go
 * through bounceClick, which drives both a press-scale animation and the click handler from one
 * interaction source. Modifier order carries meaning throughout: shadow layers come before clips,
 * and glassFresnel comes after the fill so its overlays paint above it.
 */
package com.belrotro.music.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LightGlassEdge = Color(0x5C8FC7F8)
val LightGlassTop = Color(0x338FC7F8)
val LightGlassInner = Color(0x26FFFFFF)

/**
 * Shrinks the element to pressedScale while pressed and animates back to 1 on release with
 * GlassMotion.Bouncy. For example, the default 0.94 draws a 46 dp button at about 43.2 dp without
 * changing its layout size. indication = null removes the ripple, so the scale is the only press
 * feedback.
 */
@Composable
fun Modifier.bounceClick(
    enabled: Boolean = true,
    pressedScale: Float = 0.94f,
    onClick: () -> Unit
): Modifier {
    // Remembered so that clickable and collectIsPressedAsState share one source across
    // recompositions; the pressed flag then comes from the same gestures that fire onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = GlassMotion.Bouncy,
        label = "bounceScale"
    )
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            transformOrigin = TransformOrigin.Center
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
}

/**
 * App-wide ambient background.
 * Dark mode uses deep ink + colored blooms; light mode uses a flat paper color.
 */
@Composable
fun GlassBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Same light test as isLightTheme, computed inline: relative luminance strictly above 0.5
    // means light, so exactly 0.5 takes the dark branch.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // Children of this Box draw in order, so the backdrop layers sit underneath and content,
    // invoked last, sits on top.
    Box(modifier = modifier.fillMaxSize()) {
        if (light) {
            // Flat paper color — no gradient, no blooms.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF2F3F5))
            )
        } else {
            // With no stops given, Ink, Deep and Night are spread evenly from top to bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                LiquidGlassColors.Ink,
                                LiquidGlassColors.Deep,
                                LiquidGlassColors.Night
                            )
                        )
                    )
            )
            // Soft colored blooms, built once via drawWithCache and blurred.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .blur(72.dp)
                    .drawWithCache {
                        // Read inside the cache block, so the bloom geometry is rebuilt whenever
                        // the box size changes. Every position is a fraction of the current width
                        // and height.
                        val w = size.width
                        val h = size.height
                        // The blur is applied to this whole node, so every circle drawn here is
                        // softened by the 72 dp radius.
                        onDrawBehind {
                            if (light) {
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x5567E8F9), Color.Transparent),
                                        center = Offset(w * 0.52f, h * 0.06f),
                                        radius = w * 0.78f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x508A7CFF), Color.Transparent),
                                        center = Offset(w * 0.08f, h * 0.42f),
                                        radius = w * 0.55f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x48F472B6), Color.Transparent),
                                        center = Offset(w * 0.94f, h * 0.86f),
                                        radius = w * 0.62f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x4C47A8F5), Color.Transparent),
                                        center = Offset(w * 0.12f, h * 0.92f),
                                        radius = w * 0.52f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x40FDE68A), Color.Transparent),
                                        center = Offset(w * 0.9f, h * 0.12f),
                                        radius = w * 0.4f
                                    )
                                )
                            } else {
                                // drawCircle gets only a brush, so each call fills the default
                                // circle (radius half the smaller side, centred in the box), and
                                // the given centre and radius place only the gradient. On a 400 by
                                // 800 px box this gradient centres at (208, 48) with radius 312
                                // px.
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x9967E8F9), Color.Transparent),
                                        center = Offset(w * 0.52f, h * 0.06f),
                                        radius = w * 0.78f
                                    )
                                )
                                // Same pattern as the other blooms: each fades from one
                                // translucent colour to transparent, and its radius scales with
                                // width only, so tall boxes keep the blooms the same size relative
                                // to width.
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x8A8A7CFF), Color.Transparent),
                                        center = Offset(w * 0.08f, h * 0.42f),
                                        radius = w * 0.55f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x80F472B6), Color.Transparent),
                                        center = Offset(w * 0.94f, h * 0.86f),
                                        radius = w * 0.62f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x8847A8F5), Color.Transparent),
                                        center = Offset(w * 0.12f, h * 0.92f),
                                        radius = w * 0.52f
                                    )
                                )
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(Color(0x66FDE68A), Color.Transparent),
                                        center = Offset(w * 0.9f, h * 0.12f),
                                        radius = w * 0.4f
                                    )
                                )
                            }
                        }
                    }
            )
        }

        // Content comes last, so it draws above both the ink gradient and the blurred blooms.
        content()
    }
}

/**
 * Light refraction + relight around the card perimeter.
 */
fun Modifier.glassFresnel(
    cornerRadius: Dp = 24.dp,
    intensity: Float = 1f,
    edgeColor: Color = LiquidGlassColors.FresnelWhite,
    topGlowColor: Color = LiquidGlassColors.FresnelWhite,
    innerGlowColor: Color = LiquidGlassColors.InnerGlow
): Modifier = this.drawWithCache {
    // The corner radius is converted once per cache build; the cache is rebuilt when the size
    // changes, not on every frame.
    val radiusPx = cornerRadius.toPx()
    // Rim width scales with intensity: at the icon button's 0.75, a 1.2 dp rim becomes 0.9 dp.
    val fresnelStroke = 1.2.dp.toPx() * intensity
    onDrawWithContent {
        // Content is drawn first, so the rim, sheen and glow below paint over both the fill and
        // any child content.
        drawContent()
        // Rim alpha is strongest at the top (0.85 × intensity), fades to transparent at the
        // middle, and rises again to 0.60 × intensity at the bottom. The stroke is centred on the
        // bounds, so where a caller clips to the shape first, only its inner half shows.
        drawRoundRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to edgeColor.copy(alpha = 0.85f * intensity),
                    0.2f to edgeColor.copy(alpha = 0.35f * intensity),
                    0.5f to Color.Transparent,
                    0.78f to edgeColor.copy(alpha = 0.12f * intensity),
                    1.0f to edgeColor.copy(alpha = 0.60f * intensity)
                )
            ),
            cornerRadius = CornerRadius(radiusPx),
            style = Stroke(width = fresnelStroke)
        )
        // Inner sheen — stops are relative to this rect's height (top half of card).
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to topGlowColor.copy(alpha = 0.32f * intensity),
                    0.30f to Color.Transparent
                )
            ),
            topLeft = Offset.Zero,
            size = Size(size.width, size.height * 0.55f)
        )
        // Called without centre or radius, so it fills the default centred circle of radius half
        // the smaller side. On a 300 by 200 px card, the gradient centres at (150, 20), reaches
        // 174 px, and starts at alpha 0.55 × intensity.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(innerGlowColor.copy(alpha = 0.55f * intensity), Color.Transparent),
                center = Offset(size.width * 0.5f, size.height * 0.10f),
                radius = size.width * 0.58f
            )
        )
    }
}

/**
 * Reads MaterialTheme, so it must run during composition. Callers recompose when the colour scheme
 * changes.
 */
@Composable
fun isLightTheme(): Boolean {
    return MaterialTheme.colorScheme.background.luminance() > 0.5f
}

/**
 * Card container with two styles. In light mode it draws a white fill with a capped shadow. In
 * dark mode it draws a tint gradient plus glassFresnel: for a tint alpha of 0.2, the fill runs 0.2
 * at the top, 0.144 at 55% height, and TintBlue at 0.2 at the bottom. The caller's modifier is
 * applied before the surface, so caller size and padding wrap it.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    tint: Color = LiquidGlassColors.TintWhite,
    intensity: Float = 1f,
    elevation: Dp = 10.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    val shape = RoundedCornerShape(cornerRadius)
    val light = isLightTheme()

    // Light mode: plain white with a shadow capped at 6.dp, no Fresnel.
    val modifierWithSurface = Modifier
        .graphicsLayer {
            // The elevation cap applies only in light mode: the default 10 dp becomes 6 dp there,
            // 4 dp stays 4 dp, and dark mode keeps the full 10 dp.
            shadowElevation = if (light) elevation.coerceAtMost(6.dp).toPx() else elevation.toPx()
            this.shape = shape
            // clip = false lets the shadow draw outside the bounds; the separate clip(shape) that
            // follows trims only the fill and overlays.
            clip = false
        }
        .clip(shape)
        .then(
            if (light) {
                Modifier.background(Color.White)
            } else {
                // Fresnel = rim + radial light sources; shared across all GlassSurface cards.
                Modifier
                    .background(
                        Brush.verticalGradient(
                            colorStops = arrayOf(
                                0.0f to tint,
                                0.55f to tint.copy(alpha = tint.alpha * 0.72f),
                                1.0f to LiquidGlassColors.TintBlue.copy(alpha = tint.alpha)
                            )
                        )
                    )
                    .glassFresnel(
                        cornerRadius = cornerRadius,
                        intensity = intensity,
                        edgeColor = LiquidGlassColors.FresnelWhite,
                        topGlowColor = LiquidGlassColors.FresnelWhite,
                        innerGlowColor = LiquidGlassColors.InnerGlow
                    )
            }
        )

    if (onClick != null) {
        // bounceClick is appended after the surface modifiers, so its scale layer wraps the
        // children inside the card while the shadow, fill and rim keep full size. In the two
        // button composables it comes first and scales the whole button.
        Box(
            modifier = modifier
                .then(modifierWithSurface)
                .bounceClick(onClick = onClick),
            content = content
        )
    } else {
        Box(modifier = modifier.then(modifierWithSurface), content = content)
    }
}

/**
 * Fixed-size square button. bounceClick comes right after size, so the press scale wraps the
 * shadow, clip, fill and rim together. In dark mode the fill runs from tint alpha + 0.07 (capped
 * at 1) to 45% of the alpha: for 0.2 that is 0.27 at the top and 0.09 at the bottom. A softer 0.75
 * Fresnel sits on top.
 */
@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    cornerRadius: Dp = 15.dp,
    tint: Color = LiquidGlassColors.TintWhite,
    content: @Composable () -> Unit
) {
    val light = isLightTheme()
    Box(
        modifier = modifier
            .size(size)
            .bounceClick(onClick = onClick)
            .then(
                if (light) {
                    // The shadow layer comes before the clip, so its shadow outside the bounds stays.
                    Modifier
                        .graphicsLayer {
                            // The light-mode shadow is a fixed 2 dp, whatever the size or corner
                            // radius.
                            shadowElevation = 2.dp.toPx()
                            shape = RoundedCornerShape(cornerRadius)
                            clip = false
                        }
                        .clip(RoundedCornerShape(cornerRadius))
                        .background(Color.White)
                } else {
                    // The dark branch has no shadow layer; depth comes only from the gradient and
                    // the Fresnel overlay.
                    Modifier
                        .clip(RoundedCornerShape(cornerRadius))
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    tint.copy(alpha = (tint.alpha + 0.07f).coerceAtMost(1f)),
                                    tint.copy(alpha = tint.alpha * 0.45f)
                                )
                            )
                        )
                        .glassFresnel(
                            cornerRadius = cornerRadius,
                            intensity = 0.75f,
                            edgeColor = LiquidGlassColors.FresnelWhite,
                            topGlowColor = LiquidGlassColors.FresnelWhite,
                            innerGlowColor = LiquidGlassColors.InnerGlow
                        )
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Content is centred by contentAlignment and is not clipped by the shape.
        content()
    }
}

/**
 * enabled gates only the click and the 0.95 press scale; the gradient and rim draw the same
 * whether or not the button is enabled.
 */
@Composable
fun GlassPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 18.dp,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val light = isLightTheme()
    val primary = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.secondary
    // The shape is used only by the clip, and that clip comes after bounceClick, so the scale
    // wraps the rounded fill as a whole.
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .bounceClick(enabled = enabled, pressedScale = 0.95f, onClick = onClick)
            .clip(shape)
            .background(
                if (light) {
                    // Light mode uses a vertical gradient from secondary at the top to primary at
                    // the bottom, with no Fresnel overlay.
                    Brush.verticalGradient(colors = listOf(secondary, primary))
                } else {
                    // linearGradient with no start or end runs diagonally from the top-left corner
                    // to the bottom-right corner. The middle stop is the colour halfway between
                    // primary and secondary.
                    Brush.linearGradient(colors = listOf(primary, lerp(primary, secondary, 0.5f), secondary))
                }
            )
            .then(
                if (light) Modifier else Modifier.glassFresnel(
                    cornerRadius = cornerRadius,
                    intensity = 0.9f,
                    edgeColor = LiquidGlassColors.FresnelWhite,
                    topGlowColor = LiquidGlassColors.FresnelWhite,
                    innerGlowColor = LiquidGlassColors.InnerGlow
                )
            ),
        contentAlignment = Alignment.Center,
        content = { content() }
    )
}
