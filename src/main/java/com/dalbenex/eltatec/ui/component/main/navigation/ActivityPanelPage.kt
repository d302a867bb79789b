/*
 * Lists the pages an activity panel can show as a closed set of ten payload-free data objects, so
 * any exhaustive `when` over ActivityPanelPage must handle every page.
 */
package com.dalbenex.eltatec.ui.component.main.navigation

sealed interface ActivityPanelPage {
    data object Start : ActivityPanelPage

    data object SearchNearby : ActivityPanelPage

    data object SearchID : ActivityPanelPage

    data object Create : ActivityPanelPage

    data object ExperienceDetail : ActivityPanelPage

    data object ExperiencePurchases : ActivityPanelPage

    data object ExperienceShop : ActivityPanelPage

    data object PlanetGameDetail : ActivityPanelPage

    data object ComposePlanetPost : ActivityPanelPage

    data object MediaPlayer : ActivityPanelPage
}
