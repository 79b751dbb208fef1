// Stand-in for the host's GeneralExpressionCompiler: compiles expressions with commons-jexl3. The syntax is JEXL's
// (== != < <= > >=, && || !, and or not, + - * / %, a ? b : c, a ?: b, 'text', size(x), empty(x), method calls on
// values such as name.toUpperCase()), without assignments, loops or lambdas. The columns of the compiler's sources are
// the variables: "source.column" for a named source, the bare column name for the source without a name. The result
// type is the one asked for, or else the one inferred from the expression tree (STRING when it cannot be told), and
// the value is converted to that type's class (STRING String, INTEGER Integer, LONG BigInteger, FLOAT BigDecimal,
// BOOLEAN Boolean, DATETIME and DAY Date).
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.parser.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Compiler of expressions over the records of a fixed list of sources.
 */
public class GeneralExpressionCompiler implements IGeneralExpressionCompiler {

    /** Prefix of the JEXL variables the column references are rewritten to. */
    private static final String VAR_PREFIX = "$c";

    private static final JexlFeatures FEATURES = new JexlFeatures().sideEffect(false).sideEffectGlobal(false)
            .loops(false).lambda(false).newInstance(false).script(false);

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).features(FEATURES).create();

    private final IObjectSource[] sources;

    private GeneralExpressionCompiler(IObjectSource[] sources) {
        this.sources = sources;
    }

    /**
     * Creates a compiler over the sources of the provider.
     */
    public static IGeneralExpressionCompiler createCompiler(IObjectSourceProvider provider) {
        return new GeneralExpressionCompiler(provider.getSources());
    }

    @Override
    public IGeneralExpression compileWithException(String expression) throws ExpressionConfigException {
        return compile(expression, null);
    }

    @Override
    public IGeneralExpression compileWithException(String expression, DataTypeEnum resultType) throws ExpressionConfigException {
        return compile(expression, resultType);
    }

    private IGeneralExpression compile(String text, DataTypeEnum expected) throws ExpressionConfigException {
        if (text == null || text.trim().isEmpty()) {
            throw new ExpressionConfigException(ExpressionMessages.SYNTAX_ERROR, text, "empty expression");
        }
        List<ColumnValue> columns = new ArrayList<>();
        String rewritten = rewrite(text, columns);
        JexlScript script;
        ASTJexlScript tree;
        try {
            script = ENGINE.createScript(rewritten);
            tree = new Parser(rewritten).parse(new JexlInfo("expression", 1, 1), FEATURES, rewritten, null);
        } catch (JexlException e) {
            throw new ExpressionConfigException(ExpressionMessages.SYNTAX_ERROR, text, e.getMessage());
        }
        for (List<String> var : script.getVariables()) {
            if (!var.get(0).startsWith(VAR_PREFIX)) {
                throw new ExpressionConfigException(ExpressionMessages.UNKNOWN_IDENTIFIER, var.get(0), text);
            }
        }
        DataTypeEnum inferred = infer(tree, columns);
        if (expected != null && inferred != null && !convertible(inferred, expected)) {
            throw new ExpressionConfigException(ExpressionMessages.TYPE_MISMATCH, text, inferred, expected);
        }
        DataTypeEnum type = expected != null ? expected : (inferred != null ? inferred : DataTypeEnum.STRING);
        return new CompiledExpression(text, script, columns.toArray(new ColumnValue[0]), RuntimeDataType.valueOf(type));
    }

    /**
     * Replaces the column references of the text (outside string literals, not after a dot, not before a parenthesis)
     * by the variables {@code $c0, $c1, ...}, one per distinct column, collected in {@code columns}.
     */
    private String rewrite(String text, List<ColumnValue> columns) throws ExpressionConfigException {
        StringBuilder out = new StringBuilder();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int j = i + 1;
                while (j < n && text.charAt(j) != c) {
                    j += text.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                out.append(text, i, j);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j))
                        || (text.charAt(j) == '.' && j + 1 < n && Character.isDigit(text.charAt(j + 1))))) {
                    j++;
                }
                out.append(text, i, j);
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = identifierEnd(text, i);
                String ident = text.substring(i, j);
                int next = skipSpaces(text, j);
                char nextChar = next < n ? text.charAt(next) : 0;
                if (lastNonSpace(out) == '.' || nextChar == '(') {
                    out.append(ident);
                    i = j;
                    continue;
                }
                if (ident.startsWith(VAR_PREFIX)) {
                    throw new ExpressionConfigException(ExpressionMessages.UNKNOWN_IDENTIFIER, ident, text);
                }
                int src = namedSource(ident);
                if (src >= 0 && nextChar == '.') {
                    int colStart = skipSpaces(text, next + 1);
                    int colEnd = identifierEnd(text, colStart);
                    out.append(variable(src, text.substring(colStart, colEnd), text, columns));
                    i = colEnd;
                    continue;
                }
                int bare = namedSource(null);
                if (bare >= 0 && sources[bare].getRecordFormat().getColumnByName(ident) != null) {
                    out.append(variable(bare, ident, text, columns));
                } else {
                    out.append(ident);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private String variable(int src, String column, String text, List<ColumnValue> columns) throws ExpressionConfigException {
        ObjectAttributeInfo info = sources[src].getRecordFormat().getColumnByName(column);
        if (info == null) {
            throw new ExpressionConfigException(ExpressionMessages.UNKNOWN_COLUMN, column,
                    sources[src].getSourceIdentificationName(), text);
        }
        for (int k = 0; k < columns.size(); k++) {
            ColumnValue cv = columns.get(k);
            if (cv.getDataSource() == sources[src] && cv.getColumnName().equals(info.getName())) {
                return VAR_PREFIX + k;
            }
        }
        columns.add(new ColumnValue(sources[src], src, info.getName(), info.getType()));
        return VAR_PREFIX + (columns.size() - 1);
    }

    /** Index of the source of the given name (null: the source without a name), -1 if there is none. */
    private int namedSource(String name) {
        for (int i = 0; i < sources.length; i++) {
            String srcName = sources[i].getSourceIdentificationName();
            if (name == null ? srcName == null : name.equals(srcName)) {
                return i;
            }
        }
        return -1;
    }

    private static int identifierEnd(String text, int from) {
        int j = from;
        while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '$')) {
            j++;
        }
        return j;
    }

    private static int skipSpaces(String text, int from) {
        int j = from;
        while (j < text.length() && Character.isWhitespace(text.charAt(j))) {
            j++;
        }
        return j;
    }

    private static char lastNonSpace(StringBuilder sb) {
        for (int k = sb.length() - 1; k >= 0; k--) {
            if (!Character.isWhitespace(sb.charAt(k))) {
                return sb.charAt(k);
            }
        }
        return 0;
    }

    /**
     * Type of the value of a node of the JEXL tree, null when it cannot be told.
     */
    private static DataTypeEnum infer(JexlNode node, List<ColumnValue> columns) {
        int count = node.jjtGetNumChildren();
        if (node instanceof ASTEQNode || node instanceof ASTNENode || node instanceof ASTLTNode || node instanceof ASTLENode
                || node instanceof ASTGTNode || node instanceof ASTGENode || node instanceof ASTAndNode || node instanceof ASTOrNode
                || node instanceof ASTNotNode || node instanceof ASTERNode || node instanceof ASTNRNode || node instanceof ASTSWNode
                || node instanceof ASTNSWNode || node instanceof ASTEWNode || node instanceof ASTNEWNode || node instanceof ASTTrueNode
                || node instanceof ASTFalseNode || node instanceof ASTEmptyFunction) {
            return DataTypeEnum.BOOLEAN;
        } else if (node instanceof ASTStringLiteral || node instanceof ASTJxltLiteral) {
            return DataTypeEnum.STRING;
        } else if (node instanceof ASTSizeFunction) {
            return DataTypeEnum.INTEGER;
        } else if (node instanceof ASTNumberLiteral) {
            Class<?> cls = ((ASTNumberLiteral) node).getLiteralClass();
            if (cls == Integer.class || cls == Short.class || cls == Byte.class) {
                return DataTypeEnum.INTEGER;
            }
            return (cls == Long.class || cls == BigInteger.class) ? DataTypeEnum.LONG : DataTypeEnum.FLOAT;
        } else if (node instanceof ASTIdentifier) {
            String name = ((ASTIdentifier) node).getName();
            return name.startsWith(VAR_PREFIX) ? columns.get(Integer.parseInt(name.substring(VAR_PREFIX.length()))).getType().toEnum() : null;
        } else if (node instanceof ASTAddNode) {
            DataTypeEnum left = infer(node.jjtGetChild(0), columns);
            DataTypeEnum right = infer(node.jjtGetChild(1), columns);
            return (left == DataTypeEnum.STRING || right == DataTypeEnum.STRING) ? DataTypeEnum.STRING : widen(left, right);
        } else if (node instanceof ASTSubNode || node instanceof ASTMulNode || node instanceof ASTDivNode || node instanceof ASTModNode) {
            return widen(infer(node.jjtGetChild(0), columns), infer(node.jjtGetChild(1), columns));
        } else if (node instanceof ASTUnaryMinusNode || node instanceof ASTUnaryPlusNode) {
            return widen(infer(node.jjtGetChild(0), columns), DataTypeEnum.INTEGER);
        } else if (node instanceof ASTTernaryNode || node instanceof ASTNullpNode) {
            int first = (node instanceof ASTTernaryNode && count == 3) ? 1 : 0;
            DataTypeEnum type = infer(node.jjtGetChild(first), columns);
            return type != null ? type : infer(node.jjtGetChild(first + 1), columns);
        } else if ((node instanceof ASTJexlScript || node instanceof ASTReferenceExpression || node instanceof ASTReference) && count == 1) {
            return infer(node.jjtGetChild(0), columns);
        }
        return null;
    }

    private static DataTypeEnum widen(DataTypeEnum a, DataTypeEnum b) {
        if (!isNumeric(a) || !isNumeric(b)) {
            return null;
        }
        if (a == DataTypeEnum.FLOAT || b == DataTypeEnum.FLOAT) {
            return DataTypeEnum.FLOAT;
        }
        return (a == DataTypeEnum.LONG || b == DataTypeEnum.LONG) ? DataTypeEnum.LONG : DataTypeEnum.INTEGER;
    }

    private static boolean isNumeric(DataTypeEnum type) {
        return type == DataTypeEnum.INTEGER || type == DataTypeEnum.LONG || type == DataTypeEnum.FLOAT;
    }

    private static boolean isDate(DataTypeEnum type) {
        return type == DataTypeEnum.DATETIME || type == DataTypeEnum.DAY;
    }

    private static boolean convertible(DataTypeEnum from, DataTypeEnum to) {
        return from == to || to == DataTypeEnum.STRING || (isNumeric(from) && isNumeric(to)) || (isDate(from) && isDate(to));
    }

    /**
     * Converts a value of an expression to the class of its type.
     */
    private static Object convert(Object v, DataTypeEnum type, String text) {
        if (v == null) {
            return null;
        }
        switch (type) {
        case STRING:
            return (v instanceof BigDecimal) ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        case BOOLEAN:
            if (v instanceof Boolean) {
                return v;
            }
            break;
        case INTEGER:
            if (v instanceof Number) {
                return ((Number) v).intValue();
            } else if (v instanceof String) {
                return Integer.valueOf(((String) v).trim());
            }
            break;
        case LONG:
            if (v instanceof BigInteger) {
                return v;
            } else if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toBigInteger();
            } else if (v instanceof Number) {
                return BigInteger.valueOf(((Number) v).longValue());
            } else if (v instanceof String) {
                return new BigInteger(((String) v).trim());
            }
            break;
        case FLOAT:
            if (v instanceof BigDecimal) {
                return v;
            } else if (v instanceof BigInteger) {
                return new BigDecimal((BigInteger) v);
            } else if (v instanceof Double || v instanceof Float) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            } else if (v instanceof Number) {
                return BigDecimal.valueOf(((Number) v).longValue());
            } else if (v instanceof String) {
                return new BigDecimal(((String) v).trim());
            }
            break;
        case DATETIME:
        case DAY:
            if (v instanceof Date) {
                return v;
            }
            break;
        default:
            break;
        }
        throw new IllegalStateException("Expression '" + text + "' yielded " + v + " (" + v.getClass().getName()
                + "), which is not of type " + type);
    }

    /**
     * An expression compiled to a JEXL script over the variables of its column references.
     */
    private static final class CompiledExpression implements IGeneralExpression {

        private final String text;
        private final JexlScript script;
        private final ColumnValue[] columns;
        private final RuntimeDataType type;

        CompiledExpression(String text, JexlScript script, ColumnValue[] columns, RuntimeDataType type) {
            this.text = text;
            this.script = script;
            this.columns = columns;
            this.type = type;
        }

        @Override
        public RuntimeDataType getType() {
            return type;
        }

        @Override
        public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx) {
            return (data, evalCtx) -> {
                Object value;
                try {
                    value = script.execute(new RecordContext(columns, data));
                } catch (JexlException e) {
                    throw new IllegalStateException("Evaluation of expression '" + text + "' failed: " + e.getMessage(), e);
                }
                return convert(value, type.toEnum(), text);
            };
        }

        @Override
        public void acceptVisitor(IExpressionTreeVisitor visitor) {
            visitor.visitPreorder(this);
            for (ColumnValue column : columns) {
                column.acceptVisitor(visitor);
            }
            visitor.visitPostorder(this);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * JEXL variables of one evaluation: {@code $cN} is the value of the N-th column reference; read-only.
     */
    private static final class RecordContext implements JexlContext {

        private final ColumnValue[] columns;
        private final IObject[] data;

        RecordContext(ColumnValue[] columns, IObject[] data) {
            this.columns = columns;
            this.data = data;
        }

        @Override
        public Object get(String name) {
            return has(name) ? columns[Integer.parseInt(name.substring(VAR_PREFIX.length()))].getValue(data) : null;
        }

        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException("Expressions cannot set variables");
        }

        @Override
        public boolean has(String name) {
            return name.startsWith(VAR_PREFIX);
        }
    }
}
