package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.pricing.order.OrderPricing;
import com.mivirel.jasom.margins.service.pricing.security.SecurityPricing;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

/**
 * One leg of an order: buy or sell a quantity of a security at a price (a limit, a stop or a
 * trailing amount, depending on the order type).
 */
public class OrderPart extends Component {

	public enum BuySellIndicator {
		Buy,
		Sell
	}

	private Order order;
	private BuySellIndicator instruction;
	private double price = Double.NaN;
	private Boolean pricePercentage;
	private double affectBoxQuantity;

	public OrderPart() {
		super();
	}

	public OrderPart(Security security) {
		super(security);
	}

	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNotNull("instruction", instruction);

		super.acceptValidator(validator);
	}

	@Override
	public boolean isBuy() {
		return instruction == BuySellIndicator.Buy;
	}

	/**
	 * Order pricing runs before security pricing on the same result.
	 */
	@Override
	public void setPricing(MarginResult marginResult, boolean transactionRelated) {
		new OrderPricing(marginResult).execute(this, transactionRelated);
		new SecurityPricing(marginResult, this, Boolean.valueOf(isAveragePricing())).execute();
	}

	/**
	 * The stop of a trailing stop: the price (an amount, or a percentage when the price is a
	 * percentage) above the real-time price for a buy and below it for a sell.
	 */
	public double calcTrailingStopPrice() {
		double trail = Boolean.TRUE.equals(pricePercentage)
				? DoubleMath.div(DoubleMath.mul(getRealTimePrice(), price), 100)
				: price;
		return isBuy() ? DoubleMath.add(getRealTimePrice(), trail) : DoubleMath.sub(getRealTimePrice(), trail);
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public BuySellIndicator getInstruction() {
		return instruction;
	}

	public void setInstruction(BuySellIndicator instruction) {
		this.instruction = instruction;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Boolean isPricePercentage() {
		return pricePercentage;
	}

	public void setPricePercentage(Boolean pricePercentage) {
		this.pricePercentage = pricePercentage;
	}

	/**
	 * The quantity of this part used in short-against-the-box strategies.
	 */
	public double getAffectBoxQuantity() {
		return affectBoxQuantity;
	}

	public void addAffectBoxQuantity(double quantity) {
		affectBoxQuantity = DoubleMath.add(affectBoxQuantity, quantity);
	}
}
