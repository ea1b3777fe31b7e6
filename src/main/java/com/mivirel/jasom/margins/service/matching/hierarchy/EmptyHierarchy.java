/*
 * Hierarchy whose matching set is empty, so every type check fails.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy;

import com.google.common.collect.ImmutableSet;

public class EmptyHierarchy extends Hierarchy {
    @Override protected void init() {
        matchingTypes = ImmutableSet.of();
    }
}
