package com.lanvebex.completionServices.queries;

import java.util.Set;

public interface QueryAllDerivativeType {
    /**
     * A query for relationships
     */
    QueryAllDerivativeType fromRelations(String relationshipTypePatternIn);

    /**
     * A query for business objects
     */
    QueryAllDerivativeType fromBOs(String busTypePatternIn);

    /**
     * Returns the matching type names as a set, so each name appears only once.
     */
    Set<String> run() throws QueryException;
}
