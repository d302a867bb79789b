/*
 * Destroys the snapshotter held by the reference, or does nothing when it is empty.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.mapbox.maps.Snapshotter
import kotlin.jvm.internal.Ref

internal fun destroySnapshotter(ownedSnapshotter: Ref.ObjectRef<Snapshotter?>) {
    ownedSnapshotter.element?.destroy()
}
