package com.dalbenex.eltatec.data.model

/** Which of one's own post lists to open: square posts or planet check-ins. */
enum class PostType {
    SQUARE,
    PLANET_CHECKIN,
}
