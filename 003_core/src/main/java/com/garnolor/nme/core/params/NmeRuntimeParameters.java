package com.garnolor.nme.core.params;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@code NmeRuntimeParameters} class holds the parameters extended by {@link NmeRuntimeParameter} annotation.
 * Fields have to be public, static, and the parameter name has to be set.
 * It can hold both {@link NmeRuntimeParam} instances and other instances extracted directly from the runtime environment.
 *
 * New runtime parameters should be added to this class, public and static, annotated with {@link NmeRuntimeParameter}.
 * The name attribute in the annotation has to contain the parameter name. Fields can either contain <code>final</code>
 * variables initialized with their returned value from the runtime environment, or {@link NmeRuntimeParam} instances,
 * holding the parameter name (the same one used in the annotation), the default value, and the suitable {@link RuntimeProperties}
 * getter method.
 */
public abstract class NmeRuntimeParameters {

    /** Length of the source ID. */
    @NmeRuntimeParameter(name = "nme.model.source_id.length")
    public final static int SOURCE_ID_LENGTH = RuntimeProperties.getIntProperty("nme.model.source_id.length", 200);

    /** True if persistence is readonly on startup. */
    @NmeRuntimeParameter(name = "nme.readonly")
    public final static boolean PERSISTENCE_START_READ_ONLY = RuntimeProperties.getBooleanProperty("nme.readonly",
                    RuntimeProperties.getBooleanProperty("nme.vldb.readonly", false));

    /** If the column data transferring during the column deploy action should be skipped. */
    @NmeRuntimeParameter(name = "nme.copyColumns.skipUnchanged")
    public final static boolean COPY_COLUMNS_SKIP_UNCHANGED = RuntimeProperties.getBooleanProperty("nme.copyColumns.skipUnchanged",
                    false);

    /** If empty is null. */
    @NmeRuntimeParameter(name = "nme.normalize.emptyStringIsNull")
    public final static boolean NORMALIZE_EMPTY_STRING_IS_NULL = RuntimeProperties.getBooleanProperty("nme.normalize.emptyStringIsNull",
                    true);

    /** If too long strings should be trimmed. */
    @NmeRuntimeParameter(name = "nme.commit.trimTooLongStrings")
    public final static boolean TRIM_TOO_LONG_STRINGS = RuntimeProperties.getBooleanProperty("nme.commit.trimTooLongStrings",
                    false);

    /** Checkpoint directory. */
    public final static NmeRuntimeParam<String> CHECKPOINT_DIRECTORY = NmeRuntimeParam.create("nme.checkPoint.directory", null);

    /** Clean task parallelism factor (number of threads to spawn). */
    @NmeRuntimeParameter(name = "nme.clean.parallelism")
    public final static int CLEAN_PARALLELISM = RuntimeProperties.getIntProperty("nme.clean.parallelism", 1);

    /** Validate task parallelism factor (number of threads to spawn). */
    @NmeRuntimeParameter(name = "nme.validate.parallelism")
    public final static int VALIDATE_PARALLELISM = RuntimeProperties.getIntProperty("nme.validate.parallelism", 1);

    /** Parallelism for multi changelog load. */
    @NmeRuntimeParameter(name = "nme.multiLoad.parallel")
    public final static int MULTILOAD_DELTA_PARALLEL = RuntimeProperties.getIntProperty("nme.multiLoad.parallel", 1);

    /** Delta calculation parallelism factor (number of threads to spawn). */
    @NmeRuntimeParameter(name = "nme.delta.parallel")
    public final static int DELTA_PARALLEL = RuntimeProperties.getIntProperty("nme.delta.parallel", 1);

    /** Delta calculation parallelism threshold (minimum elements to use parallelism). */
    @NmeRuntimeParameter(name = "nme.delta.parallel.threshold")
    public final static long DELTA_PARALLEL_THRESHOLD = RuntimeProperties.getLongProperty("nme.delta.parallel.threshold", 10000);

    /** Consolidation task parallelism scale. */
    @NmeRuntimeParameter(name = "nme.consolidation.parallel")
    public final static NmeRuntimeParam<Integer> CONSOLIDATION_PARALLEL = NmeRuntimeParam.create("nme.consolidation.parallel", 1);

