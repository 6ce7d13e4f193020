/*
 * Factory from which callers obtain each query object of this package: a factory method fixes a
 * query's setup (types, role, flags, depth, attribute names), and callers then mostly supply ids
 * on the returned query and call run. The nested enums FastenerRoles and ImplementLinkRole supply
 * role values these methods accept. setVaultPatternForSearch is set on the factory itself rather
 * than on a single query.
 */
package com.lanvebex.completionServices.queries;

import java.util.List;

import matrix.db.Context;

public interface QueryFactory {

    /**
     * Keys of the map returned by FastenerLinkPointingToPointed.run, and the role argument of
     * fastenerLinkPointedToPointing.
     */
    enum FastenerRoles {
        FST_Realization,
        ASD_LinkedZone,
        MCX_ImpactedOut,
        Context,
        Input,
        ;
    }

    enum Direction {
        TargetToSource,
        SourceToTarget,
        SuccessorToPredecessor,
        PredecessorToSuccessor,
        ;
    }

    /**
     * Source or Target role taken by the implement, resource implement, materialization, product
     * flow, time constraint, MBOM assignment filter and data requirement factory methods.
     */
    enum ImplementLinkRole {
        Source,
        Target,
        ;
    }

    void setVaultPatternForSearch(String pattern);

    /**
     * Parent queries take a list of instance types, while queryChildren below takes a single type.
     */
    QueryParents queryParents(List<String> instTypes);

    QueryBSFparents queryBSFparents(List<String> instTypes);

    QueryChildren queryChildren(String instType);

    QueryReferences queryReferences(String refType);

    QueryReferencesWithSeveralMinorVersions QueryReferencesWithSeveralMinorVersions();

    ImplementLinkPointedToPointing implementLinkPointedToPointing(ImplementLinkRole role);

    /**
     * The boolean srOnInstance sits beside the role here and in linkPointingToPointed, the two
     * pointing-to-pointed methods that take it.
     */
    ImplementLinkPointingToPointed implementLinkPointingToPointed(ImplementLinkRole role, boolean srOnInstance);

    ResourceImplementLinkPointingToPointed resourceImplementLinkPointingToPointed(ImplementLinkRole role);

    /**
     * Takes no role, unlike resourceImplementLinkPointingToPointed just above.
     */
    ResourceImplementLinkPointedToPointing resourceImplementLinkPointedToPointing();

    MaterializationPointedToPointing MaterializationPointedToPointing(ImplementLinkRole role);

    MaterializationPointingToPointed MaterializationPointingToPointed(ImplementLinkRole role);

    /**
     * The candidate and capable resource link queries take no argument at all.
     */
    CandidateResourceLinkPointingToPointed CandidateResourceLinkPointingToPointed();

    CapableResourceLinkPointedToPointing CapableResourceLinkPointedToPointing();

    CapableResourceLinkPointingToPointed CapableResourceLinkPointingToPointed();

    ProductFlowPointedToPointing ProductFlowPointedToPointing(ImplementLinkRole role);

    ProductFlowPointingToPointed ProductFlowPointingToPointed(ImplementLinkRole role);

    TimeConstraintPointedToPointing TimeConstraintPointedToPointing(ImplementLinkRole role);

    TimeConstraintPointingToPointed TimeConstraintPointingToPointed(ImplementLinkRole role);

    MBOMAssignmentFilterPointedToPointing MBOMAssignementFilterPointedToPointing(ImplementLinkRole role);

    MBOMAssignmentFilterPointingToPointed MBOMAssignementFilterPointingToPointed(ImplementLinkRole role);

    /**
     * Only this fastener direction takes a role up front; the pointing-to-pointed query instead
     * returns its results keyed by role.
     */
    FastenerLinkPointedToPointing fastenerLinkPointedToPointing(FastenerRoles role);

    FastenerLinkPointingToPointed fastenerLinkPointingToPointed();

    FastenerLinkStartingWith fastenerLinkStartingWith();

    /**
     * The attribute names to read are fixed here; the ids are then given to fromRelations or
     * fromBO on the returned query.
     */
    QueryAttributes QueryAttributes(List<String> attributes);

    QueryAllDerivativeType queryAllDerivativeType();

    QueryInstances queryInstances();

    QueryInstancesFromLogicalIDs queryInstancesFromLogicalIDs();

    QueryReferencesFromConnections queryReferencesFromConnections();

    /**
     * Expands down to depth levels (0 for all) through instances of instTypeList to references of
     * refTypeList. Without fixed points it applies the configuration filter named configFilterName
     * in localContext; with fixed points it stops at them and applies no filter.
     */
    Expand expand(List<String> refTypeList, List<String> instTypeList, List<String> fixedPointsList, int depth, String configFilterName, Context localContext);

    GetPort GetPort();

    /**
     * Takes no argument; its query receives all inputs in its run call and has no from step.
     */
    GetCandidateResourceLink GetCandidateResourceLink();

    /**
     * Both data requirement directions take the same ImplementLinkRole as the other link queries.
     */
    GetDataRequirementPointedToPointing getDataRequirementPointedToPointing(ImplementLinkRole role);

    GetDataRequirementPointingToPointed getDataRequirementPointingToPointed(ImplementLinkRole role);

    /**
     * The role of the link is given as the number the database gives it.
     */
    LinkPointedToPointing linkPointedToPointing(int role);

    /**
     * The role of the link is given as the number the database gives it.
     */
    LinkPointingToPointed linkPointingToPointed(int role, boolean srOnInstance);

}
