/*
 * Lists the app's navigation targets as a sealed set. Screens that need no input are singletons,
 * and screens that need an identifier are data classes that hold it, so two destinations built
 * from the same values are equal and take the same `when` branch. Because the set is sealed,
 * adding a case makes every exhaustive `when` over NavigationDestination fail to compile until it
 * handles the new case.
 */
package com.dalbenex.eltatec.ui.component.main.navigation

sealed interface NavigationDestination {
    object Profile : NavigationDestination

    object Contact : NavigationDestination

    object Creations : NavigationDestination

    object PrivacyPolicy : NavigationDestination

    object CreatorStats : NavigationDestination

    object SquareDetail : NavigationDestination

    object Storyline : NavigationDestination

    data class PersonalPage(val userCode: String) : NavigationDestination

    data class OneselfChannelSquare(val channelCode: String) : NavigationDestination

    object ChannelManagement : NavigationDestination

    data class PersonalWiki(
        val userCode: String,
    ) : NavigationDestination

    object Drafts : NavigationDestination

    object EventDetail : NavigationDestination

    data class ActivitySummary(
        val eventCode: String,
    ) : NavigationDestination

    data class ActivityChapters(
        val eventCode: String,
    ) : NavigationDestination

    data class ChannelSquare(
        val channelCode: String,
    ) : NavigationDestination

    data class ContentDetail(
        val contentCode: String,
    ) : NavigationDestination

    data class Comments(
        val contentCode: String,
    ) : NavigationDestination

    object UnreadComments : NavigationDestination

    data class PurchasedAdventureDetail(
        val gameId: String,
    ) : NavigationDestination

    data class PlanetMap(
        val mode: PlanetMapMode,
    ) : NavigationDestination

    /**
     * This is a different type from ActivityPanelPage.ExperiencePurchases even though the names
     * match, so a branch on one never matches the other.
     */
    data object ExperiencePurchases : NavigationDestination

    object ExperienceSummary : NavigationDestination

    /**
     * Both fields count toward equality, so the same gameId reached with fromMap true and with
     * fromMap false gives two unequal destinations.
     */
    data class ExperienceDetail(
        val gameId: String,
        val fromMap: Boolean,
    ) : NavigationDestination

    data class RoutePlayback(
        val sessionId: String,
    ) : NavigationDestination

    /**
     * Leaving out isReview gives false, so ContentThread(code) equals ContentThread(code, false)
     * but not ContentThread(code, true).
     */
    data class ContentThread(
        val contentCode: String,
        val isReview: Boolean = false,
    ) : NavigationDestination

    data class GameSessionDetail(
        val sessionId: String,
    ) : NavigationDestination

    data class ReviewAuthor(
        val userCode: String,
    ) : NavigationDestination
}