    /** Consolidation calculation parallelism threshold (minimum elements to use parallelism). */
    @NmeRuntimeParameter(name = "nme.consolidation.parallel.threshold")
    public final static long CONSOLIDATION_PARALLEL_THRESHOLD = RuntimeProperties.getLongProperty("nme.consolidation.parallel.threshold", 10000);

    /** Commit task parallelism scale. */
    public final static NmeRuntimeParam<Integer> COMMIT_PARALLEL = NmeRuntimeParam.create("nme.commit.parallel", 1);

    /** Commit calculation parallelism threshold (minimum elements to use parallelism). */
    public final static NmeRuntimeParam<Long> COMMIT_PARALLEL_THRESHOLD = NmeRuntimeParam.create("nme.commit.parallel.threshold", 10000L);

    /** Commit parallel entity execution sorting metric. */
    @NmeRuntimeParameter(name = "nme.commit.parallel.sort")
    public final static String COMMIT_PARALLEL_SORT_METRIC = RuntimeProperties.getProperty("nme.commit.parallel.sort", "WEIGHT");

    /** Maximum number of workers for a single entity. */
    @NmeRuntimeParameter(name = "nme.commit.parallel.entity.maxWorkers")
    public final static int COMMIT_PARALLEL_MAX_WORKERS_PER_ENTITY = RuntimeProperties.getIntProperty("nme.commit.parallel.entity.maxWorkers", 1);

    /** Parallelism scale of the task executor. */
    @NmeRuntimeParameter(name = "nme.taskExecutor.parallel")
    public final static int EXECUTOR_PARALLEL = RuntimeProperties.getIntProperty("nme.taskExecutor.parallel", 20);

    /** Parallelism of the read request for export. */
    @NmeRuntimeParameter(name = "nme.export.read.parallel")
    public final static int EXPORT_READ_PARALLEL = RuntimeProperties.getIntProperty("nme.export.read.parallel", 1);

    /** Parallelism pattern. */
    @NmeRuntimeParameter(name = "nme.export.read.parallel.nameFilter")
    public final static String EXPORT_READ_PARALLEL_NAMEFILTER = RuntimeProperties.getProperty("nme.export.read.parallel.nameFilter", "*");

    /** Storage mem size. */
    @NmeRuntimeParameter(name = "nme.io.storage.memSize")
    public final static Integer IO_STORAGE_MEM_SIZE = RuntimeProperties.getIntProperty("nme.io.storage.memSize", 10000);

    /** Compress IO objects. */
    @NmeRuntimeParameter(name = "nme.io.storage.compress")
    public final static boolean IO_STORAGE_COMPRESS = "COMPRESS".equalsIgnoreCase(RuntimeProperties.getProperty("nme.io.storage.compress", "NONE"));

    /** Minimal number of threads used for consolidation. */
    @NmeRuntimeParameter(name = "nme.consolidation.pool.minSize")
    public final static int CONSOLIDATION_POOL_MIN_SIZE = RuntimeProperties.getIntProperty("nme.consolidation.pool.minSize", 1);

    /** Maximal number of threads used for consolidation. */
    @NmeRuntimeParameter(name = "nme.consolidation.pool.maxSize")
    public final static int CONSOLIDATION_POOL_MAX_SIZE = RuntimeProperties.getIntProperty("nme.consolidation.pool.maxSize", 5);

    /** Parallel strategy. */
    public final static NmeRuntimeParam<String> PARALLEL_STRATEGY = NmeRuntimeParam.create("nme.parallel.strategy", "NONE");

    /** Time to wait before a restart is attempted. */
    @NmeRuntimeParameter(name = "nme.parallel.restart.wait")
    public final static int PARALLEL_RESTART_WAIT = RuntimeProperties.getIntProperty("nme.parallel.restart.wait", 10000);

    /** Maximum number of restart attempts. */
    @NmeRuntimeParameter(name = "nme.parallel.restart.attempts")
    public final static int PARALLEL_RESTART_ATTEMPT_COUNT = RuntimeProperties.getIntProperty("nme.parallel.restart.attempts", 5);

    /** Log level override passed to task executors. */
    @NmeRuntimeParameter(name = "nme.taskExecutor.taskLogLevel")
    public final static String EXECUTOR_LOG_LEVEL = RuntimeProperties.getProperty("nme.taskExecutor.taskLogLevel", "DETAIL_ALL");

