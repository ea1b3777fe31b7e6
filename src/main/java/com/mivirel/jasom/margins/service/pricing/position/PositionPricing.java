package com.mivirel.jasom.margins.service.pricing.position;

import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.position.switches.PositionSwitch;

/**
 * This class is an entry point to invoke all other pricing rules.
 */
public class PositionPricing {

   private MarginResult marginResult;
   private PositionSwitch positionSwitch;

   /**
    * Constructor to initialize the margin results.
    * 
    * @param marginResult
    *           : margin result data.
    */
   public PositionPricing(MarginResult marginResult) {
      this.marginResult = marginResult;
      // Each instance builds its own switch, but the steps come from the shared initializer
      // instance.
      positionSwitch = new PositionSwitch(PositionPricingInitializer.getInstance());
   }

   /**
    * This rule is used to execute the overall position pricing rules.
    */
   public void execute() {
      for (SubAccount subAccount : marginResult.getCurrentAccount().getSubAccounts()) {
         for (Position position : subAccount.getPositions()) {
            // Every position here is passed as not transaction-related, so a transaction price set
            // through PositionPricingSetter comes out 0.
            PricingData<Position> positionPricingData = new PricingData<Position>(position, marginResult, false, null);
            positionSwitch.lookup(positionPricingData);
         }
      }
   }

   /**
    * This rule is used to execute the position pricing rules for a single position.
    * @param position : position to price.
    * @param transactionRelated : whether the position is related to the transaction.
    */
	public void execute(Position position, boolean transactionRelated) {
		// Used for a single position. Passing true lets the transaction price be taken from the
		// current transaction.
		PricingData<Position> positionPricingData = new PricingData<Position>(position, marginResult, transactionRelated, null);
		positionSwitch.lookup(positionPricingData);
	}

}
