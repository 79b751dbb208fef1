package com.garnolor.nme.engine.monitoring;

import com.garnolor.dqc.commons.annotations.Password;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.soap.SoapDownloader;
import com.garnolor.dqc.io.soap.SoapVersion;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.util.templates.TemplateEvaluator;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends SOAP message with task information.
 * 
 * <p>
 * When using SOAP over HTTP the plugin allows construction of any SOAP message using parameterizable request template. The evaluated result is then send several times during the task lifecycle and also populated with a full stack trace
 * of all failures.
 * </p>
 * 
 * <h3>Precondition:</h3>
 * <ul>
 * 	<li>please enter only one of (urlResourceName OR (URL, username, password))</li>
 * </ul>
 * 
 * <h3>Parameters:</h3>
 * 
 * <pre>
 * &lt;whenEnqueued&gt;?&lt;/whenEnqueued&gt;
 * &lt;whenStarted&gt;?&lt;/whenStarted&gt;
 * &lt;whenSucceeded&gt;?&lt;/whenSucceeded&gt;
 * &lt;whenAborted&gt;?&lt;/whenAborted&gt;
 * &lt;whenFailed&gt;?&lt;/whenFailed&gt;
 * 
 * One of within (&lt;urlResourceName&gt;) OR (&lt;url&gt;, &lt;username&gt;, &lt;password&gt;)
 * &lt;urlResourceName&gt;?&lt;/urlResourceName&gt;
 * &lt;url&gt;?&lt;/url&gt;
 * &lt;username&gt;?&lt;/username&gt;
 * &lt;password&gt;?&lt;/password&gt;
 * 
 * &lt;soapVersion&gt;?&lt;/soapVersion&gt;
 * &lt;soapAction&gt;?&lt;/soapAction&gt;
 * 
 * &lt;timeout&gt;?&lt;/timeout&gt;
 * 
 * &lt;encoding&gt;utf-8&lt;/encoding&gt;
 * </pre>
 * 
 * <table border="1">
 * <tr>
 * <td>Element</td>
 * <td>Description</td>
 * <td>Mandatory</td>
 * <td>Default</td>
 * </tr>
 * <tr>
 * <td>whenSucceeded</td>
 * <td>SOAP message template that is sent to the SOAP service when the task succeeds. Available parameters are TASK_ID, TASK_TYPE_ID, TASK_NAME, task properties
 * as TP_&lt;property name&gt; and the exception stack trace of the task result as ${ERROR_MESSAGE}</td>
 * <td align="center" rowspan="5">&nbsp;</td>
 * <td align="center" rowspan="6">&nbsp;</td>
 * </tr>
 * 
 * <tr>
 * <td>whenEnqueued</td>
 * <td>See whenSucceeded</td>
 * </tr>
 * 
 * <tr>
 * <td>whenStarted</td>
 * <td>See whenSucceeded</td>
 * </tr>
 * 
 * <tr>
 * <td>whenFailed</td>
 * <td>See whenSucceeded</td>
 * </tr>
 * <tr>
 * <td>whenAborted</td>
 * <td>See whenSucceeded</td>
 * </tr>
 * <tr>
 * <td>urlResourceName</td>
 * <td>URL resource identifier of an external service invoked</td>
 * <td align="center" rowspan="3">one of parameters</td>
 * </tr>
 * <tr>
 * <td valign="top">url<br>
 * username<br>
 * password</td>
 * <td>URL of an external service invoked<br>
 * username to access an external service<br>
 * password to access an external service</td>
 * </tr>
 * <tr>
 * <td>encoding</td>
 * <td>encoding for the request SOAP message</td>
 * <td align="center">-</td>
 * <td align="center">UTF-8</td>
 * </tr>
 * <tr>
 * <td>timeout</td>
 * <td>timeout for the connection to the URL, must not be negative</td>
 * <td align="center">-</td>
 * <td align="center">5000</td>
 * </tr>
 * <tr>
 * <td>soapVersion</td>
 * <td>SOAP version SOAP_1_1(default) or SOAP_1_2</td>
 * <td align="center">-</td>
 * <td align="center">SOAP_1_1</td>
 * </tr>
 * <tr>
 * <td>soapAction</td>
 * <td>SOAP action attribute for use in HTTP POST</td>
 * <td align="center">*</td>
 * <td align="center">-</td>
 * </tr>
 * 
 * </table>
 */
public class HttpSoapTaskListener implements INmeTaskListener {

	/** SOAP 1.1 namespace URL */
	public static final String SOAP_ENV_NAMESPACE_1_1 = "http://schemas.xmlsoap.org/soap/envelope/";

	/** SOAP 1.2 namespace URL */
	public static final String SOAP_ENV_NAMESPACE_1_2 = "http://www.w3.org/2003/05/soap-envelope";

	private String urlResourceName;

	private String url;

	private String soapAction;

	private String username;

	private String password;

	/**
	 * Connection timeout passed to the downloader. The default is 5000, and init rejects negative
	 * values.
	 */
	private int timeout = 5000;

