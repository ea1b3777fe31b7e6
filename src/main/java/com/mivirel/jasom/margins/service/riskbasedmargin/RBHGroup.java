/*
 * Maps product-group names to product groups for one account.
 */
package com.mivirel.jasom.margins.service.riskbasedmargin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Product groups of an account; the requirement is their sum.
 */
public class RBHGroup {
    private final Map<String, ProductGroup> productGroups = new HashMap<String, ProductGroup>(2);

    RBHGroup copy() {
        RBHGroup result = new RBHGroup();
        // Copies each product group deeply, so changes to the copy stay out of this group.
        productGroups.values().forEach(pg -> result.addProductGroup(pg.copy()));
        return result;
    }

    public void addProductGroup(ProductGroup productGroup) {
        // A product group with a name already present replaces the old one.
        productGroups.put(productGroup.getName(), productGroup);
    }

    public Set<String> getProductGroups() {
        return new TreeSet<String>(productGroups.keySet());
    }

    public ProductGroup getProductGroup(String name) {
        return productGroups.get(name);
    }

    public double getRequirement() {
        double requirement = 0;
        // Requirements are added plainly, with no offset between product groups.
        for (ProductGroup productGroup : productGroups.values()) {
            requirement += productGroup.getRequirement();
        }
        return requirement;
    }
}
