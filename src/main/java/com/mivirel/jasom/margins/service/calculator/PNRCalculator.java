/*
 * Finds the relative price moves at which an account's liquidation value (position market value
 * plus net cash) falls to zero, and stores them on the account as a PNRResult. execute first feeds
 * every position into the PNRResult, then solves each underlying and class group on its own
 * (uncorrelated), or all class groups moving together (fully correlated), or both. For every
 * solved group it keeps the nearest positive and the nearest negative move. When an EPR loss
 * threshold and EPR risk arrays exist, it also cuts each class group's risk array down to one
 * underlying and extrapolates the prices where that underlying's loss reaches the threshold and
 * the full liquidation value. The sliced root search relies on the percentages starting as NaN.
 */
package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.calculator.PNRResult.ClassGroupPNR;
import com.mivirel.jasom.margins.service.calculator.PNRResult.UnderlyingPNR;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.calculator.math.PricingParameters;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest.PNRType;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RBHGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.BrentSolver;
import org.apache.commons.math3.analysis.solvers.UnivariateSolver;

public class PNRCalculator {

	/**
	 * Largest magnitude allowed for an extrapolated start or end price in capPoints.
	 */
	private static final double PRICE_POINT_CAP = 1e9;
	
	/**
	 * Divisor that pushes the minimum EPR loss just below the liquidation value when a threshold
	 * of exactly 1 makes the two equal.
	 */
	private static final double DEFAULT_THRESHOLD = 1.0001;
	
	/**
	 * Absolute accuracy of the Brent solver, and the half-width of the input window within which
	 * CachedFunction reuses a stored value.
	 */
	private static final double PRECISION = 0.001;
	
	/**
	 * The search range for relative moves runs from -1, a fall to zero, up to UPPER_LIMIT.
	 */
	private static final double LOWER_LIMIT = -1;
	
	/**
	 * 5 allows a rise of up to 500 percent.
	 */
	private static final double UPPER_LIMIT = 5;
	
	/**
	 * Slices start 0.01 wide and each one is 1.5 times wider than the last, so small moves are
	 * searched finely and large moves coarsely.
	 */
	private static final double MINIMUM_SLICE = 0.01;
	
	private static final double SLICE_GROWTH_RATIO = 1.5;
	
	/**
	 * Passed to the solver as the maximum number of function evaluations; going over it throws,
	 * which solve turns into NaN.
	 */
	private static final int TOLERANCE = 100;
		
	private static final OptionPricingModel PRICE_MODEL = OptionPricingModel.DEFAULT;
	
	/**
	 * Slice boundaries 0, 0.01, 0.025, 0.0475, ... up to about 3.87, 14 values in all; see
	 * generateSliceList.
	 */
	private static final List<Double> SLICE_LIST = generateSliceList();
	
