/*
 * Loads Material Symbols icons by name from bundled tab-separated resource files and builds them
 * into Compose vector images. A hash of the name picks one file, the file is scanned for the
 * matching row, and that row's path data is parsed into a 24dp black-filled ImageVector. The cache
 * map is declared but not read or written here.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

object MaterialSymbols {
    val cache = ConcurrentHashMap<String, Result<ImageVector>>()

    // Symbols are spread over 64 tab-separated resource files by name hash.
    // Column 1 holds the default path data, column 2 the filled variant's.
    fun loadSymbol(name: String, filled: Boolean): ImageVector? {
        // Masking the sign bit keeps negative hash codes in 0..63, for example a hash of -5
        // becomes 2147483643, giving bucket 59.
        val bucket = (name.hashCode() and 0x7fffffff) % 64
        // Zero padding makes bucket 7 resolve to "material_symbols/07.tsv".
        val resource = "material_symbols/%02d.tsv".format(bucket)
        val stream = MaterialSymbols::class.java.getResourceAsStream("/$resource") ?: return null
        // useLines closes the stream after the scan. Matching on the name plus a tab stops a name
        // from matching a longer name that starts with it.
        val line = stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.firstOrNull { it.startsWith("$name\t") }
        } ?: return null
        val fields = line.split('\t', limit = 6)
        // A filled request falls back to column 1 when column 2 is missing or empty. A non-filled
        // request always uses column 1.
        val pathData = fields.getOrNull(2)?.takeIf { filled && it.isNotEmpty() }
            ?: fields.getOrNull(1)
            ?: return null
        val size = 24f
        // Path coordinates are read in a 960 by 960 viewport and drawn at 24dp.
        return ImageVector.Builder(
            name = "MaterialSymbols.$name${if (filled) ".fill" else ""}",
            defaultWidth = size.dp,
            defaultHeight = size.dp,
            viewportWidth = 960f,
            viewportHeight = 960f,
        ).addPath(
            pathData = PathParser().parsePathString(pathData).toNodes(),
            fill = SolidColor(Color.Black),
        ).build()
    }
}
