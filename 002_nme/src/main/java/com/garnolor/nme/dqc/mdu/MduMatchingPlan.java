package com.garnolor.nme.dqc.mdu;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.util.NmeConfigUtil;

/**
 * The configuration of Master De-duplication matching
 */
public class MduMatchingPlan implements INmeMatchingOperation {

	/**<p> The name of XML file with plan for {@code SimpleMdu} syntax.
	 * 
	 * <p>This is not the plan for current actions. This is the plan used to initialize 
	 * {@link com.garnolor.mdu.IMduManager} engine.
	 */
	private String planFileName;
	/**<p>Names of matching columns in the entity.*/
	private MduMatchingColumnsBean[] matchings = {new MduMatchingColumnsBean()};
	
	/**<p>Creates an action according to the settings.
	 * @throws NmeException matching plan is not defined
	 * @throws NmeException planfile is not found
	 */
	@Override
	public INmeConsolidationAction createAction(INmeInstanceEntity type, INmeConfigContext ctx) throws NmeException {
		// Both checks run before the operation is built, so a missing or absent plan file fails
		// configuration here rather than inside the matching engine.
		NmeConfigUtil.assertNotNull(planFileName, "planFileName property is missing", ctx);
		NmeConfigUtil.assertFileExists(planFileName, "Plan file {0} not found", ctx);
		return new MduMatchingOperation(planFileName, matchings, type, ctx);
	}

	/**
	 * Unlike the instance variant, this overload neither checks the plan file nor passes the
	 * matching column sets; a null or missing planFileName reaches MduMasterMatchingOperation
	 * unchanged.
	 */
	public INmeConsolidationAction createAction(INmeMasterEntity type, INmeConfigContext ctx) throws NmeException {
		return new MduMasterMatchingOperation(planFileName, type, ctx);
	}

	/**<p>Returns the name of XML file with plan for {@code SimpleMdu} syntax.
	 * 
	 * <p>This is not the plan for current actions. This is the plan used to initialize 
	 * {@link com.garnolor.mdu.IMduManager} engine.*/
	public String getPlanFileName() {
		return planFileName;
	}

	/**<p>Sets the name of XML file with plan for {@code SimpleMdu} syntax.
	 * This is not the plan for current actions. This is the plan used to initialize 
	 * {@link com.garnolor.mdu.IMduManager} engine.*/
	public void setPlanFileName(String planFileName) {
		// No validation happens here; the value is checked only when createAction for an instance
		// entity runs.
		this.planFileName = planFileName;
	}

	/**<p>Deprecated parameter. Always returns true.*/
	@Deprecated
	public boolean isEnableIdentify() {
		// Kept so configurations that still set this property load; the flag has no effect on
		// matching.
		return true;
	}
	
	/**<p>Deprecated parameter. The value is ignored.*/
	public void setEnableIdentify(boolean enableIdentify) {
	}

	/**
	 * Returns the live array, not a copy, so changes by callers affect every action created later.
	 */
	@Override
	public MduMatchingColumnsBean[] getMatchings() {
		return matchings;
	}

	/**
	 * The array is stored as given; a null or empty array leaves no matching set for
	 * findMatchingInfo in MduPersistenceBase to locate.
	 */
	public void setMatchings(MduMatchingColumnsBean[] matchings) {
		this.matchings = matchings;
	}
	
	/**
	 * One matching set: the name under which it is looked up and the entity columns that receive
	 * master ID, match info and flags. Defaults apply to every column not configured.
	 */
	public static class MduMatchingColumnsBean implements INmeMatchingOperation.INmeMatchingColumns {
		
		/**<p>Unique name of matching set.*/
		private String name = "k";
		/**<p>Master ID column for matching.*/
		private String masterIdColumn = "master_id";
		/**<p>Match rule name column for matching.*/
		private String ruleNameColumn = "match_rule_name";
		/**<p>Match quality column for matching.*/
		private String matchQualityColumn = "match_quality";
		/**<p>Match related ID column name for matching.*/
		private String matchRelatedIdColumn = "match_related_id";
		/**<p>Isolate flag column for matching.*/
		private String isolateFlagColumn = "isolate_flag";
		/**<p>Rematch flag column for matching.*/
		private String rematchFlagColumn = "rematch_flag";
		/**<p>A list of column names which determine, whenever record will be rematched, 
		 * if it's value is changed. The names has to be present in the input entity. */
		private String[] rematchIfChangedColumns = new String[0];
		/**<p>If true, match proposals are created.*/
		private boolean proposals;
		
