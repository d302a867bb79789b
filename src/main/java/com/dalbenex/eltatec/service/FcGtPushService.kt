package com.dalbenex.eltatec.service

import com.igexin.sdk.PushService

/**
 * 个推 SDK 的推送服务。
 */
class FcGtPushService : PushService()
