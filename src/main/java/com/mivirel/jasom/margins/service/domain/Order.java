/*
 * Holds one order (its parts, type, session, instruction and amounts) and works out how it changes
 * an account, storing the results in a lazily created Effect. sMAEffect, dayTradeBuyingPowerEffect
 * and cashEffect each write their own fields of that Effect. dayTradeBuyingPowerEffect also reads
 * the requirement reallocation that sMAEffect stores. Validation through acceptValidator can
 * change the order itself: for an exercise it may fill in the net amount and append underlying
 * parts. Orders can be linked through a Relationship and a parent chain, which drive
 * getAllRelatedOrders, the affected identifiers and isEffectApplicable.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.CalendarUtil;
import com.mivirel.jasom.margins.service.calculator.DTBPCalculator;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.cash.factory.CashCalculatorFactoryBuilder;
import com.mivirel.jasom.margins.service.calculator.cash.trasaction.order.DefaultCashCalculator;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.pricing.SetPricing;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Order implements java.lang.Cloneable, java.lang.Comparable<Order>, SetPricing, ValidatableEntity {
	
	public enum OrderType {
		Market, Limit, Stop, TrailingStop, CreditDebitLimit, StopLimit;
	}
	
	public enum MarketSession {
		Pre, Normal, Seamless, Extended;
	}

	public enum OrderInstruction {
		Exchange, Swap, Exercise;
	}
	
	public enum CreditDebitType {
		Credit, Debit, OrderNetAmount;
	}
		
	private Long id;
	private OrderType type;
	private OrderInstruction instruction;
	private CreditDebitType creditDebitType;
	private MarketSession session;
	
	/**
	 * NaN marks an amount as not set; isValidInstruction fills netOrderAmount only while it is
	 * still NaN.
	 */
	private double netOrderAmount=Double.NaN;
	private double creditDebitAmount=Double.NaN;		
	private double commissionFeesAmount=Double.NaN;
	private List<OrderPart> orderParts;
	
	private Effect effect;
	private Long dateTimeEnteredMillis;
	
	private Relationship relationship;
	private Order parentOrder;
	
	/**
	 * Both bags are created on first access by their getters, with an initial capacity of 2.
	 */
	private HashBag<Strategy> excessBin;
	private HashBag<ComponentStrategy> usedCs;

	private Boolean conditional;

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		// The instruction check runs first because an exercise may append parts, and those parts
		// are then covered by the size and nested checks below.
		if (!isValidInstruction(instruction))
			validator.rejectCustom("instruction", "indicated to be invalid by method isValidInstruction("+OrderInstruction.class.getName()+")");
			
		validator.validateNotNull("orderParts", orderParts);
		validator.validateMinSize("orderParts", orderParts, 1);
						
		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i)
				validator.validateNested("orderParts", orderParts.get(i), false);
		
		validator.validateNested("relationship", relationship, false);
	}

	@Override
	public java.lang.Object clone() {
		// super.clone gives a shallow copy, so relationship, parent and bags are shared. The part
		// list is copied into a new list, but the OrderPart objects are the same ones.
		Order result=null;
		
		try {
			result=(Order)super.clone();
			
			if (null!=orderParts) {
				result.orderParts = new ArrayList<OrderPart>(orderParts.size());
				result.orderParts.addAll(orderParts);
			}
			// Clearing the effect makes the clone build a fresh Effect for itself on its first
			// getEffect call.
			result.effect=null;
		} catch (java.lang.CloneNotSupportedException e) { // Will not occur because we're implementing java.lang.Cloneable
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void setOrderParts(List<OrderPart> orderParts){
		this.orderParts = orderParts;
	}

    public double getCommissionFeesAmount() {
		return commissionFeesAmount;
	}

	public void setCommissionFeesAmount(double commissionFeesAmount) {
		this.commissionFeesAmount = commissionFeesAmount;
	}
    
    public double getNetOrderAmount() {
		return netOrderAmount;
	}
	
	/**
	 * Creates the list on first use, so callers such as getType and isEffectApplicable may leave
	 * an empty list behind.
	 */
	public List<OrderPart> getOrderParts(){
		if (null==orderParts)
			orderParts=new ArrayList<OrderPart>(1);
		return orderParts;
	}
	
	public void addOrderPart(OrderPart part) { 
		getOrderParts().add(part);
		// Keeps the part's back-reference in step with list membership; removeOrderPart clears it
		// the same way.
		part.setOrder(this);
	}
	
	public void removeOrderPart(OrderPart part) {
		getOrderParts().remove(part);
		part.setOrder(null);
	}
	
	public void setNetOrderAmount(double orderNetAmount){
		this.netOrderAmount = orderNetAmount;
	}

	public MarketSession getSession(){
		return session;
	}
	
	public void setSession(MarketSession session){
		this.session = session;
	}
		
	/**
	 * Derives and caches the type when it is missing. A credit/debit type turns a null or Limit
	 * type into CreditDebitLimit. Otherwise a null type follows the first part: price 5.0 gives
	 * Limit, NaN gives Market. With no parts it stays null.
	 */
	public OrderType getType(){
		if (null!=creditDebitType) {
			if (null==type || OrderType.Limit==type)
				type=OrderType.CreditDebitLimit;
			
		} else if (null==type) {
			if (getOrderParts().size()>0)
				type=!java.lang.Double.isNaN(orderParts.get(0).getPrice())? OrderType.Limit: OrderType.Market;
		}
		
		return type;
	}
	
	public void setType(OrderType type){
		this.type = type;
	}
	
	public OrderInstruction getInstruction(){
		return instruction;
	}

	public void setInstruction(OrderInstruction instruction){
		this.instruction = instruction;
	}

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Effect getEffect() {
		// Created on demand and bound to this order; the effect methods below all write into this
		// one instance.
		if (null==effect)
			effect=new Effect(this);
		return effect;
	}
	
	public void setEffect(Effect effect) {
		this.effect=effect;
	}
	
	@java.lang.Deprecated
	public java.util.Calendar getDateTimeEntered() {
		return CalendarUtil.getCalendar(dateTimeEnteredMillis);
	}
	
	@java.lang.Deprecated
	public void setDateTimeEntered(java.util.Calendar dateTimeEntered){
		this.dateTimeEnteredMillis = CalendarUtil.getTimeInMillis(dateTimeEntered);
	}
	
	public Long getDateTimeEnteredMillis() {
		return dateTimeEnteredMillis;
	}

	public void setDateTimeEnteredMillis(Long dateTimeEnteredMillis) {
		this.dateTimeEnteredMillis= dateTimeEnteredMillis;
	}
	
	public Boolean isConditional(){
		return conditional;
	}

	public void setConditional(Boolean conditional){
		this.conditional = conditional;
		}

	private boolean isConditionalOrder() {
		// A null flag counts as not conditional.
		return java.lang.Boolean.TRUE.equals(conditional);
	}

	/**
	 * Sums each part's day-trade buying-power effect. For credit/debit-limit and exercise orders
	 * it also builds a net cash amount, which is added times the account's day-trade factor.
	 */
	public void dayTradeBuyingPowerEffect(MarginResult marginResult) {
		double result=0;
		
		Boolean hasMarginCreate=null;
		Boolean hasNonMarginCreate=null;
		
		Account account=marginResult.getCurrentAccount();
		
		if (OrderInstruction.Exchange!=instruction) {
			// Exercise orders are treated like credit/debit-limit orders here and in sMAEffect.
			boolean isCreditDebitLimit = (getType()==OrderType.CreditDebitLimit) || getInstruction()==OrderInstruction.Exercise;
			double netAmount= isCreditDebitLimit? getNetOrderAmount(): 0;
			
			if (null!=orderParts)
				for(int i=0; i<orderParts.size(); ++i) {
					OrderPart orderPart=orderParts.get(i);
					
					final double partDTBPEffect=com.mivirel.jasom.margins.service.calculator.DTBPCalculator.calcNonCashEffect(orderPart, account, null, null, isCreditDebitLimit);
					result=DoubleMath.add(result, partDTBPEffect);
					
					// A side counts as creating when any of its parts is not flattened (null
					// included) or has a non-zero effect. Once TRUE it stays TRUE.
					if (orderPart.isMarginable())
						hasMarginCreate=(null!=hasMarginCreate && hasMarginCreate.booleanValue()) || !java.lang.Boolean.TRUE.equals(orderPart.isFlatten()) || partDTBPEffect!=0;
					else
						hasNonMarginCreate=(null!=hasNonMarginCreate && hasNonMarginCreate.booleanValue()) || !java.lang.Boolean.TRUE.equals(orderPart.isFlatten()) || partDTBPEffect!=0;
					
					if (isCreditDebitLimit) {
						double totalCash=orderPart.getMarketValue(false);
						// Buys add their market value and sells subtract it. Example: net amount
						// -1000 and a buy worth 1200 leave 200.
						netAmount = orderPart.isBuy()? DoubleMath.add(netAmount, totalCash): DoubleMath.sub(netAmount, totalCash);
					}
				}
			
			if (isCreditDebitLimit && 0!=netAmount)
				if (java.lang.Boolean.TRUE.equals(hasNonMarginCreate) || (null==hasNonMarginCreate && java.lang.Boolean.TRUE.equals(hasMarginCreate))) {
					result=DoubleMath.add(result, DoubleMath.mul(netAmount, account.getDayTradeFactor().intValue()));
				}
		}

		// The first adjustment passes the stored requirement reallocation minus the
		// segregated-cash delta, with no fee. The commission is applied in a second call only when
		// the result is negative.
		result=DTBPCalculator.adjustDTBPByRRandFee(result, DoubleMath.sub(getEffect().getRequirementReallocation(), getEffect().getDeltaSegregatedCash()), 0, false, false);
		if (result<0)
			result=DTBPCalculator.adjustDTBPByRRandFee(result, 0, getCommissionFeesAmount(), false, false);
	
		getEffect().setDeltaDayTradeBuyingPower(result);
	}

	public void cashEffect(Account account){
		Effect effect = getEffect();
		
		// The factory result is cast to DefaultCashCalculator, and its getters are read only after
		// execute.
		DefaultCashCalculator cashCalc = (DefaultCashCalculator)CashCalculatorFactoryBuilder.getInstance(account, this);
		cashCalc.execute();

		effect.setDeltaTotalCash(cashCalc.getCashEffect());
		effect.setDeltaCashAvailableForTradingWithMMF(cashCalc.getCATEffect());
		effect.setDeltaCashAvailableForWithdrawalWithMMF(cashCalc.getCAWEffect());
	}

	/**
	 * Computes the special memorandum account effect part by part. It also builds the requirement
	 * reallocation that dayTradeBuyingPowerEffect later reads from the Effect.
	 */
	public void sMAEffect(MarginResult marginResult){
		double sMAEffect=0;
		double requirementReallocation=0;
		Component lastMarginableComponent=null;
		
		if (OrderInstruction.Exchange!=instruction) {
			// Starts from the negated non-capped Reg T requirement delta; each part's SMA effect
			// then adjusts it.
			requirementReallocation = DoubleMath.sub(0, getEffect().getDeltaNonCappedRegTRequirement());
			
			boolean isCreditDebitLimit= (getType()==OrderType.CreditDebitLimit) || getInstruction()==OrderInstruction.Exercise;
			double netAmount= isCreditDebitLimit? getNetOrderAmount(): 0;
			
			if (null!=orderParts)
				for(int i=0; i<orderParts.size(); ++i) {
					OrderPart orderPart=orderParts.get(i);
					
					if (orderPart.isMarginable())
						lastMarginableComponent=orderPart;
					
					final double orderPartSMAEffect=com.mivirel.jasom.margins.service.calculator.SMACalculator.calcSMAEffect(orderPart, isCreditDebitLimit);
					sMAEffect=DoubleMath.add(sMAEffect, orderPartSMAEffect);
					requirementReallocation= com.mivirel.jasom.margins.service.calculator.SMACalculator.adjustRRBySMA(requirementReallocation, orderPartSMAEffect, orderPart, marginResult, isCreditDebitLimit);
					
					if (isCreditDebitLimit) {
						double totalCash=orderPart.getMarketValue(false);
						netAmount = orderPart.isBuy()? DoubleMath.add(netAmount, totalCash): DoubleMath.sub(netAmount, totalCash);
					}
				}
			
			// The net cash amount is added one-to-one here, whereas the day-trade method scales it
			// by the day-trade factor.
			if (isCreditDebitLimit && 0!=netAmount)
				sMAEffect=DoubleMath.add(sMAEffect, netAmount);
		}

		// The fee adjustment uses the last marginable part, or the first part when none is
		// marginable. An Exchange order skips the loop, so both values stay 0 before this call.
		sMAEffect= com.mivirel.jasom.margins.service.calculator.SMACalculator.adjustSMAByFee(sMAEffect, getCommissionFeesAmount(), getSubAccountType(), (null!=lastMarginableComponent? lastMarginableComponent: orderParts.get(0)) );
		
		getEffect().setDeltaSMA(sMAEffect);
		getEffect().setRequirementReallocation(requirementReallocation);
	}

	/**
	 * Reads getType(), so a type not set yet is derived first.
	 */
	public boolean isLimitOrder(){
		OrderType type=getType();
		return type==OrderType.Limit || type==OrderType.StopLimit || type==OrderType.CreditDebitLimit;
	}

	public boolean isMarketOrder(){
		return getType()==OrderType.Market;
	}
	
	public boolean isMarketHour(){
		// Only the Normal session counts; Pre, Seamless, Extended and null do not.
		return (this.session == MarketSession.Normal);
	}
	
	public CreditDebitType getCreditDebitType() {
		return creditDebitType;
	}

	public void setCreditDebitType(CreditDebitType creditDebitType) {
		this.creditDebitType = creditDebitType;
	}

	public double getCreditDebitAmount() {
		return creditDebitAmount;
	}

	public void setCreditDebitAmount(double creditDebitAmount) {
		this.creditDebitAmount = creditDebitAmount;
	}
	
	/**
	 * Combines the parts' sub-account types with Margin over Short over Cash. Example: Cash,
	 * Short, Margin gives Margin, and Short then Cash stays Short. Parts with a null type never
	 * replace a set one.
	 */
	public SubAccount.SubAccountType getSubAccountType() {
		SubAccount.SubAccountType type=null;
		
		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i) {
				OrderPart part=orderParts.get(i);
				SubAccount.SubAccountType subAccountType=part.getSubAccountType();
				
				if (type!=subAccountType)
					if (type==null)
						type=subAccountType;
					else
						
						switch (type) {
						case Short:
							if (subAccountType==SubAccount.SubAccountType.Margin)
								type=subAccountType;
							break;
						case Cash:
							if (subAccountType==SubAccount.SubAccountType.Margin ||
								subAccountType==SubAccount.SubAccountType.Short)
								type=subAccountType;
							break;
						}
			}
		return type;
	}

	/**
	 * Orders without an entry time sort after those with one, then by id with nulls last. Distinct
	 * orders with a full tie are ordered by identity hash code.
	 */
	public int compareTo(Order o){
		if (o==this)
			return 0;
		int result=0;
		
		java.lang.Long o1 = dateTimeEnteredMillis;
		java.lang.Long o2 = o.dateTimeEnteredMillis;
		if (o1!=null){
			if (o2!=null){
				result = o1.compareTo(o2);
			}else{
				result = -1;
			}
		}else if (o2!=null){
			result = 1;
		}
		
		if (0==result){
			java.lang.Long t1 = this.getId();
			java.lang.Long t2 = o.getId();
			
			if (t1!=null){
				if (t2!=null){
					result = t1.compareTo(t2);
				}else{
					result = -1;
				}
			}else if (t2!=null){
				result = 1;
			}
		}

		if (result==0) {
			result=Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
		}

		return result;
	}
	
	public void setRelationship(Relationship relationship){
		this.relationship = relationship;
	}

	public Relationship getRelationship(){
		return relationship;
	}

	public List<Order> getAllRelatedOrders(){
		List<Order> orders=null;
		
		// Only the relationship's main order expands. It comes first, followed by each related
		// order's own expansion. Any other order returns just itself.
		if ((null!=relationship) && relationship.getMainOrder()==this) {
			List<Order> relatedOrders=relationship.getRelatedOrders();
			orders = new ArrayList<Order>(1+relatedOrders.size());
			
			orders.add(relationship.getMainOrder());
			for(int i=0; i<relatedOrders.size(); ++i)
				orders.addAll(relatedOrders.get(i).getAllRelatedOrders());
			
		} else {
			orders = new ArrayList<Order>(1);
			orders.add(this);
		}
	
		return orders;
	}
	
	public Order getParentOrder() {
		return parentOrder;
	}
	
	protected void setParentOrder(Order parentOrder) {
		this.parentOrder=parentOrder;
	}
	
	public Boolean getAffectBox(){
		// Returns TRUE as soon as one part has a positive affect-box quantity.
		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i)
				if (orderParts.get(i).getAffectBoxQuantity()>0)
					return true;
		return false;
	}

	/**
	 * Checks whether the instruction fits the parts. For an exercise this can also change the
	 * order, as traced below.
	 */
	private boolean isValidInstruction(OrderInstruction instruction)
	{
		boolean result=true;
		
		if (OrderInstruction.Exchange==instruction)
		{
			result=false;
			
			// An exchange must have exactly two parts on opposite sides, both mutual funds.
			if (2==getOrderParts().size())
			{
				OrderPart part1=orderParts.get(0);
				OrderPart part2=orderParts.get(1);
				
				result=(part1.isBuy()!=part2.isBuy()) && (part1.getSecurity() instanceof com.mivirel.jasom.margins.service.domain.MutualFund) && (part2.getSecurity() instanceof com.mivirel.jasom.margins.service.domain.MutualFund);
			}
		}
		else if (OrderInstruction.Exercise==instruction)
		{
			result=false;
			
			if (null!=orderParts)
				for(int i=0; i<orderParts.size(); ++i)
				{
					OrderPart part=orderParts.get(i);
					
					// An exercise is valid when some part sells an option; the loop stops at the
					// first such part.
					if (part.getSecurity().isOption() && !part.isBuy())
					{
						result=true;
						
						final AbstractOption<?> option = (AbstractOption<?>) part.getSecurity();

						double securityQuantity=part.getSecurityQuantity();
						final double strikePrice = option.getStrikePrice();
						final Option.PutCallIndicator putCallIndicator = option.getPutCallIndicator();
						final Option.OptionType optionType = option.getOptionType();
						
						if (!Double.isNaN(securityQuantity) && !Double.isNaN(strikePrice) && putCallIndicator != null && optionType != null)
						{
							double optionPremiumMultiplier=option.getOptionPremiumMultiplier();
							
							if (Double.isNaN(optionPremiumMultiplier))
								optionPremiumMultiplier=100;
							
							if (Double.isNaN(netOrderAmount)) {
								final Security underlyingSecurity = option.getUnderlyingSecurity();
								double underlyingClosingPrice=underlyingSecurity==null? Double.NaN: underlyingSecurity.getClosingPrice();
								
								// American example: strike 50, multiplier 100 and no cash in lieu
								// give 5000 per contract, so selling 2 calls gives -10000 and 2
								// puts give +10000. For a European option the per-contract amount
								// is the strike minus the underlying close (0 if unknown) times
								// the multiplier: strike 50 and close 45 give 500.
								double perUnitAmount=!option.isEuropeanStyleOption()? DoubleMath.sub(DoubleMath.mul(strikePrice, optionPremiumMultiplier), option.getCashInLieu()): DoubleMath.mul(DoubleMath.sub(strikePrice, Double.isNaN(underlyingClosingPrice)? 0 : underlyingClosingPrice), optionPremiumMultiplier);
								setNetOrderAmount( DoubleMath.mul(Option.PutCallIndicator.CALL==putCallIndicator? -1: 1, securityQuantity, perUnitAmount) );
							}
							
							SubAccount.SubAccountType subAccountType=part.getSubAccountType();
							// Only a lone American option part with a sub-account gets underlying
							// parts appended. After at least one is appended the order has more
							// than one part, so a later validation does not append them again.
							if (null!=subAccountType && !option.isEuropeanStyleOption() && 1==getOrderParts().size()) //do it only for American Style Option
							{
								// Exercising a call buys the underlying; exercising a put sells
								// it.
								final OrderPart.BuySellIndicator isBuy=(Option.PutCallIndicator.CALL==putCallIndicator? OrderPart.BuySellIndicator.Buy: OrderPart.BuySellIndicator.Sell);
								boolean firstUnderlying=true;
								final List<Underlying> nonCashUnderlyings = option.getNonCashUnderlyings();
								
								for(int j=0; j<nonCashUnderlyings.size(); ++j)
								{
									Underlying underlying=nonCashUnderlyings.get(j);
									Security underlyingSecurity=underlying.getSecurity();
									
									if (null!=underlyingSecurity)
									{
										Integer sharePerContract=underlying.getSharesPerContract();
										if (underlying.getSharesPerContract()==null)
											sharePerContract=100;
										double strikePercentage = underlying.getStrikePercentage();
										if (Double.isNaN(strikePercentage))
											strikePercentage=100;
										OrderPart newPart = new OrderPart(underlyingSecurity);
										newPart.setInstruction(isBuy);
										// Quantity is contracts times shares per contract, rounded
										// to whole shares: 2 contracts at 100 shares make 200.
										newPart.setSecurityQuantity(DoubleMath.round(DoubleMath.mul(securityQuantity, sharePerContract.intValue()), 0));
										newPart.setSubAccount(subAccountType);

										// For a non-market order the option's price moves to the
										// first underlying part and the option part is zeroed.
										// Later underlying parts get a price of 0.
										if (!isMarketOrder())
											if (firstUnderlying)
											{
												newPart.setPrice(part.getPrice());
												newPart.setPricePercentage(part.isPricePercentage());
												part.setPrice(0);
												part.setPricePercentage(false);
											}
											else
											{
												newPart.setPrice(0);
												newPart.setPricePercentage(false);
											}
										
										firstUnderlying=false;
											
										addOrderPart(newPart);
									}
								}
							}
						}
						
						break;
					}
				}
		}

		return result;
	}

	public Boolean isFlatten(){
		// Returns the first part flag that is not FALSE, which may be TRUE or null. With no parts,
		// or all FALSE, the result is false.
		Boolean isFlatten=false;

		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i) {
				Boolean flatten=orderParts.get(i).isFlatten();

				if (!java.lang.Boolean.FALSE.equals(flatten)) {
					isFlatten=flatten;
					break;
				}
			}
		
		return isFlatten;
	}

	public boolean isSellOTCBBN() {
		boolean isSellOTCBBN=false;

		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i) {
				OrderPart part=orderParts.get(i);
				Security security=part.getSecurity();

				// True if any sold equity part is flagged OTC BBN; buys and non-equities are
				// ignored.
				if ((!part.isBuy()) && security instanceof Equity) {
					isSellOTCBBN= java.lang.Boolean.TRUE.equals(((Equity) security).isOtc_bbn());

					if (isSellOTCBBN)
						break;
				}
			}
		
		return isSellOTCBBN;
	}

	public HashBag<Strategy> getExcessBin() {
		if (null==excessBin)
			excessBin=new HashBag<Strategy>(2);
		return excessBin;
	}
	
	public HashBag<ComponentStrategy> getusedCs(){
		if (null==usedCs)
			usedCs=new HashBag<ComponentStrategy>(2);
		return usedCs;
	}
	
	public List<String> getAffectedCusip() {
		// Collects the underlying identifiers of every part across all related orders. The set
		// removes duplicates, so the list order is not defined.
		final List<Order> allRelatedOrders = getAllRelatedOrders();
		final Set<String> affectedCusips = new HashSet<String>(allRelatedOrders.size());
		
		for (int i = 0; i < allRelatedOrders.size(); i++)
		{
			Order theOrder=allRelatedOrders.get(i);
			
			List<OrderPart> orderParts = theOrder.getOrderParts();
			
			for (int j = 0; j < orderParts.size(); j++)
			{
				affectedCusips.addAll(orderParts.get(j).getSecurity().getUnderlyingCusips());
			}
		}
		return new ArrayList<String>(affectedCusips);
	}

	@Override
	public void setPricing(MarginResult marginResult, boolean isTransactionRelated) {
		if (null!=orderParts)
			for(int i=0; i<orderParts.size(); ++i)
				orderParts.get(i).setPricing(marginResult, isTransactionRelated);
	}
	
	public int isEffectApplicable(){
		return isEffectApplicable(effect);
	}

	/**
	 * Returns 0 in these cases: no effect, no parts, no trading-funds type on the first part, not
	 * the relationship's effective order, or any exception.
	 */
	public int isEffectApplicable(Effect theEffect){
		if (theEffect==null || getOrderParts().isEmpty())
			return 0;
		
		Account.TradingFundsType type=null;
		if ((null==(type=orderParts.get(0).getTradingFundsType())) || !(relationship==null || this ==relationship.getNotNullEffectiveOrder()))
			return 0;
		
		
		try {
			boolean result=type.getMethods().compareEffectValue(theEffect, null);
			
			// A market order without a parent gives -1 when the comparison fails and the order is
			// off normal hours, conditional or an OTC BBN sell, and 1 otherwise. All other orders
			// give 2 or -2 from the comparison.
			return isMarketOrder() && parentOrder==null ? !result && (!isMarketHour() || isConditionalOrder() || isSellOTCBBN())  ?  -1: 1: result? 2: -2;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Walks the other order's parent chain upward. An order counts as its own parent.
	 */
	public boolean isParentOrder(Order other){
		if (null==other)
			return false;
		
		if (other==this)
			return true;
		
		Order theParentOrder=other.parentOrder;
		while (null!= theParentOrder) {
			if (theParentOrder==this)
				return true;
			
			theParentOrder=theParentOrder.parentOrder;
		}
		
		return false;
	}

	/**
	 * Counts ancestors; an order with no parent is at level 0 and its child at level 1.
	 */
	public int getParentLevel(){
		int  result=0;

		Order theParentOrder=parentOrder;
		while (null!= theParentOrder) {
			theParentOrder=theParentOrder.parentOrder;
			++result;
		}

		return result;
	}
}