	private SoapVersion soapVersion;

	private String soapEnvNamespace;

	private String encoding = "UTF-8";

	private SoapDownloader downloader;

	private String whenEnqueued;

	private String whenStarted;

	private String whenSucceeded;

	private String whenFailed;

	private String whenAborted;

	private TemplateEvaluator whenEnqueuedTemplate;

	private TemplateEvaluator whenStartedTemplate;

	private TemplateEvaluator whenSucceededTemplate;

	private TemplateEvaluator whenFailedTemplate;

	private TemplateEvaluator whenAbortedTemplate;

	private ILogger logger;

	/**
	 * Constructor.
	 */
	public HttpSoapTaskListener() {
		// Sets the SOAP 1.1 default through the setter, so the envelope namespace is initialised
		// together with the version.
		setSoapVersion(SoapVersion.SOAP_1_1);
	}

	@Override
	public void init(final INmeConfigContext ctx, final ILogger logger) throws NmeConfigException {
		// Resolves the endpoint either from a named URL resource or from url/username/password.
		// The two forms are mutually exclusive, and the asserts fail configuration if they are
		// mixed.
		IUrlResource urlResource = null;
		if (this.urlResourceName != null) {
			NmeConfigUtil.assertNull(this.url, MessageFormat.format("If urlResourceName is used in {0}, url must not be used", getClass().getSimpleName()), ctx);
			NmeConfigUtil.assertNull(this.username, MessageFormat.format("If urlResourceName is used in {0}, username must not be used",
					getClass().getSimpleName()), ctx);
			NmeConfigUtil.assertNull(this.password, MessageFormat.format("If urlResourceName is used in {0}, password must not be used",
					getClass().getSimpleName()), ctx);

			final IContributedSupportRegistry contribSupport = ctx.getComponentService(IContributedSupportRegistry.class);
			NmeConfigUtil.assertNotNull(contribSupport, "IContributedSupportRegistry not found", ctx);
			final IUrlResourceSupport urlSupport = contribSupport.getSupport(IUrlResourceSupport.class);
			NmeConfigUtil.assertNotNull(urlSupport, "IUrlResourceSupport not found", ctx);

			urlResource = urlSupport.getUrlByName(this.urlResourceName);
			NmeConfigUtil.assertNotNull(urlResource, MessageFormat.format("{0}: referenced urlResourceName ''{1}'' not found", getClass().getSimpleName(),
					this.urlResourceName), ctx);
		} else {
			// Without a urlResourceName, url must be non-blank after trimming. username and
			// password may stay null.
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(this.url), getClass().getSimpleName() + ": attribute url is missing or empty", ctx);
			urlResource = new UrlResource(url, username, password);
		}

		// soapAction is mandatory and must not be blank.
		NmeConfigUtil.assertNotNull(StringUtil.trimToNull(this.soapAction), getClass().getSimpleName() + ": soapAction is missing or empty", ctx);
		// A timeout of zero passes this check. Only negative values are rejected.
		NmeConfigUtil.assertTrue(this.timeout >= 0, getClass().getSimpleName() + ": timeout cannot be negative", ctx);

		// Parses the resolved URL only to reject malformed input at configuration time. The URL
		// object is discarded.
		try {
			new URL(urlResource.getUrl());
		} catch (final MalformedURLException e) {
			throw new NmeConfigException(ctx, "Invalid URL", e);
		}

		// Checks the charset here, so a bad encoding fails init rather than every later send.
		NmeConfigUtil.assertTrue(StringUtil.isCharsetAvailable(encoding), MessageFormat.format("Encoding {0} not available", encoding), ctx);

		// The downloader is built once. It uses the soapVersion and namespace current at init, so
		// setters called after init do not affect it.
		downloader = new SoapDownloader(urlResource, soapAction, timeout, soapVersion, this.encoding, soapEnvNamespace);

