/*
 * Serves reads from a delegate table accessor while copying every upsert into a CSV file. At
 * dispose it also writes a metadata file describing that CSV. The constructor opens the writers
 * and writes the header row only for writable transactions; read-only accessors hold no writers.
 * upsertRecord writes the CSV line before forwarding to the delegate. Delegate failures in upsert,
 * delete and flush are logged and kept in error instead of being thrown, so the transaction can
 * collect them through getError. dispose closes the data output, writes the metadata and closes
 * the rest, either as two plain files or as two entries of one zip archive.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.metadata.MetaData;
import com.garnolor.dqc.commons.metadata.MetaDataUtil;
import com.garnolor.dqc.commons.metadata.MetaDataWriter;
import com.garnolor.dqc.commons.metadata.TextColumnMetaData;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataRowProvider;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CsvTableAccessor implements INmeTableAccessor {

    /**
     * These format constants are shared by the CsvWriter and createMetadata, so the written file
     * and its description agree; change them in one place only.
     */
    private static final String LINE_SEPARATOR = "\r\n";
    private static final String FIELD_SEPARATOR = ";";
    private static final String STRING_QUALIFIER = "\"";
    private static final String STRING_QUALIFIER_ESCAPE = "\\";
    private static final String ENCODING = "UTF-8";

    private final CsvPersistentTable table;
    private final INmeTableAccessor delegate;
    private final ILogger logger;

    /**
     * The first failure from the delegate on upsert, delete or flush; later failures are only
     * logged.
     */
    private Throwable error;

    /**
     * Null for read-only accessors; otherwise it names the data file and, in compressed mode, is
     * the base name of the archive.
     */
    private final File csvFile;
    private final CsvWriter csvWriter;
    /**
     * Chooses between plain files and a zip archive; null for read-only accessors, which dispose
     * relies on to skip closing.
     */
    private final ICsvTableAccessorWriters writers;

    public CsvTableAccessor(INmePersistentTransaction trans, CsvPersistentTable table, INmeTableAccessor delegate, File outputFile, ILogger logger) throws IOException {
        this.table = table;
        this.delegate = delegate;
        this.logger = logger;

        if (!trans.isReadOnly()) {
            this.csvFile = outputFile;
            if (table.isCompress()) {
                // Compressed output goes to the CSV path plus .zip; for example, t.csv becomes
                // t.csv.zip holding an entry t.csv. Otherwise the CSV and its metadata file are
                // written side by side.
                writers = new CsvZipWriters(csvFile);
            } else {
                writers = new CsvBasicWriters(csvFile);
            }

            this.csvWriter = new CsvWriter(true, LINE_SEPARATOR, FIELD_SEPARATOR, STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
            // The header of column names is written at once, giving the single header line that
            // createMetadata declares with NumberOfLinesInHeader 1.
            this.csvWriter.writeHeader(writers.getDataWriter(), table.getColumnNames());

        } else {
            this.csvFile = null;
            this.writers = null;
            this.csvWriter = null;
        }
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public long count(NmeSearchParameters params, boolean exact) throws NmeException {
        return delegate.count(params, exact);
    }

    @Override
    public INmeTableRecord findFirst(NmeSearchParameters params) throws NmeException {
        return delegate.findFirst(params);
    }

    @Override
    public Collection<INmeTableRecord> findList(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        return delegate.findList(params, offset, count, orderBy);
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, ExpectedDataSize dataSize) throws NmeException {
        return delegate.find(params, dataSize);
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, NmeOrderDefinition orderBy) throws NmeException {
        return delegate.find(params, outputColumns, dataSize, orderBy);
    }

    @Override
    public Collection<INmeTableRecord> findListLeftJoin(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy, INmeSqlSelect leftJoin) throws NmeException {
        return delegate.findListLeftJoin(params, offset, count, orderBy, leftJoin);
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, INmeSqlSelect leftJoin, NmeOrderDefinition orderBy) throws NmeException {
        return delegate.findLeftJoin(params, outputColumns, dataSize, leftJoin, orderBy);
    }

    @Override
    public INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize) {
        return delegate.createSqlSelect(params, outputColumns, dataSize);
    }

    @Override
    public INmeOrderedInList<INmeTableRecord> createOrderedInList(String columnName, Map<String, Object> query, INmeSqlSelect joinSql) throws NmeException {
        return delegate.createOrderedInList(columnName, query, joinSql);
    }

    @Override
    public INmeUnorderedInList<INmeTableRecord> createUnorderedInList(String columnName, Map<String, Object> query) throws NmeException {
        return delegate.createUnorderedInList(columnName, query);
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, Map<String, Object> query, Collection<String> outputColumns) throws NmeException {
        return delegate.createUnorderedInList(columnName, query, outputColumns);
    }

    @Override
    public void upsertRecord(Object xid, Object pk, Map<String, Object> dataMap) throws NmeException {
        try {
            // The CSV line is written first. An IOException here aborts the call before the
            // delegate sees the record, while a delegate failure afterwards leaves the CSV line in
            // place and is only recorded.
            CsvDataRow row = new CsvDataRow(table, pk, dataMap);
            // Passing the table's column count makes every line carry one field per registered
            // column, in registration order, even when the data map lacks some of them.
            csvWriter.writeLine(writers.getDataWriter(), row, table.getColumnCount());
        } catch (IOException e) {
            throw new NmeException(e);
        }

        try {
            delegate.upsertRecord(xid, pk, dataMap);
        } catch (Throwable t) {
            logger.warn("Failed upsert record", t);
            if (error == null) error = t;
        }
    }

    /**
     * Adapts one record to the CsvWriter's row interface, reading the table's shared column arrays
     * by index.
     */
    private static class CsvDataRow implements IDataRowProvider {

        private final boolean[] isColumnStrings;
        private final String[] columnNames;
        private final EntityColumnType[] columnTypes;
        private final String pkColumn;
        private final Object pk;
        private final Map<String, Object> dataMap;

        public CsvDataRow(CsvPersistentTable table, Object pk, Map<String, Object> dataMap) {
            this.isColumnStrings = table.getIsColumnStrings();
            this.columnNames = table.getColumnNames();
            this.columnTypes = table.getColumnTypes();
            this.pkColumn = table.getPkColumn();
            this.pk = pk;
            this.dataMap = dataMap;
        }

        @Override
        public String getColumnValue(int i) {
            // Each value is formatted by its column's EntityColumnType. The key column takes pk, as
            // callers leave the key out of dataMap; other columns missing from dataMap are null.
            return columnTypes[i].toString(columnNames[i].equals(pkColumn) ? pk : dataMap.get(columnNames[i]));
        }

        @Override
        public boolean isColumnString(int i) {
            return isColumnStrings[i];
        }
    }

    /**
     * Hides whether data and metadata go to separate files or to consecutive zip entries. dispose
     * calls closeDataWriter, then writes the metadata through getMetadataWriter, then calls close,
     * and the zip version needs that exact order.
     */
    private static interface ICsvTableAccessorWriters {

        Writer getDataWriter();

        void closeDataWriter() throws IOException;

        Writer getMetadataWriter() ;

        void close() throws IOException;
    }

    private static class CsvBasicWriters implements ICsvTableAccessorWriters {

        private final Writer dataWriter;
        private final Writer metadataWriter;

        public CsvBasicWriters(File csvFile) throws IOException {
            // The data file is opened as UTF-8, replacing any existing content. The metadata file
            // sits in the same directory under the name MetaDataUtil derives from the CSV file
            // name.
            this.dataWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), ENCODING));

            String mdFileName = MetaDataUtil.getMdFileName(csvFile.getName());
            Path path2md = Paths.get(csvFile.getParentFile().getAbsolutePath(), mdFileName);
            this.metadataWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path2md.toFile()), ENCODING));
        }

        @Override
        public Writer getDataWriter() {
            return dataWriter;
        }

        /**
         * Closing the data writer also closes its file; the metadata writer stays open for
         * createMetadata.
         */
        @Override
        public void closeDataWriter() throws IOException {
            dataWriter.flush();
            dataWriter.close();
        }

        @Override
        public Writer getMetadataWriter() {
            return metadataWriter;
        }

        @Override
        public void close() throws IOException {
            metadataWriter.flush();
            metadataWriter.close();
        }
    }

    private static class CsvZipWriters implements ICsvTableAccessorWriters {

        /**
         * Kept only to name the metadata entry after the CSV file.
         */
        private final File csvFile;
        private final ZipOutputStream zos;
        /**
         * One writer over the zip stream serves both entries; the entry it fills is the one opened
         * by the latest putNextEntry.
         */
        private final Writer writer;

        public CsvZipWriters(File csvFile) throws IOException {
            this.csvFile = csvFile;
            File zipFile = new File(csvFile.getAbsolutePath() + ".zip");
            this.zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos.putNextEntry(new ZipEntry(csvFile.getName()));
            this.writer = new BufferedWriter(new OutputStreamWriter(zos, ENCODING));
        }

        @Override
        public Writer getDataWriter() {
            return writer;
        }

        @Override
        public void closeDataWriter() throws IOException {
            // Flushing before closeEntry makes the buffered CSV text land in the data entry rather
            // than in the metadata entry that follows.
            writer.flush();
            zos.closeEntry();

            // metadata goes into a second entry of the same archive
            String mdFileName = MetaDataUtil.getMdFileName(csvFile.getName());
            zos.putNextEntry(new ZipEntry(mdFileName));
        }

        @Override
        public Writer getMetadataWriter() {
            return writer;
        }

        @Override
        public void close() throws IOException {
            // Closing the writer also closes the ZipOutputStream beneath it, which finishes the
            // archive.
            writer.flush();
            zos.closeEntry();
            writer.close();
        }
    }

    @Override
    public void deleteRecord(Object xid, Object pk) {
        try {
            delegate.deleteRecord(xid, pk);
        } catch (Throwable t) {
            logger.warn("Failed delete record", t);
            if (error == null) error = t;
        }
    }

    /**
     * Flush failures are logged and, like upsert and delete, recorded in error.
     */
    @Override
    public void flushChanges() {
        try {
            delegate.flushChanges();
        } catch (Throwable t) {
            logger.warn("Failed flushChanges", t);
            if (error == null) error = t;
        }
    }

    /**
     * Read-only accessors have no writers and nothing to close. The data output is closed before
     * the metadata is written. An IOException is rethrown as NmeException and skips the remaining
     * steps.
     */
    public void dispose() throws NmeException {
        if (writers != null) {
            try {
                writers.closeDataWriter();
                createMetadata();
                writers.close();
            } catch (IOException e) {
                throw new NmeException(e);
            }
        }
    }

    /**
     * Describes the CSV exactly as written: one header line holding the column names, plus the
     * encoding and the separators shared with the CsvWriter.
     */
    private void createMetadata() throws NmeException {
        MetaData md = new MetaData();
        md.setNumberOfLinesInHeader(1);
        md.setLineWithColumnNames(1);
        md.setEncoding(ENCODING);
        md.setRecordSeparator(LINE_SEPARATOR);
        md.setFieldSeparator(FIELD_SEPARATOR);
        md.setStringQualifier(STRING_QUALIFIER);
        md.setStringQualifierEscapeSequence(STRING_QUALIFIER_ESCAPE);

        String[] columnNames = table.getColumnNames();
        EntityColumnType[] columnTypes = table.getColumnTypes();

        TextColumnMetaData[] colMd = new TextColumnMetaData[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            colMd[i] = new TextColumnMetaData();
            colMd[i].setName(columnNames[i]);
            // Each column's type is mapped to a metadata type. Only DAY and DATETIME columns also
            // get a date format; the other types leave it unset.
            colMd[i].setDataType(columnTypes[i].toMetadataType());

            if (columnTypes[i] == EntityColumnType.DAY) {
                colMd[i].setDateFormat("yyyy-MM-dd");
            } else if (columnTypes[i] == EntityColumnType.DATETIME) {
                colMd[i].setDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        }
        md.setColumns(colMd);

        // Any failure of the metadata writer, checked or unchecked, becomes an NmeException naming
        // the CSV file.
        try {
            MetaDataWriter mdWriter = new MetaDataWriter(md);

            mdWriter.write(writers.getMetadataWriter());
        } catch (Exception e) {
            throw new NmeException("Failed writting metadata for file " + csvFile.getAbsolutePath(), e);
        }
    }
}
