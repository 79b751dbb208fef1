/*
 * Holds the benchmark settings, each with a default, for NmePerfTest to read. Getters marked with
 * OptionName map to command-line option names; the record type and data sources have no such mark
 * and must be set through their setters. validate checks that the batch and commit sizes fit
 * together, and printConfig writes every setting to the log.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.nme.tool.perf.db.NmePerfTestNamedDataSource;

import java.io.File;

public class NmePerfTestConfig {
    /**
     * Defaults: 10000 records, the standard record layout, and the directory given by the
     * java.io.tmpdir system property.
     */
    private long   recordCount = 10000;
    private NmePerfTestRecordType recordType = NmePerfTestRecordType.getStandard();
    private File   tmpDirectory = new File(System.getProperty("java.io.tmpdir"));
    /**
     * An empty array means runTest performs no database steps at all.
     */
    private NmePerfTestNamedDataSource[] dataSources = new NmePerfTestNamedDataSource[0];
    private int    batchSize = 100;
    private int    commitSize = 10000;
    private int    insertParallelism = 1;

    /**
     * overWriteTable is passed to NmePerfTestDbTable.create; dropTable decides whether the test
     * tables are dropped after each database run.
     */
    private boolean overWriteTable = true;
    private boolean dropTable      = true;

    public void validate() {
        // Example: batchSize 100 and commitSize 10000 pass, while commitSize 250 fails; a
        // batchSize of 0 makes the modulo throw ArithmeticException.
        if (commitSize % batchSize != 0) {
            throw new IllegalArgumentException("commitSize is not divisible by batchSize");
        }
    }

    public void printConfig(NmePerfTestLogger log) {
        log.line("Data:");
        log.line(" recordCount: "+recordCount);
        log.line(" format: "+recordType.toString());
        log.line("tmpDirectory: "+tmpDirectory.getAbsolutePath());
        log.line("DB connections:");
        for (NmePerfTestNamedDataSource ds : dataSources) {
            log.line(" " + ds.toString());
        }
        log.line("DB settings:");
        log.line(" batchSize: "+ batchSize);
        log.line(" commitSize: "+commitSize);
        log.line(" insertParallelism: "+ insertParallelism);
        log.line(" overWriteTable: "+overWriteTable);
        log.line(" dropTable: "+dropTable);



    }

    @OptionName("recordCount")
    public long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    public NmePerfTestRecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(NmePerfTestRecordType recordType) {
        this.recordType = recordType;
    }

    @OptionName("tmpDirectory")
    public File getTmpDirectory() {
        return tmpDirectory;
    }

    public void setTmpDirectory(File tmpDirectory) {
        this.tmpDirectory = tmpDirectory;
    }

    public NmePerfTestNamedDataSource[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(NmePerfTestNamedDataSource[] dataSources) {
        this.dataSources = dataSources;
    }

    @OptionName("batchSize")
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @OptionName("commitSize")
    public int getCommitSize() {
        return commitSize;
    }

    public void setCommitSize(int commitSize) {
        this.commitSize = commitSize;
    }

    @OptionName("insertParallelism")
    public int getInsertParallelism() {
        return insertParallelism;
    }

    public void setInsertParallelism(int insertParallelism) {
        this.insertParallelism = insertParallelism;
    }

    /**
     * The option name is spelled overwriteTable with a lowercase w, unlike the field.
     */
    @OptionName("overwriteTable")
    public boolean isOverWriteTable() {
        return overWriteTable;
    }

    public void setOverWriteTable(boolean overWriteTable) {
        this.overWriteTable = overWriteTable;
    }

    @OptionName("dropTable")
    public boolean isDropTable() {
        return dropTable;
    }

    public void setDropTable(boolean dropTable) {
        this.dropTable = dropTable;
    }
}
