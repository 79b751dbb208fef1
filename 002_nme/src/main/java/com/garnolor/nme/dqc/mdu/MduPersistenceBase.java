/*
 * Binds the columns of one named matching set to a record format: master ID, match rule, quality,
 * related ID, rematch flag and isolate flag. It also rebuilds engine records from rows read by the
 * accessor. The constructor finds the set's column names, creates the bindings, collects the
 * output columns and prepares one setter per usable column. Fetchers wrap the accessor's
 * expanders, and createRecord turns each returned row map into an IRecord by running every setter.
 * Subclasses add isNoMatchMode, getNextGroupId and addUpdateKeys.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.mdu.IMduBindings;
import com.garnolor.mdu.IMduLogging;
import com.garnolor.mdu.IMduPersistence;
import com.garnolor.mdu.MdUnifyBindings;
import com.garnolor.mdu.MduBindingUtil;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public abstract class MduPersistenceBase<A extends MduAccessorBase> implements IMduPersistence {
	
	public static final String COL_UNI_KEY = "uni_key";
	public static final String COL_INSTANCE_ID = "instance_id";

	protected final A repoAcc;
	protected final Binding bMasterId;
	private final IMduBindings bMatchInfo;
	private final BooleanBinding bReunifyFlag;
	private final BooleanBinding bIsolateFlag;
	private final String name;
	
	/**
	 * The columns a fetched row must carry: id, the master ID, the three match-info columns, the
	 * isolate flag and every required column. The rematch flag column is not added.
	 */
	protected final Collection<String> outCols = new HashSet<>();
	/**
	 * A copy of outCols taken once it is complete. Key expanders receive it, and
	 * createInputSetters checks engine columns against it.
	 */
	private final Collection<String> outColsPersistence = new HashSet<>();
	/**
	 * Holds only "id" and the master ID column, the narrow set a group fetch asks for.
	 */
	private final Collection<String> midCols = new HashSet<>();
	private final IRecordFormat fmt;
	/**
	 * Built once in the constructor and kept in format column order.
	 */
	private final AbstractSetter[] inputSetters;
	
	protected MduPersistenceBase(INmeInstanceEntity type, A repoAcc, 
			IRecordFormat fmt, Map<String, RuntimeDataType> reqCols, String name) {
		// Throws IllegalStateException when no matching set has this name, so construction fails
		// before any binding is made.
		INmeMatchingOperation.INmeMatchingColumns mc = findMatchingInfo(type, name);
		this.repoAcc = repoAcc;
		String midCol = mc.getMasterIdColumn();
		bMasterId = MduBindingUtil.createNumBinding(fmt, midCol, AccessMode.RW);
		bMatchInfo = new MdUnifyBindings(fmt, mc.getMatchRuleNameColumn(), 
				mc.getMatchQualityColumn(), mc.getMatchRelatedIdColumn());
		bReunifyFlag = MduBindingUtil.createFlagBinding(fmt, mc.getRematchFlagColumn());
		bIsolateFlag = MduBindingUtil.createFlagBinding(fmt, mc.getIsolateFlagColumn());
		this.name = name;
		// midCols must be filled before outCols copies it.
		midCols.add("id");
		midCols.add(midCol);
		outCols.addAll(midCols);
		outCols.add(mc.getMatchRuleNameColumn());
		outCols.add(mc.getMatchQualityColumn());
		outCols.add(mc.getMatchRelatedIdColumn());
		outCols.add(mc.getIsolateFlagColumn());
		outCols.addAll(reqCols.keySet());
		// This copy has to come before createInputSetters, which reads outColsPersistence. If it
		// were empty, every engine column would be skipped.
		outColsPersistence.addAll(outCols);
		
		this.fmt = fmt;
		inputSetters = createInputSetters(fmt, outCols, type);
	}

	/**
	 * Linear scan in which the first set with an equal name wins. name must not be null, because
	 * equals is called on it.
	 */
	private static INmeMatchingOperation.INmeMatchingColumns findMatchingInfo(INmeInstanceEntity type, String name) {
		for (INmeMatchingOperation.INmeMatchingColumns mc : type.getMatchings()) {
			if (name.equals(mc.getName())) return mc;
		}
		throw new IllegalStateException("Matching columns for '" + name + "' not found");
	}

	/**
	 * Returns the record's own ID. MduROPersistence overrides this to return 0.
	 */
	public long getId(IRecord ir) {
		return ir.getRecordId();
	}

	public long getGroupId(IRecord ir) {
		return MduBindingUtil.getLong(ir, bMasterId);
	}

	public void setGroupId(IRecord ir, long groupId) {
		MduBindingUtil.setLong(ir, bMasterId, groupId);
	}

	public void setMatchInfo(IRecord ir, double q, long orig, String rule) {
		bMatchInfo.setMatchInfo(ir, q, orig, rule);
	}

	public void reset() {
		// nothing
	}

	public boolean isRematch(IRecord ir) {
		return MduBindingUtil.getFlag(ir, bReunifyFlag);
	}

	public boolean isIsolated(IRecord ir) {
		return MduBindingUtil.getFlag(ir, bIsolateFlag);
	}

	public IFetcher<String> createKeyFetcher(IMduLogging log) throws Exception {
		// Key and key-group fetchers request the full outColsPersistence set, while the group
		// fetcher requests only midCols.
		return new Fetcher<>(repoAcc.createKeyExpander(name, outColsPersistence, log));
	}

	public IFetcher<String> createKeyGroupFetcher(IMduLogging log) throws Exception {
		return new Fetcher<>(repoAcc.createKeyGroupExpander(name, outColsPersistence, log));
	}

	public IFetcher<Long> createGroupFetcher() throws Exception {
		return new Fetcher<>(repoAcc.createGroupExpander(name, midCols));
	}
	
	/**
	 * Walks the format columns in order and skips any column not in outCols. An engine column also
	 * needs to be in outColsPersistence: eng_origin gets an OriginSetter, and any other engine
	 * column gets an InputSetter. A non-engine column is skipped when the entity has no column of
	 * that name. A setter converts to BigInteger only when both the format type and the entity
	 * type are long.
	 */
	protected AbstractSetter[] createInputSetters(IRecordFormat fmt, Collection<String> outCols, INmeInstanceEntity type) {
		Collection<AbstractSetter> out = new ArrayList<>();
		for (ColumnInfo ci : fmt.getColumns()) {
			String name = ci.getName();
			if (!outCols.contains(name)) continue;
			if (INmeInstanceEntity.engineColumnsNames.contains(name)) {
				if (!outColsPersistence.contains(name)) continue;
				Binding b = fmt.createBinding(name, AccessMode.WRITE);
				if ("eng_origin".equals(name)) {
					out.add(new OriginSetter(name, b, type));
				} else {
					out.add(new InputSetter(name, b, ci.getType().isLong() && type.getEngineColumn(name).getType() == EntityColumnType.LONG_INT));					
				}
			} else {
				INmeInstanceColumn ic = type.getColumnByName(name);
				if (ic == null) continue;
				Binding b = fmt.createBinding(name, AccessMode.WRITE);
				// The "id" column is filled from the row ID, not from the row map. A long column
				// gets a BigInteger; any other column gets a decimal string, so ID 42 becomes
				// "42".
				if ("id".equals(name)) {
					if (ci.getType().isLong()) {
						out.add(new AbstractSetter(b) {		
							@Override
							protected void set(IRecord rec, Map<String, Object> nmeRec, long id) {
								binding.set(rec, BigInteger.valueOf(id));							
							}
						});
					} else {
						out.add(new AbstractSetter(b) {		
							@Override
							protected void set(IRecord rec, Map<String, Object> nmeRec, long id) {
								binding.set(rec, String.valueOf(id));							
							}
						});					
					}
				} else {
					out.add(new InputSetter(name, b, ci.getType().isLong() && ic.getType() == EntityColumnType.LONG_INT));
				}
			}
		}
		return out.toArray(new AbstractSetter[out.size()]);
	}
	
    /**
     * The record ID is set before the setters run, and every setter receives the same id.
     */
    private IRecord createRecord(long id, Map<String, Object> rec) {
		IRecord out = fmt.createNewRecord();
		out.setRecordId(id);
		for (AbstractSetter setter : inputSetters) {
			setter.set(out, rec, id);
		}
		return out;
	}


	/**
	 * addFetchKeys runs under a per-fetcher lock, so several threads can add keys. fetchRecords
	 * takes no lock.
	 */
	protected class Fetcher<K> implements IFetcher<K> {

		protected final MduAccessorBase.IExpander<K> exp;
		private final Object lock = new Object();
		
		protected Fetcher(MduAccessorBase.IExpander<K> exp) {
			this.exp = exp;
		}

		public void addFetchKeys(@SuppressWarnings("unchecked") K... keys) throws Exception {
			synchronized (lock) {
				exp.addFetchKeys(keys);
			}
		}

		public void fetchRecords(final IFetchClient client) throws Exception {
			// Wraps the client so each raw row map is turned into an IRecord before it is passed
			// on.
			exp.fetchRecords(new MduAccessorBase.IExpanderClient() {				
				@Override
				public void submitRecord(long id, Map<String, Object> rec) throws Exception {
					client.submitRecord(id, createRecord(id, rec));
				}
			});
		}
	}

	protected static abstract class AbstractSetter {
		protected final Binding binding;
		protected AbstractSetter(Binding binding) {
			this.binding = binding;
		}
		protected abstract void set(IRecord rec, Map<String, Object> nmeRec, long id);
	}
	
	protected static class InputSetter extends AbstractSetter {

		protected final String name;
		protected final boolean lint;
		protected InputSetter(String name, Binding binding, boolean lint) {
			super(binding);
			this.name = name;
			this.lint = lint;
		}

		@Override
		protected void set(IRecord rec, Map<String, Object> nmeRec, long id) {
			Object v = nmeRec.get(name);
			// With lint set, the row value must be a Long, and it is turned into a BigInteger, so
			// 7L becomes BigInteger 7. A null value is written as null.
			if (lint && v != null) v = BigInteger.valueOf((Long)v);
			binding.set(rec, v);
		}
	}
	
	protected static class OriginSetter extends AbstractSetter {
		
		protected final INmeInstanceEntity entity;
		protected final String name;
		
		protected OriginSetter(String name, Binding binding, INmeInstanceEntity entity) {
			super(binding);
			this.name = name;
			this.entity = entity;
		}
		
		@Override
		protected void set(IRecord rec, Map<String, Object> nmeRec, long id) {
			Object v = nmeRec.get(name);
			// eng_origin holds a numeric origin code. It is looked up on the entity, and the
			// origin's name is written to the record.
			INmeOriginId origin = entity.getOriginIdByCode((Long)v);
			binding.set(rec, origin.getName());
		}
	}

}
