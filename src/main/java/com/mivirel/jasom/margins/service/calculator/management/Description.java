package com.mivirel.jasom.margins.service.calculator.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	/**
	 * Provide a non-empty description of the field or method.
	 */
	String value();

	/**
	 * Provide a name for the class-level field, if it should differ from the
	 * field's own name. Empty by default.
	 */
	String name() default "";
}
