// Stand-in for the host's file writer step (kind "csvWriter"): writes the records it reads to a CSV file
// (UTF-8, a header line, the separator between fields, fields quoted when they hold it, a quote or a line
// break); each run writes the file anew.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.IRuntimeStep;
import com.garnolor.dqc.processor.engine.PlanElement;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.dqc.processor.engine.SimpleStepConfig;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

public class CsvWriterStep extends SimpleStepConfig {

    private File file;
    private String separator;

    @Override
    public void configure(PlanElement element) throws InvalidConfigException {
        file = element.file("file");
        separator = element.attr("separator", ",");
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats(IRecordFormat inputFormat) {
        return Collections.emptyMap();
    }

    @Override
    public IRuntimeStep createRuntime(final IRecordFormat inputFormat, Map<String, IRecordFormat> outputFormats) {
        return (in, outs, ctx) -> {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            ColumnInfo[] cols = inputFormat.getColumns();
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                for (int i = 0; i < cols.length; i++) {
                    w.write((i > 0 ? separator : "") + quote(cols[i].getName()));
                }
                w.write("\n");
                IRecord[] batch;
                while ((batch = in.getBatch()) != null) {
                    for (IRecord rec : batch) {
                        for (int i = 0; i < cols.length; i++) {
                            w.write((i > 0 ? separator : "") + quote(PlanValues.format(cols[i].getType().getDataType(), rec.internalGet(i))));
                        }
                        w.write("\n");
                    }
                }
            }
        };
    }

    private String quote(String s) {
        if (s.contains(separator) || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
