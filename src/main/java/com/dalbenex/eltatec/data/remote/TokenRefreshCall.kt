package com.dalbenex.eltatec.data.remote

/**
 * The backend token refresh call.
 */
internal interface TokenRefreshCall
