/*
 * Configuration error that keeps the name of the failing config artifact and the bare problem text
 * apart from the combined message. Constructors that take a context read the artifact name from
 * getCurrentConfigurationArtifact and delegate to the string-based constructors.
 */
package com.garnolor.nme.core;

import com.garnolor.dqc.commons.util.ExceptionUtil;

/**
 * Exception thrown in case of invalid or missing NME configuration.
 * 
 */
public class NmeConfigException extends NmeException {
	private static final long serialVersionUID = 5733510008588851880L;

	/**
	 * Full config artifact name to which the exception is reported
	 */
    private final String configFileName;
	/**
	 * The reported problem
	 */
    private final String problem;

	public NmeConfigException(String configFileName, String message) {
		// The message is prefixed with the artifact, so "model.xml" and "bad key" give "model.xml:
		// bad key", while problem keeps only "bad key".
		super(configFileName+": "+message);
		this.configFileName = configFileName;
		this.problem = message;
	}

	public NmeConfigException(String configFileName, Throwable cause) {
		// The message uses the unwrapped cause message, but problem stores getExceptionMessage of
		// the cause.
		super(configFileName+": "+ExceptionUtil.getUnwrappedExceptionMessage(cause), cause);
        this.configFileName = configFileName;
		this.problem = ExceptionUtil.getExceptionMessage(cause);
	}

	public NmeConfigException(String configFileName, String message, Throwable cause) {
		super(configFileName+": "+message+": "+ExceptionUtil.getUnwrappedExceptionMessage(cause), cause);
        this.configFileName = configFileName;
		this.problem = message;
	}

	public NmeConfigException(INmeConfigContext localCtx, Throwable cause) {
		this(localCtx.getCurrentConfigurationArtifact(), cause);
	}

	public NmeConfigException(INmeConfigContext localCtx, String message) {
		this(localCtx.getCurrentConfigurationArtifact(), message);
	}

	public NmeConfigException(INmeConfigContext localCtx, String message, Throwable cause) {
		this(localCtx.getCurrentConfigurationArtifact(), message, cause);
	}

    public String getConfigFileName() {
        return configFileName;
    }

    public String getProblem() {
        return problem;
    }
}
