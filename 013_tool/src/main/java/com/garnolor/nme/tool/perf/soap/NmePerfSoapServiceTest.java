/*
 * Runs a SOAP load test: it parses and validates command-line options, starts a fixed pool of
 * parallel callers, and feeds them one request per line of the request file through a bounded
 * queue. Reading skips the first `from` lines and stops after `count` requests, then puts one
 * shared end marker that each caller puts back before it exits. Callers time each call in
 * milliseconds, log an OK or error line, and record the time in a synchronized holder sized to
 * `count`. Once the pool is awaited, execute computes min, max, average, median and the 90th and
 * 99th percentiles and logs them with the total time.
 */
package com.garnolor.nme.tool.perf.soap;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.io.soap.SoapDownloader;
import com.garnolor.dqc.io.soap.SoapVersion;
import com.garnolor.nme.tool.perf.NmePerfTestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Tester of SOAP service load. Each request has own line in the file requestFile.
 */
public class NmePerfSoapServiceTest {
	/**
	 * Envelope namespace passed to every caller's downloader together with SoapVersion.SOAP_1_1.
	 */
	private static String SOAP_ENV_NAMESPACE_1_1 = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Command line entry point to the application.
	 * 
	 * @param args options
	 */
	public static void main(String[] args) throws Exception {
		NmePerfSoapServiceTest tester = new NmePerfSoapServiceTest();

		tester.execute(args);
	}

	/**
	 * Executes the testing load.
	 * 
	 * @param args given options
	 * @throws Exception in any case of error
	 */
	public void execute(String[] args) throws Exception {
		NmePerfSoapServiceTestOptions options = new NmePerfSoapServiceTestOptions();
		String[] cmds = null;

		try {
			// The returned array is treated as arguments not matched to any option; a parse
			// failure prints usage and is rethrown.
			cmds = Getopt.getopt(args, options);
		} catch (GetoptException e) {
			printUsage("invalid syntax");
			throw e;
		} catch (Exception e) {
			printUsage(e.getMessage());
			throw e;
		}

		// Leftover arguments stop the run before any thread or log file is created.
		if (cmds != null && cmds.length > 0) {
			printUsage("unparsed arguments");
			return;
		}
		// validation
		String error = validateOptions(options);
		if (error != null) {
			printUsage(error);
			return;
		}

		NmePerfTestLogger log = new NmePerfTestLogger(options.getLogFile());
		NmePerfExtendedStatsHolder statsHolder = new NmePerfExtendedStatsHolder(options.getCount());

		// Capacity 100 makes put block while callers lag, so the file is read only as fast as
		// requests are taken.
		BlockingQueue<NmePerfSoapRequest> queue = new ArrayBlockingQueue<>(100);
		ExecutorService pool = Executors.newFixedThreadPool(options.getParallel());

		// One caller per parallel slot, each with its own downloader but sharing the queue, stats
		// holder and log.
		for (int i = 0; i < options.getParallel(); i++) {
			NmePerfSoapCaller caller = new NmePerfSoapCaller(options, queue, statsHolder, log);
			pool.submit(caller);
		}

		BufferedReader br = null;
		String line = null;
		try {
			log.line("SOAP Service Performance Tester");
			log.line();
			log.info("Starting...");

			int count = 0;
			int lineNumber = 0;
			long started = System.currentTimeMillis();
			br = new BufferedReader(new FileReader(options.getRequestFile()));

			while ((line = br.readLine()) != null) {
				lineNumber++;
				if (lineNumber <= options.getFrom())
					continue;
				count++;
				// The loop breaks once count exceeds the limit, so count can end one above it; the
				// summary therefore prints the smaller of the two.
				if (count > options.getCount())
					break;

				NmePerfSoapRequest request = new NmePerfSoapRequest(line, count, lineNumber);
				queue.put(request);
			}
			// A single marker is enough because each caller that takes it puts it back for the
			// next one.
			queue.put(NmePerfSoapRequest.FAKE);

			pool.shutdown();
			// The statistics are read only after this wait, so all addStep calls made by the
			// callers come before computeStats.
			pool.awaitTermination(100, TimeUnit.MINUTES);

			long elapsed = System.currentTimeMillis() - started;
			log.info("Finished.");

			log.line();
			log.line("Results");

			NmePerfStatsResults results = statsHolder.computeStats();
			log.line("count: " + Math.min(count, options.getCount()));
			log.line("total time: " + elapsed);
			log.line("min: " + results.getMin());
			log.line("max: " + results.getMax());
			log.line("avg: " + results.getAvg());
			log.line("median: " + results.getMedian());
			log.line("90 percentil: " + results.getPercentile90());
			log.line("99 percentil: " + results.getPercentile99());
			log.line();

		} catch (Exception e) {
			// line holds the last line read, which shows where reading stopped.
			log.error("line " + line + " caused " + ExceptionUtil.collectStackTrace(e));
		} finally {
			StreamUtils.safeClose(br);
			log.close();
		}
	}

	/**
	 * One queued request: the raw request line, its 1-based order among sent requests, and its
	 * line number in the file.
	 */
	private static class NmePerfSoapRequest {
		/**
		 * End-of-input marker, recognised by reference identity, not by its null line.
		 */
		public static final NmePerfSoapRequest FAKE = new NmePerfSoapRequest(null, 0, 0);

		private final String line;
		private final int index;
		private final int lineNumber;

		public NmePerfSoapRequest(String line, int index, int lineNumber) {
			super();
			this.line = line;
			this.index = index;
			this.lineNumber = lineNumber;
		}

		public String getLine() {
			return line;
		}

		public int getIndex() {
			return index;
		}

		public int getLineNumber() {
			return lineNumber;
		}

	}

