// Stand-in for the Mapbox Maps Compose extension v11 ornaments (not served here): the scopes the
// compass and scale-bar slots run in. Nothing is drawn for them.
package com.mapbox.maps.extension.compose.ornaments.compass

class MapCompassScope internal constructor()
