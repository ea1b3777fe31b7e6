package com.mivirel.jasom.margins.service.domain;

/**
 * An option whose deliverable is a futures contract.
 */
public class FuturesOption extends AbstractOption<Futures> {
}
