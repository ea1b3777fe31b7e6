package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

/**
 * Market data of a security. Every value is a double and NaN means it is not quoted.
 */
public interface MarketQuoteInterface extends ValidatableEntity {

	double getBid();

	double getAsk();

	double getLast();

	double getInterestRate();

	double getImpliedVolatility();

	double getImpliedYield();

	double getIvSmileBase();

	double getIvSmileDelta1();

	double getIvSmileDelta2();

	double getIvCurveAlpha();

	double getIvCurveBeta();

	double getIvCurveRho();

	double getIvCurveMu();

	double getIvCurveSigma();

	double getIvCurveLowerLimit();

	double getIvCurveUpperLimit();
}
