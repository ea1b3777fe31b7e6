/*
 * Links a main order with related orders as either a Trigger or a Cancel group and keeps their
 * parent-order links consistent. In a Cancel group all members share one parent: setting the main
 * order or adding a related order spreads a known parent across the whole group. In a Trigger
 * group every related order gets the main order as its parent, and if that order is itself in a
 * Cancel group, its whole group follows. Validation requires a type, a main order and at least one
 * related order, each validated as a nested entity.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.ArrayList;
import java.util.List;

public class Relationship implements ValidatableEntity {
	
	public enum Type {
		Trigger,
		Cancel
	}

	private Type 	type;
	private Order mainOrder;
	/**
	 * Null until getRelatedOrders first creates it.
	 */
	private List<Order> relatedOrders;
	private Order effectiveOrder;
	
	public Relationship(Type type, Order order) {
		this.type = type;
		this.mainOrder = order;
	}
	
	@Override
	public void acceptValidator(ConstraintsValidator validator) {
		validator.validateNotNull("type", type);
		validator.validateNotNull("mainOrder", mainOrder);
		validator.validateNotNull("relatedOrders", relatedOrders);
		validator.validateMinSize("relatedOrders", relatedOrders, 1);
		
		if (relatedOrders != null) {
			for (int i=0; i<relatedOrders.size(); i++) {
				validator.validateNested("relatedOrders", relatedOrders.get(i), false);
			}
		}
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setMainOrder(Order mainOrder) {
		this.mainOrder = mainOrder;
		
		// type must be set before this call, since the switch dispatches on it.
		switch (type) {
		case Cancel:
			// If the new main order has a parent, the whole group is moved under it. Otherwise the
			// main order takes the first related order's parent when one exists.
			if (mainOrder.getParentOrder() != null) {
				adjustParentOrderForCancel(mainOrder.getParentOrder());
			} else {
				if (getRelatedOrders().size() > 0) {
					Order relatedOrder = relatedOrders.get(0);
					if (relatedOrder.getParentOrder() != null) {
						mainOrder.setParentOrder(relatedOrder.getParentOrder());
					}
				}
			}
			break;
		case Trigger:
			if (relatedOrders != null) {
				// Every related order is put under the new main order, pulling along any Cancel
				// group it belongs to.
				for (int i=0; i<relatedOrders.size(); i++) {
					adjustParentOrderForTrigger(relatedOrders.get(i), mainOrder);
				}
			}
			break;
		}
	}
	
	public Order getMainOrder() {
		return mainOrder;
	}

	public List<Order> getRelatedOrders() {
		if (relatedOrders == null) {
			relatedOrders = new ArrayList<Order>(1);
		}
		return relatedOrders;
	}

	public void addRelatedOrders(Order relatedOrder) {
		// Null, the main order itself and an order already in the list (by equals) are all
		// ignored, so this method never adds duplicates.
		if ((relatedOrder != null) && (relatedOrder != mainOrder)
				&& (!getRelatedOrders().contains(relatedOrder))) {
			
			switch (type) {
			case Cancel: 
				// A Cancel member is linked back to this relationship. A parent it already has
				// spreads to the group; otherwise it takes the main order's parent, which may be
				// null.
				relatedOrder.setRelationship(this);
				if (relatedOrder.getParentOrder() != null) {
					adjustParentOrderForCancel(relatedOrder.getParentOrder());
				} else {
					relatedOrder.setParentOrder(mainOrder.getParentOrder());
				}
				break;
			case Trigger:
				adjustParentOrderForTrigger(relatedOrder, mainOrder);
				break;					
			}
			
			relatedOrders.add(relatedOrder);
		}
	}
	
	public Order getEffectiveOrder() {
		return effectiveOrder;
	}

	public Order getNotNullEffectiveOrder() {
		// Falls back to the main order and stores it, so a later setMainOrder does not change what
		// this returns.
		if (effectiveOrder == null) {
			effectiveOrder = mainOrder;
		}
		return effectiveOrder;
	}
	
	public void setEffectiveOrder(Order effectiveOrder) {
		this.effectiveOrder = effectiveOrder;
	}
	
	private void adjustParentOrderForCancel(Order parentOrder) {
		
		mainOrder.setParentOrder(parentOrder);

		 if (relatedOrders != null) {
			 		for (int i=0; i<relatedOrders.size(); i++) {
				 	Order relatedOrder = relatedOrders.get(i);
				 	relatedOrder.setParentOrder(parentOrder);
		 		}	 
		 }
	}

	private void adjustParentOrderForTrigger(Order relatedOrder, Order mainOrder) {
		
		relatedOrder.setParentOrder(mainOrder);
		
		Relationship relationship = relatedOrder.getRelationship();
		if ((relationship != null) && (relationship.getType() == Type.Cancel)) {
			// The other relationship moves its main order and all its related orders under this
			// trigger's main order.
			relationship.adjustParentOrderForCancel(mainOrder);
		}
	}
}
