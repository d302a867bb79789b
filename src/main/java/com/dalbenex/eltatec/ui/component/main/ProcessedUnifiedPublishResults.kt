package com.dalbenex.eltatec.ui.component.main

/** Keeps track of unified publish results that were already processed. */
internal object ProcessedUnifiedPublishResults
