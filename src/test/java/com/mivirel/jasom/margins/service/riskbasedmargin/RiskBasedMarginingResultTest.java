/*
 * Builds risk-based margining results from hand-made groups and checks how they combine. Each
 * group holds one product group P1, one class group XYZ and one long position whose scenario
 * losses are given directly. The test checks that the requirement is the largest loss across both
 * groups and that only the class array that produced it is marked effective. A later compareWith
 * against a result with a larger loss raises the requirement.
 */
package com.mivirel.jasom.margins.service.riskbasedmargin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

class RiskBasedMarginingResultTest {

    /** One product group P1 holding class group XYZ with one component of these scenario values. */
    private static RBHGroup group(double... risks) {
        // One risk row with a column per scenario. The values are set directly and are not derived
        // from the position's price.
        RiskArray array = new RiskArray(risks.length, 1);
        for (int i = 0; i < risks.length; i++)
            array.addRisk(i, risks[i]);
        ClassGroup classGroup = new ClassGroup("XYZ", risks.length);
        classGroup.addComponent(MarginUtil.buildPosition(SubAccountType.Margin, MarginUtil.buildSecurity(new Equity(), "XYZ", 50), 100, true), array);
        ProductGroup productGroup = new ProductGroup("P1", risks.length, 1);
        productGroup.addClassGroup(classGroup);
        RBHGroup group = new RBHGroup();
        group.addProductGroup(productGroup);
        return group;
    }

    private static RiskArray classArray(RBHGroup group) {
        return group.getProductGroup("P1").getClassGroup("XYZ").getRiskArray();
    }

    @Test
    void effectiveTakesTheWorseVolatilityAndNeverFallsBelowTims() {
        // The worst scenarios are -750 in the first group and -900 in the second, so the
        // requirement is 900.
        RiskBasedMarginingResult tdac = new RiskBasedMarginingResult(group(-750, 750), group(-900, 600));
        // sticky delta loses 900, sticky strike 750
        assertEquals(900, tdac.getRequirement(), 1e-9);
        assertTrue(classArray(tdac.getStickyDeltaGroup()).isEffective());
        assertFalse(classArray(tdac.getStickyStrikeGroup()).isEffective());

        // The compared result loses 1000, more than the current 900, so the requirement rises to
        // 1000. Its second group is null.
        tdac.compareWith(new RiskBasedMarginingResult(group(-1000, 0), null));
        assertEquals(1000, tdac.getRequirement(), 1e-9);
    }
}
