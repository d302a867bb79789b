/*
 * Turns each NavigationDestination into a route string. Destinations without data map to a fixed
 * name. Destinations that carry data append each value after a colon, in the order written.
 * Because the when has no else branch, a new destination must be given a case here before the code
 * compiles.
 */
package com.dalbenex.eltatec.ui.component.main.navigation

/**
 * Builds the string by interpolating the destination's own fields. For example, ContentThread with
 * isReview true and contentCode "c1" gives "content_thread:true:c1", and PlanetMap appends its
 * mode the same way.
 */
fun NavigationDestination.toRouteString(): String {
    return when (this) {
        is NavigationDestination.PlanetMap -> "planet_map:$mode"
        NavigationDestination.SquareDetail -> "square_detail_screen"
        is NavigationDestination.ContentDetail -> "content_detail:$contentCode"
        NavigationDestination.Contact -> "contact_screen"
        is NavigationDestination.ChannelSquare -> "channel_square_screen:$channelCode"
        is NavigationDestination.OneselfChannelSquare -> "oneself_channel_square_screen:$channelCode"
        NavigationDestination.PrivacyPolicy -> "privacy_policy_screen"
        NavigationDestination.EventDetail -> "event_detail_screen"
        is NavigationDestination.Comments -> "comments_screen:$contentCode"
        is NavigationDestination.ReviewAuthor -> "review_author:$userCode"
        NavigationDestination.UnreadComments -> "unread_comments_screen"
        is NavigationDestination.ContentThread -> "content_thread:$isReview:$contentCode"
        NavigationDestination.Creations -> "creations_screen"
        NavigationDestination.ChannelManagement -> "channel_mannagement_screen"
        NavigationDestination.Drafts -> "drafts_screen"
        NavigationDestination.Storyline -> "storyline_screen"
        is NavigationDestination.PersonalPage -> "personal_page:$userCode"
        NavigationDestination.Profile -> "profile_screen"
        NavigationDestination.CreatorStats -> "creator_stats"
        is NavigationDestination.PersonalWiki -> "personal_wiki:$userCode"
        is NavigationDestination.GameSessionDetail -> "game_session_detail:$sessionId"
        is NavigationDestination.ActivityChapters -> "activity_chapters:$eventCode"
        is NavigationDestination.ActivitySummary -> "activity_summary:$eventCode"
        is NavigationDestination.RoutePlayback -> "route_playback:$sessionId"
        // These two route names and ExperienceDetail's use a "city_adventure" prefix instead of
        // the destination's own name, so match on the strings shown.
        NavigationDestination.ExperienceSummary -> "city_adventure_summary"
        NavigationDestination.ExperiencePurchases -> "city_adventure_purchases"
        is NavigationDestination.ExperienceDetail -> "city_adventure_detail:$gameId"
        is NavigationDestination.PurchasedAdventureDetail -> "purchased_adventure:$gameId"
    }
}
