// Stand-in for the host's file reader step (kind "csvReader"): reads a CSV file (UTF-8, a header line, fields
// split by the separator, "quoted" fields with "" for a quote) into records of the declared columns, found by
// header name; without declared columns every header column is a STRING column.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CsvReaderStep extends SimpleStepConfig {

    private File file;
    private char separator;
    private StandardRecordFormat format;

    @Override
    public boolean hasInput() {
        return false;
    }

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        file = element.file("file");
        separator = element.attr("separator", ",").charAt(0);
        format = element.columns();
        if (format.getColumnCount() == 0) {
            for (String name : header()) {
                format.addColumn(new ColumnInfo(RuntimeDataType.valueOf(DataTypeEnum.STRING), name, AccessMode.RW));
            }
        }
        format.lock();
    }

    private List<String> header() throws InvalidConfigException {
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line = r.readLine();
            return line == null ? Collections.<String>emptyList() : split(line, separator);
        } catch (IOException e) {
            throw new InvalidConfigException("CSV file '" + file + "' of step '" + getId() + "' cannot be read: " + e, e);
        }
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) {
        return Collections.<String, IRecordFormat>singletonMap("out", format);
    }

    @Override
    public IRuntimeStep createRuntime(IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        return (in, outs, ctx) -> {
            QueueBatcher out = new QueueBatcher(outs.get("out"), 100);
            try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line = r.readLine();
                List<String> header = line == null ? Collections.<String>emptyList() : split(line, separator);
                ColumnInfo[] cols = format.getColumns();
                int[] pos = new int[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    pos[i] = header.indexOf(cols[i].getName());
                    if (pos[i] < 0) {
                        throw new IOException("Column '" + cols[i].getName() + "' not in the header of " + file);
                    }
                }
                long n = 0;
                while ((line = r.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    List<String> fields = split(line, separator);
                    IRecord rec = format.createNewRecord();
                    rec.setRecordId(++n);
                    for (int i = 0; i < cols.length; i++) {
                        String v = pos[i] < fields.size() ? fields.get(pos[i]) : null;
                        rec.internalSet(i, PlanValues.convert(cols[i].getType().getDataType(), v));
                    }
                    out.addRecord(rec);
                }
            }
            out.flush();
        };
    }

    /** Splits a CSV line. */
    public static List<String> split(String line, char sep) {
        List<String> ret = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == sep) {
                ret.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        ret.add(sb.toString());
        return ret;
    }

    @Override
    public String toString() {
        return "csvReader(" + file + ", " + Arrays.toString(format.getColumns()) + ")";
    }
}
