/*
 * Ties each level constant to one Hierarchy instance, built once when the enum class is
 * initialized, and hands it out through HierarchyHandler.getHierarchy. Margin levels 0 to 3 use
 * the classes of this package; the rest get an EmptyHierarchy.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy.iramargin;

import com.mivirel.jasom.margins.service.matching.hierarchy.EmptyHierarchy;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.hierarchy.HierarchyHandler;

public enum MatchingHierarchy implements HierarchyHandler {

    /**
     * Here new names the class of the same name in this package, not the enum constant, because a
     * name after new is read as a type.
     */
    MarginLevel0Hierarchy(new MarginLevel0Hierarchy()),
    MarginLevel1Hierarchy(new MarginLevel1Hierarchy()),
    MarginLevel2Hierarchy(new MarginLevel2Hierarchy()),
    MarginLevel3Hierarchy(new MarginLevel3Hierarchy()),
    /**
     * Margin level 4 and all three cash levels each get their own EmptyHierarchy instance, not a
     * strategy list from this package.
     */
    MarginLevel4Hierarchy(new EmptyHierarchy()),
    CashLevel0Hierarchy(new EmptyHierarchy()),
    CashLevel1Hierarchy(new EmptyHierarchy()),
    CashLevel2Hierarchy(new EmptyHierarchy());

    private final Hierarchy hierarchy;

    MatchingHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public Hierarchy getHierarchy() {
        return hierarchy;
    }
}
