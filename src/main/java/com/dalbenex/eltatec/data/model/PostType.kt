package com.dalbenex.eltatec.data.model

/** The kinds of one's own posts the studio counts: square posts and planet check-ins. */
enum class PostType { SQUARE, PLANET_CHECKIN }
