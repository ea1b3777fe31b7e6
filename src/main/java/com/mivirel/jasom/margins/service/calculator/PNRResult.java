/*
 * Builds a three-level tree of positions: the account itself, class groups keyed by name, and
 * within each group underlyings keyed by symbol, each map keeping insertion order. addPosition
 * adds every position's signed market value to the group value at all three levels. A class
 * group's function reads the live collection of its underlyings, and an underlying's function
 * reads its live position list, so positions added later are included. The extreme-group fields
 * are package-private and not assigned here; while unset, their getters return null or NaN.
 */
package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Price moves that wipe out the liquidation value, for the whole account (fully correlated), per
 * class group and per underlying. Group values are signed market values, so each function is
 * about the market value at a move of 0.
 */
public class PNRResult extends PNRGroupResult {

    /**
     * Keyed by class group name, in order of first appearance.
     */
    private final Map<String, ClassGroupPNR> classGroups = new LinkedHashMap<String, ClassGroupPNR>();

    /**
     * Filled by other code in the package; each may stay null.
     */
    UnderlyingPNR positiveUnderlying;
    UnderlyingPNR negativeUnderlying;
    UnderlyingPNR worstEPRLossUnderlying;
    ClassGroupPNR positiveClassGroup;
    ClassGroupPNR negativeClassGroup;

    public void addPosition(Position position, long requestDateMillis, double interestRate) {
        Security security = position.getSecurity();
        // Price times quantity times multiplier, e.g. 100 at 50 with multiplier 1 gives 5000.
        double value = position.getCalculatedPrice() * position.getSecurityQuantity() * security.getSecurityMultiplier();
        // A short position counts negative, so 5000 becomes -5000.
        if (!position.isBuy()) {
            value = -value;
        }
        // A class group is created the first time its name appears.
        ClassGroupPNR classGroup = classGroups.get(position.getClassGroupName());
        if (classGroup == null) {
            classGroup = new ClassGroupPNR(position.getClassGroupName());
            classGroups.put(classGroup.classGroupName, classGroup);
        }
        Security underlying = security.getMainUnderlyingSecurity();
        // Underlyings are keyed per class group, so an underlying held in two class groups gets
        // two separate entries.
        UnderlyingPNR underlyingPNR = classGroup.underlyings.get(underlying.getNonBlankSymbol());
        if (underlyingPNR == null) {
            // The request date and interest rate of the first position on this underlying are
            // fixed into its function; later calls do not change them.
            underlyingPNR = new UnderlyingPNR(underlying, requestDateMillis, interestRate);
            classGroup.underlyings.put(underlyingPNR.underlyingSymbol, underlyingPNR);
        }
        // Added to the same list the underlying's function was built over.
        underlyingPNR.positions.add(position);
        // The same signed value, short flag and option flag go to the account, the class group and
        // the underlying.
        for (PNRGroupResult group : new PNRGroupResult[] { this, classGroup, underlyingPNR }) {
            group.groupValue.adjustGroupValue(value, !position.isBuy(), security.isOption());
        }
    }

    /**
     * A live view of the map; it changes as positions are added.
     */
    public Collection<ClassGroupPNR> getClassGroups() {
        return classGroups.values();
    }

    /**
     * At account level, every position moves together, so these are the fully correlated figures.
     */
    public double getNegativeFullyCorrelatedPNRPercentage() {
        return getNegativePNRPercentage();
    }

    public double getPositiveFullyCorrelatedPNRPercentage() {
        return getPositivePNRPercentage();
    }

    public String getNegativePNRClassGroupName() {
        return negativeClassGroup == null ? null : negativeClassGroup.getClassGroupName();
    }

    /**
     * NaN when no negative class group has been chosen.
     */
    public double getNegativePNRClassGroupPercentage() {
        return negativeClassGroup == null ? Double.NaN : negativeClassGroup.getNegativePNRPercentage();
    }

    public String getPositivePNRClassGroupName() {
        return positiveClassGroup == null ? null : positiveClassGroup.getClassGroupName();
    }

    public double getPositivePNRClassGroupPercentage() {
        return positiveClassGroup == null ? Double.NaN : positiveClassGroup.getPositivePNRPercentage();
    }

    public String getNegativePNRUnderlyingSymbol() {
        return negativeUnderlying == null ? null : negativeUnderlying.getUnderlyingSymbol();
    }

    public double getNegativePNRUnderlyingPercentage() {
        return negativeUnderlying == null ? Double.NaN : negativeUnderlying.getNegativePNRPercentage();
    }

    public String getPositivePNRUnderlyingSymbol() {
        return positiveUnderlying == null ? null : positiveUnderlying.getUnderlyingSymbol();
    }

    public double getPositivePNRUnderlyingPercentage() {
        return positiveUnderlying == null ? Double.NaN : positiveUnderlying.getPositivePNRPercentage();
    }

    public String getWorstEPRLossUnderlyingSymbol() {
        return worstEPRLossUnderlying == null ? null : worstEPRLossUnderlying.getUnderlyingSymbol();
    }

    /**
     * Start and end points come from the chosen underlying and stay NaN until set.
     */
    public double getWorstEPRLossUnderlyingStartPoint() {
        return worstEPRLossUnderlying == null ? Double.NaN : worstEPRLossUnderlying.getStartPoint();
    }

    public double getWorstEPRLossUnderlyingEndPoint() {
        return worstEPRLossUnderlying == null ? Double.NaN : worstEPRLossUnderlying.getEndPoint();
    }

    public static class ClassGroupPNR extends PNRGroupResult {

        private final String classGroupName;

        private final Map<String, UnderlyingPNR> underlyings = new LinkedHashMap<String, UnderlyingPNR>();

        ClassGroupPNR(String classGroupName) {
            this.classGroupName = classGroupName;
            // Built over the map's live values view, so underlyings added after construction are
            // included.
            this.function = new PNRCalculator.ClassGroupFunction(underlyings.values());
        }

        public String getClassGroupName() {
            return classGroupName;
        }

        public Collection<UnderlyingPNR> getUnderlyings() {
            return underlyings.values();
        }
    }

    public static class UnderlyingPNR extends PNRGroupResult {

        private final String underlyingSymbol;

        private final List<Position> positions = new ArrayList<Position>();

        /**
         * 1 unless the underlying is an Equity with a multiplier set.
         */
        double leveragedETFMultiplier = 1;

        /**
         * NaN until set by other code in the package.
         */
        double startPoint = Double.NaN;

        double endPoint = Double.NaN;

        UnderlyingPNR(Security underlying, long requestDateMillis, double interestRate) {
            this.underlyingSymbol = underlying.getNonBlankSymbol();
            // A NaN multiplier leaves the default of 1.
            if (underlying instanceof Equity && !Double.isNaN(((Equity) underlying).getLeveragedETFMultiplier())) {
                leveragedETFMultiplier = ((Equity) underlying).getLeveragedETFMultiplier();
            }
            // The cached wrapper holds an underlying function that reads this object's positions
            // list.
            this.function = new PNRCalculator.CachedFunction(
                    new PNRCalculator.UnderlyingFunction(positions, requestDateMillis, interestRate));
        }

        public String getUnderlyingSymbol() {
            return underlyingSymbol;
        }

        public double getStartPoint() {
            return startPoint;
        }

        public double getEndPoint() {
            return endPoint;
        }
    }
}
