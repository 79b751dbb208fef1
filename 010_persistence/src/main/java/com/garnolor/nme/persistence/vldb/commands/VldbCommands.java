/*
 * Reads SQL command templates from an optional configuration file into a VldbCommandsBean, falls
 * back to the built-in VldbCommandsDefault templates for anything not configured, and turns each
 * template into a VldbCommandBuilder kept in a final field. The inlist ordered and unordered
 * commands are lists of variants, each bounded by a request-count range. At build time the first
 * variant whose range accepts the request count is used, and configured variants are tried before
 * the defaults. Find picks its small or large builder from an ExpectedDataSize. Count uses the
 * exact builder when a visibility resolver is given. All state is fixed in the constructor, so
 * later build calls only read it.
 */
package com.garnolor.nme.persistence.vldb.commands;

import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.COUNT;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.COUNT_EXACT;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.DEFAULT_VARIANT_INLIST_ORDERED;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.DEFAULT_VARIANT_INLIST_UNORDERED;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.FIND_LARGE;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.FIND_SMALL;
import static com.garnolor.nme.persistence.vldb.commands.VldbCommandsDefault.INLIST_UNMATCH;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.persistence.vldb.VldbPersistenceParameters;
import com.garnolor.nme.persistence.vldb.VldbPersistentTable;
import com.garnolor.nme.persistence.vldb.VldbVisibilityResolver;
import com.garnolor.nme.persistence.vldb.commands.VldbCommandsBean.VldbCommandBean;
import com.garnolor.nme.persistence.vldb.commands.VldbCommandsBean.VldbCommandVariantBean;
import com.garnolor.nme.persistence.vldb.commands.VldbCommandsBean.VldbExpectedDataSizeBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an aggregating POJO that holds all commands
 * used by VLDB persistence.
 */
public class VldbCommands {
	
	/**
	 * Unlike the other commands, these hold several variants and choose one per call from the
	 * request count.
	 */
	private final VldbCommand inlistOrdered;
	private final VldbCommand inlistUnordered;
	
	/**
	 * Always built with binding enabled, whatever the constructor's binding argument says.
	 */
	private final VldbCommandBuilder inlistUnmatchedBuilder;
	
	private final VldbCommandBuilder findSmallBuilder;
	private final VldbCommandBuilder findLargeBuilder;
	
	private final VldbCommandBuilder countBuilder;
	private final VldbCommandBuilder countExactBuilder;
	
	/**
	 * Applies only to the find and count builders; inlist variants and the unmatch builder are
	 * always created with binding true.
	 */
	private final boolean binding;
	
