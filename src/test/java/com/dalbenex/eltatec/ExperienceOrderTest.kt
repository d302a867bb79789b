package com.dalbenex.eltatec

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.confirmExperiencePayment
import com.dalbenex.eltatec.ui.component.main.openPlanetGameDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.Rule
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.eltatec.ui.component.main.screen.ExperienceDetailPrimaryAction

class ExperienceOrderTest : BehindGate() {
    private val game = GameCatalogDetail(gameId = "city-walk", storeProductId = "city-walk-ticket")

    @get:Rule val compose = createComposeRule()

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

    @Test
    fun theGamesPagePaysThroughThePaymentAppChosen() {
        logInAndConnect()
        val gameId = backend.publishGame("City walk")
        // The game's page, opened from its marker on the map, asks for its detail.
        planet.openPlanetGameDetail(gameId)
        await("detail") { planet.experienceMapDetail.game?.gameId == gameId }
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                ExperienceDetailPrimaryAction(planet, true, {}, {}, explicitGameId = gameId)
            }
        }
        // Buy, for oneself, with Alipay: the order is the Alipay one (and stays unpaid).
        compose.onNodeWithContentDescription(activity.getString(R.string.app_introduction_actions)).performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_purchase)).performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_purchase_for_self)).performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_pay_alipay)).performClick()
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        assertEquals("alipay" to "pending", myOrders().single().let { it.storeProvider to it.status })
    }
}
