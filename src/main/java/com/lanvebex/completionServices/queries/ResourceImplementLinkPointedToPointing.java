package com.lanvebex.completionServices.queries;

import com.lanvebex.completion.service.CompletionServicesConstants;

import java.util.Set;

public interface ResourceImplementLinkPointedToPointing {

    ResourceImplementLinkPointedToPointing from(Set<String> ids);

    /**
     * The deployment rules and the entity type together shape the query, and results come back as
     * a set of ids.
     */
    Set<String> run(boolean[] deploymentRules, CompletionServicesConstants.EntityType entityType) throws QueryException;

}
