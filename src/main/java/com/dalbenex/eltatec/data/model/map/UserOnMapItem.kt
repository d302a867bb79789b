/*
 * Pairs a User with latitude and longitude, stored as unchecked Double values.
 */
package com.dalbenex.eltatec.data.model.map

import com.dalbenex.eltatec.data.model.User

data class UserOnMapItem(
    val latitude: Double,
    val longitude: Double,
    val user: User,
)
