/*
 * Holds one mutable flag that marks whether a nearby search is active.
 */
package com.dalbenex.eltatec.ui.component.main

internal class NearbySearchLifecycle { var active = false }
