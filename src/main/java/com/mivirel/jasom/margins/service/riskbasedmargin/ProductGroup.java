/*
 * Sums its class groups' arrays into one array that credits gains at the group offset. Callers
 * wrap a change to a class array between removeEffect and addEffect, so the sum stays equal to the
 * current class arrays.
 */
package com.mivirel.jasom.margins.service.riskbasedmargin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class groups of one product group. Their arrays are summed with gains credited at the offset,
 * except in the default group, whose class groups do not offset each other.
 */
public class ProductGroup {
    /**
     * Name of the product group whose requirement is summed per class group instead of taken from
     * the combined array.
     */
    private static final String DEFAULT_PRODUCT_GROUP = "00999";

    private final String name;
    private final double offset;
    private RiskArray riskArray;
    private Map<String, ClassGroup> classGroups = new HashMap<String, ClassGroup>(2);

    public ProductGroup(String name, int scenarioCount, double offset) {
        this.name = name;
        this.offset = offset;
        // Gives the sum array this offset, so a class gain of 100 at offset 0.8 adds 80 while a
        // loss of -50 adds -50 in full.
        riskArray = new RiskArray(scenarioCount, offset);
    }

    ProductGroup copy() {
        // The array is replaced by a clone right after, so its initial size does not matter.
        ProductGroup result = new ProductGroup(name, 0, offset);
        result.riskArray = (RiskArray) riskArray.clone();
        classGroups.forEach((n, cg) -> result.classGroups.put(n, cg.copy()));
        return result;
    }

    public void addClassGroup(ClassGroup classGroup) {
        classGroups.put(classGroup.getName(), classGroup);
        addEffect(classGroup);
    }

    /**
     * A class group leaves the sum before its array changes and rejoins after.
     */
    void removeEffect(ClassGroup classGroup) {
        riskArray.removeFrom(classGroup.getRiskArray());
    }

    void addEffect(ClassGroup classGroup) {
        riskArray.addFrom(classGroup.getRiskArray());
    }

    public ClassGroup getClassGroup(String name) {
        return classGroups.get(name);
    }

    public Set<String> getClassGroups() {
        return new TreeSet<String>(classGroups.keySet());
    }

    public String getName() {
        return name;
    }

    public RiskArray getRiskArray() {
        return riskArray;
    }

    public boolean isDefaultProductGroup() {
        return DEFAULT_PRODUCT_GROUP.equals(name);
    }

    public double getOffset() {
        return offset;
    }

    double getRequirement() {
        // In the default group, class requirements of 100 and 30 give 130; a gain in one class
        // never lowers another class's loss.
        if (!isDefaultProductGroup()) {
            return riskArray.getRequirement();
        }
        double requirement = 0;
        for (ClassGroup classGroup : classGroups.values()) {
            requirement += classGroup.getRiskArray().getRequirement();
        }
        return requirement;
    }
}
