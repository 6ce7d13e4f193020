/*
 * Query chained as from(ids).run() that returns flat Result records of five strings each; the
 * constructor copies its arguments into public, mutable fields that callers read directly.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.List;

public interface QueryBSFparents {

    QueryBSFparents from(Collection<String> ids);

    public static class Result {
        /**
         * Arguments map one to one, in order, onto the five fields below; all are Strings, so a
         * swapped pair still compiles and silently stores ids in the wrong fields.
         */
        public Result(String physicalid, String majorid, String instancePhysicalid, String parentReferencePhysicalid, String parentReferenceMajorid) {
            this.physicalid = physicalid;
            this.majorid = majorid;
            this.instancePhysicalid = instancePhysicalid;
            this.parentReferencePhysicalid = parentReferencePhysicalid;
            this.parentReferenceMajorid = parentReferenceMajorid;
        }

        public String physicalid;
        public String majorid;

        public String instancePhysicalid; // the BSF instance
        public String parentReferencePhysicalid; // the BSF link
        public String parentReferenceMajorid; // id of the parent link (major id of above)
    }

    List<Result> run() throws QueryException;
}