		/**
		 * All fields keep their defaults, so the default plan has exactly one set named "k" with
		 * the standard column names and no proposals.
		 */
		public MduMatchingColumnsBean() {
		}
		/**<p>Returns the unique name of the matching set.*/
		@Override
		public String getName() {
			return name;
		}

		/**<p>Sets the unique name of the matching set.*/
		public void setName(String name) {
			this.name = name;
		}

		/**<p>Returns the Master ID column for matching.*/
		@Override
		public String getMasterIdColumn() {
			return masterIdColumn;
		}

		/**<p>Sets the Master ID column for matching.*/
		public void setMasterIdColumn(String masterIdColumn) {
			this.masterIdColumn = masterIdColumn;
		}

		/**<p>Returns the Match rule name column for matching.*/
		@Override
		public String getMatchRuleNameColumn() {
			return ruleNameColumn;
		}

		/**<p>Sets the Match rule name column for matching.*/
		public void setMatchRuleNameColumn(String ruleNameColumn) {
			this.ruleNameColumn = ruleNameColumn;
		}

		/**<p>Returns the Match quality column for matching.*/
		@Override
		public String getMatchQualityColumn() {
			return matchQualityColumn;
		}

		/**<p>Sets the Match quality column for matching.*/
		public void setMatchQualityColumn(String matchQualityColumn) {
			this.matchQualityColumn = matchQualityColumn;
		}

		/**<p>Returns the Match related ID column name for matching.*/
		@Override
		public String getMatchRelatedIdColumn() {
			return matchRelatedIdColumn;
		}

		/**<p>Sets the Match related ID column name for matching.*/
		public void setMatchRelatedIdColumn(String matchRelatedIdColumn) {
			this.matchRelatedIdColumn = matchRelatedIdColumn;
		}

		/**<p>Returns the Isolate flag column for matching.*/
		@Override
		public String getIsolateFlagColumn() {
			return isolateFlagColumn;
		}

		/**<p>Sets the Isolate flag column for matching.*/
		public void setIsolateFlagColumn(String isolateFlagColumn) {
			this.isolateFlagColumn = isolateFlagColumn;
		}

		/**<p>Returns the Rematch flag column for matching.*/
		@Override
		public String getRematchFlagColumn() {
			return rematchFlagColumn;
		}

		/**<p>Sets the Rematch flag column for matching.*/
		public void setRematchFlagColumn(String rematchFlag) {
			this.rematchFlagColumn = rematchFlag;
		}

		/**<p>A list of column names which determine, whenever record will be rematched, 
		 * if it's value is changed. The names has to be present in the input entity. */
		public String[] getRematchIfChangedColumns() {
			// Returns the live array; the default is empty, not null.
			return rematchIfChangedColumns;
		}

		/**<p>Sets a list of column names which determine, whenever record will be rematched, 
		 * if it's value is changed. The names has to be present in the input entity. */
		public void setRematchIfChangedColumns(String[] rematchIfChangedColumns) {
			this.rematchIfChangedColumns = rematchIfChangedColumns;
		}

		/**<p>If true, match proposals are created.*/
		@Override
		public boolean isProposals() {
			return proposals;
		}

		/**<p>Sets true, to create match proposals.*/
		public void setProposals(boolean proposals) {
			this.proposals = proposals;
		}
		/**
		 * Lists only the name, master ID and flag columns; match info columns, rematch columns and
		 * proposals are left out.
		 */
		@Override
		public String toString() {
			return "MduMatchingColumnsBean [name=" + name + ", masterIdColumn=" + masterIdColumn 
					+ ", isolateFlagColumn=" + isolateFlagColumn + ", rematchFlagColumn=" + rematchFlagColumn + "]";
		}
	}
}
