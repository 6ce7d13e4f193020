/*
 * Query started from relationship ids with fromRelations or from business object ids with fromBO,
 * then run() returns one Result per entry, each holding a physicalid and its attribute map.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface QueryAttributes {
    QueryAttributes fromRelations(Collection<String> ids);

    QueryAttributes fromBO(Collection<String> ids);

    public static class Result {
        public Result(String physicalid, Map<String, String> attributes) {
            this.physicalid = physicalid;
            // Entries are copied into a new HashMap, so later changes to the caller's map do not
            // show here; a null map throws NullPointerException at entrySet.
            this.attributes = new HashMap<String, String>();
            for (Map.Entry<String, String> current : attributes.entrySet()) {
                this.attributes.put(current.getKey(), current.getValue());
            }
        }

        public String physicalid;
        public Map<String, String> attributes;
    }

    List<Result> run() throws QueryException;
}
