/*
 * Holds spread charge settings as serializable value objects: a charge method, an
 * initial-to-maintenance ratio, a list of tiers and a list of charge spreads. A Tier has a number
 * and a start and end time. A Leg has a tier number, a side, a delta and an optional combined
 * commodity name, and a ChargeSpread groups legs under a priority, two rates and a credit method.
 * Fields are final, and lists are exposed only as unmodifiable views.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class SpreadChargeParameters implements Serializable {
	private static final long serialVersionUID = -8473873585940285865L;

	public static enum SpreadChargeMethod {
		NONE,
		TABLE
	}
	public static class Tier implements Serializable {
		private static final long serialVersionUID = -6639904969186956825L;
		private final int number;
		private final long start;
		private final long end;
		
		public Tier(int number, long start, long end) {
			this.number = number;
			this.start = start;
			this.end = end;
		}
		
		public int getNumber() {
			return number;
		}
		public long getStartTime() {
			return start;
		}
		public long getEndTime() {
			return end;
		}
	}
	
	public static class Leg implements Serializable {
		private static final long serialVersionUID = -8903941751513773910L;
		private final int tier;
		private final String combinedCommodityName;
		private final int side;
		private final double delta;
		
		public Leg(int tier, int side, double delta) {
			// This form stores a null name, so geName returns null for such legs.
			this(tier, null, side, delta);
		}
		
		public Leg(int tier, String combinedCommodityName, int side, double delta) {
			this.tier = tier;
			this.side = side;
			this.delta = delta;
			this.combinedCommodityName = combinedCommodityName;
		}

		public int getTier() {
			return tier;
		}
		public int getSide() {
			return side;
		}
		public double getDelta() {
			return delta;
		}
		
		public String geName() {
			return combinedCommodityName;
		}
	}

	public static enum SpreadCreditMethod {
		DELTA_BASED,
		SCANNING_BASED,
		DELTA_BASED_TIER
	}
	
	public static class ChargeSpread implements Serializable {
		private static final long serialVersionUID = -1879346118343538598L;
		private final int priority;
		private final double rate;
		private final double rate2;
		private final SpreadCreditMethod creditMethod;
		private final List<Leg> legs;
		
		public ChargeSpread(int priority, double rate, List<Leg> legs) {
			// The shorter constructors default rate2 to 0 and creditMethod to null, so callers of
			// getCreditMethod must handle null.
			this(priority, rate, 0d, null, legs);
		}

		public ChargeSpread(int priority, double rate, double rate2, List<Leg> legs) {
			this(priority, rate, rate2, null, legs);
		}

		public ChargeSpread(int priority, double rate, SpreadCreditMethod creditMethod, List<Leg> legs) {
			this(priority, rate, 0d, creditMethod, legs);
		}

		public ChargeSpread(int priority, double rate, double rate2, SpreadCreditMethod creditMethod, List<Leg> legs) {
			this.priority = priority;
			this.rate = rate;
			this.rate2 = rate2;
			this.creditMethod = creditMethod;
			// Null becomes an empty list, so getLegs never returns null. The wrapper is a view, so
			// later changes to the caller's list still show through it.
			this.legs = legs == null ? Collections.emptyList() : Collections.unmodifiableList(legs);
		}

		public int getPriority() {
			return priority;
		}
		public double getRate() {
			return rate;
		}
		public double getRate2() {
			return rate2;
		}
		public SpreadCreditMethod getCreditMethod() {
			return creditMethod;
		}
		public List<Leg> getLegs() {
			return legs;
		}
		
	}
	
	private final SpreadChargeMethod chargeMethod;
	private final double initialMaintenanceRatio;
	private final List<Tier> tiers;
	private final List<ChargeSpread> spreads;
	
	public SpreadChargeParameters(SpreadChargeMethod chargeMethod, double initialMaintenanceRatio, List<Tier> tiers, List<ChargeSpread> spreads) {
		this.chargeMethod = chargeMethod;
		this.initialMaintenanceRatio = initialMaintenanceRatio;
		// As with legs, null becomes an empty list, and the caller's lists stay visible through
		// these read-only views.
		this.tiers = tiers == null ? Collections.emptyList() : Collections.unmodifiableList(tiers);
		this.spreads = spreads == null ? Collections.emptyList() : Collections.unmodifiableList(spreads);
	}

	public SpreadChargeMethod getChargeMethod() {
		return chargeMethod;
	}

	public double getInitialMaintenanceRatio() {
		return initialMaintenanceRatio;
	}

	public List<Tier> getTiers() {
		return tiers;
	}

	public List<ChargeSpread> getSpreads() {
		return spreads;
	}
}
