/*
 * Orders Capability values by their name, ascending, using compareValues for each comparison.
 */
package com.daldetro.agentbridge.ui

import com.daldetro.agentbridge.core.Capability

internal class CapabilityNameComparator : Comparator<Capability> {
    override fun compare(o1: Capability, o2: Capability): Int {
        return compareValues(o1.name, o2.name)
    }
}