	/**
	 * Worker that takes requests until it meets the end marker, calls the service, logs the result
	 * and records the elapsed time.
	 */
	private static class NmePerfSoapCaller implements Runnable {
		private final SoapDownloader soapDownloader;
		private final BlockingQueue<NmePerfSoapRequest> queue;
		private final NmePerfTestLogger log;
		private final NmePerfExtendedStatsHolder statsHolder;

		public NmePerfSoapCaller(NmePerfSoapServiceTestOptions options, BlockingQueue<NmePerfSoapRequest> queue,
				NmePerfExtendedStatsHolder statsHolder, NmePerfTestLogger log) {
			super();
			this.queue = queue;
			this.statsHolder = statsHolder;
			this.log = log;

			this.soapDownloader = new SoapDownloader(options.getUrl(), options.getSoapAction(), options.getTimeoutMs(),
					SoapVersion.SOAP_1_1, "UTF-8", SOAP_ENV_NAMESPACE_1_1, null, null);
		}

		@Override
		public void run() {
			while (true) {
				try {
					NmePerfSoapRequest request = queue.take();
					if (request == NmePerfSoapRequest.FAKE) {
						// Putting the marker back lets every other caller see it and stop too.
						queue.put(NmePerfSoapRequest.FAKE); // the sign should be in the queue for others "callers".
						return; // break from cycle
					}
					long nanoBefore = System.nanoTime();
					SoapDownloader.SoapResponse sr = soapDownloader.call(request.getLine());
					// Nanoseconds divided by 1,000,000 with integer division, so 1,999,999 ns
					// counts as 1 ms.
					long elapsed = (System.nanoTime() - nanoBefore) / 1000000; // miliseconds

					// A negative response code or a SOAP fault is logged as an error, but its time
					// is still recorded below.
					if (sr.getResponseCode() < 0 || sr.isFault()) {
						log.error(request.getIndex() + " ERROR, at line " + request.getLineNumber() + ", HTTP code:"
								+ sr.getResponseCode());
						log.line(sr.getErrorMsg());
					} else {
						log.line(request.getIndex() + " OK;" + elapsed);
					}

					statsHolder.addStep(elapsed);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects per-request times in a fixed array; the size is the request limit, which bounds how
	 * many steps are added.
	 */
	private static class NmePerfExtendedStatsHolder {
		private final long[] stats;
		private int count = 0;

		public NmePerfExtendedStatsHolder(int size) {
			super();
			this.stats = new long[size];
		}

		/**
		 * Synchronized because all callers write here; count must stay below the array size.
		 */
		public synchronized void addStep(long value) {
			stats[count] = value;
			count++;
		}

		public NmePerfStatsResults computeStats() {
			// Only the filled part is copied and sorted, leaving the raw array in arrival order.
			long[] sorted = new long[count];
			System.arraycopy(stats, 0, sorted, 0, count);
			Arrays.sort(sorted);
			long sum = 0;
			for (long stat : sorted) {
				sum += stat;
			}

			long avg = Math.round(((double) sum) / count);
			long min = sorted[0];
			long max = sorted[count - 1];
			long median;
			if (count % 2 == 0) { // count is even
				long m1 = sorted[(count / 2) - 1];
				long m2 = sorted[count / 2];
				// For count 4 with sorted times 3 and 4 in the middle, the median is round(3.5) =
				// 4.
				median = Math.round((m1 + m2) / 2.0);
			} else { // count is odd
				// For count 5 the median is sorted[2].
				median = sorted[(count - 1) / 2];
			}

			long percentile90 = percentile(sorted, 90);
			long percentile99 = percentile(sorted, 99);
			return new NmePerfStatsResults(min, max, avg, median, percentile90, percentile99);
		}

		private long percentile(long[] sortedArray, int p) {
			// Nearest-rank index: 10 samples at p=90 give round(9.0) = 9, so sorted[8]; at p=99
			// they give round(9.9) = 10, so sorted[9], the maximum.
			int idx = (int) Math.round(p * sortedArray.length / 100.0);
			return sortedArray[idx - 1];
		}
	}

	/* --- helper classes --- */
	private static class NmePerfStatsResults {
		private final long min;
		private final long max;
		private final long avg;
		private final long median;
		private final long percentile90;
		private final long percentile99;

		public NmePerfStatsResults(long min, long max, long avg, long median, long percentile90, long percentile99) {
			super();
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.median = median;
			this.percentile90 = percentile90;
			this.percentile99 = percentile99;
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}

		public long getAvg() {
			return avg;
		}

		public long getMedian() {
			return median;
		}

		public long getPercentile90() {
			return percentile90;
		}

		public long getPercentile99() {
			return percentile99;
		}

	}

	/********* helper methods  **********/
	private String validateOptions(NmePerfSoapServiceTestOptions options) {

		// Returns null when the options pass, otherwise a message for printUsage; the URL is
		// parsed only to check its syntax.
		try {
			new URL(options.getUrl());
		} catch (MalformedURLException e) {
			return "Wrong URL: " + e.getMessage();
		}

		File reqFile = new File(options.getRequestFile());
		// Rejects paths that are directories, missing, or unreadable.
		if (!reqFile.isFile() || !reqFile.canRead()) {
			return "Request file " + reqFile.getAbsolutePath() + " is not readable file";
		}

		return null;
	}

	/*********** helpers *************/

	private static void printUsage(String problemDescription) {
		// A null description prints only the usage text.
		if (problemDescription != null)
			System.out.println("ERROR: " + problemDescription);
		System.out.println("\n Usage syntax:");
		System.out.println(NmePerfSoapServiceTest.class.getName()
				+ " -url=<host:port/path> -soapAction=<string> -requestFile=< file>");
		System.out.println("all options: count, from, logFile, parallel, requestFile, soapAction, timeoutMs, url");

	}
}
