package com.dalbenex.eltatec.ui.component.main.navigation

/** What the planet map page shows: published posts, drafts or scheduled posts. */
enum class PlanetMapMode { POSTS, DRAFTS, SCHEDULED }
