/*
 * Query that takes logical ids through from and whose run fills one Result, grouping each logical
 * id with every physical id found for it.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface QueryInstancesFromLogicalIDs {

    /**
     * @param ids logical ids
     */
    QueryInstancesFromLogicalIDs from(Collection<String> ids);

    public static class Result {
        public Map<String, Set<String>> mapLogicalIdToPhysicalIds = new HashMap<String, Set<String>>();

        /**
         * Keeps a set per logical id: add("L1","P1") then add("L1","P2") maps L1 to {P1, P2};
         * adding the same pair again changes nothing, as the values are sets.
         */
        public void add(String logicalId, String physicalId) {
            if (mapLogicalIdToPhysicalIds.containsKey(logicalId)) {
                mapLogicalIdToPhysicalIds.get(logicalId).add(physicalId);
            } else {
                Set<String> set = new HashSet<String>();
                set.add(physicalId);
                mapLogicalIdToPhysicalIds.put(logicalId, set);
            }
        }
    }

    Result run() throws QueryException;
}
