/*
 * Maps an account's kind and option level to the Hierarchy of one matching scheme. Each constant
 * names an enum class whose constants implement HierarchyHandler and are named after permission
 * levels. getHierarchy builds the constant name from margin or cash status and the level, looks it
 * up with Enum.valueOf, and returns that handler's Hierarchy. Any case with no name, such as
 * LegacySystemCode with its null packageName, falls back to an EmptyHierarchy, so callers never
 * receive null.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy;

import com.mivirel.jasom.margins.service.domain.Account;

public enum MarginHierarchy {
    LegacySystemCode       (null, null),
    LegacyHierarchy        ("legacy", com.mivirel.jasom.margins.service.matching.hierarchy.legacy.MatchingHierarchy.class),
    Advanced               ("advanced", com.mivirel.jasom.margins.service.matching.hierarchy.advanced.MatchingHierarchy.class),
    IRAMargin              ("iramargin", com.mivirel.jasom.margins.service.matching.hierarchy.iramargin.MatchingHierarchy.class);


    private String packageName;
    private Class<? extends Enum> enumClass;


    MarginHierarchy(String packageName, Class<? extends Enum> enumClass) {
        this.packageName = packageName;
        this.enumClass = enumClass;
    }

    /**
     * level must not be null, because a switch on a null enum throws NullPointerException. For
     * example, Advanced with a margin account at Spreads builds "MarginLevel3Hierarchy" and gets
     * that constant's shared instance. A cash account at Spreads or Full builds no name and gets
     * an empty hierarchy.
     */
    public Hierarchy getHierarchy(boolean isMarginAccount, Account.OptionLevel level) {
        Hierarchy hierarchy = null;
        if (packageName != null) {
            String enumKey = null;
            if (!isMarginAccount) {
                switch (level) {
                    case None:
                        enumKey = "CashLevel0Hierarchy";       break;
                    case CoveredCalls:
                        enumKey = "CashLevel1Hierarchy";       break;
                    case Long:
                        enumKey = "CashLevel2Hierarchy";       break;
                    default:
                        break;
                }
            } else {
                switch (level) {
                    case None:
                        enumKey = "MarginLevel0Hierarchy";     break;
                    case CoveredCalls:
                        enumKey = "MarginLevel1Hierarchy";     break;
                    case Long:
                        enumKey = "MarginLevel2Hierarchy";     break;
                    case Spreads:
                        enumKey = "MarginLevel3Hierarchy";     break;
                    case Full:
                        enumKey = "MarginLevel4Hierarchy";     break;
                    default:
                        break;
                }
            }

            // Only ClassCastException is caught here, when the constant does not implement
            // HierarchyHandler; it prints the trace and leaves hierarchy null. A name absent from
            // enumClass makes valueOf throw IllegalArgumentException out of this method.
            if (enumKey != null) {
                try {
                    @SuppressWarnings("unchecked")
                    HierarchyHandler handler = (HierarchyHandler) Enum.valueOf(enumClass, enumKey);
                    hierarchy = handler.getHierarchy();
                } catch (ClassCastException e){
                    e.printStackTrace();
                }
            }


        }

        // A new EmptyHierarchy is built on each fallback, not shared.
        if (hierarchy == null) {
            hierarchy = new EmptyHierarchy();
        }
        return hierarchy;

    }




}
