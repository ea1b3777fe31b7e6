/*
 * Ties each legacy level constant to one Hierarchy instance, built once when the enum class is
 * initialized, and hands it out through HierarchyHandler.getHierarchy. Each of the eight constants
 * has its own class from this package, with no empty entries.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.legacy;

import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.hierarchy.HierarchyHandler;

public enum MatchingHierarchy implements HierarchyHandler {

    /**
     * Here new names the class of the same name in this package, not the enum constant, because a
     * name after new is read as a type.
     */
    CashLevel0Hierarchy(new CashLevel0Hierarchy()),
    CashLevel1Hierarchy(new CashLevel1Hierarchy()),
    CashLevel2Hierarchy(new CashLevel2Hierarchy()),
    MarginLevel0Hierarchy(new MarginLevel0Hierarchy()),
    MarginLevel1Hierarchy(new MarginLevel1Hierarchy()),
    MarginLevel2Hierarchy(new MarginLevel2Hierarchy()),
    MarginLevel3Hierarchy(new MarginLevel3Hierarchy()),
    MarginLevel4Hierarchy(new MarginLevel4Hierarchy());

    private final Hierarchy hierarchy;

    MatchingHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public Hierarchy getHierarchy() {
        return hierarchy;
    }
}
