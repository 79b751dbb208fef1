/*
 * Joins the distinct, non-null string forms of the values into one STRING result, kept in natural
 * order by a TreeSet and capped at maxLength characters. The accumulator tracks the length of the
 * joined text as values arrive and trims the largest entries only while the text would stay over
 * the limit. getResult makes the final cut and then joins. validate requires a STRING target and a
 * maxLength that has been set.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;

public class ConcatenateDistinct implements INmeValueAggregationConfig {

    private String separator = ", ";
    /**
     * -1 marks an unset limit, which validate rejects because it requires a value of zero or more.
     */
    private int maxLength = -1;

    @Override
    public INmeValueAccumulator createAcumulator() {
        return new ConcatenateDistinctAccumulator(maxLength, separator);
    }

    @Override
    public void validate(INmeColumnBase source, INmeColumnBase target, INmeConfigContext ctx) throws NmeConfigException {
        if (target.getType() != EntityColumnType.STRING) {
            throw new NmeConfigException(ctx, MessageFormat.format("Column type of {0} ({1}) is not compatible with the Concatenate result (STRING)", target.getName(), target.getType()));
        }
        NmeConfigUtil.assertTrue(maxLength >= 0, "MaxLength attribute is missing on Concatenate operation", ctx);
    }

    private static class ConcatenateDistinctAccumulator implements INmeValueAccumulator {

        private final int maxLen;
        private final String separator;
        private final int separatorLen;

        // values are always sorted alphabetically, so the cut always drops the last ones
        private final SortedSet<String> values = new TreeSet<>();
        /**
         * Length of the joined text: the lengths of all values plus separatorLen times (size - 1).
         */
        private int currentLen;

        public ConcatenateDistinctAccumulator(int maxLength, String separator) {
            this.maxLen = maxLength;
            this.separator = separator;
            this.separatorLen = separator.length();
        }

        @Override
        public void accumulate(Object value) {
            // Any value is converted through the STRING column type, so duplicates are judged on
            // the converted text.
            String str = (String) EntityColumnType.STRING.fromObject(value);
            if (str == null) {
                // nulls are omitted
                return;
            }
            if (values.contains(str)) {
                return;
            }
            values.add(str);
            currentLen += str.length();
            // The second and each later value adds one separator to the joined length.
            if (values.size() >= 2) {
                currentLen += separatorLen;
            }
            // cut incrementally when exceeds maxLen
            while (currentLen > maxLen && values.size() >= 2) {
                String last = values.last();
                int newLen = currentLen - separatorLen - last.length();
                if (newLen > maxLen) {
                    values.remove(last);
                    currentLen = newLen;
                } else {
                    // cutting further would drop below the limit
                    break;
                }
            }
        }

        @Override
        public Object getResult() {
            // this must ensure that if list goes above the limit, remaining elements are cut
            while (currentLen > maxLen) {
                AssertUtil.assertTrue(!values.isEmpty(), "calculation problem: empty set with nonzero size");

                String last = values.last();
                values.remove(last);
                currentLen -= last.length();
                // The separator in front of a removed value exists only if other values remain.
                if (!values.isEmpty()) {
                    currentLen -= separatorLen;
                }
            }
            if (values.isEmpty()) {
                return null;
            }
            String ret = StringUtil.join(values.toArray(new String[values.size()]), separator);
            // An empty join, for example a set holding only the empty string, is reported as null.
            if (ret.length() == 0) {
                return null;
            }
            return ret;
        }

        @Override
        public void reset() {
            values.clear();
            currentLen = 0;
        }

        @Override
        public void dispose() {
            reset();
        }
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
