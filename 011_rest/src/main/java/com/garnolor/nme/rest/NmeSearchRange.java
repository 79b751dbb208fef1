/*
 * Checks paging parameters from a request and turns them into a fixed offset and count, built only
 * through create. The offset is either given directly or derived from a zero-based page number
 * times the resolved count.
 */
package com.garnolor.nme.rest;

import com.garnolor.nme.core.NmeClientErrorException;

/**
 * Immutable class with search range parameters.
 */
public class NmeSearchRange {

    private final long offset;
    private final int count;

    private NmeSearchRange(long offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public long getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    /**
     * defaultCount is both the fallback when count is absent and the largest count allowed.
     */
    public static NmeSearchRange create(Long offset, Long page, Integer count, Integer defaultCount) throws NmeClientErrorException {
        if (offset != null && page != null) {
            throw new IllegalArgumentException("Only one of 'offset' and 'page' parameter can be defined");
        }

        if (count == null) {
            count = defaultCount;
        } else {
            if (count > defaultCount) {
                throw new NmeClientErrorException("Value of count \"{0}\" is too large, maximum is {1}.",
                        Integer.toString(count), defaultCount);
            } else if (count < 1) {
                throw new NmeClientErrorException("Value of count \"{0}\" must be positive.",
                        Integer.toString(count));
            }
        }

        // This runs after count is resolved, so page 2 with count 20 gives offset 40. A negative
        // page yields a negative offset, which is rejected below.
        if (page != null) {
            offset = page * count;
        }

        if (offset == null) {
            offset = 0l;
        } else if (offset < 0) {
            throw new NmeClientErrorException("Value of offset \"{0}\" must not be negative.",
                    Long.toString(offset));
        }

        return new NmeSearchRange(offset, count);
    }
}
