/*
 * Builds a tree of search conditions. Each instance joins its own list of entries with one logical
 * operator, and because it is itself a search parameter it can be nested as a subgroup of another.
 * Column name and value pairs become NmeSearchParameter entries; when built from a map they are
 * added in the map's iteration order. build and combineAnd merge two condition sets under AND,
 * flattening them into one list where the operators allow and nesting them otherwise; each call
 * returns a new instance and leaves its inputs unchanged.
 */
package com.garnolor.nme.core.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NmeSearchParameters implements Iterable<INmeSearchParameter>, INmeSearchParameter {

	/**
	 * Shared instance with no conditions and the AND operator. addParameter mutates in place, so
	 * adding to this instance would change it for every caller.
	 */
	public static final NmeSearchParameters NO_PARAMS = new NmeSearchParameters();

	private final NmeLogicalOperator operator;
	private final List<INmeSearchParameter> conditions;

	public NmeSearchParameters() {
		this(NmeLogicalOperator.AND);
	}

	public NmeSearchParameters(NmeLogicalOperator op) {
		// The cast selects the map constructor over the (String, Object) constructor; a bare null
		// would make the call ambiguous.
		this((Map<String, Object>) null, op);
	}

	public NmeSearchParameters(Map<String, Object> initParams) {
		this(initParams, NmeLogicalOperator.AND);
	}

	public NmeSearchParameters(Map<String, Object> initParams, NmeLogicalOperator op) {
		operator = op;
		conditions = new ArrayList<>();

		// A null map produces an empty condition list.
		if (initParams != null) {
			for (Map.Entry<String, Object> entry : initParams.entrySet()) {
				addParameter(entry.getKey(), entry.getValue());
			}
		}
	}

	public NmeSearchParameters(String columnName, Object value) {
		operator = NmeLogicalOperator.AND;
		conditions = new ArrayList<>();
		addParameter(columnName, value);
	}

	/**
	 * Copies the list but not its entries, so nested groups remain shared with the source.
	 */
	public NmeSearchParameters(NmeSearchParameters source) {
		operator = source.operator;
		conditions = new ArrayList<>(source.conditions);
	}

	/**
	 * Returns a new set that ANDs the map entries with the given parameters; null and empty inputs
	 * are treated alike. For example, the map {a=1} with searchParams (b OR c) gives AND[a, (b OR
	 * c)], and with (b AND c) it gives AND[a, b, c], with the map entries first.
	 */
	public static NmeSearchParameters build(Map<String, Object> additionalParameters, NmeSearchParameters searchParams) {
		if (additionalParameters == null || additionalParameters.size() == 0) {
			if (searchParams == null || searchParams.count() == 0) {
				return new NmeSearchParameters();
			} else {
				return new NmeSearchParameters(searchParams);
			}
		} else if (searchParams == null || searchParams.count() == 0) {
			return new NmeSearchParameters(additionalParameters);
		} else {
			NmeSearchParameters newParams = null;

			// A set with a single condition means the same under either operator, so that
			// condition can be pulled straight into the AND list.
			if (searchParams.getOperator() == NmeLogicalOperator.AND || searchParams.count() == 1) {
				// can add current parameters as conditions only
				newParams = new NmeSearchParameters(additionalParameters);
				for (INmeSearchParameter p : searchParams) {
					newParams.addParameter(p);
				}
			} else if (searchParams.getOperator() == NmeLogicalOperator.OR) {
				// need to add as AND subquery
				newParams = new NmeSearchParameters(NmeLogicalOperator.AND);
				// The map entries go into their own AND group, so the result has exactly two
				// entries: that group and searchParams as a whole.
				newParams.addParameter(new NmeSearchParameters(additionalParameters, NmeLogicalOperator.AND));
				newParams.addParameter(searchParams);
			} else {
				throw new IllegalArgumentException("Unknown logical operator " + searchParams.getOperator());
			}

			return newParams;
		}
	}

	/**
	 * ANDs two sets without changing either; null and empty are treated alike. For example, (a AND
	 * b) with (c OR d) matches neither flattening branch and gives AND[(a AND b), (c OR d)], while
	 * (a AND b) with the single condition (c) gives AND[a, b, c].
	 */
	public static NmeSearchParameters combineAnd(NmeSearchParameters conditionSet1, NmeSearchParameters conditionSet2) {
		if (conditionSet1 == null || conditionSet1.isEmpty()) {
			if (conditionSet2 == null || conditionSet2.isEmpty()) {
				return new NmeSearchParameters();
			} else {
				return new NmeSearchParameters(conditionSet2);
			}
		} else if (conditionSet2 == null || conditionSet2.isEmpty()) {
			return new NmeSearchParameters(conditionSet1);
		} else {
			NmeSearchParameters newParams = null;

			// Flattening into a copy of set1 requires set1 to be AND, and set2 to be either AND or
			// a single condition.
			if ((conditionSet1.getOperator() == NmeLogicalOperator.AND
						&& conditionSet2.getOperator() == NmeLogicalOperator.AND)
					|| (conditionSet1.getOperator() == NmeLogicalOperator.AND
						&& conditionSet2.count() == 1)) {
				// can add both as AND
				newParams = new NmeSearchParameters(conditionSet1);
				for (INmeSearchParameter p : conditionSet2) {
					newParams.addParameter(p);
				}
			} else if (conditionSet2.getOperator() == NmeLogicalOperator.AND
					&& conditionSet1.count() == 1) {
				// can add both as AND
				newParams = new NmeSearchParameters(conditionSet2);
				for (INmeSearchParameter p : conditionSet1) {
					newParams.addParameter(p);
				}
			} else if (conditionSet1.getOperator() == NmeLogicalOperator.OR || conditionSet2.getOperator() == NmeLogicalOperator.OR) {
				// need to join as AND with both
				newParams = new NmeSearchParameters(NmeLogicalOperator.AND);
				newParams.addParameter(conditionSet1);
				newParams.addParameter(conditionSet2);
			} else {
				throw new IllegalArgumentException("Unknown logical operator " + conditionSet2.getOperator());
			}

			return newParams;
		}
	}

	public NmeSearchParameters addParameter(String columnName, Object value) {
		conditions.add(new NmeSearchParameter(columnName, value));
		return this;
	}

	/**
	 * Adds the parameter as a single entry; an NmeSearchParameters argument is nested, not
	 * flattened.
	 */
	public NmeSearchParameters addParameter(INmeSearchParameter param) {
		conditions.add(param);
		return this;
	}

	public NmeSearchParameters addParameter(NmeNativeCondition cond) {
		conditions.add(cond);
		return this;
	}

	/**
	 * Counts top-level entries only; a nested group counts as one.
	 */
	public int count() {
		return conditions.size();
	}

	public boolean isEmpty() {
		return conditions.isEmpty();
	}

	public NmeLogicalOperator getOperator() {
		return operator;
	}

	@Override
	public Iterator<INmeSearchParameter> iterator() {
		return conditions.iterator();
	}

	/**
	 * Joins the entries' own toString output with the operator text. For example, entries a and b
	 * under OR give "NmeSearchParameters [a OR b]", and a nested group prints its own bracketed
	 * form.
	 */
	@Override
	public String toString() {
		StringBuilder cond = new StringBuilder();
		boolean notFirst = false;
		for (INmeSearchParameter p : conditions) {
			if (notFirst) {
				cond.append(" ")
						.append(operator.getOperatorText())
						.append(" ");
			} else {
				notFirst = true;
			}

			cond.append(p.toString());
		}

		return "NmeSearchParameters [" + cond.toString() + "]";
	}
}
