/*
 * Tests NmeSearchParameters groups: building one from a map, chaining addParameter calls with
 * native and name/value conditions, the order members are iterated in, toString, and how build and
 * combineAnd nest an OR group in an AND group.
 */
package com.garnolor.nme.core.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.model.EntityColumnType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class NmeSearchParametersTest {

    @Test
    void relationalAndNativeConditionsMakeOneGroup() {
        // The map value is an NmeRelationalCondition, so the member becomes an NmeSearchParameter
        // whose value is that condition.
        NmeSearchParameters params = new NmeSearchParameters(Collections.singletonMap("name",
                new NmeRelationalCondition(NmeRelationalOperator.LIKE, "Jo%", false)));
        // One DbParameter fills the single ? placeholder of the SQL text.
        NmeNativeCondition age = new NmeNativeCondition("d.age > ?", List.of(new DbParameter(EntityColumnType.INTEGER, 30)));
        params.addParameter(age).addParameter("city", "Brno");

        // The three members come back in insertion order: the map entry, then the native
        // condition, then city.
        assertEquals(3, params.count());
        Iterator<INmeSearchParameter> it = params.iterator();
        NmeRelationalCondition like = (NmeRelationalCondition) ((NmeSearchParameter) it.next()).getValue();
        assertEquals("LIKE", like.getOperator().getOperatorText());
        assertSame(age, it.next());
        assertEquals(30, age.getParameters().get(0).value);
        // The one-argument constructor gives an empty parameter list, not null.
        assertTrue(new NmeNativeCondition("d.active = 1").getParameters().isEmpty());
        // Members are joined with " AND ". A native condition prints its SQL in parentheses and a
        // plain parameter prints as name=value.
        assertTrue(params.toString().endsWith(" AND (d.age > ?) AND city=Brno]"), params.toString());
    }

    @Test
    void buildNestsAnOrGroup() {
        NmeSearchParameters or = new NmeSearchParameters(NmeLogicalOperator.OR).addParameter("a", 1).addParameter("b", 2);
        // build wraps the map in its own group, printed as [c=3], and adds the OR group itself
        // after it, under AND.
        NmeSearchParameters built = NmeSearchParameters.build(Collections.singletonMap("c", 3), or);

        assertEquals(NmeLogicalOperator.AND, built.getOperator());
        Iterator<INmeSearchParameter> it = built.iterator();
        assertEquals("NmeSearchParameters [c=3]", it.next().toString());
        assertSame(or, it.next());
    }

    @Test
    void combineAndJoinsAnOrGroupWithAnAndGroup() {
        NmeSearchParameters or = new NmeSearchParameters(NmeLogicalOperator.OR).addParameter("a", 1).addParameter("b", 2);
        NmeSearchParameters and = new NmeSearchParameters().addParameter("c", 3).addParameter("d", 4);

        // In either argument order the result is an AND group with two members, so neither group
        // is merged into the other.
        for (NmeSearchParameters combined : List.of(NmeSearchParameters.combineAnd(or, and), NmeSearchParameters.combineAnd(and, or))) {
            assertEquals(NmeLogicalOperator.AND, combined.getOperator());
            assertEquals(2, combined.count());
        }
        // The nested printout shows each group keeping its own operator inside the outer AND.
        assertEquals("NmeSearchParameters [NmeSearchParameters [a=1 OR b=2] AND NmeSearchParameters [c=3 AND d=4]]",
                NmeSearchParameters.combineAnd(or, and).toString());
    }
}
