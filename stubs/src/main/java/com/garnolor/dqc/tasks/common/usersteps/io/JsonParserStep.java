// Stand-in for the host's JSON parser step (kind "jsonParser", attribute column: the input column holding a JSON
// document as text): each <column name="" type="" path=""/> is set from the value at the JSON pointer path of the
// document (e.g. /data/payload/Name, /ids/0), text or number, null when the path is missing. New columns are
// appended to the input columns, an existing one keeps its place. A text that is not JSON fails the run.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonParserStep extends SimpleStepConfig {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String column;
    private final List<String[]> paths = new ArrayList<>();

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        column = element.required("column");
        for (PlanElement c : element.children("column")) {
            PlanElement.type(c.attr("type", "STRING"));
            paths.add(new String[] {c.required("name"), c.attr("type", "STRING"), c.required("path")});
        }
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) throws InvalidConfigException {
        if (inputFormat == null || inputFormat.getColumnByName(column) == null) {
            throw new InvalidConfigException("Step '" + getId() + "': no input column '" + column + "'");
        }
        return appendColumns(inputFormat, paths);
    }

    @Override
    public IRuntimeStep createRuntime(final IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        final IRecordFormat outFmt = outputFormats.get("out");
        final IRecordFormat.IOneWayRecordConverter conv = inputFormat.createConverter(outFmt);
        final int textPos = inputFormat.getColumnPosition(column);
        final int[] positions = new int[paths.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = outFmt.getColumnPosition(paths.get(i)[0]);
        }
        return (in, outs, ctx) -> {
            QueueBatcher out = new QueueBatcher(outs.get("out"), 100);
            IRecord[] batch;
            while ((batch = in.getBatch()) != null) {
                for (IRecord rec : batch) {
                    Object text = rec.internalGet(textPos);
                    JsonNode doc = MAPPER.readTree(text == null ? "null" : text.toString());
                    IRecord o = conv.convert(rec);
                    for (int i = 0; i < positions.length; i++) {
                        JsonNode v = doc.at(paths.get(i)[2]);
                        Object value = v.isMissingNode() || v.isNull() ? null : v.isNumber() ? v.numberValue() : v.asText();
                        o.internalSet(positions[i], PlanValues.convert(outFmt.getColumns()[positions[i]].getType().getDataType(), value));
                    }
                    out.addRecord(o);
                }
            }
            out.flush();
        };
    }
}
