/*
 * Describes one game marker: its text, icon data, display cell, price, and purchase or share
 * state.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetGameMarker(
    val gameId: String = "",
    val title: String = "",
    val icon: String = "",
    val iconUrl: String = "",
    val h3DisplayCell: String = "",
    val coordSystem: String = "",
    val labelColor: String = "",
    val summary: String = "",
    val iconEffect: String = "",
    val iconAnimation: PlanetIconAnimation? = null,
    val price: Double? = null,
    val purchased: Boolean = false,
    val purchaseStatus: String = "none",
    val shared: Boolean = false,
    val ticketOwnerUserCode: String = "",
) : Serializable
