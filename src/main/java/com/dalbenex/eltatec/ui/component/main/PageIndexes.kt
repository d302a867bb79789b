package com.dalbenex.eltatec.ui.component.main

/** The pages of a personal page, in tab order. */
enum class PersonalPageIndex { Overview, Channels, Wiki }

/** The pages of a channel square, in tab order. */
enum class ChannelPageIndex { OVERVIEW, POSTS, PLANET }

/** The pages of an experience's detail, in tab order. */
enum class ExperiencePageIndex { OVERVIEW, THINGS_TO_KNOW }

/** The pages of a relationship (storyline), in tab order. */
enum class RelationshipPageIndex { OVERVIEW, STORYLINE, RECENT_INTERACTIONS }

/** How the square detail shows a post: as a preview, drawn for export, or drawn to share. */
enum class SquareDetailViewMode { PREVIEW, EXPORT, SHARE }

/** The width of the activity panel's side column, narrowest first. */
enum class ActivityPanelColumnState { Hidden, Third, Expanded }
