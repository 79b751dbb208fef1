/*
 * Static helpers shared by the MDC console commands for selecting operation instances whose type
 * ids match wildcard patterns. createWildcardMatcher returns null when there are no patterns, and
 * filterOperations treats a null matcher as accept-all.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.util.WildcardMatcher;
import com.garnolor.nme.engine.rpc.RpcMdcOperationInstanceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MdcCommandUtil {
    public static WildcardMatcher createWildcardMatcher(String[] wildcards) {
        WildcardMatcher wm = null;
        // Null or empty input yields null rather than a matcher, which callers read as no
        // filtering.
        if (wildcards != null && wildcards.length > 0) {
            wm = new WildcardMatcher(wildcards, false);
        }
        return wm;
    }

    public static List<RpcMdcOperationInstanceInfo> filterOperations(WildcardMatcher wm, RpcMdcOperationInstanceInfo[] ops) {
        if (wm == null) {
            // The accept-all path wraps the array in a fixed-size list backed by it, so callers
            // cannot add or remove elements.
            return Arrays.asList(ops);
        } else {
            // The filtered path builds a new list that keeps the input order.
            List<RpcMdcOperationInstanceInfo> filtered = new ArrayList<>();
            for (RpcMdcOperationInstanceInfo op : ops) {
                if (wm.accepts(op.getTypeId())) {
                    filtered.add(op);
                }
            }

            return filtered;
        }
    }
}