	/**
	 * pnrType selects the uncorrelated pass, the fully correlated pass, or both; an
	 * eprLossThreshold of NaN skips the EPR slope work.
	 */
	public static void execute(Account account, long requestDateMillis, PNRType pnrType, double eprLossThreshold) {

		double interestRate = RiskBasedMarginCalculator.getInterestRate(account);

		List<Position> positions = account.getPositions();
		
		// -- get EPR result from RiskBased Margin
		RBHGroup eprResult = (account.getAccountBalance().getEPRResult() == null) ? null : account.getAccountBalance()
				.getEPRResult().getStickyStrikeGroup();
		
		PNRResult pnrResult = new PNRResult();
		// Every position must be added before the liquidation value below is read, because that
		// value uses the accumulated group market value.
		for ( Position pos : positions ) {
			pnrResult.addPosition(pos, requestDateMillis, interestRate);
		}
		// This is the amount solveFunction drives to zero; for example, a market value of 200 and
		// net cash of -150 give 50.
		double liqudationValue = pnrResult.groupValue.marketValue + account.getAccountBalance().getNetCashAmount();
		
		
		// Starts below any loss, so the first underlying with a computed EPR loss becomes the
		// worst; it stays -1 while no EPR loss is computed.
		double worstUnderlyingEPRLoss = -1d;
		
		if (pnrType == PNRType.UNCORRELATED || pnrType == PNRType.UNCORRELATEDANDFULLYCORRELATED) {
			
			//calculate uncorrelated value and EPR slope for each underlying
			for ( ClassGroupPNR classGroupPNR : pnrResult.getClassGroups() ) {
				
				//classGroupPNR contains all underlying level info
				ClassGroup classGroupEPR = findClassGroup(eprResult, classGroupPNR.getClassGroupName());
				Collection<UnderlyingPNR> underlyings = classGroupPNR.getUnderlyings();
				
				//loop for each underlying
				for ( UnderlyingPNR underlyingPNR : underlyings ) {

					//solve the underlying on its own
					solveFunction(underlyingPNR, liqudationValue);
					//per underlying
					if ( isSmallerPositivePNRValue(pnrResult.positiveUnderlying, underlyingPNR) ) {
						// Keeps the smallest positive move across all underlyings, which is the
						// nearest upward move that wipes out the liquidation value.
						pnrResult.positiveUnderlying = underlyingPNR;
					}					
					if ( isLargerNegativePNRValue(pnrResult.negativeUnderlying, underlyingPNR) ) {
						// Keeps the negative move closest to zero; for example, -0.2 replaces
						// -0.5.
						pnrResult.negativeUnderlying = underlyingPNR;
					}					
					
					//EPR slope for this underlying
					double currentUnderlyingEPRLoss = calculateEPRSlope(underlyingPNR, liqudationValue, eprLossThreshold, classGroupEPR, worstUnderlyingEPRLoss);
					// calculateEPRSlope returns the larger of this underlying's loss and the
					// running worst, so this test holds only when this underlying sets a new
					// worst.
					if ( currentUnderlyingEPRLoss > worstUnderlyingEPRLoss ) {
						worstUnderlyingEPRLoss = currentUnderlyingEPRLoss;
						pnrResult.worstEPRLossUnderlying = underlyingPNR;
					}
					
				}
				
				//for class group, if only 1 underlying, copy to class group as well 
				if (underlyings.size() == 1) {
					// A class-group move x moves each underlying by x times its leveraged ETF
					// multiplier, so an underlying root r becomes r divided by the multiplier; for
					// example, 0.3 with multiplier 3 gives 0.1.
					UnderlyingPNR underlying = underlyings.iterator().next();
					// A negative multiplier flips the sign, so roots swap sides: with multiplier
					// -2, an underlying root of -0.4 becomes a positive class-group root of 0.2.
					if(underlying.leveragedETFMultiplier < 0){
						classGroupPNR.pnrValue.positivePercentage = underlying.pnrValue.negativePercentage / underlying.leveragedETFMultiplier ;
						classGroupPNR.pnrValue.negativePercentage = underlying.pnrValue.positivePercentage / underlying.leveragedETFMultiplier ;
					} 
					else {
						classGroupPNR.pnrValue.positivePercentage = underlying.pnrValue.positivePercentage / underlying.leveragedETFMultiplier;
						classGroupPNR.pnrValue.negativePercentage = underlying.pnrValue.negativePercentage / underlying.leveragedETFMultiplier;
					}
				} else {
					solveFunction(classGroupPNR, liqudationValue);
				}
				
				if ( isSmallerPositivePNRValue(pnrResult.positiveClassGroup, classGroupPNR) ) {
					pnrResult.positiveClassGroup = classGroupPNR;
				}					
				if ( isLargerNegativePNRValue(pnrResult.negativeClassGroup, classGroupPNR) ) {
					pnrResult.negativeClassGroup = classGroupPNR;
				}									
			}
			
		}

		//calculate fully correlated value
		if (pnrType == PNRType.FULLYCORRELATED || pnrType == PNRType.UNCORRELATEDANDFULLYCORRELATED) {
			
			final Collection<ClassGroupPNR> classGroups = pnrResult.getClassGroups();
			// Fully correlated means every class group takes the same relative move, so the
			// account-wide value is the sum of the class-group functions.
			pnrResult.function = new UnivariateFunction() {
				@Override
				public double value(double input) {
					double total = 0;
					for ( PNRGroupResult classGroup : classGroups ) {
						total += classGroup.function.value(input);
					}
					return total;
				}
			};
			
			// With one class group the account function equals that group's function, so its
			// already solved value object is shared. Under FULLYCORRELATED alone the class groups
			// were never solved, so a solve is needed.
			if (classGroups.size() == 1 && pnrType != PNRType.FULLYCORRELATED) {
				pnrResult.pnrValue= classGroups.iterator().next().pnrValue;
			} else {
				solveFunction(pnrResult, liqudationValue);
			}
		}
		
		account.setPNRResult(pnrResult);
	}

