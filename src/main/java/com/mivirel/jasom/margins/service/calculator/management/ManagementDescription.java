package com.mivirel.jasom.margins.service.calculator.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to describe a class or method as to give users tracking the Mbeans more details
 * about the Mbeans state
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ManagementDescription {
	/**
	 * Provide a non-empty description of the field or method.
	 */
	String value();

	/**
	 * Method or validation impact to the calculation's execution
	 */
	int impact() default 3;

	/**
	 * Provide extra details about the parameter
	 */
	ManagementParameterDescription[] parameters() default {};
}
