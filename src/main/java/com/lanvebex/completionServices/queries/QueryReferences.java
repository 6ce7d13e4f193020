/*
 * Query chained as from(ids).run() returning a map from a string key to Result, where each Result
 * holds a from-side id with its major id, minor order and two version flags, plus a to-side id and
 * major id.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.Map;

public interface QueryReferences {

    QueryReferences from(Collection<String> ids);

    public static class Result {
        /**
         * Seven positional arguments assigned in the order of the fields below; adjacent
         * same-typed ones, like the two booleans around fromMinorOrder, compile even if swapped.
         */
        public Result(String from, String fromMajorid, boolean fromIsLastMinorVersion, int fromMinorOrder, boolean fromIsBestSoFar, String to,
                String toMajorid) {
            this.from = from;
            this.fromMajorid = fromMajorid;
            this.fromIsLastMinorVersion = fromIsLastMinorVersion;
            this.fromMinorOrder = fromMinorOrder;
            this.fromIsBestSoFar = fromIsBestSoFar;
            this.to = to;
            this.toMajorid = toMajorid;
        }

        public String from;
        public String fromMajorid;
        public boolean fromIsLastMinorVersion;
        public int fromMinorOrder;
        public boolean fromIsBestSoFar;

        public String to;
        public String toMajorid;
    }

    Map<String, Result> run() throws QueryException;
}