	/**
	 * The values outside this group are held fixed while the group's value moves. A non-positive
	 * liquidation value gives 0 for both moves, and a group without shorts worth less than the
	 * liquidation value keeps NaN.
	 */
	private static void solveFunction(final PNRGroupResult pnrGroupResult, double liqudationValue) {
		//solve PNR for class group by liquidation value
		if ( liqudationValue <= 0 ) {
			pnrGroupResult.pnrValue.positivePercentage = 0;
			pnrGroupResult.pnrValue.negativePercentage = 0;
		} else if ( pnrGroupResult.groupValue.hasShort || !(liqudationValue > pnrGroupResult.groupValue.marketValue) ) {
			
			if ( !pnrGroupResult.groupValue.hasOption ) {

				// position only have equity	
				double ratio = -(liqudationValue/pnrGroupResult.groupValue.marketValue);
				if ( ratio > 0 && ratio <= UPPER_LIMIT ) {
					pnrGroupResult.pnrValue.positivePercentage = ratio;
				}				
				if ( ratio < 0 && ratio >= LOWER_LIMIT ) {
					pnrGroupResult.pnrValue.negativePercentage = ratio;
				}								
			
			} else {
				
				// position might have options. pnr value is searched between -1 to 5 
				// Need to solve function here.
				
				final double target = liqudationValue - pnrGroupResult.groupValue.marketValue;
				
				//setup root solver
		        UnivariateFunction function = new UnivariateFunction() {
					@Override
					public double value(double input) {
						return pnrGroupResult.function.value(input) + target;
					}
		        };
		        // Brent needs a sign change between its bounds, so the range is searched slice by
		        // slice outward from zero; the first slice with a sign change gives the root
		        // nearest zero.
		        BrentSolver solver = new BrentSolver(PRECISION);
				
				//positive roots
		        double upperBound = 0;
		        // Stops at the first root, or once the slice upper bound reaches UPPER_LIMIT;
		        // after the last list value (about 3.87) the upper bound is UPPER_LIMIT itself.
		        for ( int i = 0; i < SLICE_LIST.size() && upperBound < UPPER_LIMIT && Double.isNaN(pnrGroupResult.pnrValue.positivePercentage); i++ ) {
		        	double lowerBound = SLICE_LIST.get(i);
		        	upperBound = (i < SLICE_LIST.size() - 1) ? Math.min(SLICE_LIST.get(i+1), UPPER_LIMIT) : UPPER_LIMIT; 
		        	pnrGroupResult.pnrValue.positivePercentage = solve(solver, function, lowerBound, upperBound);
		        }
								
		        //negative roots
		        upperBound = 0;
		        // Uses the same slices mirrored below zero, capped at a fall of 1: each slice
		        // [lower, upper] is searched as [-upper, -lower], so the second slice is [-0.025,
		        // -0.01].
		        for ( int i = 0; i < SLICE_LIST.size() && upperBound < -LOWER_LIMIT && Double.isNaN(pnrGroupResult.pnrValue.negativePercentage); i++ ) {
		        	double lowerBound = SLICE_LIST.get(i);
		        	upperBound = (i < SLICE_LIST.size() - 1) ? Math.min(SLICE_LIST.get(i+1), -LOWER_LIMIT) : -LOWER_LIMIT; 
		        	pnrGroupResult.pnrValue.negativePercentage = solve(solver, function, -upperBound, -lowerBound);
		        }				
				
			}
			
		} // else no short position and liquidation value > market value, so values stay NaN
	}

	/**
	 * Returns NaN whenever the solver throws, for example when the bounds do not bracket a root or
	 * more than TOLERANCE evaluations are needed.
	 */
	private static double solve(UnivariateSolver solver, UnivariateFunction function, double lowerBound, double upperBound) {
        double result = Double.NaN;
        try {
        	result = solver.solve(TOLERANCE, function, lowerBound, upperBound);
        } catch (Exception e) {
        	//no solution between lower bound and upper bound
        }
        return result;		
	}

	/**
	 * True when the new positive move exists and is smaller than the current one, or when no
	 * current one is set; a NaN never replaces anything.
	 */
	private static boolean isSmallerPositivePNRValue(PNRGroupResult originalResult, PNRGroupResult newResult) {
		return !Double.isNaN(newResult.pnrValue.positivePercentage) && 
				(originalResult == null || originalResult.pnrValue.positivePercentage > newResult.pnrValue.positivePercentage);
	}

