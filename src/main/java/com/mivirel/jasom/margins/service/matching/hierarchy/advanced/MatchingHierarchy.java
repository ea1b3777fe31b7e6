/*
 * Registry for the advanced scheme, pairing each permission-level constant with one Hierarchy
 * instance built when the enum class initializes. MarginHierarchy.Advanced looks constants up by
 * name through Enum.valueOf, so each name must match the key string built there exactly. Renaming
 * a constant makes that lookup throw.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.advanced;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.hierarchy.HierarchyHandler;

public enum MatchingHierarchy implements HierarchyHandler {
    CashLevel0Hierarchy                     (new CashLevel0Hierarchy()),
    CashLevel1Hierarchy                     (new CashLevel1Hierarchy()),
    CashLevel2Hierarchy                     (new CashLevel2Hierarchy()),
    MarginLevel0Hierarchy                   (new MarginLevel0Hierarchy()),
    MarginLevel1Hierarchy                   (new MarginLevel1Hierarchy()),
    MarginLevel2Hierarchy                   (new MarginLevel2Hierarchy()),
    MarginLevel3Hierarchy                   (new MarginLevel3Hierarchy()),
    MarginLevel4Hierarchy                   (new MarginLevel4Hierarchy());

    /**
     * Shared by every caller, because getHierarchy returns this same instance each time instead of
     * building a new one.
     */
    private final Hierarchy hierarchy;

    MatchingHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public Hierarchy getHierarchy() {
        return hierarchy;
    }

}
