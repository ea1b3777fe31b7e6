package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

/**
 * One deliverable of an option: the security, the shares delivered per contract, the part of the
 * strike it stands for (strike percentage, 100 for a standard option) and any cash in lieu.
 */
public class Underlying<E extends DeliverableSecurity> implements ValidatableEntity, Cloneable {

	private E security;
	private Integer sharesPerContract;
	private double strikePercentage = Double.NaN;
	private double cashInLieu = Double.NaN;
	/**
	 * Cached per-share strike of this deliverable; NaN means cleared.
	 */
	private double effectiveStrike = Double.NaN;

	public Underlying() {
	}

	public Underlying(E security) {
		this.security = security;
	}

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNested("security", security, true);
		validator.validateNotNull("sharesPerContract", sharesPerContract);
	}

	/**
	 * Shallow: the copy shares the security.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public E getSecurity() {
		return security;
	}

	@SuppressWarnings("unchecked")
	public void setSecurity(Security security) {
		this.security = (E) security;
	}

	/**
	 * Null when not given.
	 */
	public Integer getSharesPerContract() {
		return sharesPerContract;
	}

	public void setSharesPerContract(Integer sharesPerContract) {
		this.sharesPerContract = sharesPerContract;
		this.effectiveStrike = Double.NaN;
	}

	public double getStrikePercentage() {
		return strikePercentage;
	}

	public void setStrikePercentage(double strikePercentage) {
		this.strikePercentage = strikePercentage;
		this.effectiveStrike = Double.NaN;
	}

	public double getCashInLieu() {
		return cashInLieu;
	}

	public void setCashInLieu(double cashInLieu) {
		this.cashInLieu = cashInLieu;
	}

	public void setEffectiveStrike(double effectiveStrike) {
		this.effectiveStrike = effectiveStrike;
	}

	/**
	 * Shares per contract divided by the strike percentage as a fraction, taking 100 shares and
	 * 100% when they are not given (as Order does): 100 shares at 100% give 100, 50 shares at 40%
	 * give 125.
	 */
	public double getShareDivideByPercentage() {
		return DoubleMath.div(sharesPerContract == null ? 100 : sharesPerContract.intValue(),
				DoubleMath.div(Double.isNaN(strikePercentage) ? 100 : strikePercentage, 100));
	}

	/**
	 * The strike per delivered share: strike × premium multiplier ÷ getShareDivideByPercentage(),
	 * so a standard strike-50 option gives 50. Cached until the strike, the multiplier, the shares
	 * or the percentage change.
	 */
	public double getEffectiveStrike(AbstractOption<E> option) {
		if (Double.isNaN(effectiveStrike)) {
			effectiveStrike = DoubleMath.div(DoubleMath.mul(option.getStrikePrice(), option.getOptionPremiumMultiplier()),
					getShareDivideByPercentage());
		}
		return effectiveStrike;
	}
}
