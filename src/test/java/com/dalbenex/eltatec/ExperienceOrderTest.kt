package com.dalbenex.eltatec

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.confirmExperiencePayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExperienceOrderTest : BehindGate() {
    private val game = GameCatalogDetail(gameId = "city-walk", storeProductId = "city-walk-ticket")

    private fun myOrders() = backend.state.orders.values.filter { it.userCode == main.userState.value.userCode }

    @Test
    fun theShopListsTheGamesOnSale() {
        val gameId = backend.publishGame("City walk", "The old town on foot")
        logInAndConnect()
        planet.loadExperienceShopGames() // what the shop screen does when it opens on an empty catalog
        await("catalog") { planet.experienceShopGames.any { it.gameId == gameId } }
        assertNull(planet.experienceShopError)
    }

    @Test
    fun orderStaysUnpaidUntilBillingSaysPaid() {
        logInAndConnect()
        planet.purchaseExperience(game, "self", true, "")
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        val order = myOrders().single()
        assertEquals("pending", order.status)

        // The screen's "I have paid": the server still answers unpaid, so the purchase waits.
        planet.confirmExperiencePayment()
        settle()
        assertEquals(ExperiencePurchasePhase.PAYING, planet.experiencePurchasePhase)

        backend.markOrderPaid(order.orderId)
        planet.confirmExperiencePayment()
        await("purchase settled") { planet.experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS }
    }

    @Test
    fun aSecondOrderOfAPaidGameCountsAsBought() {
        logInAndConnect()
        planet.purchaseExperience(game, "self", true, "")
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        backend.markOrderPaid(myOrders().single().orderId)
        await("purchase settled") { planet.experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS }

        planet.clearPurchaseState()
        planet.purchaseExperience(game, "self", true, "")
        await("ticket exists") { planet.experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS }
        assertEquals(1, myOrders().size)
    }
}
