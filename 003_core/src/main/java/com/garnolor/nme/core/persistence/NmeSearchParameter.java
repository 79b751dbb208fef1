package com.garnolor.nme.core.persistence;

/**
 * Condition on one column: equality with the value, or, when the value is an
 * NmeRelationalCondition, its operator and value.
 */
public class NmeSearchParameter implements INmeSearchParameter {

	private final String name;
	private final Object value;

	public NmeSearchParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints as "name=value", for example "city=Brno" inside a search parameters group.
		return name + "=" + value;
	}
}