	/**
	 * Creates new instance from definition in command file specified by fileName. <br>
	 * 
	 * <b>Note:</b> if there is no command specified in command file, built-in default is used. <br>
	 * 
	 * @param fileName external command file name, if null then only defaults are used
	 * @param binding if true uses binding style, else inline style
	 * @param parentCtx initial configuration context to be used 
	 * @throws NmeConfigException if the command file is missing or its configuration is invalid
	 */
	public VldbCommands(String fileName, boolean binding, INmeConfigContext parentCtx) throws NmeConfigException {
	
		this.binding = binding;
		VldbCommandsBean bean = new VldbCommandsBean();
		
		INmeConfigContext ctx;
		// Without a file the bean stays empty, so every getter below returns null and each command
		// takes its default; errors are then reported against the parent context.
		if (fileName == null) {
			ctx = parentCtx;
		} else {
			// The file must exist before it is resolved; the local context created from it is used
			// for all later validation messages.
			NmeConfigUtil.assertFileExists(fileName, "File {0} does not exist", parentCtx);

			File f = parentCtx.resolveFile(fileName);
			ctx = parentCtx.createLocalContext(f);
			NmeConfigUtil.setUpBean(f, bean, ctx);
		}
		
		// Order matters here: createCommand puts configured variants ahead of the defaults, and
		// the first accepting variant wins.
		inlistOrdered = createCommand(bean.getInlistOrderedCommand(), "inlist.ordered", DEFAULT_VARIANT_INLIST_ORDERED, ctx);
		inlistUnordered = createCommand(bean.getInlistUnorderedCommand(), "inlist.unordered", DEFAULT_VARIANT_INLIST_UNORDERED, ctx);
		
		if (bean.getInlistUnmatchedCommand() != null) {
			inlistUnmatchedBuilder = createBuilder(bean.getInlistUnmatchedCommand().getTemplate(), INLIST_UNMATCH, true, ctx);
			// Unmatch is a single template with no variant selection, so a size bound on it is
			// rejected as a configuration error.
			NmeConfigUtil.assertNull(bean.getInlistUnmatchedCommand().getExpectedDataSize(), "VldbCommand inlist.unmatch must not have " + VldbCommandsBean.VldbExpectedDataSizeBean.class.getSimpleName(), ctx);
		} else {
			inlistUnmatchedBuilder = createBuilder(null, INLIST_UNMATCH, true, ctx);
		}
		
		
		if (bean.getFindCommand() != null) {
			findSmallBuilder = createBuilder(bean.getFindCommand().getSmallDataVariant(), FIND_SMALL, binding, ctx);
			findLargeBuilder = createBuilder(bean.getFindCommand().getLargeDataVariant(), FIND_LARGE, binding, ctx);
		} else {
			findSmallBuilder = createBuilder(null, FIND_SMALL, binding, ctx);
			findLargeBuilder = createBuilder(null, FIND_LARGE, binding, ctx);
		}
		
		// Count templates are not configurable; passing null makes createBuilder always fall back
		// to the default.
		countBuilder =  createBuilder(null, COUNT, binding, ctx);
		countExactBuilder = createBuilder(null, COUNT_EXACT, binding, ctx);
	}
	
	/**
	 * Builds configured variants in file order, then appends every default variant. Because
	 * selection takes the first match, a configured variant without bounds accepts every count and
	 * hides all later ones. Without configuration the SMALL then LARGE defaults are used.
	 */
	private VldbCommand createCommand(VldbCommandBean commandBean, String name, VldbCommandVariantBean[] defaultVariants, INmeConfigContext ctx) throws NmeConfigException {
		List<VldbCommandVariant> variants = new ArrayList<VldbCommandVariant>();
		
		if (commandBean != null && commandBean.getVariants() != null) {
			for (VldbCommandVariantBean variantBean : commandBean.getVariants()) {
				VldbCommandVariant variant = createVariant(variantBean, ctx);
				variants.add(variant);
			}
		}
		
		for (VldbCommandVariantBean variantBean : defaultVariants) {
			VldbCommandVariant variant = createVariant(variantBean, ctx);
			variants.add(variant);
		}
		
		// The name is used only by toString, for the error message in buildInlist.
		return new VldbCommand(variants.toArray(new VldbCommandVariant[0]), name);
	}
	
