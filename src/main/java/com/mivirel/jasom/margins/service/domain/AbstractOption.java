package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * <p/>
 * A option is a contract between the option owner (holder) and the option writer
 * (issuer). It gives the holder the right, but not the obligation to buy or
 * sell a fixed quantity of the underlyingSecurity at a fixed strike price on
 * (or, in the case of an American option, before) the expiration date. The
 * option writer is the one on which the exercise assignment falls.
 * 
 * The option writer incurs the obligation to sell the underlying security at
 * the strike price should the option holder elect to exercise the option.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AbstractOption<E extends DeliverableSecurity> extends
    Security {

  private Option.OptionExerciseStyle exerciseStyle;
  private double optionPremiumMultiplier = Double.NaN;
  private Option.OptionType optionType;
  private double strikePrice = Double.NaN;
  private Option.PutCallIndicator putCallIndicator;
  private double delta = Double.NaN; // The sensitivity of the option price to
  // small changes in the price of the underlyingSecurity. Can be used to
  // calculate option response given a change in the price of the underlyingSecurity.
  private double gamma = Double.NaN; // The sensitivity of the option delta to small
  // changes in the price of the underlyingSecurity. Can be used to calculate option
  // response given a change in the price of underlying.
  private double theta = Double.NaN; // The sensitivity of the option value to
  // small changes in time to expiration date.
  private double vega = Double.NaN; // The sensitivity of the option value to
  // small changing in volatility of underlyingSecurity.
  private List<Underlying<E>> underlyings;

  @Override
  public void acceptValidator(ConstraintsValidator validator) {
    validator.validateNotNull("optionType", this.optionType);
    validator.validateNotNaN("strikePrice", this.strikePrice);
    validator.validateNotNull("putCallIndicator", this.putCallIndicator);
    validator.validateNotNull("expirationDateMillis", getExpirationDateMillis());
    validator.validateNotNull("underlyings", this.underlyings);
    validator.validateMinSize("underlyings", this.underlyings, 1);
    if (this.underlyings != null) {
      for (int i = 0; i < this.underlyings.size(); i++) {
        validator.validateNested("underlyings", underlyings.get(i), false);
      }
    }
    // Runs after nested validation and mutates the list. Repeated CUSIPs with NaN cash in lieu get
    // 0 here.
    isValidUnderlyingList(this.underlyings);
    super.acceptValidator(validator);
  }

  @Override
  public Object clone() {
    // Underlyings are cloned one by one, so clearing effective strikes or setting cash in lieu on
    // the copy leaves the original's entries alone.
    AbstractOption<E> result = (AbstractOption) super.clone();
    if (this.underlyings != null) {
      result.underlyings = new ArrayList<Underlying<E>>(this.underlyings.size());
      for (int i = 0; i < this.underlyings.size(); i++) {
        result.underlyings.add((Underlying<E>) this.underlyings.get(i).clone());
      }
    }
    return result;
  }

  /**
   * The sensitivity of the option price to small changes in the price of the
   * underlyingSecurity. Can be used to calculate option response given a change in the
   * price of underlying.
   * 
   * @return the delta value
   */
  public double getDelta() {
    return this.delta;
  }

  /**
   * Set the delta sensitivity value.
   * 
   * @param delta the delta value
   */
  public void setDelta(double delta) {
    this.delta = delta;
  }

  /**
   * Returns the "style" of this option, whether the option can be exercised at
   * any time prior to expiration, or only at expiration.
   * 
   * @return the option exercise style enum (e.g. EUROPEAN).
   */
  public Option.OptionExerciseStyle getExerciseStyle() {
    return this.exerciseStyle;
  }

  /**
   * The option exercise style, whether the option can be exercised at any time
   * before expiration, or only at expiration.
   * 
   * @param exerciseStyle the option exercise style enum
   */
  public void setExerciseStyle(Option.OptionExerciseStyle exerciseStyle) {
    this.exerciseStyle = exerciseStyle;
  }

  /**
   * The sensitivity of the option delta to small changes in the price of the
   * underlyingSecurity. Can be used to calculate option response given a change in the
   * price of underlying.
   * 
   * @return the gamma value
   */
  public double getGamma() {
    return this.gamma;
  }

  /**
   * Set the gamma sensitivity value.
   * 
   * @param gamma the gamma value
   */
  public void setGamma(double gamma) {
    this.gamma = gamma;
  }

  /**
   * The option premium multiplier, usually the number of shares per contract.
   * 
   * @return the option premium multiplier; 100 when it is not set or zero.
   */
  public double getOptionPremiumMultiplier() {
    // Reading the multiplier writes the default back into the field, so a NaN or 0 set earlier is
    // replaced by 100 for good. This does not clear the cached effective strikes.
    if (Double.isNaN(this.optionPremiumMultiplier)
        || this.optionPremiumMultiplier == 0) {
      this.optionPremiumMultiplier = 100.0;
    }
    return this.optionPremiumMultiplier;
  }

  /**
   * Set the option premium multiplier. Clears the cached effective strike of
   * the underlyings.
   * 
   * @param optionPremiumMultiplier the option premium multiplier, usually
   *          the number of shares per contract.
   */
  public void setOptionPremiumMultiplier(double optionPremiumMultiplier) {
    this.optionPremiumMultiplier = optionPremiumMultiplier;
    // Underlying effective strikes depend on strike and multiplier. NaN marks them as cleared
    // after either one changes.
    clearUnderlyingEffectiveStrike();
  }

  /**
   * Returns the option type.
   * 
   * @return the option type enum (e.g. EquityOption).
   */
  public Option.OptionType getOptionType() {
    return this.optionType;
  }

  /**
   * Set the option type.
   * 
   * @param optionType the option type enum (e.g. EquityOption).
   */
  public void setOptionType(Option.OptionType optionType) {
    this.optionType = optionType;
  }

  /**
   * Returns whether this is a put or a call.
   * 
   * @return the put call indicator (PUT or CALL).
   */
  public Option.PutCallIndicator getPutCallIndicator() {
    return this.putCallIndicator;
  }

  /**
   * Defines whether this is a put or a call.
   * 
   * @param putCallIndicator the put call indicator (PUT or CALL).
   */
  public void setPutCallIndicator(Option.PutCallIndicator putCallIndicator) {
    this.putCallIndicator = putCallIndicator;
  }

  /**
   * The Strike Price is the price at which the holder of the option will buy or
   * sell the underlyingSecurity if he/she decides to exercise the option.
   * 
   * @return the strike price value.
   */
  public double getStrikePrice() {
    return this.strikePrice;
  }

  /**
   * Set the strike price for the option.
   * 
   * @param strikePrice the strike price value.
   */
  public void setStrikePrice(double strikePrice) {
    this.strikePrice = strikePrice;
    clearUnderlyingEffectiveStrike();
  }

  /**
   * The sensitivity of the option value to small changes in time to expiry, can
   * be used to calculate option response given passage of time.
   * 
   * @return the theta sensitivity value.
   */
  public double getTheta() {
    return this.theta;
  }

  /**
   * The option theta value.
   * 
   * @param theta the theta sensitivity value.
   */
  public void setTheta(double theta) {
    this.theta = theta;
  }

  /**
   * The sensitivity of the option value to small changing in volatility of
   * underlyingSecurity, can be used to calculate option response to changes in
   * volatility of the underlyingSecurity.
   * 
   * @return the vega sensitivity value.
   */
  public double getVega() {
    return this.vega;
  }

  /**
   * The option vega value.
   * 
   * @param vega the vega sensitivity value.
   */
  public void setVega(double vega) {
    this.vega = vega;
  }

  /**
   * Returns the underlyingSecurity components that decompose this option.
   * 
   * @return the list of underlyings.
   */
  public List<Underlying<E>> getUnderlyings() {
    // To provide easy access for caller, do not return a copy of the list.
    if (this.underlyings == null) {
      // Created lazily, so the caller can add to the returned list and the option keeps what was
      // added.
      this.underlyings = new ArrayList<Underlying<E>>(1);
    }
    return this.underlyings;
  }

  /**
   * Append a underlying to the option.
   * 
   * @param underlying to add.
   */
  public void addUnderlying(Underlying<E> underlying) {
    getUnderlyings().add(underlying);
  }

  /**
   * Append a underlying to the option.
   * 
   * @param underlyingSecurity the deliverable security underlyingSecurity to be added.
   * @return a new instance of the new underlying associated with the
   *         deliverable security
   */
  public Underlying<E> addUnderlyingSecurity(E underlyingSecurity) {
    Underlying<E> underlying = new Underlying<E>(underlyingSecurity);
    addUnderlying(underlying);
    return underlying;
  }

  /**
   * Remove a underlying from the list.
   * 
   * @param underlying to remove
   * @return the size of new underlying list.
   */
  public int removeUnderlying(Underlying<E> underlying) {
    getUnderlyings().remove(underlying);
    // Remove drops the first element equal to the argument. The returned size is taken after the
    // removal.
    return this.underlyings.size();
  }

  /**
   * Returns shares to be deliver per contract based on the given underlyingSecurity
   * CUSIP.
   * 
   * @param cusip the cusip.
   * @return return the number of shares to be deliver based on the given
   *         underlyingSecurity CUSIP, 0 if underlyingSecurity CUSIP not found in the option.
   */
  public int getSharePerContractByUnderlyingCusip(String cusip) {
    if (this.underlyings != null) {
      Underlying<E> u;
      for (int i = 0; i < this.underlyings.size(); i++) {
        u = this.underlyings.get(i);
        // Returns the first underlying with a matching CUSIP. Its shares per contract is unboxed
        // to int.
        if (u.getSecurity().getCusip().equals(cusip))
          return u.getSharesPerContract();
      }
    }
    return 0;
  }

  /**
   * Returns the list of non-cash underlyings.
   * 
   * @return the list of non-cash underlyings.
   */
  public List<Underlying> getNonCashUnderlyings() {
    List<Underlying> list = null;
    if (this.underlyings != null) {
      int size = this.underlyings.size();
      if (size == 1) {
        Underlying underlying = this.underlyings.get(0);
        // With a single underlying, null counts as non-cash. The list returned here is fixed-size,
        // so callers cannot add to it.
        if (!Boolean.FALSE.equals(isNonCashUnderlying(underlying))) {
          // null is true.
          list = Arrays.asList(new Underlying[] {underlying});
        }
      } else if (size > 1) {
        list = new ArrayList<Underlying>(size);
        Boolean isNonCashUnderlying;
        Underlying<E> zero = null;
        for (int i = 0; i < this.underlyings.size(); i++) {
          Underlying<E> underlying = this.underlyings.get(i);
          isNonCashUnderlying = isNonCashUnderlying(underlying);
          if (isNonCashUnderlying == null) {
            // If several underlyings return null, the last one seen is kept.
            zero = underlying; // used if list length is 0.
          } else if (isNonCashUnderlying) {
            // add it only if the underlying is qualified.
            list.add(underlying);
          }
        }
        if (list.size() == 0 && zero != null) {
          // one of the underlying could be ignorable zero and 
          // it is the main underlying.  Add it.
          list.add(zero);
        }
      }
    }
    // Never returns null. An empty result is a new list.
    return list != null ? list : new ArrayList<Underlying>(0);
  }

  // Tri-state result: true is a deliverable (no cash in lieu, or zero cash that is not the primary
  // shape), false is a cash-in-lieu component, and null is a zero-cash underlying with 100 shares
  // at 100% strike. Callers use null only as a fallback.
  private Boolean isNonCashUnderlying(Underlying<E> underlying) {
    double cashInLieu = underlying.getCashInLieu();
    if (Double.isNaN(cashInLieu)) {
      return true;
    } else if (cashInLieu == 0.0) {
      // cash in lieu zero, let's not ignore for comparing with primary
      // underlying is present.
      Integer sharesPerContract = underlying.getSharesPerContract();
      if (sharesPerContract != null && sharesPerContract == 100
          && underlying.getStrikePercentage() == 100.0) {
        // Let's count only if cash in lieu is 0 and it is denote
        // primary underlying.
        return null;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the list of cusip related to this option.
   * 
   * @return the list of underlying cusip (e.g. GOOG, etc.)
   */
  public List<String> getUnderlyingCusips() {
    List<Underlying> nonCashUnderlyings = getNonCashUnderlyings();
    List<String> list = new ArrayList<String>(nonCashUnderlyings.size());
    for (int i = 0; i < nonCashUnderlyings.size(); i++) {
      Underlying<E> underlying = nonCashUnderlyings.get(i);
      list.add(underlying.getSecurity().getCusip());
    }
    return list;
  }

  /**
   * Determine if it is multiple deliverable security.
   * 
   * @return true if option has 2+ non-cash underlyings.
   */
  public boolean isMultipleDeliverable() {
    return (getNonCashUnderlyings().size() > 1);
  }

  /**
   * Returns the price of the underlyingSecurity security price which is the sum of price
   * times shares of each underlying.
   * 
   * @param component the margin component.
   * @return the price.
   */
  public double getUnderlyingPrice(Component component) {
    double price = 0;
    List<Underlying> nonCashUnderlyings = getNonCashUnderlyings();
    for (int i = 0; i < nonCashUnderlyings.size(); i++) {
      Underlying<E> underlying = nonCashUnderlyings.get(i);
      // Sums shares per contract times the price from the component, then divides by the
      // multiplier to get a per-share figure. For example, 100 shares at 50 plus 50 shares at 20
      // is 6000, and divided by 100 that is 60.
      price = DoubleMath.add(
          price,
          DoubleMath.mul(underlying.getSharesPerContract(),
              component.getUnderlyingCalculatedPrice(underlying.getSecurity())));
    }

    // Note at this point, the price is the trading price of the underlyingSecurity
    // security and must divide by the option premium multiplier to get the
    // price of a single unit share.
    return DoubleMath.div(price, getOptionPremiumMultiplier());
  }

  @Override
  public Security getUnderlyingSecurity() {
    Security security = null;
    List<Underlying> nonCashUnderlyings = getNonCashUnderlyings();
    if (nonCashUnderlyings.size() == 1) {
      security = nonCashUnderlyings.get(0).getSecurity();
    } else if (nonCashUnderlyings.size() == 0
        && this.underlyings != null && this.underlyings.size() == 1) {
      security = this.underlyings.get(0).getSecurity();
    }
    return security;
  }

  @Override
  public Security getMainUnderlyingSecurity() {
    Security security = null;
    double strikePercentage = -1.0;
    List<Underlying> nonCashUnderlyings = getNonCashUnderlyings();
    for (int i = 0; i < nonCashUnderlyings.size(); i++) {
      Underlying<E> underlying = nonCashUnderlyings.get(i);
      // The highest strike percentage wins and ties keep the first. Starting at -1 lets a 0%
      // underlying win, while a NaN percentage never compares greater.
      if (strikePercentage < underlying.getStrikePercentage()) {
        strikePercentage = underlying.getStrikePercentage();
        security = underlying.getSecurity();
      }
    }
    // This fallback creates an empty list if underlyings was null and then returns null.
    if (security == null && getUnderlyings().size() > 0) {
      security = getUnderlyings().get(0).getSecurity();
    }
    return security;
  }

  /**
   * Returns the underlying object of the option whose security equals the
   * given underlyingSecurity.
   * 
   * @param underlyingSecurity the underlyingSecurity to find.
   * @return return the underlyingSecurity object if found or null if not found.
   */
  public Underlying<E> getUnderlying(Security underlyingSecurity) {
    if (underlyingSecurity != null && this.underlyings != null) {
      int size = this.underlyings.size();
      if (size == 1) {
        Underlying<E> underlying = this.underlyings.get(0);
        // Matching uses Security.equals, and the first match is returned.
        if (underlying.getSecurity().equals(underlyingSecurity)) {
          return underlying;
        }
      } else if (size > 1) {
        Underlying<E> underlying;
        for (int i = 0; i < this.underlyings.size(); i++) {
          underlying = this.underlyings.get(i);
          if (underlying.getSecurity().equals(underlyingSecurity)) {
            return underlying;
          }
        }
      }
    }
    return null;

  }

  /**
   * Returns the security multiplier of the option.
   * 
   * @return the option premium multiplier.
   */
  public double getSecurityMultiplier() {
    return getOptionPremiumMultiplier();
  }

  /**
   * Return the number of shares of underlyingSecurity per contract.
   * 
   * @param underlyingSecurity
   * @return the shares per contract of the matching underlying, or the option
   *         premium multiplier if no underlying matches.
   */
  public double getSecurityMultiplier(Security underlyingSecurity) {
    Underlying<E> underlying = getUnderlying(underlyingSecurity);
    // If no underlying matches, including a null security, the option multiplier is used.
    return underlying == null ? getOptionPremiumMultiplier() : underlying.getSharesPerContract();
  }

  /**
   * Return the multiplier divide by percentage of the matching underlying.
   * 
   * @param underlyingSecurity to use.
   * @return the multiplier value for a deliverable equity security, or the
   *         option premium multiplier if no underlying matches.
   */
  public double getMultiplierDivideByPercentage(Security underlyingSecurity) {
    Underlying<E> underlying = getUnderlying(underlyingSecurity);
    return underlying == null ? getOptionPremiumMultiplier() : underlying.getShareDivideByPercentage();
  }

  /**
   * Returns the strike price (per unit share) minus the total cash in lieu per
   * share.
   * 
   * @return the effective strike price for a put or call.
   */
  private double getEffectiveStrike() {
    // Cash in lieu is summed over all underlyings, then spread per share. For example, strike 50
    // with 25 total cash and multiplier 100 gives 49.75.
    double effectiveStrike = DoubleMath.sub(strikePrice, DoubleMath.div(
        getCashInLieu(), getOptionPremiumMultiplier()));
    return effectiveStrike;
  }

  /**
   * Return the effective strike for the given deliverable equity security, or
   * the strike price if no underlying matches.
   * 
   * @param underlyingSecurity
   * @return the effective strike price for the deliverable equity security.
   */
  public double getEffectiveStrike(Security underlyingSecurity) {
    Underlying<E> underlying = getUnderlying(underlyingSecurity);
    // If no underlying matches, the raw strike is used and cash in lieu is not deducted.
    return underlying == null ? strikePrice : underlying.getEffectiveStrike(this);
  }

  /**
   * Return the strike percentage of the matching underlying as a fraction.
   * 
   * @param underlyingSecurity to look for.
   * @return the strike percentage divided by 100, or 0 if no underlying
   *         matches.
   */
  public double getStrikePercentage(Security underlyingSecurity) {
    Underlying<E> underlying = getUnderlying(underlyingSecurity);
    // For example, a 100% strike percentage gives 1.0. No match gives 0.
    return underlying == null ? 0 : DoubleMath.div(underlying.getStrikePercentage(), 100);
  }

  /**
   * Determines if the underlying's market price is currently above or below
   * fROStrkPr to determine if it is out of the money.
   * 
   * @param underlyingSecurity to find the target underlyingSecurity.
   * @param price the market trading value.
   * @return 0 if at the money (currentMkPr == fROStrkPr), positive number if
   *         OTM, 0 if ITM
   */
  public double getOTM(Security underlyingSecurity, double price) {
    // A null security means the option-wide effective strike is used instead of one underlying's.
    return getOTM((underlyingSecurity != null ? getEffectiveStrike(underlyingSecurity)
        : getEffectiveStrike()), price);
  }

  /**
   * Determines if the underlying's market price is currently above or below
   * fROStrkPr to determine if it is out of the money.
   * 
   * @param strikePrice the strike price for the calculation.
   * @param currentMkPr the current market value of the underlyingSecurity.
   * @return 0 if at the money (currentMkPr == fROStrkPr), positive number if
   *         OTM, 0 if ITM
   */
  private double getOTM(double strikePrice, double currentMkPr) {
    return getPutCallIndicator().getOTM(strikePrice, currentMkPr);
  }

  /**
   * Determines if the underlying's market price is currently above or below
   * fROStrkPr to determine if it is in the money.
   * 
   * @param underlyingSecurity to find the target underlyingSecurity.
   * @param currentMkPr the current market value of the underlyingSecurity.
   * @return the in the money amount for the effective strike.
   */
  public double getITM(Security underlyingSecurity, double currentMkPr) {
    return getITM(
        (underlyingSecurity != null ? getEffectiveStrike(underlyingSecurity)
            : getEffectiveStrike()), currentMkPr);
  }

  private double getITM(double strikePrice, double currentMkPr) {
    return getPutCallIndicator().getITM(strikePrice, currentMkPr);
  }

  /**
   * Return true if equity option else index option.
   * 
   * @return true if equity option else index option.
   */
  public boolean isEquityOption() {
    return this.optionType == Option.OptionType.EquityOption;
  }

  /**
   * Return true if index option.
   * 
   * @return true if index option.
   */
  public boolean isIndexOption() {
    // Any type other than EquityOption counts as index, including a null type.
    return !isEquityOption();
  }

  /**
   * Returns true if an option can be exercised only at the time of maturity.
   * 
   * @return true if the option is European (cannot be early exercised) style.
   */
  public boolean isEuropeanStyleOption() {
    return this.exerciseStyle == Option.OptionExerciseStyle.EUROPEAN;
  }

  /**
   * Returns true if an option is FRO option.
   * 
   * @return true if the option's sub type is FRO.
   */
  public boolean isFROOption() {
    return "FRO".equals(getSubType());
  }

  /**
   * Set underlyingSecurity list.
   * 
   * @param list the list to set.
   */
  public void setUnderlyings(List<Underlying<E>> list) {
    this.underlyings = list;
  }

  /**
   * Returns the in the money amount of the cash in lieu if the option is
   * single deliverable and cash in lieu is neither zero nor NaN.
   * 
   * @return the cash in lieu requirement. The result is NaN if it is not a
   *         single deliverable option or option's cash in lieu value is 0 or
   *         NaN.
   */
  public double getCashInLieuRequirement() {
    if (getUnderlyings().size() == 1) {
      double result = this.underlyings.get(0).getCashInLieu();
      if (!Double.isNaN(result) && result != 0) {
        // single deliverable option, adjust with cash in lieu and calc the
        // ITMAmount.
        return getPutCallIndicator().getITM(
            DoubleMath.mul(getStrikePrice(), getOptionPremiumMultiplier()), result);
      }
    }
    return Double.NaN;
  }

  /**
   * Returns the cash in lieu value of this option.
   * 
   * @return the cash in lieu amount.
   */
  public double getCashInLieu() {
    double result = 0;
    if (this.underlyings != null) {
      for (int i = 0; i < this.underlyings.size(); i++) {
        double cashInLieu = this.underlyings.get(i).getCashInLieu();
        // NaN cash in lieu counts as none. With no underlyings the total is 0.
        if (!Double.isNaN(cashInLieu)) {
          result = DoubleMath.add(result, cashInLieu);
        }
      }
    }
    return result;
  }

  /**
   * Determine if one option has the same underlyings including the shares per
   * contracts and cash inlieu as the other.
   * 
   * @param option the option to compare.
   * @return true if both have the same underlying securities, false otherwise.
   */
  public boolean isSameUnderlyings(AbstractOption<E> option) {
    // Two single-deliverable options count as the same without comparing any underlyings.
    boolean isMultiple = option.isMultipleDeliverable();
    if (isMultiple != isMultipleDeliverable()) {
      return false;
    } else if (!isMultiple) {
      return true;
    } else {
      List<Underlying<E>> underlyings = option.getUnderlyings();
      List<Underlying<E>> newUnderlyings = getUnderlyings();
      if (underlyings.size() > 1 && newUnderlyings.size() > 1
          && newUnderlyings.size() == underlyings.size()) {
        Underlying<E> underlying;
        Underlying<E> newUnderlying;
        // Each of the other option's underlyings must match one here on security, shares, strike
        // percentage and cash in lieu. Cash-in-lieu entries are compared too. The sizes are equal,
        // but one entry may match several times.
        for (int i = 0; i < underlyings.size(); i++) {
          boolean found = false;
          underlying = underlyings.get(i);
          for (int j = 0; j < newUnderlyings.size(); j++) {
            newUnderlying = newUnderlyings.get(j);
            if (isEqualObject(underlying.getSecurity(),
                newUnderlying.getSecurity())
                && isEqualObject(underlying.getSharesPerContract(),
                    newUnderlying.getSharesPerContract())
                && isEqualObject(underlying.getStrikePercentage(),
                    newUnderlying.getStrikePercentage())
                && isEqualObject(underlying.getCashInLieu(),
                    newUnderlying.getCashInLieu())) {
              // found the same underlying.
              found = true;
              break;
            }
          }
          if (!found) {
            // did not find the same underlying.
            return false;
          }
        }
      } else {
        return false;
      }
    }
    return true;
  }

  private boolean isEqualObject(Object o1, Object o2) {
    return (o1 == null ? o2 == null : o1.equals(o2));
  }

  /**
   * Do not allow underlying payload to pass validation if there are duplicated
   * deliverable inside the list that is not cash in lieu. Instead of declare to
   * be non-validated, auto-remediate it by setting cash in lieu to 0.
   * 
   * @param underlyings the underlyings list to validate.
   * @return always true.
   */
  private boolean isValidUnderlyingList(List underlyings) {
    if (underlyings != null) {
      Underlying underlying;
      List<String> cusipList = new ArrayList<String>(underlyings.size());
      // The first occurrence of a CUSIP keeps NaN cash in lieu, and each later NaN duplicate is
      // set to 0. Underlyings with existing cash in lieu are not recorded. Blank or null CUSIPs
      // are never deduplicated, and any exception skips that underlying.
      for (int i = 0; i < underlyings.size(); i++) {
        underlying = (Underlying) underlyings.get(i);
        if (Double.isNaN(underlying.getCashInLieu())) {
          try {
            String cusip = underlying.getSecurity().getCusip();
            if (cusip != null && !cusip.equals("")) {
              if (cusipList.contains(cusip)) {
                underlying.setCashInLieu(0);
              } else {
                cusipList.add(cusip);
              }
            }
          } catch (Exception ignore) {
          }
        }
      }
    }
    return true;
  }

  /**
   * Return true if it is a put. False if it is a call.
   * 
   * @return true if it is a put. False if it is a call.
   */
  public boolean isPut() {
    return this.putCallIndicator == Option.PutCallIndicator.PUT;
  }

  /**
   * Determine that the instance is a specialized class of option or
   * OptionInternal. True if it is but false otherwise.
   * 
   * @return true for option.
   */
  public boolean isOption() {
    return true;
  }

  /**
   * Set the per-unit requirement of the option.
   * 
   * @param req the requirement object to perform the set.
   * @param qty the option price.
   * @param component the margin component for underlyingSecurity price calculation.
   */
  public void setPerUnitRequirement(Requirement req, double qty,
      Component component) {
    double perUnit;

    // FRO options skip every other rule: the per-unit value is a flat 100 and the req rate, type
    // and currency flag are left as they are.
    if (isFROOption()) {
      perUnit = 100F;
    } else if (Double.isNaN(perUnit = getCashInLieuRequirement())) {
      // Calculate a requirement.
      double price = getUnderlyingPrice(component);

      // OTM uses the option-wide effective strike, so cash in lieu lowers the strike before the
      // out-of-the-money amount is taken off.
      double otm = getOTM(getEffectiveStrike(), price);

      double tenPercent = .10;
      double per = req.calcPerUnitRequirement(price);
      Security underlyingSecurity = getMainUnderlyingSecurity();
      // Only equity main underlyings get the leveraged ETF adjustment, and only for SRO
      // requirements or rules that are not Special, with a currency flag explicitly FALSE. A null
      // currency flag skips it.
      if (underlyingSecurity instanceof Equity
          && (req.getType() == Requirement.RequirementType.SRO || req.getRuleType() != Requirement.RuleType.Special)
          && Boolean.FALSE.equals(req.getIsCurrency())) {
        per = ((Equity) underlyingSecurity).adjustByLeveragedETFMultiplier(per, price);
        // Scaling the bare 10% ratio with a price of 1.0 gives the leveraged ratio, so the floor
        // below uses the same leverage as per.
        tenPercent = ((Equity) underlyingSecurity).adjustByLeveragedETFMultiplier(
            tenPercent, 1.0);
        // leveraged value is used to calculate 10% rule, reset rate
        // to value consistent with leveraged per-unit requirement.
        req.setRate(DoubleMath.div(per, price));
      }
      // The order matters: the OTM amount comes off first, then the 10% floor, then the scaling to
      // a contract, then the Maint minimum, then the premium is added, then puts are capped. For
      // example, per 10, OTM 2 and a call at price 50 give 8; the floor of 5 is lower; times 100
      // gives 800; that passes the 50 minimum; with qty 1.5 the premium adds 150, for 950.
      perUnit = DoubleMath.sub(per, otm);
      if (!Double.isNaN(req.getTenPercentRuleRatio())) {
        tenPercent = tenPercent * req.getTenPercentRuleRatio();
      }
      // Puts take the floor on the strike and calls on the underlying price. This is still per
      // share, before the multiplier.
      double tenPercentPerUnit = DoubleMath.mul(tenPercent,
          (isPut() ? getStrikePrice() : price));
      if (perUnit < tenPercentPerUnit) {
        perUnit = tenPercentPerUnit;
        req.setRate(tenPercent);
        req.setIsCurrency(false);
      }

      // From here on perUnit is per contract, so the dollar minimum and the put cap below compare
      // in contract dollars.
      perUnit = DoubleMath.mul(perUnit, getOptionPremiumMultiplier());

      if (req.getType() == Requirement.RequirementType.Maint) {
        // Without a rules engine the naked option minimum is 50 per contract.
        double premiumPerContract = component.getRulesEngine() == null ? 50
            : component.getRulesEngine().getNakedOptionMinDollar();
        if (perUnit < premiumPerContract) {
          perUnit = premiumPerContract;
          req.setRate(premiumPerContract);
          req.setIsCurrency(true);
          req.setRuleType(Requirement.RuleType.MarginProcessing);
        }
      }
      // qty is added as a per-share price times the multiplier, after the minimum is applied. The
      // premium is never used to reach the minimum.
      perUnit = DoubleMath.add(perUnit,
          DoubleMath.mul(qty, getOptionPremiumMultiplier()));
      if (isPut()) {
        // A put's requirement never exceeds strike times multiplier. For example, strike 45 and
        // multiplier 100 cap it at 4500.
        double maxLossPerUnit = DoubleMath.mul(getOptionPremiumMultiplier(),
            getStrikePrice());
        if (perUnit > maxLossPerUnit) {
          perUnit = maxLossPerUnit;
          req.setRate(getStrikePrice());
          req.setIsCurrency(true);
          req.setRuleType(Requirement.RuleType.MarginProcessing);
        }
      }

    }
    req.setPerUnit(perUnit);
  }

  @Override
  public String toString() {
    Security underlyingSecurity = getMainUnderlyingSecurity();
    Calendar expirationDate = getExpirationDate();
    // Calendar months start at 0, so 1 is added. A March put at strike 50 prints "P 50.0 3"
    // followed by the CUSIP.
    return (isPut() ? "P" : "C") + " " + getStrikePrice() + " "
        + (expirationDate == null ? "" : expirationDate.get(Calendar.MONTH)+1) + " "
        + (underlyingSecurity == null ? "" : underlyingSecurity.getCusip());
  }

  /**
   * Determine if the option is a NSO (non-standard option). An option is a
   * NSO unless it has exactly one underlying whose shares per contract match
   * a premium multiplier of 100 or 10; an underlying with a non-zero cash in
   * lieu also makes it a NSO.
   * 
   * @return true if option is a NSO according to the definition.
   */
  public boolean isNSO() {
    if (getUnderlyings().size() == 1) {
      Underlying<E> underlying = getUnderlyings().get(0);
      // Exactly one underlying with multiplier and shares both 100, or both 10, and with NaN or
      // zero cash in lieu, is standard. For example, multiplier 100 with 10 shares is a NSO. No
      // underlyings, or two or more, always gives a NSO.
      return (getOptionPremiumMultiplier() != 100 || underlying.getSharesPerContract() != 100)
          && (getOptionPremiumMultiplier() != 10 || underlying.getSharesPerContract() != 10)
          || !Double.isNaN(underlying.getCashInLieu()) && underlying.getCashInLieu() != 0;
    }
    return true;
  }

  private void clearUnderlyingEffectiveStrike() {
    if (this.underlyings != null) {
      for (int i = 0; i < this.underlyings.size(); i++) {
        this.underlyings.get(i).setEffectiveStrike(Double.NaN);
      }
    }
  }
}
