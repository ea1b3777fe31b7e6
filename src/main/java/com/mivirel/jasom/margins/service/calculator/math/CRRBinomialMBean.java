/*
 * Marker MBean interface for the binomial model; it adds nothing to OptionsModelMBean.
 */
package com.mivirel.jasom.margins.service.calculator.math;

public interface CRRBinomialMBean extends OptionsModelMBean {
}
