/*
 * Query chained as from(ids).run() that returns Result records of three strings, held in public,
 * mutable fields.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.List;

public interface QueryChildren {

    QueryChildren from(Collection<String> ids);

    public static class Result {
        /**
         * All three arguments are Strings, so the compiler cannot catch a wrong order; it must
         * match the fields below.
         */
        public Result(String physicalid, String instancePhysicalid, String childReferencePhysicalid) {
            this.physicalid = physicalid;
            this.instancePhysicalid = instancePhysicalid;
            this.childReferencePhysicalid = childReferencePhysicalid;
        }

        public String physicalid;
        public String instancePhysicalid;
        public String childReferencePhysicalid;
    }

    List<Result> run() throws QueryException;
}
