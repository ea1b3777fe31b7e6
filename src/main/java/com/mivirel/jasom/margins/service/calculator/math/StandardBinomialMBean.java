package com.mivirel.jasom.margins.service.calculator.math;

/**
 * JMX interface to the standard binomial model.
 */
public interface StandardBinomialMBean extends OptionsModelMBean
{ 
}
