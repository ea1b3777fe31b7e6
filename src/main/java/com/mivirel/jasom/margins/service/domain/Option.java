/*
 * Equity option type with enums for exercise style, option kind and put/call side. Each side
 * computes out-of-the-money and in-the-money amounts from strike and price, floored at zero. A
 * call with strike 50 at price 55 is 5 in the money and 0 out of the money; a put mirrors this.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;

public class Option extends AbstractOption<Equity> {
		
	public enum OptionExerciseStyle {
		AMERICAN,
		EUROPEAN;
	}
	
	public enum OptionType {		
		EquityOption,
		NarrowBasedOption,
		BroadBasedOption
	}
	
	public enum PutCallIndicator {
		PUT {
			@Override
			double getOTM(double strike, double price) {
				return calcAmount(price, strike);
			}

			@Override
			double getITM(double strike, double price) {
				return calcAmount(strike, price);
			}

		},
		CALL {
			@Override
			double getOTM(double strike, double price) {
				return calcAmount(strike, price);
			}

			@Override
			double getITM(double strike, double price) {
				return calcAmount(price, strike);
			}
		};
		
		abstract double getOTM(double strike, double price);
		
		abstract double getITM(double strike, double price);
		
		private static double calcAmount(double a1, double a2){
			return Math.max(DoubleMath.sub(a1, a2), 0.0);
		}
	}
	
}