    /** Whether task execution debug is enabled. */
    @NmeRuntimeParameter(name = "nme.taskExecutor.debug")
    public final static boolean EXECUTOR_DEBUG_ENABLED = RuntimeProperties.getBooleanProperty("nme.taskExecutor.debug", false);

    /** Max count of dirty entities which are cached before statistical task is started. */
    @NmeRuntimeParameter(name = "nme.statistics.maxDirtyCount")
    public final static int STATISTICS_MAX_DIRTY_COUNT = RuntimeProperties.getIntProperty("nme.statistics.maxDirtyCount", 10);

    /** Is the Event Handler watch task active from startup? */
    @NmeRuntimeParameter(name = "nme.eventHandler.active")
    public final static boolean EVENT_HANDLER_START_ACTIVE = RuntimeProperties.getBooleanProperty("nme.eventHandler.active", true);

    /** Event Handler maximum batch size for publishing. */
    @NmeRuntimeParameter(name = "nme.eventHandler.publish.batchSize")
    public final static int EVENT_HANDLER_PUBLISH_BATCH_SIZE = RuntimeProperties.getIntProperty("nme.eventHandler.publish.batchSize", 100);

    /** Are the stream consumers active from startup? */
    @NmeRuntimeParameter(name = "nme.stream.consumers.active")
    public final static boolean STREAM_CONSUMER_START_ACTIVE = RuntimeProperties.getBooleanProperty("nme.stream.consumers.active", false);

    /** Default maximal number of records fetched by a range query. */
    public final static NmeRuntimeParam<Integer> SERVICES_RANGE_MAX_COUNT = NmeRuntimeParam.create("nme.services.range.maxCount", 100);

    /** Whether to return null values from services. */
    @NmeRuntimeParameter(name = "nme.services.values.returnNulls")
    public final static boolean SERVICES_VALUES_RETURN_NULLS = RuntimeProperties.getBooleanProperty("nme.services.values.returnNulls", false);

    /** Should duplicity check be used on tmp storages? */
    @NmeRuntimeParameter(name = "nme.tmpStorage.checkDuplicates")
    public final static boolean IO_STORAGE_CHECK_DUPLICATES = RuntimeProperties.getBooleanProperty("nme.tmpStorage.checkDuplicates", false);

    /**
     * Gets a map containing parameter names as keys and actual parameter values as values. For values of NmeRuntimeParam
     * instances, the value is taken from the given instance by its getValue() method. The returned map is sorted by
     * parameter names.
     *
     * @param clazz class whose public fields are read
     * @return Parameter values.
     */
    public static Map<String, Object> getAllStaticFieldsValues(final Class<?> clazz) {
        // TreeMap keeps the result sorted by parameter name; if two fields report the same name,
        // the later one read overwrites the earlier.
        final Map<String, Object> params = new TreeMap<>();
        // getFields returns only public fields, including inherited ones, so non-public parameters
        // are never listed.
        for (final Field f : clazz.getFields()) {
            try {
                // Passing null as the instance only works for static fields; a public instance
                // field throws here and lands in the catch below.
                Object value = f.get(null);
                final NmeRuntimeParameter annotation = f.getAnnotation(NmeRuntimeParameter.class);
                if (annotation != null) {
                    final String name = annotation.name();
                    // An annotated NmeRuntimeParam is resolved to its current value, while the key
                    // still comes from the annotation, so the two names should match.
                    if (value instanceof NmeRuntimeParam) {
                        value = ((NmeRuntimeParam<?>) value).getValue();
                    }
                    params.put(name, value);
                } else if (value instanceof NmeRuntimeParam) {
                    final String name = ((NmeRuntimeParam<?>) value).getName();
                    // getValue reads the runtime property at this moment, whereas plain static
                    // fields keep the value fixed at class initialization.
                    value = ((NmeRuntimeParam<?>) value).getValue();
                    params.put(name, value);
                }
            } catch (final Exception e) {
                // A field that cannot be read is still listed, under its Java field name rather
                // than the parameter name, with the error message as its value, so one bad field
                // does not abort the whole listing.
                params.put(f.getName(), "Cannot access: " + e.getMessage());
            }
        }
        return params;
    }
}
