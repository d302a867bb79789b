package com.dalbenex.eltatec.utils

/**
 * Holds the current leases on HDR display; [active] while any lease remains.
 */
class HdrVisibilityLeases {
    /**
     * Duplicate leases collapse, so one removal ends a twice-added lease.
     */
    val leases = LinkedHashSet<Any>()
    val active: Boolean get() = leases.isNotEmpty()
}
