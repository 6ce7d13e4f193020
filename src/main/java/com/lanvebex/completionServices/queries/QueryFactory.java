package com.lanvebex.completionServices.queries;

import java.util.List;

import matrix.db.Context;

public interface QueryFactory {

    /**
     * The run of FastenerLinkPointingToPointed uses these constants as map keys, so renaming one
     * changes the results callers see.
     */
    enum FastenerRoles {
        FST_Realization,
        ASD_LinkedZone,
        MCX_ImpactedOut,
        Context,
        Input,
        ;
    }

    /**
     * These constants come in two pairs of opposite directions.
     */
    enum Direction {
        TargetToSource,
        SourceToTarget,
        SuccessorToPredecessor,
        PredecessorToSuccessor,
        ;
    }

    /**
     * Most factory methods take this role to choose which end of a link they query from.
     */
    enum ImplementLinkRole {
        Source,
        Target,
        ;
    }

    /**
     * This sets the vault pattern that later searches use, so set it before building the queries
     * it should affect.
     */
    void setVaultPatternForSearch(String pattern);

    /**
     * Each method below returns a new builder; call from on it, where it has one, and then run.
     */
    QueryParents queryParents(List<String> relationshipMajorIds);

    QueryBSFparents queryBSFparents(List<String> instanceMajorIds);

    QueryChildren queryChildren(String bsfId);

    QueryReferences queryReferences(String instance);

    QueryReferencesWithSeveralMinorVersions QueryReferencesWithSeveralMinorVersions();

    ImplementLinkPointedToPointing implementLinkPointedToPointing(ImplementLinkRole role);

    ImplementLinkPointingToPointed implementLinkPointingToPointed(ImplementLinkRole role, boolean implementedReference);

    ResourceImplementLinkPointingToPointed resourceImplementLinkPointingToPointed(ImplementLinkRole role);

    ResourceImplementLinkPointedToPointing resourceImplementLinkPointedToPointing();

    MaterializationPointedToPointing MaterializationPointedToPointing(ImplementLinkRole role);

    MaterializationPointingToPointed MaterializationPointingToPointed(ImplementLinkRole role);

    CandidateResourceLinkPointingToPointed CandidateResourceLinkPointingToPointed();

    CapableResourceLinkPointedToPointing CapableResourceLinkPointedToPointing();

    CapableResourceLinkPointingToPointed CapableResourceLinkPointingToPointed();

    ProductFlowPointedToPointing ProductFlowPointedToPointing(ImplementLinkRole role);

    ProductFlowPointingToPointed ProductFlowPointingToPointed(ImplementLinkRole role);

    TimeConstraintPointedToPointing TimeConstraintPointedToPointing(ImplementLinkRole role);

    TimeConstraintPointingToPointed TimeConstraintPointingToPointed(ImplementLinkRole role);

    MBOMAssignmentFilterPointedToPointing MBOMAssignementFilterPointedToPointing(ImplementLinkRole role);

    MBOMAssignmentFilterPointingToPointed MBOMAssignementFilterPointingToPointed(ImplementLinkRole role);

    FastenerLinkPointedToPointing fastenerLinkPointedToPointing(FastenerRoles role);

    FastenerLinkPointingToPointed fastenerLinkPointingToPointed();

    FastenerLinkStartingWith fastenerLinkStartingWith();

    QueryAttributes QueryAttributes(List<String> physicalids);

    QueryAllDerivativeType queryAllDerivativeType();

    QueryInstances queryInstances();

    QueryInstancesFromLogicalIDs queryInstancesFromLogicalIDs();

    QueryReferencesFromConnections queryReferencesFromConnections();

    /**
     * Results are limited by maxSize, and the rows are ordered by the attributes in
     * orderByAttributes.
     */
    Expand expand(List<String> busType, List<String> relType, List<String> orderByAttributes, int maxSize, String findNumberMapValue, Context context);

    GetPort GetPort();

    GetCandidateResourceLink GetCandidateResourceLink();

    GetDataRequirementPointedToPointing getDataRequirementPointedToPointing(ImplementLinkRole role);

    GetDataRequirementPointingToPointed getDataRequirementPointingToPointed(ImplementLinkRole role);

    /**
     * The direction is given as an int here, not as the Direction enum.
     */
    LinkPointedToPointing linkPointedToPointing(int sourceToTarget);

    /**
     * The direction is given as an int here, not as the Direction enum.
     */
    LinkPointingToPointed linkPointingToPointed(int targetToSource, boolean implementedInstances);

}
