package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

/**
 * Interface for selecting partial records tree
 * 
 */
public interface IRelationshipSelector {
	/**
	 * A shared stateless instance; it can be reused anywhere because it keeps no state.
	 */
	public static final IRelationshipSelector NO_SELECTOR = new NoSelector();
	
	/**
	 * Checks if the record is accepted (selected) by the selector
	 */
	public boolean isAcceptedRecord(INmeRecordBase r) throws NmeException;
	
	/**
	 * Checks if the relationship is selected by the selector
	 */
	public boolean isSelectedRelationship(String relatName);
	
	/**
	 * Creates child selector for the given relationship
	 */
	public IRelationshipSelector createChildSelector(String relatName);
	
	/**
	 * Retrieves the selector used for serializing nested selected records
	 */
	public IRelationshipSelector getNestedSelector();
	
	/**
	 * Selector implementation that accepts every record but selects no relationship
	 */
	public class NoSelector implements IRelationshipSelector {
		
		@Override
        public boolean isSelectedRelationship(String relatName) {
			// No relationship is ever selected, so only the record itself is written.
			return false;
		}
		
		@Override
        public boolean isAcceptedRecord(INmeRecordBase r) {
			return true;
		}
		
		@Override
        public IRelationshipSelector createChildSelector(String relatName) {
			// Returns itself so that every level below also selects nothing.
			return this;
		}
		
		@Override
        public IRelationshipSelector getNestedSelector() {
			// Returning itself keeps nested serialization under the same no-relationship rule.
			return this;
		}
	}
}
