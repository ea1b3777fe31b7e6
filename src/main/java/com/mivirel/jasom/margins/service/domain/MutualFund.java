package com.mivirel.jasom.margins.service.domain;

/**
 * A mutual fund share. Its requirement quantity is capped at the aged quantity (ComponentStrategy).
 */
public class MutualFund extends DeliverableSecurity {
}
