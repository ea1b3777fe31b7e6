package com.mivirel.jasom.margins.service.calculator.math;

/**
 * The MBean interface
 */
public interface MeanBinomialMBean extends OptionsModelMBean {}
