/*
 * Shares two Float spring specs for animations: Bouncy overshoots with medium-bouncy damping and
 * medium stiffness, while Soft settles without bounce at medium-low stiffness.
 */
package com.belrotro.music.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

object GlassMotion {
    val Bouncy: SpringSpec<Float> = spring(
        dampingRatio = Spring.DampingRatioMediumBouncy,
        stiffness = Spring.StiffnessMedium
    )

    val Soft: SpringSpec<Float> = spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMediumLow
    )
}
