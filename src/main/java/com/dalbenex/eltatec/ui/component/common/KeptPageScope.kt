/*
 * Gives a kept page an AnimatedVisibilityScope driven by its own EnterExitState transition.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition

internal class KeptPageScope(override val transition: Transition<EnterExitState>) : AnimatedVisibilityScope
