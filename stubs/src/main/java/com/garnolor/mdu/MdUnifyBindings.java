// Stand-in for the host matching engine's MdUnifyBindings: writes rule name, quality and related id to the
// named columns of a format (a null column name is not written).
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.processor.engine.PlanValues;

public class MdUnifyBindings implements IMduBindings {

    private final Binding rule;
    private final Binding quality;
    private final Binding related;

    public MdUnifyBindings(IRecordFormat fmt, String ruleColumn, String qualityColumn, String relatedIdColumn) {
        rule = bind(fmt, ruleColumn);
        quality = bind(fmt, qualityColumn);
        related = MduBindingUtil.createNumBinding(fmt, relatedIdColumn, AccessMode.WRITE);
    }

    private static Binding bind(IRecordFormat fmt, String column) {
        return column == null ? null : fmt.createBinding(column, AccessMode.WRITE);
    }

    @Override
    public void setMatchInfo(IRecord rec, double q, long relatedId, String ruleName) {
        if (rule != null) {
            rule.set(rec, ruleName);
        }
        if (quality != null) {
            quality.set(rec, PlanValues.convert(rec.getRecordFormat().getColumns()[quality.getIndex()].getType().getDataType(), q));
        }
        MduBindingUtil.setLong(rec, related, relatedId);
    }
}