	private static boolean isLargerNegativePNRValue(PNRGroupResult originalResult, PNRGroupResult newResult) {
		return !Double.isNaN(newResult.pnrValue.negativePercentage) &&
				(originalResult == null || originalResult.pnrValue.negativePercentage	< newResult.pnrValue.negativePercentage);
	}

	/**
	 * Cumulative boundaries from 0 while not past max(|UPPER_LIMIT|, |LOWER_LIMIT|) = 5, with
	 * widths 0.01, 0.015, 0.0225, and so on. This gives 0, 0.01, 0.025, 0.0475, 0.08125, ...,
	 * 2.575 and about 3.87; the next boundary, about 5.82, is past the limit.
	 */
	private static List<Double> generateSliceList() {
				
		List<Double> result = new ArrayList<Double>(12);
		double sliceWidth = MINIMUM_SLICE;
		double i = 0;
		double limit = Math.max(Math.abs(UPPER_LIMIT), Math.abs(LOWER_LIMIT));
		for ( ; i <= limit; i+=sliceWidth, sliceWidth *= SLICE_GROWTH_RATIO ) {
			result.add(i);
		}
		
		return result;
	}

	/**
	 * Returns this underlying's EPR loss when it reaches the minimum (liquidation value divided by
	 * the threshold) and exceeds the running worst; otherwise returns the running worst unchanged.
	 * The stripping below is applied to the clone.
	 */
	private static double calculateEPRSlope(UnderlyingPNR underlyingPNR, double liqudationValue, double eprLossThreshold, ClassGroup classGroupEPR, double worstUnderlyingEPRLoss) {
		if ( !Double.isNaN(eprLossThreshold) && classGroupEPR != null ) {
			RiskArray underlyingRiskArray = (RiskArray) classGroupEPR.getRiskArray().clone();
			Security underlyingSecurity = calculateUnderlyingRiskArray(underlyingPNR, classGroupEPR, underlyingRiskArray);
			worstUnderlyingEPRLoss = calculateTwoPoints(underlyingPNR, underlyingRiskArray, underlyingSecurity, liqudationValue, (liqudationValue/eprLossThreshold), worstUnderlyingEPRLoss);
		}
		return worstUnderlyingEPRLoss;
	}

	/**
	 * Subtracts the risk array of every component with a different main underlying symbol, leaving
	 * only this underlying's risk. The price points are reset from the first matching component;
	 * returns null if no component matches.
	 */
	private static Security calculateUnderlyingRiskArray(UnderlyingPNR underlyingPNR, ClassGroup classGroupEPR, RiskArray underlyingRiskArray) {
		
		Security underlyingSecurity = null;
		String underlyingSymbol = underlyingPNR.getUnderlyingSymbol();
		boolean resetPriceMove = false;
		for ( Component component : classGroupEPR.getComponents() ) {
			if (!underlyingSymbol.equals(component.getSecurity().getMainUnderlyingSecurity().getNonBlankSymbol())) {
				underlyingRiskArray.removeFrom(classGroupEPR.getComponentRiskArray(component));
			} else if (!resetPriceMove) {
				underlyingSecurity = calculatePriceMovesForUnderlying(underlyingRiskArray, component);
				resetPriceMove = true;
			}
		}
		return underlyingSecurity;
	}

	private static Security calculatePriceMovesForUnderlying(RiskArray underlyingRiskArray, Component component) {
		// Price point i becomes the calculated price times (1 + move i); for example, price 100
		// with move -0.1 gives 90.
		Security underlyingSecurity;
		underlyingSecurity = component.getSecurity().getMainUnderlyingSecurity();
		double calculatedPrice = component.getUnderlyingCalculatedPrice(underlyingSecurity);
		double[] priceMoves = underlyingSecurity.getEPRPriceMoves();
		underlyingRiskArray.setCalculatedPrice(calculatedPrice);
		for ( int i = 0; i < priceMoves.length; i++ ) {
			underlyingRiskArray.setPricePoint(i, calculatedPrice*(1+priceMoves[i]), Double.NaN);
		}
		return underlyingSecurity;
	}