		// Templates are compiled after all endpoint checks, so template errors surface only for an
		// otherwise valid configuration.
		this.logger = logger.createSubLogger(getClass().getSimpleName());
		this.whenEnqueuedTemplate = createTemplate(this.whenEnqueued, ctx);
		this.whenStartedTemplate = createTemplate(this.whenStarted, ctx);
		this.whenSucceededTemplate = createTemplate(this.whenSucceeded, ctx);
		this.whenFailedTemplate = createTemplate(this.whenFailed, ctx);
		this.whenAbortedTemplate = createTemplate(this.whenAborted, ctx);
	}

	/**
	 * Null stays null and disables the event. A non-null template has surrounding whitespace
	 * trimmed before compiling, so padding from XML element content is not sent.
	 */
	private TemplateEvaluator createTemplate(final String template, final INmeConfigContext ctx) throws NmeConfigException {
		if (template == null) {
			return null;
		}
		return new TemplateEvaluator(template.trim(), ctx);
	}

	@Override
	public void taskAborted(final INmeTaskHandle handle) {
		exec(whenAbortedTemplate, handle);
	}

	@Override
	public void taskEnqueued(final INmeTaskHandle handle) {
		exec(whenEnqueuedTemplate, handle);
	}

	@Override
	public void taskFailed(final INmeTaskHandle handle) {
		exec(whenFailedTemplate, handle);
	}

	@Override
	public void taskStarted(final INmeTaskHandle handle) {
		exec(whenStartedTemplate, handle);
	}

	@Override
	public void taskSucceeded(final INmeTaskHandle handle) {
		exec(whenSucceededTemplate, handle);
	}

	/**
	 * Shared by all lifecycle callbacks. A null template means that event was not configured, and
	 * nothing is sent.
	 */
	private void exec(final TemplateEvaluator messageTemplate, final INmeTaskHandle handle) {
		if (messageTemplate == null) {
			return;
		}
		try {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("TASK_ID", handle.getId());
			params.put("TASK_TYPE_ID", handle.getTypeId());
			params.put("TASK_NAME", handle.getName());

			// Copies the property names first, so later reads of the handle don't iterate the
			// handle's own collection.
			final List<String> propNames = new ArrayList<String>(handle.getTaskPropertyNames());
			for (final String propName : propNames) {
				// Each task property is exposed with a "TP_" prefix. For example, property
				// "region" becomes TP_region, so it can't collide with TASK_ID or the other fixed
				// keys.
				params.put("TP_" + propName, handle.getTaskProperty(propName));
			}
			// Only a result holding an exception fills ERROR_MESSAGE. Otherwise the key is still
			// set to an empty string, so templates that reference ${ERROR_MESSAGE} always get a
			// value.
			if ((handle.getResult() != null) && (handle.getResult().getException() != null)) {
				final String error = ExceptionUtil.collectStackTrace(handle.getResult().getException());
				params.put("ERROR_MESSAGE", error);
			} else {
				params.put("ERROR_MESSAGE", "");
			}
			final String request = messageTemplate.evaluate(params);
			// The request can carry task properties and stack traces, and it goes to the debug log
			// only.
			logger.debug("request: " + request);
			final SoapDownloader.SoapResponse response = downloader.call(request);
			logger.debug("response: " + response.getResponseAsString());
			// The checks run in order fault, timeout, unknown, so a fault message wins if a
			// response reports more than one state. A response that passes all three counts as
			// success.
			if (response.isFault()) {
				throw new SoapException(response.getErrorMsg());
			}
			if (response.isTimeout()) {
				throw new SoapException("Request timeout");
			}
			if (response.isUnknown()) {
				// Uses the downloader's own error text when there is one. "Unknown response" is
				// only the fallback.
				if (response.getErrorMsg() != null) {
					throw new SoapException(response.getErrorMsg());
				}
				throw new SoapException("Unknown response");
			}
		} catch (final Throwable e) {
			logger.fatal(MessageFormat.format("execution failed for {0}", Long.valueOf(handle.getId())), e);
		}

	}

	/**
	 * Inner non-static class used only to route SOAP failures into the common catch in exec.
	 */
	public class SoapException extends Exception {

		private static final long serialVersionUID = 8146489093497154299L;

		public SoapException(final String msg) {
			super(msg);
		}
	}

	public String getWhenEnqueued() {
		return this.whenEnqueued;
	}

	public void setWhenEnqueued(final String whenEnqueued) {
		this.whenEnqueued = whenEnqueued;
	}

	public String getWhenStarted() {
		return this.whenStarted;
	}

	public void setWhenStarted(final String whenStarted) {
		this.whenStarted = whenStarted;
	}

	public String getWhenSucceeded() {
		return this.whenSucceeded;
	}

	public void setWhenSucceeded(final String whenSucceeded) {
		this.whenSucceeded = whenSucceeded;
	}

	public String getWhenFailed() {
		return this.whenFailed;
	}

	public void setWhenFailed(final String whenFailed) {
		this.whenFailed = whenFailed;
	}

	public String getWhenAborted() {
		return this.whenAborted;
	}

	public void setWhenAborted(final String whenAborted) {
		this.whenAborted = whenAborted;
	}

	public String getUrlResourceName() {
		return urlResourceName;
	}

	public void setUrlResourceName(final String urlResourceName) {
		this.urlResourceName = urlResourceName;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public void setSoapAction(final String soapAction) {
		this.soapAction = soapAction;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	@Password(encrypt = true)
	public void setPassword(final String password) {
		this.password = password;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Any value other than SOAP_1_1, including null, selects the SOAP 1.2 namespace.
	 */
	public void setSoapVersion(final SoapVersion soapVersion) {
		this.soapVersion = soapVersion;
		if (SoapVersion.SOAP_1_1.equals(soapVersion)) {
			soapEnvNamespace = SOAP_ENV_NAMESPACE_1_1;
		} else {
			soapEnvNamespace = SOAP_ENV_NAMESPACE_1_2;
		}
	}

	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

}
