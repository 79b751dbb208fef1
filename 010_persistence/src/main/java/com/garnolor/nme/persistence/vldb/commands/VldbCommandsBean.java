/*
 * Mutable configuration holder that NmeConfigUtil.setUpBean fills through its setters from the
 * command file, and that VldbCommands then reads. A command left null falls back to the built-in
 * default. The ordered and unordered inlist commands hold arrays of variants, each with a template
 * and an optional size bound. Unmatch is a single variant, and find holds two plain template
 * strings.
 */
package com.garnolor.nme.persistence.vldb.commands;

import com.garnolor.nme.core.persistence.ExpectedDataSize;

public class VldbCommandsBean {
	
	private VldbCommandBean inlistOrderedCommand;
	private VldbCommandBean inlistUnorderedCommand;
	/**
	 * Typed as a variant, but only its template is used; an expectedDataSize set here makes
	 * VldbCommands fail.
	 */
	private VldbCommandVariantBean inlistUnmatchedCommand;
	private VldbFindCommandBean findCommand;
	
	public VldbCommandBean getInlistOrderedCommand() {
		return inlistOrderedCommand;
	}
	public void setInlistOrderedCommand(VldbCommandBean inlistOrderedCommand) {
		this.inlistOrderedCommand = inlistOrderedCommand;
	}
	public VldbCommandBean getInlistUnorderedCommand() {
		return inlistUnorderedCommand;
	}
	public void setInlistUnorderedCommand(VldbCommandBean inlistUnorderedCommand) {
		this.inlistUnorderedCommand = inlistUnorderedCommand;
	}
	public VldbCommandVariantBean getInlistUnmatchedCommand() {
		return inlistUnmatchedCommand;
	}
	public void setInlistUnmatchedCommand(VldbCommandVariantBean inlistUnmatchedCommand) {
		this.inlistUnmatchedCommand = inlistUnmatchedCommand;
	}
	public VldbFindCommandBean getFindCommand() {
		return findCommand;
	}
	public void setFindCommand(VldbFindCommandBean findCommand) {
		this.findCommand = findCommand;
	}

	/**
	 * Plain templates for the small and large find builders; a value that trims to null falls back
	 * to the default find template.
	 */
	public static class VldbFindCommandBean {
		
		private String smallDataVariant;
		private String largeDataVariant;
		
		public String getSmallDataVariant() {
			return smallDataVariant;
		}
		public void setSmallDataVariant(String smallDataVariant) {
			this.smallDataVariant = smallDataVariant;
		}
		public String getLargeDataVariant() {
			return largeDataVariant;
		}
		public void setLargeDataVariant(String largeDataVariant) {
			this.largeDataVariant = largeDataVariant;
		}
	}
	
	
	public static class VldbCommandBean {
		private VldbCommandVariantBean[] variants;

		public VldbCommandVariantBean[] getVariants() {
			return variants;
		}
		public void setVariants(VldbCommandVariantBean[] variants) {
			this.variants = variants;
		}
	}
	
	public static class VldbCommandVariantBean {
		private VldbExpectedDataSizeBean expectedDataSize;
		
		private String template;
		
		public VldbCommandVariantBean() {
		}
		
		/**
		 * Wraps the size in a new VldbExpectedDataSizeBean with no explicit bounds, as the default
		 * variants use; VldbCommands turns it into a one-sided bound.
		 */
		public VldbCommandVariantBean(ExpectedDataSize expectedDatasize,
				String template) {
			super();
			this.expectedDataSize = new VldbExpectedDataSizeBean();
			this.expectedDataSize.setSize(expectedDatasize);
			this.template = template;
		}
		
		/**
		 * Leaves expectedDataSize null, so the resulting variant accepts every request count.
		 */
		public VldbCommandVariantBean(String template) {
			super();
			this.template = template;
		}
		
		public VldbExpectedDataSizeBean getExpectedDataSize() {
			return expectedDataSize;
		}
		public void setExpectedDataSize(VldbExpectedDataSizeBean expectedDatasize) {
			this.expectedDataSize = expectedDatasize;
		}
		public String getTemplate() {
			return template;
		}
		public void setTemplate(String template) {
			this.template = template;
		}
	}
	
	/**
	 * Either size or one or both explicit bounds may be set, not both. greaterThan works as an
	 * exclusive lower bound and lessThan as an inclusive upper bound when a variant is matched.
	 */
	public static class VldbExpectedDataSizeBean {
		private Long greaterThan;
		private Long lessThan;
		private ExpectedDataSize size;

		public Long getGreaterThan() {
			return greaterThan;
		}
		public void setGreaterThan(Long greaterThan) {
			this.greaterThan = greaterThan;
		}
		public Long getLessThan() {
			return lessThan;
		}
		public void setLessThan(Long lessThan) {
			this.lessThan = lessThan;
		}
		public ExpectedDataSize getSize() {
			return size;
		}
		public void setSize(ExpectedDataSize size) {
			this.size = size;
		}
	}
	
}