	/**
	 * Returns the first class group with this name across the product groups, or null (also when
	 * there is no EPR result); null makes calculateEPRSlope skip this group.
	 */
	private static ClassGroup findClassGroup(RBHGroup eprResult, String classGroupName) {
		if ( eprResult != null ) {
			for ( String productGroupName : eprResult.getProductGroups() ) {
				ClassGroup classGroup = eprResult.getProductGroup(productGroupName).getClassGroup(classGroupName);
				if (classGroup != null) {
					return classGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Draws a line through the worst-loss point and the point whose loss is nearest the minimum.
	 * From 500 at price 80 and 200 at price 90, the slope is (500-200)/(80-90) = -30; a minimum of
	 * 300 puts start near 86.67, and liquidation 1000 puts end near 63.33.
	 */
	private static double calculateTwoPoints(UnderlyingPNR underlyingPNR, RiskArray underlyingRiskArray, Security underlyingSecurity,
											 double liqudationValue, double minimumEPRLoss, double worstUnderlyingEPRLoss) {
		//find the loss index from EPR slope that is closest to the minimum EPR loss
		if ( minimumEPRLoss == liqudationValue ) {
			//precision order compensation
			minimumEPRLoss /= DEFAULT_THRESHOLD;
		}
		// Risks are negative for losses, so the loss is the negated worst risk.
		double eprLoss = -underlyingRiskArray.getWorstRisk();
		if ( !Double.isNaN(eprLoss) && eprLoss >= minimumEPRLoss ) {
			int eprIndex = underlyingRiskArray.getWorstLossIndexInternal();
			int minimumEPRIndex = findNearestMinimumEPRIndex(underlyingRiskArray, minimumEPRLoss, eprIndex);
			double eprPrice = underlyingRiskArray.getPrice(eprIndex);
			// Because getRisk is negative for a loss, eprLoss plus the risk is the loss difference
			// between the two points.
			double slopeRatio = (eprLoss + underlyingRiskArray.getRisk(minimumEPRIndex))/(eprPrice - underlyingRiskArray.getPrice(minimumEPRIndex));
			underlyingPNR.startPoint = eprPrice - (eprLoss - minimumEPRLoss)/slopeRatio;	
			underlyingPNR.endPoint =   eprPrice - (eprLoss - liqudationValue)/slopeRatio;
			adjustPoints(underlyingPNR, underlyingSecurity, underlyingRiskArray.getCalculatedPrice());
			capPoints(underlyingPNR);
			if ( eprLoss > worstUnderlyingEPRLoss ) {
				worstUnderlyingEPRLoss = eprLoss;
			}
		}
		return worstUnderlyingEPRLoss;
	}

	/**
	 * The ratio is the positive EPR when the end point lies above the start, otherwise the negated
	 * negative EPR. Points above the price are divided by (1 + ratio) and others by (1 - ratio);
	 * for example, 120 with price 100 and ratio 0.2 gives 100.
	 */
	private static void adjustPoints(UnderlyingPNR underlyingPNR, Security underlyingSecurity, double price) {
		double adjustRatio;
		if (underlyingPNR.startPoint < underlyingPNR.endPoint) {
			adjustRatio = underlyingSecurity.getPositiveEpr();
		} else {
			adjustRatio = -underlyingSecurity.getNegativeEpr();
		}
		underlyingPNR.startPoint = adjustPoint(underlyingPNR.startPoint, price, adjustRatio);
		underlyingPNR.endPoint = adjustPoint(underlyingPNR.endPoint, price, adjustRatio);
	}

	/**
	 * Clamps the point with the larger magnitude to plus or minus PRICE_POINT_CAP and, if the
	 * other also exceeds the cap, scales it by their original ratio, keeping the start/end order.
	 * With NaN or infinite values the ratio falls back to integer division of their signs. Two
	 * same-sign infinities give 1, so the smaller point becomes plus or minus (cap - 1) and stays
	 * distinct.
	 */
	private static void capPoints(UnderlyingPNR underlyingPNR) {
		boolean isPositiveSlope = false;
		double largeValue = underlyingPNR.startPoint;
		double smallValue = underlyingPNR.endPoint;
		if ( Double.compare(Math.abs(smallValue), Math.abs(largeValue)) > 0 ) {
			isPositiveSlope = true;
			largeValue = underlyingPNR.endPoint;
			smallValue = underlyingPNR.startPoint;
		}
		if ( Double.compare(Math.abs(largeValue), PRICE_POINT_CAP) > 0 ) {
			double ratio = (!Double.isNaN(smallValue) && !Double.isInfinite(smallValue) && 
							!Double.isNaN(largeValue) && !Double.isInfinite(largeValue)) 
						 ? smallValue/largeValue 
						 : Double.compare(smallValue, 0)/Double.compare(largeValue, 0);
			largeValue = Double.compare(largeValue, 0) > 0 ? PRICE_POINT_CAP : -PRICE_POINT_CAP;
			if (Double.compare(Math.abs(smallValue), PRICE_POINT_CAP) > 0) {
				smallValue = ratio == 1 
						   ? Double.compare(smallValue, 0) > 0 ? (PRICE_POINT_CAP - 1) : -(PRICE_POINT_CAP - 1)
						   : largeValue*ratio;
			}
			if (isPositiveSlope) {
				underlyingPNR.startPoint = smallValue;
				underlyingPNR.endPoint = largeValue;
			} else {
				underlyingPNR.startPoint = largeValue;
				underlyingPNR.endPoint = smallValue;
			}
		}
	}

	private static double adjustPoint(double point, double price, double adjustRatio) {
		if (point > price) {
			return point/(1 + adjustRatio);
		}
		return point/(1 - adjustRatio);
	}

	/**
	 * Walks each side of the worst-loss index, skipping entries equal to the worst risk, and keeps
	 * the index whose loss is closest to the minimum, stopping once the gap stops shrinking. A
	 * side holding only equal entries falls back to its first equal one; returns -1 if there are
	 * no other entries.
	 */
	private static int findNearestMinimumEPRIndex(RiskArray underlyingRiskArray, double minimumEPRLoss, int eprIndex) {
		
		double eprLoss = underlyingRiskArray.getRisk(eprIndex);
		
		int firstSameLossIndex = -1;
		
		int indexLeft = -1;
		double diffLeft = Double.POSITIVE_INFINITY;
		for ( int i = eprIndex - 1; i >= 0; i-- ) {
			if (eprLoss != underlyingRiskArray.getRisk(i)) {
				double newDiff;
				// Losses are negated risks, so |minimumEPRLoss + risk| is the gap between the loss
				// there and the minimum.
				if ((newDiff = Math.abs(minimumEPRLoss + underlyingRiskArray.getRisk(i))) < diffLeft) {
					indexLeft = i;
					diffLeft = newDiff;
				} else {
					break;
				}
			} else if (firstSameLossIndex == -1) {
				firstSameLossIndex = i;
			}
		}
		if (indexLeft == -1 && firstSameLossIndex != -1) {
			indexLeft = firstSameLossIndex;
			diffLeft = Math.abs(minimumEPRLoss + eprLoss);
		}
		
		firstSameLossIndex = -1;
		int indexRight = -1;
		double diffRight = Double.POSITIVE_INFINITY;
		for ( int i = eprIndex + 1; i < underlyingRiskArray.getArraySize(); i++ ) {
			if (eprLoss != underlyingRiskArray.getRisk(i)) {
				double newDiff;
				if ((newDiff = Math.abs(minimumEPRLoss + underlyingRiskArray.getRisk(i))) < diffRight) {
					indexRight = i;
					diffRight = newDiff;
				} else {
					break;
				}
			} else if (firstSameLossIndex == -1) {
				firstSameLossIndex = i;
			}
		}
		if (indexRight == -1 && firstSameLossIndex != -1) {
			indexRight = firstSameLossIndex;
			diffRight = Math.abs(minimumEPRLoss + eprLoss);
		}
		
		if (indexLeft == -1) {
			return indexRight;
		}
		if (indexRight == -1) {
			return indexLeft;
		}
		
		// Sum of the signed offsets: left 3, right 8 and worst 5 give 1, so left (2 away) is
		// nearer than right (3 away). A tie goes to the smaller gap, then to the right side.
		int distance = indexLeft + indexRight - eprIndex - eprIndex; 
		if (distance < 0) {
			return indexRight;
		}
		if (distance > 0) {
			return indexLeft;
		}
		return (diffLeft < diffRight) ? indexLeft : indexRight;
	}
	
	/**
	 * 
	 *	Caching function to speed up root searching if the input range
	 *	do not change a lot.
	 *
	 */
    protected static final class CachedFunction implements UnivariateFunction {
		
		private final UnivariateFunction function;
		
		private final SortedMap<Double, Double> valueMap = new TreeMap<Double, Double>();

		public CachedFunction(UnivariateFunction function) {
			this.function = function;
		}

		@Override
		public double value(double input) {
			// Any cached input in [input - PRECISION, input + PRECISION) is reused, and the
			// smallest such key wins.
			SortedMap<Double, Double> subMap = valueMap.subMap(input - PRECISION, input + PRECISION);
			if (!subMap.isEmpty()){
				return subMap.values().iterator().next();
			} else {
				double value = function.value(input);
				valueMap.put(input, value);
				return value;
			}
		}
    }
    
	/**
	 * 
	 *	Multiplier function for Leveraged ETF.
	 *
	 */
    protected static final class ClassGroupFunction implements UnivariateFunction {
		
		private final Collection<UnderlyingPNR> underlyings;

		public ClassGroupFunction(Collection<UnderlyingPNR> underlyings) {
			this.underlyings = underlyings;
		}

		@Override
		public double value(double input) {
			double total = 0;
			for ( UnderlyingPNR underlying : underlyings ) {
				// The class-group move is scaled by each underlying's multiplier; for example, 0.1
				// with multiplier 3 evaluates the underlying at 0.3.
				total += underlying.function.value(input*underlying.leveragedETFMultiplier);
			}
			return total;
		}
    }
    
	/**
	 * 
	 *	Market value of the positions of one underlying after a relative price move.
	 *
	 */
    protected static final class UnderlyingFunction implements UnivariateFunction {
		
		private final List<Position> positions;
		
		private final long requestDateMillis;
		
		private final double interestRate;

		public UnderlyingFunction(List<Position> positions, long requestDateMillis, double interestRate ) {
			this.positions = positions;
			this.requestDateMillis = requestDateMillis;
			this.interestRate = interestRate;
		}

		@Override
		public double value(double input) {
			double total = 0;
			PricingParameters fpp = new PricingParameters();
			// Turns the relative move into a price factor; for example, -0.2 prices every
			// underlying at 80 percent.
			input += 1;
			for ( Position position : positions ) {
				Security security = position.getSecurity();
				double price;
				if ( security.isOption() ) {
					AbstractOption option = (AbstractOption) security;
					RiskBasedMarginCalculator.setOptionPricingParameters(fpp, option, requestDateMillis, interestRate);
					double underlyingPrice = position.getUnderlyingCalculatedPrice(option.getMainUnderlyingSecurity())*input;
					fpp.setRootPrice(underlyingPrice);
					fpp.setVolatility(getVolatility(fpp, position, underlyingPrice));
					
					// keep the pricing parameters within the model's valid range
					fpp.fitInRange();	
					
					// A null from isValidForPricing means the parameters are accepted; otherwise
					// the option is priced at 0.
					price = (PRICE_MODEL.getModel().isValidForPricing(fpp) == null)
							? PRICE_MODEL.getModel().priceOption(fpp, null)
							: 0;
				} else {
					price = position.getCalculatedPrice()*input;
				}
				double marketValue = price*position.getSecurityQuantity()*security.getSecurityMultiplier();
				// Buy positions add and others subtract, so the total is the net market value
				// after the move.
				if (position.isBuy()) {
					total += marketValue;
				} else {
					total -= marketValue;
				}
			}
			return total;
		}

		/**
		 * Volatility priority is the quote's implied volatility, then the position's calculated
		 * IV, then one computed through RiskBasedMarginCalculator and read back from the position;
		 * NaN becomes 0.
		 */
		private double getVolatility(PricingParameters fpp, Position position, double underlying_price) {			
			AbstractOption option = (AbstractOption) position.getSecurity();
			double volatility = 0;
			
			//get implied volatility by priority
			if ( option.getQuote() != null && !Double.isNaN(option.getQuote().getImpliedVolatility()) ) {
				volatility = option.getQuote().getImpliedVolatility();
			} else if (!Double.isNaN(position.getCalculatedIV())) {
				volatility = position.getCalculatedIV();
			} else {
				// temporarily set underlying price to original price and compute average/atm implied volatility 
				fpp.setRootPrice(position.getUnderlyingCalculatedPrice(option.getMainUnderlyingSecurity()));
				RiskBasedMarginCalculator.setComponentCalculatedIV(position, null, fpp, PRICE_MODEL);
				volatility = position.getCalculatedIV();
				fpp.setRootPrice(underlying_price);
			}
			
			if (Double.isNaN(volatility)){
				volatility = 0;
			}
			
			return volatility;
		}
	}

}
