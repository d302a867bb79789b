package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import com.dalbenex.eltatec.utils.AppFeedback

/** Opens a clicked URL link and reports a failure when it cannot be opened. */
internal class UrlClickListener(
    builder: AnnotatedString.Builder,
    private val uriHandler: UriHandler,
) : LinkInteractionListener {
    override fun onClick(
        link: LinkAnnotation,
    ) {
        // Only Url annotations are handled. Any other link type throws ClassCastException here,
        // outside runCatching.
        val url = (link as LinkAnnotation.Url).url
        // Failures from openUri are reported rather than propagated.
        runCatching { uriHandler.openUri(url) }.onFailure {
            AppFeedback.show(2131952576)
        }
    }
}
