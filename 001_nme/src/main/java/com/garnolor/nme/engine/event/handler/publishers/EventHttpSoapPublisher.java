/*
 * Publishes each message as a SOAP request over HTTP. The bean setters collect the settings.
 * createRuntime checks them and resolves the target, either a named URL resource looked up in the
 * IContributedSupportRegistry or a literal URL with optional credentials, and fails with
 * NmeConfigException on the first problem. Each session builds its own SoapDownloader from the
 * resolved resource and the current settings. publish turns every non-success response into a
 * SoapException and can pause between successful requests.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.io.soap.SoapDownloader;
import com.garnolor.dqc.io.soap.SoapVersion;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.function.Function;
import java.util.function.Predicate;

public class EventHttpSoapPublisher extends TransformerPublisher {

    private static final String SOAP_ENV_NAMESPACE_1_1 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ENV_NAMESPACE_1_2 = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * Milliseconds; passed to SoapDownloader as its timeout, with 0 accepted by validation.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private String urlResourceName;
    private String url;
    private String soapAction;
    private String username;
    private String password;
    private int timeout = DEFAULT_TIMEOUT_MS;
    private SoapVersion soapVersion;

    private String encoding = "UTF-8";

    /**
     * Always derived in setSoapVersion and never set on its own.
     */
    private String soapEnvNamespace;

    /**
     * Milliseconds to sleep after each successful request; 0 disables the pause and negative
     * values fail validation.
     */
    private int delayBetweenRequestsMs = 0;

    /**
     * Создание адаптера без параметров
     */
    public EventHttpSoapPublisher() {
        // Goes through the setter so that soapEnvNamespace is set even when no version is ever
        // configured.
        setSoapVersion(SoapVersion.SOAP_1_1);
    }

    /**
     * Checks run in order and stop at the first failure: target resolution, URL syntax, then
     * soapAction, timeout, encoding and delay.
     */
    private INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger, INmeConfigContext ctx)
            throws NmeConfigException {
        IUrlResource urlResource = null;
        // The two ways of naming the target are mutually exclusive. With a resource name, url,
        // username and password must all be left null, and the resource must be found through the
        // registry.
        if (urlResourceName != null) {
            NmeConfigUtil.assertNull(url, MessageFormat.format("If urlResourceName is used in {0}, url must not be used", getClass().getSimpleName()), ctx);
            NmeConfigUtil.assertNull(username, MessageFormat.format("If urlResourceName is used in {0}, username must not be used", getClass().getSimpleName()),
                    ctx);
            NmeConfigUtil.assertNull(password, MessageFormat.format("If urlResourceName is used in {0}, password must not be used", getClass().getSimpleName()),
                    ctx);

            IContributedSupportRegistry contribSupport = ctx.getComponentService(IContributedSupportRegistry.class);
            NmeConfigUtil.assertNotNull(contribSupport, "IContributedSupportRegistry not found", ctx);

            IUrlResourceSupport urlSupport = contribSupport.getSupport(IUrlResourceSupport.class);
            NmeConfigUtil.assertNotNull(urlSupport, "IUrlResourceSupport not found", ctx);

            urlResource = urlSupport.getUrlByName(urlResourceName);
            NmeConfigUtil.assertNotNull(urlResource, MessageFormat.format("{0}: referenced urlResourceName ''{1}'' not found", getClass().getSimpleName(),
                    urlResourceName), ctx);
        } else {
            // The url must not be blank; an unset username and password are passed to UrlResource
            // as null.
            NmeConfigUtil.assertNotNull(StringUtil.trimToNull(url), getClass().getSimpleName() + ": attribute url is missing or empty", ctx);
            urlResource = new UrlResource(url, username, password);
        }

        // Parsing only checks syntax, and the parsed URL is discarded; no connection is opened
        // here.
        try {
            new URL(urlResource.getUrl());
        } catch (MalformedURLException e) {
            throw new NmeConfigException(ctx, "Invalid URL", e);
        }

        NmeConfigUtil.assertNotNull(StringUtil.trimToNull(soapAction), getClass().getSimpleName() + ": attribute soapAction is missing or empty", ctx);
        NmeConfigUtil.assertTrue(timeout >= 0, getClass().getSimpleName() + ": timeout cannot be negative", ctx);
        NmeConfigUtil.assertNotEmpty(encoding, getClass().getSimpleName() + ": attribute encoding is not defined", ctx);
        // Rejects an encoding name the running JVM does not support, so sessions never meet it at
        // request time.
        NmeConfigUtil.assertTrue(Charset.isSupported(encoding), MessageFormat.format("Encoding {0} is not supported", encoding), ctx);
        NmeConfigUtil.assertTrue(delayBetweenRequestsMs >= 0, getClass().getSimpleName() + ": delayBetweenRequestsMs cannot be negative", ctx);
        return new EventHttpSoapPublisherRuntime(urlResource, getEntityEventFormat, logger, ctx);
    }

    /**
     * Delegates to the private overload, passing on only the format lookup, logger and context.
     */
    @Override
    public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, Predicate<NmeEntityId> isInputed,
            ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
        return createRuntime(getEntityEventFormat, logger, ctx);
    }

    /**
     * Keeps the resolved URL resource so that every session targets the same endpoint.
     */
    private class EventHttpSoapPublisherRuntime extends TransformerPublisherRuntime {

        private final IUrlResource urlResource;

        private EventHttpSoapPublisherRuntime(IUrlResource urlResource, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger,
                INmeConfigContext ctx) throws NmeConfigException {
            super(ctx, getEntityEventFormat, logger);
            this.urlResource = urlResource;
        }

        @Override
        public INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) {
            return new EventHttpSoapPublisherSession(ctx);
        }

        private class EventHttpSoapPublisherSession extends TransformerPublisherSession {

            private final SoapDownloader downloader;

            /**
             * Builds one downloader per session from the publisher's fields as they are when the
             * session is created.
             */
            private EventHttpSoapPublisherSession(IExpressionExecutionContext ctx) {
                super(ctx);
                downloader = new SoapDownloader(urlResource, soapAction, timeout, soapVersion, encoding, soapEnvNamespace);
            }

            /**
             * Each message becomes one SOAP request, sent synchronously.
             */
            @Override
            public void publish(NmeEntityId entity, String message) throws Exception {
                call(message);
            }

            /**
             * Fault, timeout and unknown responses are tested in that order. An unknown response
             * uses the downloader's message when there is one and a generic text otherwise. Only a
             * response that matches none of them counts as success.
             */
            private void call(String request) throws SoapException, InterruptedException {
                SoapDownloader.SoapResponse response = downloader.call(request);

                if (response.isFault()) {
                    throw new SoapException(response.getErrorMsg());
                } else if (response.isTimeout()) {
                    throw new SoapException("Request timed out");
                } else if (response.isUnknown()) {
                    if (response.getErrorMsg() != null) {
                        throw new SoapException(response.getErrorMsg());
                    } else {
                        throw new SoapException("Unknown response");
                    }
                }

                // Pause between requests
                if (delayBetweenRequestsMs > 0) {
                    Thread.sleep(delayBetweenRequestsMs);
                }
            }
            
            @Override 
            public void close() {
            }

            /**
             * Carries the fault or error text from the SOAP response to publish's caller.
             */
            public class SoapException extends Exception {
                private static final long serialVersionUID = -3993467166820789606L;

                public SoapException(String msg) {
                    super(msg);
                }
            }
        }
    }

    public String getUrlResourceName() {
        return urlResourceName;
    }

    public void setUrlResourceName(String urlResourceName) {
        this.urlResourceName = urlResourceName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Only SOAP_1_1 selects the 1.1 envelope namespace; any other value, including null, selects
     * the 1.2 namespace.
     */
    public void setSoapVersion(SoapVersion soapVersion) {
        this.soapVersion = soapVersion;
        if (SoapVersion.SOAP_1_1.equals(soapVersion)) {
            soapEnvNamespace = SOAP_ENV_NAMESPACE_1_1;
        } else {
            soapEnvNamespace = SOAP_ENV_NAMESPACE_1_2;
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setDelayBetweenRequestsMs(int delayBetweenRequestsMs) {
        this.delayBetweenRequestsMs = delayBetweenRequestsMs;
    }
}
