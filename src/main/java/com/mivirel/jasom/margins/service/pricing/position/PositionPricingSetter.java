package com.mivirel.jasom.margins.service.pricing.position;

import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingSetter;

/**
 * This class is used to set the real time price and transaction price of the position.
 */
public abstract class PositionPricingSetter extends PricingSetter<Position> {

	/**
	 * This rule is used to set the real time price of the position.
	 * @param positionPricingData : position pricing data.
	 */
	@Override
	protected void setRealTimePrice(PricingData<Position> positionPricingData) {
		Position position = positionPricingData.getTarget();
		Security security = position.getSecurity();
		// Average-priced positions use the PM real-time price. Others use the real-time price for
		// their side.
		position.setRealTimePrice(position.isAveragePricing() ? security.getPMRealTimePrice() : security.getRealTimePrice(position.isBuy()));
	}	

	/**
	 * This rule is used to set the transaction price of the position.
	 * @param positionPricingData : position pricing data.
	 */
	@Override
	protected void setTransactionPrice(PricingData<Position> positionPricingData) {
		positionPricingData.getMarginResult().getTransaction();
		Position position = positionPricingData.getTarget();
		position.setTransactionPrice(getTransactionPrice(positionPricingData));
	}
	
	private double getTransactionPrice(PricingData<Position> positionPricingData) {
		Transaction transaction = positionPricingData.getMarginResult().getTransaction();
		Position position = positionPricingData.getTarget();
		
		double transactionPrice = 0;
		// Positions not related to the transaction always get 0.
		if (positionPricingData.isTransactionRelated()) {
			if (transaction.getTransactionType() == Transaction.TransactionType.ReceiveandDeliver) {
				// Receive-and-deliver has no traded price, so it uses the closing price, converted
				// for forex.
				transactionPrice = position.getSecurity() instanceof Forex ? ((Forex) position.getSecurity()).getConvertedClosingPrice() : position.getSecurity().getClosingPrice();
			} else {
				// Any other transaction type is cast to StockTransaction. A different subclass
				// throws ClassCastException here.
				transactionPrice = ((StockTransaction) transaction).getTransactionPrice();
				if (position.getSecurity() instanceof Forex) {
                    // Forex converts with the position's own side, whereas the order setters pass
                    // the opposite side.
                    transactionPrice = ((Forex) position.getSecurity()).getRealTimePrice(transactionPrice, position.isBuy());
                }
			}
		}
		
		return transactionPrice;
		
	}
}
