/*
 * Describes one instance-layer entity: its name, usage, columns, relationships, optional
 * cleansing, matching and aggregating operations, and overridable flags per column category.
 * Nested beans model a column with its origin, history collector and old value provider, and a
 * relationship whose type defaults to SameSystemRelationship. Arrays start empty and nested
 * defaults are created up front. A fresh bean can therefore be walked without null checks until a
 * setter stores null. Setters keep the given references without copying.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.op.INmeAggregatingOperation;
import com.garnolor.nme.core.model.op.INmeCleansingOperation;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.engine.model.INmeRelationshipTypeConfig;
import com.garnolor.nme.engine.model.SameSystemRelationship;

/**
 * Bean s definici instance entity.
 */
public class InstanceEntityBean {

	private String name;

	/**
	 * Defaults to DATA_ENTITY when configuration names no usage.
	 */
	private EntityUsageType usage = EntityUsageType.DATA_ENTITY;

	private InstanceColumnBean[] columns = new InstanceColumnBean[0];

	private InstanceRelationshipBean[] relationships = new InstanceRelationshipBean[0];

	/**
	 * The cleansing, matching and aggregating operations have no initializer and stay null when
	 * not configured.
	 */
	private INmeCleansingOperation cleansingOperation;

	private INmeMatchingOperation matchingOperation;

	private INmeAggregatingOperation aggregatingOperation;

	/**
	 * A fresh OverridableBean has all three flags true, so every column category is overridable by
	 * default.
	 */
	private OverridableBean overridable = new OverridableBean();

	public String getName() {
		return name;
	}

	public EntityUsageType getUsage() {
		return usage;
	}

	public InstanceColumnBean[] getColumns() {
		return columns;
	}

	public InstanceRelationshipBean[] getRelationships() {
		return relationships;
	}

	public INmeCleansingOperation getCleansingOperation() {
		return cleansingOperation;
	}

	public INmeMatchingOperation getMatchingOperation() {
		return matchingOperation;
	}

	public INmeAggregatingOperation getAggregatingOperation() {
		return aggregatingOperation;
	}

	public OverridableBean getOverridable() {
		return overridable;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsage(EntityUsageType usage) {
		this.usage = usage;
	}

	public void setColumns(InstanceColumnBean[] columns) {
		this.columns = columns;
	}

	public void setRelationships(InstanceRelationshipBean[] relationships) {
		this.relationships = relationships;
	}

	public void setCleansingOperation(INmeCleansingOperation cleansingOperation) {
		this.cleansingOperation = cleansingOperation;
	}

	public void setMatchingOperation(INmeMatchingOperation matchingOperation) {
		this.matchingOperation = matchingOperation;
	}

	public void setAggregatingOperation(INmeAggregatingOperation aggregatingOperation) {
		this.aggregatingOperation = aggregatingOperation;
	}

	public void setOverridable(OverridableBean overridable) {
		this.overridable = overridable;
	}

	/**
	 * Instance column that adds an origin, a history collector and an old value provider to the
	 * shared column settings; all three are null unless set.
	 */
	public static class InstanceColumnBean extends AbstractColumnBean {

		private InstanceColumnOrigin origin;

		private HistoryCollectorBean historyCollector;

		private OldValueProviderBean oldValueProvider;

		public InstanceColumnOrigin getOrigin() {
			return origin;
		}

		public HistoryCollectorBean getHistoryCollector() {
			return historyCollector;
		}

		public OldValueProviderBean getOldValueProvider() {
			return oldValueProvider;
		}

		public void setOrigin(InstanceColumnOrigin origin) {
			this.origin = origin;
		}

		public void setHistoryCollector(HistoryCollectorBean historyCollector) {
			this.historyCollector = historyCollector;
		}

		public void setOldValueProvider(OldValueProviderBean oldValueProvider) {
			this.oldValueProvider = oldValueProvider;
		}

	}

	public static class InstanceRelationshipBean extends AbstractRelationshipBean {

		private INmeRelationshipTypeConfig type;

		/**
		 * Assigns a new SameSystemRelationship, so getType is non-null by default; setType can
		 * replace it, including with null.
		 */
		public InstanceRelationshipBean() {
			super();
			type = new SameSystemRelationship();
		}

		public INmeRelationshipTypeConfig getType() {
			return type;
		}

		public void setType(INmeRelationshipTypeConfig type) {
			this.type = type;
		}

	}

	public static class HistoryCollectorBean {

		private String columnName;

		/**
		 * Starts at -1, so any non-negative length has to be set explicitly.
		 */
		private int maxLength = -1;

		/**
		 * Integer.MAX_VALUE / 2 is 1073741823, so the default is very large, and twice that value,
		 * 2147483646, still fits in an int.
		 */
		private int maxCount = Integer.MAX_VALUE / 2;

		/**
		 * Defaults to a single space and can be replaced by any string, including null.
		 */
		private String separator = " ";

		public HistoryCollectorBean() {
			// nothing to do
		}

		public String getColumnName() {
			return columnName;
		}

		public int getMaxLength() {
			return maxLength;
		}

		public int getMaxCount() {
			return maxCount;
		}

		public String getSeparator() {
			return separator;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}

		public void setMaxCount(int maxCount) {
			this.maxCount = maxCount;
		}

		public void setSeparator(String separator) {
			this.separator = separator;
		}

	}

	public static class OldValueProviderBean {

		/**
		 * Names the column only as a string; it is null until set.
		 */
		private String columnName;

		public OldValueProviderBean() {
			// nothing to do
		}

		public String getColumnName() {
			return columnName;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

	}

}
