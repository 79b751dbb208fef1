package com.garnolor.nme.util.templates;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a template string replacing variable expressions in the form of ${param_name} with values provided separately during the evaluation.
 * The instance of this class is immutable and can be used repeatedly from multiple threads.
 */
public class TemplateEvaluator {
    /**
     * Constant text and replacements in template order; the array is built once and never
     * modified, which allows concurrent use of one instance.
     */
    private final Entry[] elements;

    /**
     * Template content parser
     * @param template content with NME parameters embedded
     * @throws NmeConfigException if the content syntax is wrong
     */
    public TemplateEvaluator(final String template, final INmeConfigContext ctx) throws NmeConfigException {
        this(template, ctx, true);
    }

    /**
     * Template content parser
     * @param template content with NME parameters embedded
     * @param ctx configuration context in which the template is used
     * @param strictArguments true if missing argument should raise an error, false if an empty string is an option too
     * @throws NmeConfigException if the content syntax is wrong
     */
    public TemplateEvaluator(final String template, final INmeConfigContext ctx, final boolean strictArguments) throws NmeConfigException {
        final List<Entry> parts = new ArrayList<>();

        // parse the template for the variable expressions entries
        int pos = 0;
        while (true) {
            // find next variable expression
            final int start = template.indexOf("${", pos);
            // Text after the last expression, or the whole template if it has none, is added after
            // the loop.
            if (start < 0) break; // done, no more variables

            // The first '}' after "${" closes the expression, so names and defaults cannot contain
            // '}' and expressions do not nest; "${a|x}y}" gives default "x" followed by the text
            // "y}".
            final int end = template.indexOf('}', start + 2);
            if (end < 0)
                throw new NmeConfigException(ctx, "'" + template + "' is not a valid variable expression");

            // add constant text preceding the expression if present
            if (start > pos) {
                parts.add(new ConstText(template.substring(pos, start)));
            }
            // add an entry referencing the variable
            String key = template.substring(start + 2, end);
            if (key.length() == 0) {
                // An empty name, "${}", is emitted as the literal "${" and the closing brace is
                // dropped, so "a${}b" evaluates to "a${b".
                parts.add(new ConstText("${"));
            } else {
                // check the variable for a default value
                final String defaultVal;
                // Only the first '|' splits name from default, so "${a|b|c}" looks up "a" with
                // default "b|c"; "${a|}" has an empty default, which counts as present even under
                // strict arguments.
                int sepPos = key.indexOf('|');
                if (sepPos >= 0) {
                    defaultVal = key.substring(sepPos + 1);
                    key = key.substring(0, sepPos);
                } else {
                    defaultVal = null;
                }
                parts.add(new Replacement(key, defaultVal, strictArguments));
            }

            // update the current position
            pos = end + 1;
        }
        // add the remaining piece (if there is any)
        if (pos < template.length())
            parts.add(new ConstText(template.substring(pos)));
        // store the list
        this.elements = parts.toArray(new Entry[parts.size()]);
    }

    /**
     * Evaluate the template with the provided values
     * @param values variable values
     * @return evaluated resulting string with all variable references replaced by the values
     * @throws NmeExecutionException if some of the variables is not defined
     */
    public String evaluate(final Map<String, ? extends Object> values) throws NmeExecutionException {
        // An empty map is accepted; only replacements without defaults can then fail in strict
        // mode.
        AssertUtil.assertNotNull(values, "Parameter 'values' was not specified.");
        final StringBuilder sb = new StringBuilder();
        for (Entry elem : this.elements)
            elem.append(sb, values);
        return sb.toString();
    }

    /**
     * Check if the template contains any variables = it is constant
     * @return true, if the template contains only constant content
     */
    public boolean isConstant() {
        for (Entry ent : this.elements) {
            // Any replacement, even one that has a default, makes the template non-constant.
            if (!(ent instanceof ConstText)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Instance of this interface represents one particular part of the content between variable references
     */
    private interface Entry {
        /**
         * Append the entry content with the variables replaced by the actual values
         *
         * @param result string builder into which the entry should append its resulting content
         * @param values values of the variables to use in the evaluation
         * @throws NmeExecutionException if the variables are not defined in the provided values
         */
        void append(StringBuilder result, Map<String, ? extends Object> values) throws NmeExecutionException;
    }

    /**
     * Constant element in the parsed template
     */
    private static class ConstText implements Entry {
        private final String text;

        public ConstText(String text) {
            this.text = text;
        }

        @Override
        public void append(StringBuilder result, Map<String, ? extends Object> values) {
            result.append(text);
        }
    }

    /**
     * An element to reference a variable from the template
     */
    private static class Replacement implements Entry {
        private final String name;
        private final String defaultVal;
        private final boolean strictArg;

        public Replacement(String name, String defaultVal, boolean strictArg) {
            this.name = name;
            this.defaultVal = defaultVal;
            this.strictArg = strictArg;
        }

        @Override
        public void append(StringBuilder result, Map<String, ? extends Object> values) throws NmeExecutionException {
            Object value = values.get(name);
            // A key mapped to null is treated the same as a missing key.
            if (value == null) {
                if (defaultVal != null) {
                    value = defaultVal;
                } else {
                    // The strict check applies only when no default was given; a default always
                    // wins over raising an error.
                    if (strictArg) {
                        throw new NmeExecutionException("Required parameter \"{0}\" was not specified", new Object[]{name});
                    } else {
                        value = "";
                    }
                }
            }
            // Non-string values are rendered with toString(), so formatting depends on the value's
            // own type.
            result.append(value.toString());
        }
    }
}
