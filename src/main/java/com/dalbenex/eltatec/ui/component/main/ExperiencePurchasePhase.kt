package com.dalbenex.eltatec.ui.component.main

/** Where the purchase of an experience stands: ordering, then paying, then an outcome. */
enum class ExperiencePurchasePhase { IDLE, ORDERING, PAYING, SUCCESS, FAILED, CANCELLED }

/** Why a purchase ended in FAILED. */
enum class ExperiencePurchaseFailReason { SERVER, TIMEOUT, ORDER_EXPIRED, NOT_INSTALLED, NOT_CONFIGURED, LAUNCH_FAILED }

/** The control actions on an experience's game session. */
enum class SessionAction { START, RESUME, PAUSE, FINISH }