	/**
	 * A variant either gives a size (SMALL or LARGE) or explicit bounds, never both; with no
	 * expectedDataSize both bounds stay null and the variant accepts any count. Any invalid
	 * combination raises NmeConfigException against ctx.
	 */
	private VldbCommandVariant createVariant(VldbCommandVariantBean variantBean, INmeConfigContext ctx) throws NmeConfigException {
		VldbExpectedDataSizeBean edsBean = variantBean.getExpectedDataSize();
		
		Long greaterThan = null;
		Long lessThan = null;
		
		if (edsBean != null) {
			if (edsBean.getSize() != null) {
				
				if (edsBean.getGreaterThan() != null || edsBean.getLessThan() != null) {
					throw new NmeConfigException(ctx, "If size is configured in expectedDataSize, greaterThan and lessThan must be not.");
				}

				// SMALL becomes only an upper bound and LARGE only a lower bound, both derived
				// from SMALL_DATA_THRESHOLD.
				if (edsBean.getSize() == ExpectedDataSize.SMALL) {
					
					lessThan = VldbPersistenceParameters.SMALL_DATA_THRESHOLD + 1L;
					
				} else if (edsBean.getSize() == ExpectedDataSize.LARGE) {

					greaterThan = VldbPersistenceParameters.SMALL_DATA_THRESHOLD;
					
				} else {
					// Thrown for any size other than SMALL or LARGE; this is an
					// IllegalArgumentException, not a configuration exception.
					throw new IllegalArgumentException("Unknown ExpectedDataSize " + edsBean.getSize());
				}
				
			} else {
				
				if (edsBean.getGreaterThan() != null || edsBean.getLessThan() != null) {
					greaterThan = edsBean.getGreaterThan();
					lessThan = edsBean.getLessThan();
				} else {
					throw new NmeConfigException(ctx, "If size is not configured in expectedDataSize, at least one of greaterThan, lessThan must be.");
				}
				
			}
			
			// With greaterThan=100 and lessThan=100 no count could pass accept, so this is
			// rejected; greaterThan=100 with lessThan=101 passes and accepts only 101.
			if (greaterThan != null && lessThan != null && lessThan <= greaterThan) {
				throw new NmeConfigException(ctx, "Invalid expectedDataSize: lessThan <= greaterThan.");
			}
		}
		
		NmeConfigUtil.assertNotEmpty(variantBean.getTemplate(), "Missing template for command variant", ctx);
		
		// Variant builders always use binding, independent of the constructor flag.
		VldbCommandBuilder builder = new VldbCommandBuilder(variantBean.getTemplate(), true, ctx);
		
		return new VldbCommandVariant(builder, greaterThan, lessThan);
	}
	
	/**
	 * If the configured template trims to null, the given default template is used; binding
	 * controls the builder's style.
	 */
	private VldbCommandBuilder createBuilder(String beanCommand, String defaultCommand, boolean binding, INmeConfigContext ctx) throws NmeConfigException {
		String commandTemplate = StringUtil.trimToNull(beanCommand);
		
		if (commandTemplate == null) {
			commandTemplate = defaultCommand;
		}
		
		return new VldbCommandBuilder(commandTemplate, binding, ctx);
	}

	/**
	 * Creates command for inlist with enabled ordering.
	 */
	public String buildInlistOrdered(VldbPersistentTable table, String selectColumns, String inLTable, String keyColumn, NmeSearchParameters search, boolean addOrderBy, long requestCount) {
		
		VldbCommandContext commandCtx;
		// seq_num is the inlist column the default ordered templates select as l.seq_num, so
		// ascending order follows the list's sequence.
		if (addOrderBy) {
			commandCtx = new VldbCommandContext(table, selectColumns, search, inLTable, keyColumn, new NmeOrderDefinition("seq_num", NmeSortType.ASC));
		} else {
			commandCtx = new VldbCommandContext(table, selectColumns, search, inLTable, keyColumn);
		}
		
		return buildInlist(inlistOrdered, commandCtx, requestCount);
	}

	/**
	 * Creates command for inlist with disabled ordering.
	 */
	public String buildInlistUnordered(VldbPersistentTable table, String selectColumns, String inLTable, String keyColumn, NmeSearchParameters search, long requestCount) {
		
		VldbCommandContext commandCtx = new VldbCommandContext(table, selectColumns, search, inLTable, keyColumn);
		
		return buildInlist(inlistUnordered, commandCtx, requestCount);
	}

	/**
	 * Creates stand alone command for inlist.unmatch
	 */
	public String buildInlistUnmatched(VldbPersistentTable table, String selectColumns, String inLTable, String keyColumn, NmeSearchParameters search) {
		
		VldbCommandContext commandCtx = new VldbCommandContext(table, selectColumns, search, inLTable, keyColumn);
		
		return inlistUnmatchedBuilder.build(commandCtx);
	}
	
