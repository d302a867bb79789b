// Stand-in for the Mapbox Maps Compose extension v11 ornaments (not served here).
package com.mapbox.maps.extension.compose.ornaments.scalebar

class MapScaleBarScope internal constructor()
