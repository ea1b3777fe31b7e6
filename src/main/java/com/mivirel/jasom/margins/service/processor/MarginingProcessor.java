package com.mivirel.jasom.margins.service.processor;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Position;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MarginingProcessor
{
	/**
	 * Interface fields are implicitly public static final. These instances are created once when
	 * the interface initializes, and every caller shares them, so processors must not keep
	 * per-request state.
	 */
	static final MarginingProcessor RegTMarginingProcessor =  new RegTMarginingProcessor();
	
	static final MarginingProcessor PMMarginingProcessor = new PMMarginingProcessor();
	
	static final MarginingProcessor SPANMarginingProcessor =  new SPANMarginingProcessor();
	
	/**
	 * 
	 * @param marginResult
	 * @param positions
	 */
	void processCurrentPositions(MarginResult marginResult, List<Position> positions);

	
	/**
	 * 
	 * @param marginResult
	 * @param position
	 * @param realtime if set to true the forProjected Equity should reflect realtime pricing components
	 */
	boolean processStockTransaction(MarginResult marginResult, Position position, boolean realtime);
	
	/**
	 * 
	 * @param component
	 */
	void addComponentMarginValue(Component component);


	/**
	 *
	 * @param marginResult
	 * @param orders
	 * @param currOrders
	 * @param isRealTime
	 */
	void processOrders(MarginResult marginResult, List<Order> orders, Map<Order, Order> currOrders, boolean isRealTime);


	/**
	 *
	 * @param marginResult
	 * @param orders
	 * @param processed
	 * @param account
	 */
	void updateOrders(MarginResult marginResult, Collection<Order> orders, Map<Order, Order> processed, Account account);

}
