/*
 * Renders a fixed-size profile card off-screen and exports it as a PNG, either into the gallery or
 * through a share chooser. exportProfileCard checks coroutine cancellation and canContinue before
 * each stage, picks a day or night palette from the active theme phase, and loads the avatar with
 * Coil. It then captures ExportCard into a bitmap sized for the device density and hands that
 * bitmap to the gallery saver or writes it to a cached file shared through a FileProvider URI.
 * Both bitmaps are recycled in a finally block whatever the outcome.
 */
package com.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalette
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import com.dalbenex.eltatec.ui.component.theme.typography
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.ScreenshotUtils
import com.dalbenex.eltatec.utils.captureComposable
import com.dalbenex.eltatec.utils.requireGalleryWritePermission
import java.io.File
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Fixed-size (390 x 844 dp) composition of the profile card, rendered off-screen for export.
 */
@Composable
private fun ExportCard(user: User, bitmap: Bitmap?, palette: SolarThemePalette) {
    // The light colour scheme is built from the chosen palette, so the export follows the day or
    // night palette rather than the device theme. onSurfaceVariant is onSurface at 60% alpha.
    MaterialTheme(
        colorScheme = lightColorScheme(
            background = palette.background,
            onBackground = palette.onBackground,
            surface = palette.surface,
            onSurface = palette.onSurface,
            onSurfaceVariant = palette.onSurface.copy(alpha = 0.6f),
        ),
        typography = typography,
    ) {
        Column(
            modifier = Modifier
                .requiredSize(390.dp, 844.dp)
                .background(palette.background)
                .padding(horizontal = FcSpacing.tight, vertical = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the one after the card take equal shares of the leftover height, so
            // the card sits midway in the space above the QR promo. That space is 844 dp minus 72
            // dp of vertical padding.
            Spacer(Modifier.weight(1f))
            val cardShape = createSquircleShape(FcRadii.personCard)
            // The height is 300 × 1.618 = 485.4 dp. The shadow is drawn behind the card using the
            // same squircle shape as the surface.
            Surface(
                modifier = Modifier
                    .width(300.dp)
                    .height(300.dp * 1.618f)
                    .shadowBehind(
                        FcShadowToken(
                            blurRadius = 12.dp,
                            offsetY = 16.dp,
                            color = Color.Black.copy(alpha = 0.125f)
                        ),
                        cardShape
                    ),
                shape = cardShape,
                color = palette.surface,
            ) {
                PublicInformationCard(
                    cardWidth = 300.dp,
                    state = UserProfileState.fromUser(user),
                    avatarBitmap = bitmap,
                    isExportRender = true
                )
            }
            Spacer(Modifier.weight(1f))

            QrCodePromo(color = palette.onBackground)
        }
    }
}

/**
 * Renders the user's profile card and either saves it to the gallery or shares it through a chooser.
 * [canContinue] is checked between steps; a false result aborts the export. On a failed share the
 * cached copy is deleted.
 */
suspend fun exportProfileCard(
    activity: Activity,
    user: User,
    saveToGallery: Boolean,
    canContinue: () -> Boolean,
) {
    // A non-positive id fails with IllegalArgumentException before any work starts.
    require(user.id > 0)
    // ensureActive throws CancellationException if the coroutine was cancelled. check throws
    // IllegalStateException when canContinue returns false, which aborts the export.
    coroutineContext.ensureActive()
    check(canContinue())
    // Gallery permission is requested only when saving. Both checks run again afterwards, so a
    // cancel during the permission step stops the export before the image loads.
    if (saveToGallery) requireGalleryWritePermission(activity)
    coroutineContext.ensureActive()
    check(canContinue())

    val palette = when {
        SolarThemeController.activePhase.isDark -> SolarThemePalettes.night
        else -> SolarThemePalettes.day
    }
    // A blank URL means no avatar. Any other URL must load, or the export fails with "Avatar
    // unavailable". Software bitmaps are requested, and the memory cache is bypassed so that
    // recycling this bitmap later leaves Coil's cached copies alone.
    val avatarBitmap = if (user.avatarImageUrl.isNotBlank()) {
        val result = Coil.imageLoader(activity).execute(
            ImageRequest.Builder(activity)
                .data(user.avatarImageUrl)
                .allowHardware(false)
                .bitmapConfig(Bitmap.Config.RGBA_F16)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .build()
        )
        (result as? SuccessResult)?.drawable?.toBitmap()
            ?: error("Avatar unavailable")
    } else null
    // rendered is declared outside the try so that the finally block can recycle it if a failure
    // comes after capture.
    var rendered: Bitmap? = null
    try {
        coroutineContext.ensureActive()
        check(canContinue())
        // Pixel size is dp times density, truncated. At density 2.75 this gives 1072 × 2321 px.
        rendered = activity.captureComposable(
            widthPx = (390 * activity.resources.displayMetrics.density).toInt(),
            heightPx = (844 * activity.resources.displayMetrics.density).toInt()
        ) { ExportCard(user, avatarBitmap, palette) }

        coroutineContext.ensureActive()
        check(canContinue())
        if (saveToGallery) {
            // The saver receives canContinue as well. The file name comes from the current time in
            // milliseconds.
            ScreenshotUtils.saveBitmapToGallery(
                activity,
                rendered,
                canContinue,
                "EltaTec-${System.currentTimeMillis()}.png"
            )
        } else {
            // mkdirs is harmless when the directory already exists. A random UUID name keeps each
            // export in its own file.
            val cacheDir = File(activity.cacheDir, "profile-cards").apply { mkdirs() }
            val png = File(cacheDir, "${UUID.randomUUID()}.png")
            try {
                // Compression runs on the IO dispatcher. PNG is lossless, so the quality value 100
                // has no effect.
                withContext(Dispatchers.IO) {
                    png.outputStream().use { rendered.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                coroutineContext.ensureActive()
                check(canContinue())
                // getUriForFile needs a FileProvider authority of the package name plus
                // ".profile-cards" that covers this cache folder.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.profile-cards",
                    png
                )
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The URI also goes in clipData, so the read-permission flag reaches
                            // the app that receives the share.
                            clipData = ClipData.newRawUri("Profile card", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                        null
                    )
                )
            } catch (t: Throwable) {
                // On any failure, including cancellation, the partial or unshared file is deleted
                // and the error rethrown. On success the file stays in the cache.
                png.delete()
                throw t
            }
        }
    } finally {
        // By this point the PNG is already written or saved, so the bitmaps can be freed even when
        // sharing succeeds.
        rendered?.recycle()
        avatarBitmap?.recycle()
    }
}
