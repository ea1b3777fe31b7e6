/*
 * Hands out a Hierarchy; MarginHierarchy finds implementers by enum constant name.
 */
package com.mivirel.jasom.margins.service.matching.hierarchy;

public interface HierarchyHandler {
    public Hierarchy getHierarchy();
}
