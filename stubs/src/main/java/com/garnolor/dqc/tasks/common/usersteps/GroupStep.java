// Stand-in for the host's grouping step (kind "group", attribute by="col1,col2"): one output record per group
// of input records with equal values of the "by" columns (groups in order of first appearance). The output
// holds the "by" columns and one column per <value column="" from="" function="" type=""/>: function first
// (first non-null value, the default), last, min, max, count (LONG, non-null values) or concat (distinct
// non-null values as text joined by the separator attribute, "; " by default). The type defaults to the
// input column's, STRING for concat. With each="true" every input record is sent on instead, its input
// columns followed by its group's value columns.
package com.garnolor.dqc.tasks.common.usersteps;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupStep extends SimpleStepConfig {

    private final List<String> by = new ArrayList<>();
    private final List<String[]> values = new ArrayList<>();
    private boolean each;

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        each = Boolean.parseBoolean(element.attr("each", "false"));
        for (String c : element.required("by").split(",")) {
            by.add(c.trim());
        }
        for (PlanElement v : element.children("value")) {
            String function = v.attr("function", "first");
            if (!Arrays.asList("first", "last", "min", "max", "count", "concat").contains(function)) {
                throw new InvalidConfigException("Step '" + getId() + "': unknown function '" + function + "'");
            }
            values.add(new String[] {v.required("column"), v.required("from"), function, v.attr("type"), v.attr("separator", "; ")});
        }
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat in) throws InvalidConfigException {
        StandardRecordFormat fmt = new StandardRecordFormat();
        for (ColumnInfo c : each && in != null ? in.getColumns() : new ColumnInfo[0]) {
            fmt.addColumn(c);
        }
        for (String c : each ? new ArrayList<String>() : by) {
            fmt.addColumn(column(in, c, c, null));
        }
        for (String[] v : values) {
            String type = v[3] != null ? v[3] : "count".equals(v[2]) ? "LONG" : "concat".equals(v[2]) ? "STRING" : null;
            fmt.addColumn(column(in, v[1], v[0], type));
        }
        fmt.lock();
        return Collections.<String, IRecordFormat>singletonMap("out", fmt);
    }

    private ColumnInfo column(IRecordFormat in, String from, String name, String type) throws InvalidConfigException {
        ColumnInfo src = in == null ? null : in.getColumnByName(from);
        if (src == null) {
            throw new InvalidConfigException("Step '" + getId() + "': no input column '" + from + "'");
        }
        return new ColumnInfo(type == null ? src.getType() : PlanElement.type(type), name, AccessMode.RW);
    }

    @Override
    public IRuntimeStep createRuntime(final IRecordFormat in, final Map<String, IRecordFormat> outs) {
        return (inQueue, outQueues, ctx) -> {
            final IRecordFormat out = outs.get("out");
            Map<List<Object>, List<IRecord>> groups = new LinkedHashMap<>();
            IRecord[] batch;
            while ((batch = inQueue.getBatch()) != null) {
                for (IRecord r : batch) {
                    List<Object> key = new ArrayList<>();
                    for (String c : by) {
                        key.add(r.internalGet(in.getColumnPosition(c)));
                    }
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
                }
            }
            QueueBatcher batcher = new QueueBatcher(outQueues.get("out"), 100);
            ColumnInfo[] cols = out.getColumns();
            int first = cols.length - values.size();
            IRecordFormat.IOneWayRecordConverter conv = in.createConverter(out);
            for (Map.Entry<List<Object>, List<IRecord>> g : groups.entrySet()) {
                Object[] agg = new Object[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    DataTypeEnum type = cols[first + i].getType().getDataType();
                    agg[i] = PlanValues.convert(type, aggregate(values.get(i), in.getColumnPosition(values.get(i)[1]), g.getValue()));
                }
                for (IRecord r : each ? g.getValue() : g.getValue().subList(0, 1)) {
                    IRecord o = each ? conv.convert(r) : out.createNewRecord();
                    o.setRecordId(r.getRecordId());
                    for (int i = 0; !each && i < by.size(); i++) {
                        o.internalSet(i, g.getKey().get(i));
                    }
                    for (int i = 0; i < agg.length; i++) {
                        o.internalSet(first + i, agg[i]);
                    }
                    batcher.addRecord(o);
                }
            }
            batcher.flush();
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String[] v, int pos, List<IRecord> records) {
        Object ret = null;
        long count = 0;
        Set<String> texts = new LinkedHashSet<>();
        for (IRecord r : records) {
            Object x = r.internalGet(pos);
            if (x == null) {
                continue;
            }
            count++;
            texts.add(x.toString());
            if (ret == null || "last".equals(v[2])
                    || ("min".equals(v[2]) && ((Comparable) x).compareTo(ret) < 0)
                    || ("max".equals(v[2]) && ((Comparable) x).compareTo(ret) > 0)) {
                ret = x;
            }
        }
        if ("count".equals(v[2])) {
            return count;
        }
        return "concat".equals(v[2]) ? (texts.isEmpty() ? null : String.join(v[4], texts)) : ret;
    }
}
