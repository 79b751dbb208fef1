package com.garnolor.nme.engine.monitoring;

import com.garnolor.dqc.commons.annotations.Password;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeExecutionException;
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
 * Sends HTTP request (POST by default) with task information.
 * 
 * <p>
 * The plugin allows invocation of any remote service using parameterizable request template. The evaluated result is then send several times during the task lifecycle and also populated with a full stack trace of all failures.
 * </p>
 * 
 * <h3>Parameters:</h3>
 * 
 * <pre>
 * &lt;whenEnqueued&gt; ?&lt;/whenEnqueued&gt;
 * &lt;whenStarted&gt; ?&lt;/whenStarted&gt;
 * &lt;whenSucceeded&gt; ?&lt;/whenSucceeded&gt;
 * &lt;whenAborted&gt; ?&lt;/whenAborted&gt;
 * &lt;whenFailed&gt; ?&lt;/whenFailed&gt;
 * 
 * One of within (&lt;urlResourceName&gt;) OR (&lt;url&gt;, &lt;username&gt;, &lt;password&gt;), optionally with &lt;method&gt;
 * &lt;urlResourceName&gt; ?&lt;/urlResourceName&gt;
 * &lt;url&gt; ?&lt;/url&gt;
 * &lt;method&gt; ?&lt;/method&gt;
 * &lt;username&gt; ?&lt;/username&gt;
 * &lt;password&gt; ?&lt;/password&gt;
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
 * <td>HTTP Body request template that is sent to the remote service when the task succeeds. Available parameters are TASK_ID, TASK_TYPE_ID, TASK_NAME, task properties
 * as TP_&lt;property name&gt; and the exception stack trace of the task result as ${ERROR_MESSAGE}</td>
 * <td align="center" rowspan="5">&nbsp;</td>
 * <td align="center" rowspan="5">&nbsp;</td>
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
 * <td>method</td>
 * <td>HTTP method POST(default) or other valid HTTP method</td>
 * <td align="center">-</td>
 * <td align="center">POST</td>
 * </tr>
 * 
 * </table>
 */
public class HttpTaskListener implements INmeTaskListener {

	private String urlResourceName;

	private String url;

	/**
	 * Default method. Any string is passed through to the request unchecked.
	 */
	private String method = "POST";

	private String username;

	private String password;

	private IUrlResource urlResource;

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

	@Override
	public void init(final INmeConfigContext ctx, final ILogger logger) throws NmeConfigException {
		// The endpoint comes either from a named URL resource or from url/username/password.
		// Mixing the two fails init.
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

			this.urlResource = urlSupport.getUrlByName(this.urlResourceName);
			NmeConfigUtil.assertNotNull(this.urlResource, MessageFormat.format("{0}: referenced urlResourceName ''{1}'' not found",
					getClass().getSimpleName(), this.urlResourceName), ctx);
		} else {
			// Without a resource name, url must be non-blank after trimming.
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(this.url), getClass().getSimpleName() + ": attribute url is missing or empty", ctx);
			this.urlResource = new UrlResource(this.url, this.username, this.password);
		}

		// Parses only to reject a malformed URL at configuration time. The resulting object is
		// discarded.
		try {
			new URL(this.urlResource.getUrl());
		} catch (final MalformedURLException e) {
			throw new NmeConfigException(ctx, "Invalid URL", e);
		}

		this.logger = logger.createSubLogger(getClass().getSimpleName());
		this.whenEnqueuedTemplate = createTemplate(this.whenEnqueued, ctx);
		this.whenStartedTemplate = createTemplate(this.whenStarted, ctx);
		this.whenSucceededTemplate = createTemplate(this.whenSucceeded, ctx);
		this.whenFailedTemplate = createTemplate(this.whenFailed, ctx);
		this.whenAbortedTemplate = createTemplate(this.whenAborted, ctx);
	}

	/**
	 * A null template disables the event. Otherwise the template is trimmed, so XML indentation is
	 * not sent.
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

	private void exec(final TemplateEvaluator messageTemplate, final INmeTaskHandle handle) {
		if (messageTemplate == null) {
			return;
		}
		try {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("TASK_ID", handle.getId());
			params.put("TASK_TYPE_ID", handle.getTypeId());
			params.put("TASK_NAME", handle.getName());

			// Task properties are copied under a "TP_" prefix. For example, "region" becomes
			// TP_region.
			final List<String> propNames = new ArrayList<String>(handle.getTaskPropertyNames());
			for (final String propName : propNames) {
				params.put("TP_" + propName, handle.getTaskProperty(propName));
			}
			// Only a result holding an exception fills ERROR_MESSAGE. Otherwise the key is set to
			// an empty string, so templates always find it.
			if ((handle.getResult() != null) && (handle.getResult().getException() != null)) {
				final String error = ExceptionUtil.collectStackTrace(handle.getResult().getException());
				params.put("ERROR_MESSAGE", error);
			} else {
				params.put("ERROR_MESSAGE", "");
			}
			final String request = messageTemplate.evaluate(params);
			this.logger.debug("request: " + request);

			final String response = httpRequest(request);
			this.logger.debug("response: " + response);
		} catch (final Throwable e) {
			this.logger.fatal(MessageFormat.format("Execution failed for {0}", Long.valueOf(handle.getId())), e);
		}

	}

	private String httpRequest(final String body) throws Exception {
		final CommonHttpClient client = new CommonHttpClient();
		// Credentials are applied from the URL resolved in init: the named URL resource, or the
		// username and password fields.
		if (this.urlResource.getUsername() != null) {
			client.setAuthentication(urlResource.getUsername(), urlResource.getPassword(), true);
		}
		// A new client is created for every event, and the request targets the URL resolved in
		// init.
		final HttpClientRequest request = new HttpClientRequest(this.method, urlResource.getUrl());
		// The body is always encoded as UTF-8. This listener has no encoding option.
		request.setPayload(body.getBytes("UTF-8"));
		final HttpClientResponse response = client.makeRequest(request);
		final int statusCode = response.getResponseCode();
		// Any status outside 200 to 299 counts as failure. For example, 204 succeeds, while 302
		// and 404 throw and are logged by exec.
		if ((statusCode < 200) || (statusCode >= 300)) {
			throw new NmeExecutionException("Remote server returned HTTP {0}", new Object[] { statusCode });
		} else {
			// Reads the response body capped by the argument 1024, and returns it only for debug
			// logging.
			return response.getContentAsString(1024);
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

	public String getMethod() {
		return this.method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	@Password(encrypt = true)
	public void setPassword(final String password) {
		this.password = password;
	}

}
