// Stand-in for the host's BaseServerComponentInstance: holds the component's bean and logger; capabilities come from the bean.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.IServerComponentInstance;

public abstract class BaseServerComponentInstance implements IServerComponentInstance {

    private final BaseServerComponent configBean;
    private final ILogger logger;

    protected BaseServerComponentInstance(BaseServerComponent configBean, ILogger logger) {
        this.configBean = configBean;
        this.logger = logger;
    }

    public BaseServerComponent getConfigBean() {
        return configBean;
    }

    public ILogger getLogger() {
        return logger;
    }

    @Override
    public String[] getRequiredCapabilities() {
        return configBean.requiredCapabilities();
    }

    @Override
    public String[] getOptionalCapabilities() {
        return configBean.optionalCapabilities();
    }

    @Override
    public String[] getProvidedCapabilities() {
        return configBean.providedCapabilities();
    }
}
