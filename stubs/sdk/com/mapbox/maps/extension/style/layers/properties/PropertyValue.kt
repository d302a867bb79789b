// Stand-in for the Mapbox Maps SDK v11 style properties (not served here): a property name and
// its value.
package com.mapbox.maps.extension.style.layers.properties

class PropertyValue<T>(val propertyName: String, val value: T)
