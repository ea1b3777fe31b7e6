package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.domain.Requirement;

/**
 * Holds the four requirements that Requirement.RequirementType selects from.
 */
public interface RequirementHolder {

	Requirement getRegTRequirement();

	Requirement getMaintRequirement();

	Requirement getSRORequirement();

	Requirement getCashRequirement();
}
