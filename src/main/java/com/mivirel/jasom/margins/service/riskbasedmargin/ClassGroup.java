/*
 * Holds each component's risk array in insertion order, plus riskArray, their running sum.
 * addComponent puts an array into the map and into the sum. registerComponent only records it.
 * removeComponent subtracts whatever array is stored for the component. The sum uses offset 1, so
 * gains are added in full. For example, a stock buy, an option sell and an option buy on one
 * symbol are listed stock first, then the option buy, then the option sell.
 */
package com.mivirel.jasom.margins.service.riskbasedmargin;

import com.mivirel.jasom.margins.service.domain.Component;
import com.google.common.collect.Ordering;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Component risk arrays of one class and their sum.
 */
public class ClassGroup {
    /**
     * Non-options first, then by symbol, then buys before sells.
     */
    public static final Ordering<Component> COMPONENT_ORDERING = Ordering.<Boolean> natural()
            .onResultOf((Component c) -> c.getSecurity().isOption())
            .compound(Ordering.<String> natural().nullsFirst().onResultOf((Component c) -> c.getSecurity().getSymbol()))
            .compound(Ordering.<Boolean> natural().onResultOf((Component c) -> !c.isBuy()));

    private final String name;
    /**
     * Package-private so RiskBasedMarginingResult.setClassRiskArray can swap in a new sum array.
     */
    RiskArray riskArray;
    /**
     * Insertion order is kept so getFirstComponent returns the earliest component.
     */
    private Map<Component, RiskArray> components = new LinkedHashMap<Component, RiskArray>(2);

    public ClassGroup(String name, int scenarioCount) {
        this.name = name;
        riskArray = new RiskArray(scenarioCount, 1);
    }

    ClassGroup copy() {
        // Size 0 is enough because the sum array is replaced by a clone on the next line.
        ClassGroup result = new ClassGroup(name, 0);
        result.riskArray = (RiskArray) riskArray.clone();
        // Component keys are shared, their risk arrays copied.
        components.forEach((c, ra) -> result.components.put(c, (RiskArray) ra.clone()));
        return result;
    }

    public String getName() {
        return name;
    }

    public RiskArray getRiskArray() {
        return riskArray;
    }

    /**
     * The first component added, or null when there is none.
     */
    public Component getFirstComponent() {
        return components.isEmpty() ? null : components.keySet().iterator().next();
    }

    public void addComponent(Component component, RiskArray componentRA) {
        components.put(component, componentRA);
        riskArray.addFrom(componentRA);
    }

    /**
     * Registers an order part without adding its array to the sum.
     */
    void registerComponent(Component component, RiskArray componentRA) {
        components.put(component, componentRA);
    }

    void removeComponent(Component component) {
        RiskArray componentRA = components.remove(component);
        // An unknown component leaves the sum unchanged.
        if (componentRA != null) {
            riskArray.removeFrom(componentRA);
        }
    }

    public Set<Component> getComponents() {
        // Each call builds a fresh sorted set, so changing it does not change the group.
        return new LinkedHashSet<Component>(COMPONENT_ORDERING.sortedCopy(components.keySet()));
    }

    public RiskArray getComponentRiskArray(Component component) {
        return components.get(component);
    }
}
