/*
 * Query chained as from(ids).run() that fills one Result, collecting for each reference physical
 * id the set of connection physical ids found with it.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface QueryReferencesFromConnections {

    QueryReferencesFromConnections from(Collection<String> ids);


    public static class Result {
        public Map<String, Set<String>> refPhysicalidToConnectionPhysicalidsMap = new HashMap<String, Set<String>>();

        /**
         * Fetches the set for refPhysicalid, creates it if absent and adds the connection id; the
         * final put stores a new set and only re-stores an existing one, so add("R","C1") then
         * add("R","C2") leaves R mapped to {C1, C2}.
         */
        public void add(String refPhysicalid, String connectionPhysicalid) {
            Set<String> connectionPhysicalids = refPhysicalidToConnectionPhysicalidsMap.get(refPhysicalid);
            if (connectionPhysicalids == null) {
                connectionPhysicalids = new HashSet<String>();
            }
            connectionPhysicalids.add(connectionPhysicalid);
            refPhysicalidToConnectionPhysicalidsMap.put(refPhysicalid, connectionPhysicalids);
        }
    }


    Result run() throws QueryException;
}
