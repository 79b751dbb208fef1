/*
 * Holds the stream consumers defined in a config file, looked up by case-insensitive name, and
 * starts or stops them with the read-write mode. The constructor builds the consumers. init then
 * starts them when the mode is RW and the runtime parameter allows, and registers a listener that
 * stops every consumer before a switch to RO and starts them all after a switch to RW. Start and
 * stop failures are logged per consumer, so one failure doesn't block the rest.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.core.stream.INmeStreamInterface;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.io.File;
import java.util.Collection;

public class NmeStreamInterface implements INmeStreamInterface {
    private final CaseInsensitiveKeyMap<INmeStreamConsumer> consumers = new CaseInsensitiveKeyMap<>();
    private final INmeReadWriteModeSwitcher rwSwitcher;
    private final ILogger logger;

    public NmeStreamInterface(String fileName, INmeModels models, INmeExecutor executor, INmeSecurity security, INmeConfigContext parentCtx) throws NmeException {
        rwSwitcher = parentCtx.getComponentService(INmeReadWriteModeSwitcher.class);
        // A missing mode switcher is a config error, since init and the listener both depend on
        // it.
        NmeConfigUtil.assertNotNull(rwSwitcher, "StreamInterface cannot get INmeReadWriteModeSwitcher", parentCtx);
        File f = parentCtx.resolveFile(fileName);
        // When the file doesn't resolve, the interface is left with no consumers and logs through
        // the parent context.
        if (f == null) {
            logger = parentCtx.getLogger();
        } else {
            // Consumers are configured, and report problems, in a context local to the stream
            // file.
            INmeConfigContext ctx = parentCtx.createLocalContext(f);
            logger = ctx.getLogger();
            NmeStreamConfigBean bean = NmeConfigUtil.setUpBean(f, new NmeStreamConfigBean(), ctx);

            for (NmeStreamConsumerBean consumerBean : bean.getConsumers()) {
                // A blank or missing name fails the whole file, unlike a consumer that merely
                // fails to build.
                if (StringUtil.trimToNull(consumerBean.getName()) == null) {
                    throw new NmeConfigException(ctx, "Some StreamConsumer is missing name.");
                }

                logger.info("Creating StreamConsumer " + consumerBean.getName());
                INmeStreamConsumer consumer;
                try {
                    consumer = new NmeStreamConsumer(consumerBean, models, executor, ctx);
                } catch (NmeConfigException ce) {
                    ctx.addConfigProblem("Failed to create StreamConsumer " + consumerBean.getName() + ": " + ce.getMessage());
                    logger.debug("Failed to create StreamConsumer " + consumerBean.getName(), ce);
                    continue;
                }

                // Names compare case-insensitively, so "Orders" and "orders" clash and fail the
                // configuration.
                Object old = consumers.put(consumer.getName(), consumer);
                if (old != null) {
                    throw new NmeConfigException(ctx, "Duplicate StreamConsumer '" + consumer.getName() + "'");
                }
            }
        }
    }

    public void init() {
        // Activation at startup needs both RW mode and STREAM_CONSUMER_START_ACTIVE; the listener
        // is registered in every case.
        if (rwSwitcher.getReadWriteMode() == INmeReadWriteModeSwitcher.ReadWriteMode.RW && NmeRuntimeParameters.STREAM_CONSUMER_START_ACTIVE) {
            startConsumers();
        }

        rwSwitcher.addListener(new NmeStreamRwSwitchListener());
    }

    private void startConsumers() {
        // A consumer that fails to start is logged, and the rest are still started.
        for (INmeStreamConsumer c : consumers.values()) {
            try {
                c.start();
            } catch (NmeException e) {
                logger.warn("Cannot start StreamConsumer " + c.getName(), e);
            }
        }
    }

    /**
     * ACTIVE and FAILED consumers are stopped. Any throwable is logged so the remaining consumers
     * still stop.
     */
    public void stop() {
        for (INmeStreamConsumer c : consumers.values()) {
            try {
                if (c.getStatus() != INmeStreamConsumer.NmeStreamConsumerStatus.STOPPED) {
                    c.stop();
                }
            } catch (Throwable t) {
                logger.warn("Cannot stop stream consumer " + c.getName(), t);
            }
        }
    }

    @Override
    public Collection<INmeStreamConsumer> getConsumers() {
        return consumers.values();
    }

    @Override
    public INmeStreamConsumer getConsumerByName(String name) {
        return consumers.get(name);
    }

    private class NmeStreamRwSwitchListener implements INmeReadWriteModeSwitcher.INmeReadWriteModeSwitchListener {
        @Override
        public void beforeSwitch(INmeReadWriteModeSwitcher.ReadWriteMode targetMode) {
            if (targetMode == INmeReadWriteModeSwitcher.ReadWriteMode.RO) {
                stop();
            }

        }

        @Override
        public void afterSwitch(INmeReadWriteModeSwitcher.ReadWriteMode targetMode) {
            if (targetMode == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
                // Starts every consumer after each switch to RW, regardless of
                // STREAM_CONSUMER_START_ACTIVE.
                startConsumers();
            }

        }
    }
}
