/*
 * Draws a circular magnifier over composed content. The content is drawn normally first. While
 * visible is true, it is redrawn inside a circle as a grid of patches, each mapped from a source
 * rectangle to a target rectangle, and then a ring is drawn. Patch bounds come from
 * buildAxisPatches for each axis, and their cross product forms the grid.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * Only visible is read at each call; the lens position, radius, magnification and edge width are
 * fixed when the drawer is built.
 */
private class PhotoLoupeDrawer(
    private val visible: MutableState<Boolean>,
    private val center: Offset,
    private val radius: Float,
    private val magnification: Float,
    private val edgeWidth: Float,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // The plain content is always drawn first, even when the lens is hidden, so the lens only
        // ever overlays it.
        scope.drawContent()

        if (!visible.value) return
        if (scope.size.width <= 0f || scope.size.height <= 0f) return

        val lensPath = Path().apply {
            addOval(
                Rect(
                    topLeft = center - Offset(radius, radius),
                    bottomRight = center + Offset(radius, radius),
                ),
            )
        }

        // The outer clip spans the whole draw area, and the oval path then confines every patch
        // and the ring to the lens circle.
        scope.clipRect {
            scope.clipPath(lensPath) {
                val previewAreaX = buildAxisPatches(
                    extent = scope.size.width,
                    lens = center.x,
                )
                val previewAreaY = buildAxisPatches(
                    extent = scope.size.height,
                    lens = center.y,
                )

                previewAreaX.forEach { patchX ->
                    previewAreaY.forEach { patchY ->
                        val sourceRect = Rect(
                            left = patchX.sourceFrom,
                            top = patchY.sourceFrom,
                            right = patchX.sourceTo,
                            bottom = patchY.sourceTo,
                        )
                        val targetRect = Rect(
                            left = patchX.from,
                            top = patchY.from,
                            right = patchX.to,
                            bottom = patchY.to,
                        )

                        // Clipping to the target keeps each scaled copy from spilling into
                        // neighbouring patches.
                        scope.clipRect(
                            left = patchX.from,
                            top = patchY.from,
                            right = patchX.to,
                            bottom = patchY.to,
                            clipOp = ClipOp.Intersect,
                        ) {
                            // Applied innermost first: shift by −source.left, scale, then shift to
                            // target.left. With source 40..60 and target 0..100 the scale is 5, so
                            // x=50 maps to (50−40)·5 = 50.
                            scope.withTransform({
                                translate(
                                    left = targetRect.left,
                                    top = targetRect.top,
                                )
                                scale(
                                    scaleX = targetRect.width / sourceRect.width,
                                    scaleY = targetRect.height / sourceRect.height,
                                    pivot = Offset.Zero,
                                )
                                translate(
                                    left = -sourceRect.left,
                                    top = -sourceRect.top,
                                )
                            }) {
                                scope.drawContent()
                            }
                        }
                    }
                }

                // The ring's gray level is m/(m+1), for example 2/3 when magnification is 2.
                // Shrinking the radius by half the stroke puts the ring's outer edge on the lens
                // edge, inside the clip. ColorDodge is used from API 29, Screen below that.
                scope.drawCircle(
                    color = Color(
                        magnification / (magnification + 1),
                        magnification / (magnification + 1),
                        magnification / (magnification + 1),
                    ),
                    radius = radius - edgeWidth / 2.0f,
                    center = center,
                    style = Stroke(width = edgeWidth),
                    blendMode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        BlendMode.ColorDodge
                    } else {
                        BlendMode.Screen
                    },
                )
            }
        }
    }
}
