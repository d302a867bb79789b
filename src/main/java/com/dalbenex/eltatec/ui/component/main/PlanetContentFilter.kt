package com.dalbenex.eltatec.ui.component.main

/** What the planet lists: users' posts or events (activities). */
enum class PlanetContentFilter { USER_POSTS, EVENTS }