	/**
	 * Tries variants in stored order and builds with the first whose accept returns true. It
	 * throws IllegalArgumentException naming the command and count if none accepts.
	 */
	private String buildInlist(VldbCommand command, VldbCommandContext commandCtx, long requestCount) {
		for (VldbCommandVariant variant : command.getVariants()) {
			if (variant.accept(requestCount)) {
				return variant.build(commandCtx);
			}
		}
		
		throw new IllegalArgumentException("Cannot build command for " + command + ", requestCount=" + requestCount);
	}
	
	/**
	 * Builds find command according to table, search conditions, order by definition and expected data size
	 * optionally with custom visibility resolver.
	 * 
	 * @param table concrete VLDB table to be used in select
	 * @param selectColumns columns to be selected
	 * @param search search conditions
	 * @param orderBy ordering definition
	 * @param dataSize interval of estimated amount of data resulting from query
	 * @param visibilityResolver optional visibility resolver
	 */
	public String buildFind(VldbPersistentTable table, String selectColumns, NmeSearchParameters search, NmeOrderDefinition orderBy,
								ExpectedDataSize dataSize, VldbVisibilityResolver visibilityResolver) {
		
		VldbCommandBuilder builder = null;
		// A null or any other size value is rejected with IllegalArgumentException.
		if (dataSize == ExpectedDataSize.SMALL) {
			builder = findSmallBuilder;
		} else if (dataSize == ExpectedDataSize.LARGE) {
			builder = findLargeBuilder;
		} else {
			throw new IllegalArgumentException("Unknown ExpectedDataSize " + dataSize);
		}
		
		
		VldbCommandContext commandCtx = new VldbCommandContext(table, selectColumns, search, orderBy, visibilityResolver);
		
		return builder.build(commandCtx);
	}
	
	/**
	 * Builds count command according to table, search conditions, optionally with custom visibility resolver.
	 * Selects count exactly if visibility resolver is defined.
	 * 
	 * @param table concrete VLDB table to be used in select
	 * @param search search conditions
	 * @param visibilityResolver optional visibility resolver. If visibilityResolver != null, then countExactBuilder is used else countBuilder.
	 */
	public String buildCount(VldbPersistentTable table, NmeSearchParameters search, VldbVisibilityResolver visibilityResolver) {
		// Count selects no columns and no ordering; the cast picks the constructor overload that
		// takes an order definition and a resolver.
		VldbCommandContext commandCtx = new VldbCommandContext(table, null, search, (NmeOrderDefinition)null, visibilityResolver);
		
		if (visibilityResolver != null) {
			return countExactBuilder.build(commandCtx);
		} else {
			return countBuilder.build(commandCtx);
		}
	}
	
	/**
	 * Gets true if this commands uses binding.
	 */
	public boolean isBinding() {
		return binding;
	}
	
	/**
	 * A named, ordered array of variants; the array is stored and returned as given, so its order
	 * is the selection order.
	 */
	public static class VldbCommand {
		
		private final String name;
		private final VldbCommandVariant[] variants;

		public VldbCommand(VldbCommandVariant[] variants, String name) {
			this.variants = variants;
			this.name = name;
		}

		public VldbCommandVariant[] getVariants() {
			return variants;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * One template with an optional request-count range; a null bound leaves that side of the
	 * range open.
	 */
	public static class VldbCommandVariant {
		
		private final VldbCommandBuilder builder;
		private final Long greaterThan;
		private final Long lessThan;
		
		public VldbCommandVariant(VldbCommandBuilder builder, Long greaterThan, Long lessThan) {
			this.builder = builder;
			this.greaterThan = greaterThan;
			this.lessThan = lessThan;
		}

		public String build(VldbCommandContext commandCtx) {
			return builder.build(commandCtx);
		}
		
		/**
		 * Rejects when requestCount <= greaterThan or requestCount > lessThan. With greaterThan=10
		 * and lessThan=20, counts 11 to 20 are accepted and 10 or 21 are rejected.
		 */
		public boolean accept(long requestCount) {
			if (greaterThan != null && greaterThan >= requestCount) {
				return false;
			}
			
			if (lessThan != null && lessThan < requestCount) {
				return false;
			}
			
			return true;
		}
		
	}
	
}
