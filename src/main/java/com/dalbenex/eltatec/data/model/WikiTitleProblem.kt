package com.dalbenex.eltatec.data.model

/** Problems a Wiki topic title can have. */
enum class WikiTitleProblem { Empty, TooLong, TooManySections, Duplicate }
