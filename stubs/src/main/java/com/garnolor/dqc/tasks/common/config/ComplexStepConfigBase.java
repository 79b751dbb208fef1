// Stand-in for the host's ComplexStepConfigBase: the configuration bean of a complex plan step (a step
// class named in a plan of the plan engine stand-in). The engine sets the bean's properties, the model and
// the formats of its input endpoints, calls onPropertiesChanged(), validates it, and at each run calls
// createComplexStep with the queues joined to its endpoints and runs the result. The module names the
// step hands over are kept as given.
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;

public abstract class ComplexStepConfigBase implements IProcessStepConfig {

    private final String moduleNames;
    private String id;
    private IModel model;

    protected ComplexStepConfigBase(String moduleNames) {
        this.moduleNames = moduleNames;
    }

    public String getModuleNames() {
        return moduleNames;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public IModel getModel() {
        return model;
    }

    public void setModel(IModel model) {
        this.model = model;
    }

    public abstract EndPoint[] getEndpoints();

    /** Called after the properties were set. */
    public void onPropertiesChanged() {
    }

    /**
     * The compiler of the expression at the property path: over the format of the first input endpoint,
     * or over no columns when the step has no input.
     */
    public IExpressionCompiler getCompilerFor(String propertyPath) {
        IRecordFormat fmt = new StandardRecordFormat();
        for (EndPoint ep : getEndpoints()) {
            if (ep.isInput() && ep.getRecordFormat() != null) {
                fmt = ep.getRecordFormat();
                break;
            }
        }
        return new ExpressionCompiler(DotSourceProvider.getDSPForFormat(fmt));
    }

    public abstract IComplexStep createComplexStep(EndPointMapping[] endPointMappings, IAlgorithmContext context) throws Exception;

    /** The queue end an input endpoint reads from. */
    protected IQueueOutputEndpoint findOutQueue(EndPoint endPoint, EndPointMapping[] mappings) {
        for (EndPointMapping m : mappings) {
            if (m.getEndPointName().equals(endPoint.getName()) && m.getReadQueue() != null) {
                return m.getReadQueue();
            }
        }
        throw new IllegalStateException("Endpoint '" + endPoint.getName() + "' of step '" + id + "' is not connected");
    }

    /** The queue end an output endpoint writes to; null when not connected and not required. */
    protected IQueueInputEndpoint findInQueue(EndPoint endPoint, EndPointMapping[] mappings, boolean required) {
        for (EndPointMapping m : mappings) {
            if (m.getEndPointName().equals(endPoint.getName()) && m.getWriteQueue() != null) {
                return m.getWriteQueue();
            }
        }
        if (required) {
            throw new IllegalStateException("Endpoint '" + endPoint.getName() + "' of step '" + id + "' is not connected");
        }
        return null;
    }
}
