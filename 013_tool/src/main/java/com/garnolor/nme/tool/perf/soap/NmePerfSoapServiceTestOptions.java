package com.garnolor.nme.tool.perf.soap;

import com.garnolor.dqc.commons.getopt.OptionName;

/**
 * Command-line options of {@link NmePerfSoapServiceTest}; getters marked with OptionName map
 * command-line names to properties.
 */
public class NmePerfSoapServiceTestOptions {

	/**
	 * No default: stays null unless given on the command line.
	 */
	private String url;
	/**
	 * Empty by default.
	 */
	private String soapAction = "";
	private String requestFile = "requests.txt";
	private String logFile = "nme_perf_soap_test.log";
	/**
	 * Number of requests sent at most; the stats keep one slot per request.
	 */
	private int count = 1000;
	/**
	 * Number of leading lines of the request file that are skipped.
	 */
	private int from = 0;
	private int parallel = 1;
	/**
	 * 100000 ms is 100 seconds.
	 */
	private int timeoutMs = 100000;

	/**
	 * Each option name equals the name of its property.
	 */
	@OptionName("url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@OptionName("soapAction")
	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	@OptionName("requestFile")
	public String getRequestFile() {
		return requestFile;
	}

	public void setRequestFile(String requestFile) {
		this.requestFile = requestFile;
	}

	@OptionName("logFile")
	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	@OptionName("count")
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@OptionName("from")
	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	@OptionName("parallel")
	public int getParallel() {
		return parallel;
	}

	public void setParallel(int parallel) {
		this.parallel = parallel;
	}

	@OptionName("timeoutMs")
	public int getTimeoutMs() {
		return timeoutMs;
	}

	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}
}
