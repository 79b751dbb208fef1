package com.garnolor.nme.rest.validation;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Validates query parameter names against the reserved rest parameter names.
 */
public class QueryParamsValidator {

    /**
     * Matching is exact and case-sensitive, so "Page" or " page" is not treated as reserved.
     */
    private static final Set<String> RESERVED = ImmutableSet.of("columns", "offset", "page", "count", "sort", "preload", "search");

    public QueryParamsValidator() {

    }

    /**
     *
     * @param candidate parameter name to check
     * @return true if candidate is not forbidden to use, false otherwise
     */
    public boolean validate(String candidate) {
        return !RESERVED.contains(candidate);
    }

    /**
     * @return the candidates that are reserved and therefore forbidden to use
     */
    public Set<String> validate(String... candidates) {
        // validate returns true for allowed names, so the negated predicate keeps only reserved
        // ones. Duplicates collapse in the result set, and empty input yields an empty set.
        return Arrays.stream(candidates)
            .filter(((Predicate<String>) this::validate).negate()).collect(Collectors.toSet());
    }

    public Set<String> validate(Collection<String> candidate) {
        // A null collection throws NullPointerException here.
        return validate(candidate.toArray(new String[0]));
    }

}
