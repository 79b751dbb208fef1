/*
 * Command-line entry point that runs a database performance test and writes a report about it.
 * Options are parsed into a bean that also serves as the test configuration. Data sources are
 * resolved from a runtime configuration and stored on that bean. A logger then receives, in order,
 * system details, database details for each data source, the planned test, the run itself, timings
 * as text and as CSV, and a summary of the errors the logger collected. The log is closed even
 * when a step throws.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.HumanReadableUtils;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.nme.tool.perf.db.NmePerfTestNamedDataSource;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NmePerfTester {

	/**
	 * SimpleDateFormat is not thread-safe; in this class only logInfo uses this instance.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws Exception {
		NmePerfTester tester = new NmePerfTester();
		tester.execute(args);
	}

	/**
	 * Parses args, resolves data sources, then writes the whole report. On bad options it prints
	 * usage and rethrows; when positional arguments remain it prints usage and returns without
	 * running.
	 */
	public void execute(String[] args) throws Exception {
		NmePerfTestOptionsBean options = new NmePerfTestOptionsBean();

		String[] cmds = null;
		try {
			// Getopt fills the bean's options and returns the arguments it did not consume as
			// options.
			cmds = Getopt.getopt(args, options);
		} catch (GetoptException e) {
			printUsage("invalid syntax");
			throw e;
		} catch (Exception e) {
			printUsage(e.getMessage());
			throw e;
		}
		// Any leftover positional argument is treated as a request for help, so usage is printed
		// and nothing runs.
		if (cmds != null && cmds.length > 0) {
			printUsage(null);
			return;
		}

		// Data sources are stored on the options bean before the report lists them and before the
		// bean is handed to the test as its configuration.
		options.setDataSources(getDataSources(options));

		NmePerfTestLogger log = new NmePerfTestLogger(options.getLogFile());
		try {
			log.line();
			log.line("MDC Architecture Performance Tester");
			log.line();
			
			log.line(" === System Info ===");
			logInfo(log);
			log.line();

			log.line(" === Database Info ===");

			// An empty array only produces a notice line here; the run continues to the
			// preparation step.
			if (options.getDataSources().length > 0) {
				for (NmePerfTestNamedDataSource ds: options.getDataSources()) {
					log.line(ds.getName());
					logDataSourceInfo(log, ds.getDataSource());
				}
			} else {
				log.line("No dataSources found.");
			}
			log.line();

			// The options bean is the test configuration, so values from the command line flow
			// straight into the test.
			NmePerfTestConfig testConfig = options;
			log.line(" === Preparation ===");
			log.line("Following test will be done:");
			testConfig.printConfig(log);

			// Validation runs after printConfig, so the intended setup is already in the log if
			// validation throws.
			testConfig.validate();
			log.line();

			NmePerfTest test = new NmePerfTest(testConfig);
			log.line(" === Running test ===");
			test.runTest(log);
			log.line();

			log.line(" === Test results ===");
			test.logTimings(log);
			log.line();

			log.line(" === Test results CSV ===");
			test.logTimingsCSV(log);
			log.line();

			log.line(" === Summary ===");
			// Only errors recorded by the logger are listed; an exception thrown earlier skips the
			// summary and propagates after the log is closed.
			if (log.getErrors().size() > 0) {
				log.line("Some ERRORS happened:");
				for (String error: log.getErrors()) {
					log.line(" " + error);
				}
			} else {
				log.line("Completed successfully.");
			}
			log.line();

			log.line(" === The End ===");
		} finally {
			log.close();
		}
	}

	/**
	 * Writes host and JVM facts: the current time, the user, JVM and OS properties, the CPU count,
	 * physical RAM and swap when the JVM exposes the com.sun extension of the OS bean, and free
	 * versus total space for each file-system root.
	 */
	public void logInfo(NmePerfTestLogger log) {
		log.line("Datetime: " + DATE_FORMAT.format(new Date()));
		log.line("Username: " + System.getProperty("user.name"));
		log.line("JVM (java.vm.vendor): " + System.getProperty("java.vm.vendor"));
		log.line("JVM (java.vm.name): " + System.getProperty("java.vm.name"));
		log.line("JVM (java.runtime.version): " + System.getProperty("java.runtime.version"));
		log.line("JVM (java.vm.version): " + System.getProperty("java.vm.version"));
		log.line(MessageFormat.format("OS: {0} ({1}, {2})",
				System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));

		OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
		log.line("CPUs: " + osbean.getAvailableProcessors());

		// Only the com.sun.management subtype provides memory totals; other JVMs get a fallback
		// line instead.
		if (osbean instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean osbeanSun =
					(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			long ram = osbeanSun.getTotalPhysicalMemorySize();
			log.line("RAM: " + HumanReadableUtils.getSizeWithUnits(ram) + " (" + ram + " bytes)");
			long swap = osbeanSun.getTotalSwapSpaceSize();
			log.line("SWAP: " + HumanReadableUtils.getSizeWithUnits(swap) + " (" + swap + " bytes)");
		} else {
			log.line("RAM and SWAP not available - not Oracle Java.");
		}

		log.line("File System (free/total):");
		// On Unix there is normally one root, "/"; on Windows there is one root per drive.
		for (File root: File.listRoots()) {
			long total = root.getTotalSpace();
			long free = root.getFreeSpace();
			log.line(" " + root.getAbsolutePath()
					+ "\t" + HumanReadableUtils.getSizeWithUnits(free) + " / " + HumanReadableUtils.getSizeWithUnits(total));
		}
	}

	/**
	 * Opens a connection through Connector and logs the product, version, driver and JDBC version
	 * from JDBC DatabaseMetaData. The connector is closed even when a metadata call throws
	 * SQLException.
	 */
	public void logDataSourceInfo(NmePerfTestLogger log, IDataSource dataSource) throws SQLException {
		Connector c = Connector.getConnector(dataSource);
		try {
			c.open(false);
			DatabaseMetaData md = c.getMetaData().getMetaData();
			log.line(" DB.name: " + md.getDatabaseProductName());
			log.line(" DB.version: " + md.getDatabaseProductVersion());
			log.line(" DB.driver.name: " + md.getDriverName()
					+ " (version " + md.getDriverVersion() + ")");
			log.line(" DB.jdbc.version: " + 
					md.getJDBCMajorVersion() + "." + md.getJDBCMinorVersion());
		} finally {
			c.close();
		}
	}

	/**
	 * Builds the runtime configuration, registers its data sources in a pooled database support,
	 * and pairs each registered name with its data source. The result follows the order of
	 * getRegisteredDataSourceNames and is empty when no data source is registered.
	 */
	private NmePerfTestNamedDataSource[] getDataSources(NmePerfTestOptionsBean options) throws Exception {
		RuntimeConfiguration runtimeConfig = createRuntimeConfig(options);

		IDatabaseSupport dbSupport = createDatabaseSupport(runtimeConfig.getDataSources(), new StdOutLogger());
		String[] dsNames = dbSupport.getRegisteredDataSourceNames();
		NmePerfTestNamedDataSource[] dataSources = new NmePerfTestNamedDataSource[dsNames.length];
		for (int i = 0; i < dsNames.length; i++) {
			dataSources[i] = new NmePerfTestNamedDataSource(dsNames[i], dbSupport.getDataSourceByName(dsNames[i]));
		}
		return dataSources;
	}

	/**
	 * Without -runtimeConfig the helper's default configuration is used; otherwise the option
	 * value is taken as a file path.
	 */
	private RuntimeConfiguration createRuntimeConfig(NmePerfTestOptionsBean options) throws Exception {
		if (options.getRuntimeConfig() == null) {
			return RuntimeConfigurationHelper.createConfiguration();
		} else {
			File file = new File(options.getRuntimeConfig());
			return RuntimeConfigurationHelper.createFrom(file);
		}
	}

	/**
	 * A null config array returns a support to which this method has registered nothing.
	 */
	private static IDatabaseSupport createDatabaseSupport(DataSourceConfig[] dataSourceConfigs, ILogger logger) {
		PooledDatabaseSupport dbSupport = new PooledDatabaseSupport(logger);

		if (dataSourceConfigs != null) {
			for (DataSourceConfig dsCfg : dataSourceConfigs) {
				dsCfg.registerDataSource(dbSupport);
			}
		}
		return dbSupport;
	}


	public static class NmePerfTestOptionsBean extends NmePerfTestConfig {

		/**
		 * Null unless the option is given; createRuntimeConfig then falls back to the default
		 * configuration.
		 */
		private String runtimeConfig;

		/**
		 * Report file used when -logFile is not given.
		 */
		private String logFile = "nme_perf_test.log";

		@OptionName("runtimeConfig")
		public String getRuntimeConfig() {
			return runtimeConfig;
		}

		public void setRuntimeConfig(String runtimeConfig) {
			this.runtimeConfig = runtimeConfig;
		}

		@OptionName("logFile")
		public String getLogFile() {
			return logFile;
		}

		public void setLogFile(String logFile) {
			this.logFile = logFile;
		}
	}

	/**
	 * Prints an optional error line and then the usage text to standard output; passing null
	 * prints only the usage.
	 */
	private static void printUsage(String problemDescription) {
		if (problemDescription != null) {
			System.out.println("ERROR: " + problemDescription);
		}
		System.out.println("\n Usage syntax:");
		System.out.println(NmePerfTester.class.getName() + " -runtimeConfig=<filename> -recordCount=<number>");
		System.out.println("all options: batchSize, commitSize, dropTable, insertParallelism, logFile, overwriteTable, recordCount, runtimeConfig, tmpDirectory");
	}
}
