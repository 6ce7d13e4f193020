/*
 * Unlike its siblings it has no from step: one run call takes a set of ids and a boolean array and
 * returns a map of string sets.
 */
package com.lanvebex.completionServices.queries;

import java.util.Map;
import java.util.Set;

public interface GetCandidateResourceLink {
    Map<String, Set<String>> run(Set<String> filterPhysicalIds, boolean[] checkKindOf) throws QueryException;
}
