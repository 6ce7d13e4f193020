/*
 * Query chained as from(ids).run() that returns Result records of a physical id, a major id and an
 * isbsf flag.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.List;

public interface QueryReferencesWithSeveralMinorVersions {

    QueryReferencesWithSeveralMinorVersions from(Collection<String> ids);

    public static class Result {
        /**
         * Arguments are stored in the fields below in the same order.
         */
        public Result(String physicalid, String majorid, boolean isbsf) {
            this.physicalid = physicalid;
            this.majorid = majorid;
            this.isbsf = isbsf;
        }

        public String physicalid;
        public String majorid;
        public boolean isbsf;
    }

    List<Result> run() throws QueryException;
}
