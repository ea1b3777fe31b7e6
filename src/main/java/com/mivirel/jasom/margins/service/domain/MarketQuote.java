/*
 * Holds the market data of one security as plain mutable doubles: bid, ask, last, interest rate,
 * implied volatility and implied yield, plus the parameters of an implied-volatility smile and an
 * implied-volatility curve. Every field starts as NaN, the marker MarketQuoteInterface uses for a
 * value that is not quoted. A quote built with only a last price therefore reads as unquoted for
 * everything else.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

/**
 * acceptValidator does nothing, so validation never rejects a quote for a missing or out-of-range
 * value.
 */
public class MarketQuote implements MarketQuoteInterface {

	/**
	 * NaN rather than 0, so a zero bid stays distinguishable from a missing one. Callers must test
	 * with Double.isNaN, since NaN == NaN is false.
	 */
	private double bid = Double.NaN;
	private double ask = Double.NaN;
	private double last = Double.NaN;
	private double interestRate = Double.NaN;
	private double impliedVolatility = Double.NaN;
	private double impliedYield = Double.NaN;
	/**
	 * The three smile values are separate fields, and each is set independently of the others.
	 */
	private double ivSmileBase = Double.NaN;
	private double ivSmileDelta1 = Double.NaN;
	private double ivSmileDelta2 = Double.NaN;
	/**
	 * Each of the seven curve values is set on its own. The setters accept any double, NaN
	 * included, so setting NaN returns a value to unquoted.
	 */
	private double ivCurveAlpha = Double.NaN;
	private double ivCurveBeta = Double.NaN;
	private double ivCurveRho = Double.NaN;
	private double ivCurveMu = Double.NaN;
	private double ivCurveSigma = Double.NaN;
	private double ivCurveLowerLimit = Double.NaN;
	private double ivCurveUpperLimit = Double.NaN;

	/**
	 * Every value is optional: a value that is not quoted stays NaN and pricing falls back to the
	 * closing price.
	 */
	@Override
	public void acceptValidator(ConstraintsValidator validator) {
	}

	/**
	 * Every getter returns its field as stored, NaN included, with no fallback applied here.
	 */
	@Override
	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	@Override
	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	@Override
	public double getLast() {
		return last;
	}

	public void setLast(double last) {
		this.last = last;
	}

	@Override
	public double getInterestRate() {
		return interestRate;
	}

	public void setInterestRate(double interestRate) {
		this.interestRate = interestRate;
	}

	@Override
	public double getImpliedVolatility() {
		return impliedVolatility;
	}

	public void setImpliedVolatility(double impliedVolatility) {
		this.impliedVolatility = impliedVolatility;
	}

	@Override
	public double getImpliedYield() {
		return impliedYield;
	}

	public void setImpliedYield(double impliedYield) {
		this.impliedYield = impliedYield;
	}

	@Override
	public double getIvSmileBase() {
		return ivSmileBase;
	}

	public void setIvSmileBase(double ivSmileBase) {
		this.ivSmileBase = ivSmileBase;
	}

	@Override
	public double getIvSmileDelta1() {
		return ivSmileDelta1;
	}

	public void setIvSmileDelta1(double ivSmileDelta1) {
		this.ivSmileDelta1 = ivSmileDelta1;
	}

	@Override
	public double getIvSmileDelta2() {
		return ivSmileDelta2;
	}

	public void setIvSmileDelta2(double ivSmileDelta2) {
		this.ivSmileDelta2 = ivSmileDelta2;
	}

	@Override
	public double getIvCurveAlpha() {
		return ivCurveAlpha;
	}

	public void setIvCurveAlpha(double ivCurveAlpha) {
		this.ivCurveAlpha = ivCurveAlpha;
	}

	@Override
	public double getIvCurveBeta() {
		return ivCurveBeta;
	}

	public void setIvCurveBeta(double ivCurveBeta) {
		this.ivCurveBeta = ivCurveBeta;
	}

	@Override
	public double getIvCurveRho() {
		return ivCurveRho;
	}

	public void setIvCurveRho(double ivCurveRho) {
		this.ivCurveRho = ivCurveRho;
	}

	@Override
	public double getIvCurveMu() {
		return ivCurveMu;
	}

	public void setIvCurveMu(double ivCurveMu) {
		this.ivCurveMu = ivCurveMu;
	}

	@Override
	public double getIvCurveSigma() {
		return ivCurveSigma;
	}

	public void setIvCurveSigma(double ivCurveSigma) {
		this.ivCurveSigma = ivCurveSigma;
	}

	@Override
	public double getIvCurveLowerLimit() {
		return ivCurveLowerLimit;
	}

	public void setIvCurveLowerLimit(double ivCurveLowerLimit) {
		this.ivCurveLowerLimit = ivCurveLowerLimit;
	}

	@Override
	public double getIvCurveUpperLimit() {
		return ivCurveUpperLimit;
	}

	public void setIvCurveUpperLimit(double ivCurveUpperLimit) {
		this.ivCurveUpperLimit = ivCurveUpperLimit;
	}
}
