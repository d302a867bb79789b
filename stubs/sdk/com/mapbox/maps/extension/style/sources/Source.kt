// Stand-in for the Mapbox Maps SDK v11 style sources (not served here): a source keeps its id and
// the data it is given; the style keeps its sources by id.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.MapboxStyleManager

abstract class Source(val sourceId: String)

fun MapboxStyleManager.addSource(source: Source) = addSourceOf(source)

inline fun <reified T : Source> MapboxStyleManager.getSourceAs(sourceId: String): T? =
    contents?.sources?.get(sourceId) as? T
