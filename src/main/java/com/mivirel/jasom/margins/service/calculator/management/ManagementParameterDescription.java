/*
 * Annotation that pairs a parameter name with its description text, used as entries of
 * ManagementDescription.parameters.
 */
package com.mivirel.jasom.margins.service.calculator.management;

public @interface ManagementParameterDescription {
	String name();

	String value();
}
