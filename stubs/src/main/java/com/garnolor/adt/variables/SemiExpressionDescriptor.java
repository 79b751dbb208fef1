// Stand-in for the host's SemiExpressionDescriptor: a parsed semi-expression, i.e. constant text with embedded
// expressions written as ${expression}, e.g. "load_${country}". The expressions use the syntax of the expression
// stand-in (commons-jexl3) and the workflow variables are their variables. A text without ${ is constant.
package com.garnolor.adt.variables;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SemiExpressionDescriptor {

    private static final JexlEngine SYNTAX = new JexlBuilder().create();

    private final String text;
    private final List<String> parts = new ArrayList<>();
    private final List<Boolean> expressions = new ArrayList<>();
    private String error;

    private SemiExpressionDescriptor(String text) {
        this.text = text;
    }

    /**
     * Splits the text into constant parts and expressions; an unclosed ${, an empty expression or one JEXL cannot
     * parse makes the descriptor invalid, with the reason in {@link #getError()}.
     */
    public static SemiExpressionDescriptor parse(String text) {
        SemiExpressionDescriptor d = new SemiExpressionDescriptor(text);
        int pos = 0;
        while (d.error == null && pos < text.length()) {
            int start = text.indexOf("${", pos);
            if (start < 0) {
                d.add(text.substring(pos), false);
                break;
            }
            if (start > pos) {
                d.add(text.substring(pos, start), false);
            }
            int end = text.indexOf('}', start + 2);
            if (end < 0) {
                d.error = "unclosed ${ at " + start;
                break;
            }
            String expr = text.substring(start + 2, end).trim();
            if (expr.isEmpty()) {
                d.error = "empty expression at " + start;
                break;
            }
            try {
                SYNTAX.createExpression(expr);
            } catch (JexlException e) {
                d.error = "expression '" + expr + "': " + e.getMessage();
                break;
            }
            d.add(expr, true);
            pos = end + 1;
        }
        return d;
    }

    private void add(String part, boolean expression) {
        parts.add(part);
        expressions.add(expression);
    }

    public String getText() {
        return text;
    }

    public boolean isValid() {
        return error == null;
    }

    public String getError() {
        return error;
    }

    /**
     * True when the text holds no expression.
     */
    public boolean isConstantText() {
        return !expressions.contains(Boolean.TRUE);
    }

    /**
     * The parts in text order: constant text, or the text of an expression where {@link #isExpression(int)}.
     */
    public List<String> getParts() {
        return Collections.unmodifiableList(parts);
    }

    public boolean isExpression(int index) {
        return expressions.get(index);
    }
}
