/*
 * Builds, at configuration time, the set of instance columns chosen by selection rules. Each rule
 * gives comma-separated entity patterns and column patterns, where '*' is a wildcard. The
 * constructor hands every rule to addRule, which resolves entities with locateEnts and matches
 * columns in them with addEntityRule. It logs a warning for each entity or column pattern that
 * matched nothing and adds the matches to one shared set, which isSelected queries. Rules only
 * ever add columns; no rule removes one.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.beans.NmeSelectedColumnBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NmeColumnSelector {
    public static final String IGNORED = "ignored";
    public static final String PRESERVED = "preserved";
    private Set<INmeInstanceColumn> selectedColumns = new HashSet<>();

    /**
     * Rules are applied in array order, but since each only adds to the set, the order does not
     * change the result; a null rules array fails at rules.length.
     */
    public NmeColumnSelector(NmeSelectedColumnBean[] rules, INmeInstanceModel instanceModel, INmeConfigContext ctx, String selectionName) throws NmeConfigException {
        NmeSelectedColumnBean[] ruleArray = rules;
        int ruleCount = rules.length;

        for(int i = 0; i < ruleCount; ++i) {
            NmeSelectedColumnBean rule = ruleArray[i];
            this.addRule(rule, instanceModel, ctx, selectionName);
        }

    }

    /**
     * True only for columns added by some rule; with an empty rules array nothing is selected.
     */
    public boolean isSelected(INmeInstanceColumn column) {
        return this.selectedColumns.contains(column);
    }

    /**
     * Every entity pattern is resolved against the model, and every column pattern is tried in
     * each resolved entity. For example, names "a, b*" with entities "X, Y*" tries both column
     * patterns in entity X and in every entity whose name fits "Y*".
     */
    private void addRule(NmeSelectedColumnBean rule, INmeInstanceModel model, INmeConfigContext ctx, String selectionName) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(rule.getNames(), "\"names\" attribute missing on " + selectionName + " column definition", ctx);
        NmeConfigUtil.assertNotNull(rule.getEntities(), "\"entities\" attribute missing on " + selectionName + " column definition", ctx);
        // ColumnEx keeps the column together with the rule text that matched it, so the same
        // column can be recorded once for each rule that matched it.
        Set<ColumnEx> matches = new HashSet<>();
        Iterator<String> entityIterator = Arrays.asList(StringUtil.split(rule.getEntities(), ',')).iterator();

        while(entityIterator.hasNext()) {
            String entity = entityIterator.next();
            entity = entity.trim();
            Set<ColumnEx> cols = this.addEntityRule(entity, rule.getNames(), model, ctx);
            // An empty result covers both an entity pattern that found no entity and entities in
            // which no column pattern matched.
            if (cols.isEmpty()) {
                ctx.getLogger().warn(MessageFormat.format("Entity predicate ''{0}'' in {1} column filter ''{2}''@''{3}'' did not match anything.", entity, selectionName, rule.getNames(), rule.getEntities()));
            } else {
                matches.addAll(cols);
            }
        }

        // Column rules that matched at least one column in some entity
        Set<String> usedColumnRules = new HashSet<>(matches.stream().map((item) -> {
            return item.columnRule;
        }).collect(Collectors.toList()));
        // Column patterns are split and trimmed the same way as in addEntityRule, so the texts
        // compared here equal the rule strings stored in ColumnEx.
        Iterator<String> columnRuleIterator = Arrays.asList(StringUtil.split(rule.getNames(), ',')).iterator();

        while(columnRuleIterator.hasNext()) {
            String colRule = columnRuleIterator.next();
            colRule = colRule.trim();
            // Warns about each column pattern that matched in none of the resolved entities.
            if (!usedColumnRules.contains(colRule)) {
                ctx.getLogger().warn(MessageFormat.format("Entity predicate ''{0}'' in {1} column filter ''{2}''@''{3}'' did not match anything.", colRule, selectionName, rule.getNames(), rule.getEntities()));
            }
        }

        // Only the columns are kept; the rule texts were needed just for the warnings above.
        this.selectedColumns.addAll(matches.stream().map((item) -> {
            return item.col;
        }).collect(Collectors.toList()));
    }

    /**
     * Returns an empty set as soon as no entity matches. Otherwise it returns every column matched
     * by any comma-separated pattern in any located entity. The outer loop runs once, because the
     * inner loop uses up all patterns and then the method returns.
     */
    private Set<ColumnEx> addEntityRule(String entityRule, String names, INmeInstanceModel model, INmeConfigContext ctx) {
        List<INmeInstanceEntity> ents = this.locateEnts(entityRule, model);
        if (ents.isEmpty()) {
            return Collections.emptySet();
        } else {
            Set<ColumnEx> ret = new HashSet<>();
            Iterator<String> columnRuleIterator = Arrays.asList(StringUtil.split(names, ',')).iterator();

            while(true) {
                while(columnRuleIterator.hasNext()) {
                    String colRule = columnRuleIterator.next();
                    colRule = colRule.trim();
                    Iterator<INmeInstanceEntity> entityIterator;
                    INmeInstanceColumn column;
                    // A pattern containing '*' is matched as a full, case-insensitive regular
                    // expression against every column name. Without '*', a single lookup by name
                    // is made in each entity.
                    if (colRule.indexOf('*') >= 0) {
                        Pattern pattern = this.compilePattern(colRule);
                        entityIterator = ents.iterator();

                        while(entityIterator.hasNext()) {
                            INmeInstanceEntity entity = entityIterator.next();
                            Iterator<? extends INmeInstanceColumn> columnIterator = entity.getColumns().iterator();

                            while(columnIterator.hasNext()) {
                                INmeInstanceColumn candidate = columnIterator.next();
                                if (pattern.matcher(candidate.getName()).matches()) {
                                    ret.add(new ColumnEx(candidate, colRule));
                                }
                            }
                        }
                    } else {
                        entityIterator = ents.iterator();

                        while(entityIterator.hasNext()) {
                            INmeInstanceEntity entity = entityIterator.next();
                            column = entity.getColumnByName(colRule);
                            if (column != null) {
                                ret.add(new ColumnEx(column, colRule));
                            }
                        }
                    }
                }

                return ret;
            }
        }
    }

    /**
     * With '*', every entity name in the model is tested against the compiled pattern; without it,
     * one lookup by name yields zero or one entity.
     */
    private List<INmeInstanceEntity> locateEnts(String entityRule, INmeInstanceModel model) {
        List<INmeInstanceEntity> ret = new ArrayList<>();
        if (entityRule.indexOf('*') >= 0) {
            Pattern pattern = this.compilePattern(entityRule);
            Iterator<? extends INmeInstanceEntity> entityIterator = model.getEntities().iterator();

            while(entityIterator.hasNext()) {
                INmeInstanceEntity entity = entityIterator.next();
                if (pattern.matcher(entity.getName()).matches()) {
                    ret.add(entity);
                }
            }
        } else {
            INmeInstanceEntity entity = model.getEntity(entityRule);
            if (entity != null) {
                ret.add(entity);
            }
        }

        return ret;
    }

    // Turns a rule with '*' wildcards into a case-insensitive regular expression
    private Pattern compilePattern(String rule) {
        StringBuilder sb = new StringBuilder();
        int position = 0;

        while(true) {
            // Each literal piece between stars is quoted, so characters like '.' or '(' match only
            // themselves. For example, "cust_*_id" becomes \Qcust_\E.*\Q_id\E, which matches
            // "cust_main_id" and also "CUST__ID". A lone "*" becomes ".*" and matches every name.
            int starIndex = rule.indexOf(42, position);
            if (starIndex < 0) {
                if (position != rule.length()) {
                    sb.append(Pattern.quote(rule.substring(position)));
                }

                // 66 is CASE_INSENSITIVE together with UNICODE_CASE; the callers use matches(), so
                // the whole name must fit the pattern, not just part of it.
                return Pattern.compile(sb.toString(), 66);
            }

            if (starIndex != position) {
                sb.append(Pattern.quote(rule.substring(position, starIndex)));
            }

            sb.append(".*");
            position = starIndex + 1;
        }
    }

    /**
     * hashCode uses only the column, while equals also compares the rule text. The same column
     * matched by two rules therefore stays as two entries, which lets addRule tell which rules
     * matched something.
     */
    private static class ColumnEx {
        public final INmeInstanceColumn col;
        public final String columnRule;

        public ColumnEx(INmeInstanceColumn col, String columnRule) {
            this.col = col;
            this.columnRule = columnRule;
        }

        public int hashCode() {
            return this.col.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ColumnEx)) {
                return false;
            } else {
                ColumnEx other = (ColumnEx)obj;
                return other.col == this.col && other.columnRule.equals(this.columnRule);
            }
        }
    }
}
