// Stand-in for the host's RdmCompilerColumnReplacer: checks an SQL condition (the advanced filter)
// and replaces the column names in it by the columns' SQL names. The condition is tokenized
// (quoted strings, numbers, "?" placeholders, operators, parentheses, identifiers); an identifier
// that is neither an SQL keyword nor a function name (followed by "(") must name one of the given
// columns, or it is an error; "!=" becomes "<>". Parentheses must balance and strings must end.
package com.garnolor.rdm.sql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RdmCompilerColumnReplacer<T> {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE",
            "BETWEEN", "TRUE", "FALSE", "ESCAPE", "CASE", "WHEN", "THEN", "ELSE", "END", "EXISTS"));

    private final boolean ignoreCase;
    private final boolean allowPlaceholders;
    private final IRdmCompilerColumnAdapter<T> adapter;

    /**
     * @param ignoreCase column names and keywords match regardless of case
     * @param allowPlaceholders "?" placeholders are allowed
     */
    public RdmCompilerColumnReplacer(boolean ignoreCase, boolean allowPlaceholders, IRdmCompilerColumnAdapter<T> adapter) {
        this.ignoreCase = ignoreCase;
        this.allowPlaceholders = allowPlaceholders;
        this.adapter = adapter;
    }

    /**
     * @param expression the SQL condition
     * @param columns the columns it may use
     * @param condition the expression must compare or test something (not be a bare value)
     * @param dbType the database the result is for
     */
    public RdmCompilerColumnReplacerResult compile(String expression, T[] columns, boolean condition, RdmExprDatabaseType dbType) {
        List<RdmSqlCompiler.RdmParserError> errors = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        int depth = 0;
        boolean tested = false;
        int i = 0;
        String s = expression == null ? "" : expression;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                out.append(c);
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) {
                        errors.add(new RdmSqlCompiler.RdmParserError("Unterminated string", i));
                        break;
                    }
                    if (s.charAt(j) == '\'') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                int end = Math.min(j + 1, s.length());
                out.append(s, i, end);
                i = end;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.append(s, i, j);
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '"') {
                int j = i;
                String name;
                if (c == '"') {
                    j = s.indexOf('"', i + 1);
                    if (j < 0) {
                        errors.add(new RdmSqlCompiler.RdmParserError("Unterminated quoted name", i));
                        j = s.length() - 1;
                    }
                    name = s.substring(i + 1, j);
                    j++;
                } else {
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                        j++;
                    }
                    name = s.substring(i, j);
                }
                int k = j;
                while (k < s.length() && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                boolean function = c != '"' && k < s.length() && s.charAt(k) == '(';
                if (c != '"' && KEYWORDS.contains(name.toUpperCase())) {
                    String kw = name.toUpperCase();
                    tested |= kw.equals("IS") || kw.equals("IN") || kw.equals("LIKE") || kw.equals("BETWEEN") || kw.equals("EXISTS")
                            || kw.equals("TRUE") || kw.equals("FALSE");
                    out.append(name);
                } else if (function) {
                    out.append(name);
                } else {
                    T column = find(columns, name);
                    if (column == null) {
                        errors.add(new RdmSqlCompiler.RdmParserError("Unknown column '" + name + "'", i));
                        out.append(s, i, j);
                    } else {
                        out.append(adapter.getSqlName(column));
                    }
                }
                i = j;
            } else if (c == '?') {
                if (!allowPlaceholders) {
                    errors.add(new RdmSqlCompiler.RdmParserError("Placeholder not allowed", i));
                }
                out.append(c);
                i++;
            } else if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
                if (depth < 0) {
                    errors.add(new RdmSqlCompiler.RdmParserError("Unbalanced ')'", i));
                    depth = 0;
                }
                out.append(c);
                i++;
            } else if (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                out.append("<>");
                tested = true;
                i += 2;
            } else if ("=<>".indexOf(c) >= 0) {
                tested = true;
                out.append(c);
                i++;
            } else if ("+-*/|,%.".indexOf(c) >= 0) {
                out.append(c);
                i++;
            } else {
                errors.add(new RdmSqlCompiler.RdmParserError("Unexpected character '" + c + "'", i));
                i++;
            }
        }
        if (depth > 0) {
            errors.add(new RdmSqlCompiler.RdmParserError("Missing ')'", s.length()));
        }
        if (s.trim().isEmpty()) {
            errors.add(new RdmSqlCompiler.RdmParserError("Empty expression", 0));
        } else if (condition && !tested) {
            errors.add(new RdmSqlCompiler.RdmParserError("Expression is not a condition", 0));
        }
        return new RdmCompilerColumnReplacerResult(s, out.toString(), errors.isEmpty() ? null : errors);
    }

    private T find(T[] columns, String name) {
        if (columns != null) {
            for (T col : columns) {
                if (adapter.hasName(col, name) || (ignoreCase && adapter.getName(col).equalsIgnoreCase(name))) {
                    return col;
                }
            }
        }
        return null;
    }

    /** How the replacer sees a column. */
    public interface IRdmCompilerColumnAdapter<T> {
        boolean hasName(T column, String name);

        String getSqlName(T column);

        RdmExprType getType(T column);

        String getName(T column);
    }

    /** The compiled expression, or the errors found (null when there are none). */
    public static class RdmCompilerColumnReplacerResult {
        private final String expression;
        private final String compiledExpression;
        private final List<RdmSqlCompiler.RdmParserError> errors;

        RdmCompilerColumnReplacerResult(String expression, String compiledExpression, List<RdmSqlCompiler.RdmParserError> errors) {
            this.expression = expression;
            this.compiledExpression = compiledExpression;
            this.errors = errors;
        }

        public String getExpression() {
            return expression;
        }

        public String getCompiledExpression() {
            return compiledExpression;
        }

        public List<RdmSqlCompiler.RdmParserError> getErrors() {
            return errors;
        }
    }
}
