/*
 * Query chained as from(ids).run() returning Result records of ids plus an isbsf flag, held in
 * public, mutable fields.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.List;

public interface QueryParents {

    QueryParents from(Collection<String> ids);

    public static class Result {
        /**
         * Arguments map one to one, in order, onto the five fields below; four are Strings, so a
         * swapped pair still compiles.
         */
        public Result(String physicalid, String majorid, boolean isbsf, String instancePhysicalid, String parentReferencePhysicalid) {
            this.physicalid = physicalid;
            this.majorid = majorid;
            this.isbsf = isbsf;
            this.instancePhysicalid = instancePhysicalid;
            this.parentReferencePhysicalid = parentReferencePhysicalid;
        }

        public String physicalid;
        public String majorid;
        public boolean isbsf;

        public String instancePhysicalid;
        public String parentReferencePhysicalid;
    }

    List<Result> run() throws QueryException;
}
