/*
 * Sorts channels by influence, highest first, by passing o2 before o1 to compareValues.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.Channel

internal class ChannelInfluenceDescending : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int = compareValues(o2.influence, o1.influence)
}
