/*
 * Holds the settings of a plan-based stream message transformer: a plan file name and
 * header-to-column mappings. createTransformer builds an NmePlanTransformerImpl from these
 * settings. It first checks that the name is set and then that the file exists; a null name fails
 * on the first check, before the file check runs.
 */
package com.garnolor.nme.dqc.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.NmeStreamMessageHeaderColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.Optional;
import java.util.function.Function;

public class PlanTransformer implements INmeStreamMessageTransformerConfig {
    private String planFileName;
    /**
     * Defaults to an empty array, so without setHeaders only the message text is mapped.
     */
    private NmeStreamMessageHeaderColumn[] headers = new NmeStreamMessageHeaderColumn[0];

    public INmeStreamMessageTransformerConfig.INmeStreamMessageTransformer createTransformer(Function<String, Optional<INmeEntityBase>> getEntityType, INmeConfigContext configCtx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(this.planFileName, "planFileName property is missing", configCtx);
        NmeConfigUtil.assertFileExists(this.planFileName, "Plan file {0} not found", configCtx);
        // Passes this config itself; the transformer reads the name and headers from it once, in
        // its constructor.
        return new NmePlanTransformerImpl(this, getEntityType, configCtx);
    }

    public String getPlanFileName() {
        return this.planFileName;
    }

    public void setPlanFileName(String planfileName) {
        this.planFileName = planfileName;
    }

    public NmeStreamMessageHeaderColumn[] getHeaders() {
        return this.headers;
    }

    public void setHeaders(NmeStreamMessageHeaderColumn[] headers) {
        this.headers = headers;
    }
}
