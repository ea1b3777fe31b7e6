package com.mivirel.jasom.margins.service.domain;

/**
 * 
 * This is the base class for all entities which can be stored on/at the depositary.
 * These would normally be equities, bonds, mutual funds, etc.
 * 
 */
public abstract class DeliverableSecurity extends Security {

}
