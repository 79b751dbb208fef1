package com.garnolor.nme.core.persistence;

import java.util.Collection;

/**
 * Visibility snapshot: every id below the bound counts as seen, plus the listed committed ids
 * above it.
 */
public class NmeTransactionReference {

	private final long allCommittedBelow;
	private final Collection<Long> commitedTransactionsIds;

	public NmeTransactionReference(
			long minTransactionId,
			Collection<Long> commitedTransactions) {
		super();
		this.allCommittedBelow = minTransactionId;
		this.commitedTransactionsIds = commitedTransactions;
	}

	/**
	 * @return minimum transactionId not seen by this reference transaction
	 */
	public long getMinUnseenTransactionId() {
		return allCommittedBelow;
	}

	/**
	 * Example: with bound 10 and ids {12}, 9 and 12 are seen, 10 and 11 are not.
	 */
	public boolean saw(long transactionId) {
		return transactionId < allCommittedBelow
				|| commitedTransactionsIds.contains(transactionId);
	}

	/**
	 * @return transaction ids seen by transaction before
	 */
	public Collection<Long> getCommitedTransactionsIds() {
		return commitedTransactionsIds;
	}

	/**
	 * Serialize reference to string: the lower bound, followed by '+' and the
	 * comma separated committed transaction ids, if there are any.
	 *
	 * @return serialized data
	 */
	public String serializeToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(allCommittedBelow);
		// Example: bound 10 and ids 12, 15 give "10+12,15"; with no ids only "10".
		if (commitedTransactionsIds.size() > 0) {
			sb.append('+');
			boolean notFirst = false;
			for (Long tid : commitedTransactionsIds) {
				if (notFirst) {
					sb.append(',');
				} else {
					notFirst = true;
				}
				sb.append(tid);
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		return "NmeTransactionReference [minTransactionId=" + allCommittedBelow + ", commitedTransactions="
				+ commitedTransactionsIds + "]";
	}
}
