package com.garnolor.nme.engine.monitoring;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes command with task parameters set as system environment variables. The listener can execute several commands for each stage of task life.
 * <p>
 * It executes several command for each stage of task life-cycle with environment variables that describe the task.
 * </p>
 * <p>
 * For each task several level of information are exposed:
 * <ul>
 * <li>content of command is defined in XML configuration (e.g. echo 'started')</li>
 * <li>interpreter to execute the command (e.g. /bin/bash)</li>
 * <li>file extension for the file used (e.g. .sh or .bat)</li>
 * <li>TASK_ID, TASK_TYPE_ID, TASK_NAME, ERROR_MESSAGE and task properties (as TP_&lt;property name&gt;) are exposed as environment variables</li>
 * <li>exit code is not used for anything (no error handling)</li>
 * </ul>
 * </p>
 * 
 * <h3>Example:</h3>
 * 
 * <pre>
 * &lt;plugin id=&quot;ShellTaskListener&quot;&gt;
 * 	&lt;whenSucceeded&gt;
 * 		echo 'TASK: %TASK_NAME%'
 * 		echo 'succeeded'
 * 	&lt;/whenSucceeded&gt;
 * 	&lt;whenFailed&gt;echo '%TASK_NAME% failed &amp;gt;&amp;gt;&amp;gt; %ERROR_MESSAGE%'&lt;/whenFailed&gt;
 * &lt;/plugin&gt;
 * </pre>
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
 * &lt;interpreter&gt; ?&lt;/interpreter&gt;
 * &lt;fileSuffix&gt; ?&lt;/fileSuffix&gt;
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
 * <td>Command to be executed when the task succeeds. Its exit code is ignored.</td>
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
 * <td>interpreter</td>
 * <td>Interpreter (e.g. /bin/bash) to be used to run the script</td>
 * <td align="center">-</td>
 * <td align="center">/bin/sh</td>
 * </tr>
 * <tr>
 * <td>fileSuffix</td>
 * <td>File suffix (extension) for a temp file containing copy of the command block</td>
 * <td align="center">-</td>
 * <td align="center">.sh</td>
 * </tr>
 * 
 * </table>
 */
public class ShellTaskListener implements INmeTaskListener {

	private String interpreter = "/bin/sh";

	private String fileSuffix = ".sh";

	private String whenEnqueued;

	private String whenStarted;

	private String whenSucceeded;

	private String whenFailed;

	private String whenAborted;

	private ILogger logger;

	@Override
	public void init(final INmeConfigContext ctx, final ILogger logger) {
		this.logger = logger.createSubLogger(getClass().getSimpleName());
	}

	@Override
	public void taskAborted(final INmeTaskHandle handle) {
		exec(whenAborted, handle);
	}

	@Override
	public void taskEnqueued(final INmeTaskHandle handle) {
		exec(whenEnqueued, handle);
	}

	@Override
	public void taskFailed(final INmeTaskHandle handle) {
		exec(whenFailed, handle);
	}

	@Override
	public void taskStarted(final INmeTaskHandle handle) {
		exec(whenStarted, handle);
	}

	@Override
	public void taskSucceeded(final INmeTaskHandle handle) {
		exec(whenSucceeded, handle);
	}

	private void exec(final String commandSet, final INmeTaskHandle handle) {
		if (commandSet == null) {
			return;
		}
		try {
			// The command block is written to a temp file with the configured suffix, and the
			// interpreter runs that file. The file is deleted in the finally below, whether or not
			// the run succeeds.
			final File f = File.createTempFile("script-", fileSuffix);
			try {
				final FileOutputStream fos = new FileOutputStream(f);
				try {
					// Writes with the platform encoding, so non-ASCII commands match what a local
					// shell expects.
					fos.write(commandSet.getBytes(StringUtil.getPlatformEncoding()));
				} finally {
					fos.close();
				}
				// The interpreter string is split on spaces into separate arguments, and the
				// script path is appended last. For example, "/bin/bash -e" becomes [/bin/bash,
				// -e, /tmp/script-123.sh].
				final List<String> cmd = splitInterpreter(this.interpreter);

				cmd.add(f.getAbsolutePath());
				final ProcessBuilder pb = new ProcessBuilder(cmd);
				// Merges stderr into stdout so a single reader drains all output.
				pb.redirectErrorStream(true);
				// Task data goes into the child process environment. Environment values must be
				// strings, hence the explicit Long.toString for the id.
				pb.environment().put("TASK_ID", Long.toString(handle.getId()));
				pb.environment().put("TASK_TYPE_ID", handle.getTypeId());
				pb.environment().put("TASK_NAME", handle.getName());

				final List<String> propNames = new ArrayList<String>(handle.getTaskPropertyNames());
				for (final String propName : propNames) {
					pb.environment().put("TP_" + propName, handle.getTaskProperty(propName));
				}
				// Only a result holding an exception fills ERROR_MESSAGE. Otherwise the variable
				// is set to an empty string.
				if (handle.getResult() != null && handle.getResult().getException() != null) {
					final String error = ExceptionUtil.collectStackTrace(handle.getResult().getException());
					pb.environment().put("ERROR_MESSAGE", error);
				} else {
					pb.environment().put("ERROR_MESSAGE", "");
				}
				final Process proc = pb.start();
				// Closes stdin immediately, so a script that reads input sees end of stream.
				proc.getOutputStream().close();
				// The child's output is copied to this JVM's standard output before waiting for
				// exit.
				hookStream(proc.getInputStream(), System.out);
				// The exit code is not examined. Per the class contract, command failures are not
				// reported.
				proc.waitFor();
			} finally {
				FsUtil.safeDelete(f);
			}
		} catch (final Throwable e) {
			this.logger.fatal(MessageFormat.format("execution failed for {0}", Long.valueOf(handle.getId())), e);
		}
	}

	/**
	 * Copies the stream in 256-byte chunks until read returns zero or less, then closes the input.
	 * Read errors are logged as warnings.
	 */
	private void hookStream(final InputStream is, final OutputStream os) {
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				final byte[] buf = new byte[256];
				try {
					int l;
					while ((l = is.read(buf)) > 0) {
						os.write(buf, 0, l);
					}
					is.close();
				} catch (final IOException e) {
					NmeLog.warn(ShellTaskListener.class, "Failure in hookStream", e);
				}

			}
		};
		new Thread(r, "StreamHook").run();
	}

	/**
	 * Blank pieces are dropped, so repeated spaces in the interpreter setting produce no empty
	 * arguments.
	 */
	private List<String> splitInterpreter(final String value) {
		final List<String> ret = new ArrayList<String>();
		for (String s : StringUtil.split(value, ' ')) {
			s = s.trim();
			if (s.length() > 0) {
				ret.add(s);
			}
		}
		return ret;
	}

	public String getInterpreter() {
		return this.interpreter;
	}

	public void setInterpreter(final String interpreter) {
		this.interpreter = interpreter;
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

	public String getFileSuffix() {
		return this.fileSuffix;
	}

	public void setFileSuffix(final String suffix) {
		this.fileSuffix = suffix;
	}

}
