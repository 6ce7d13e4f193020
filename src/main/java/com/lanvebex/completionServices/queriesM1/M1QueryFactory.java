/*
 * Creates the M1 query objects used by completion services, each bound to the one database context
 * given to the constructor and to the vault pattern current at creation time. Each query receives
 * the pattern string when it is built, so setVaultPatternForSearch must be called before the
 * create methods whose queries should use it; queries built earlier keep the old pattern. For
 * references, minor versions, attributes, instances and references from connections, a private
 * check picks between a set-based class and a NoSets class that runs with NB_THREAD threads.
 * Several link queries instead receive that same flag as a constructor argument and make the
 * choice themselves. The flag depends only on whether the environment variable
 * CompletionServicesForceUseSet exists, and it is read once per factory and then cached.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.CandidateResourceLinkPointingToPointed;
import com.lanvebex.completionServices.queries.CapableResourceLinkPointedToPointing;
import com.lanvebex.completionServices.queries.CapableResourceLinkPointingToPointed;
import com.lanvebex.completionServices.queries.Expand;
import com.lanvebex.completionServices.queries.FastenerLinkPointedToPointing;
import com.lanvebex.completionServices.queries.FastenerLinkPointingToPointed;
import com.lanvebex.completionServices.queries.FastenerLinkStartingWith;
import com.lanvebex.completionServices.queries.GetCandidateResourceLink;
import com.lanvebex.completionServices.queries.GetDataRequirementPointedToPointing;
import com.lanvebex.completionServices.queries.GetDataRequirementPointingToPointed;
import com.lanvebex.completionServices.queries.GetPort;
import com.lanvebex.completionServices.queries.ImplementLinkPointedToPointing;
import com.lanvebex.completionServices.queries.ImplementLinkPointingToPointed;
import com.lanvebex.completionServices.queries.LinkPointedToPointing;
import com.lanvebex.completionServices.queries.LinkPointingToPointed;
import com.lanvebex.completionServices.queries.MBOMAssignmentFilterPointedToPointing;
import com.lanvebex.completionServices.queries.MBOMAssignmentFilterPointingToPointed;
import com.lanvebex.completionServices.queries.MaterializationPointedToPointing;
import com.lanvebex.completionServices.queries.MaterializationPointingToPointed;
import com.lanvebex.completionServices.queries.ProductFlowPointedToPointing;
import com.lanvebex.completionServices.queries.ProductFlowPointingToPointed;
import com.lanvebex.completionServices.queries.QueryAllDerivativeType;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryBSFparents;
import com.lanvebex.completionServices.queries.QueryChildren;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryInstances;
import com.lanvebex.completionServices.queries.QueryInstancesFromLogicalIDs;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queries.QueryReferencesFromConnections;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.completionServices.queries.ResourceImplementLinkPointedToPointing;
import com.lanvebex.completionServices.queries.ResourceImplementLinkPointingToPointed;
import com.lanvebex.completionServices.queries.TimeConstraintPointedToPointing;
import com.lanvebex.completionServices.queries.TimeConstraintPointingToPointed;

import java.util.List;

import matrix.db.Context;

public final class M1QueryFactory implements QueryFactory {
	/**
	 * Thread count handed to every NoSets query and to the ports query.
	 */
	public static final int NB_THREAD = 4;
	/**
	 * Shared context passed unchanged to every query created here and returned by getM1Context; it
	 * is only assigned in the constructor.
	 */
	private Context _m1context;
	/**
	 * Default pattern, used until setVaultPatternForSearch is called and restored when it is
	 * called with an empty string; unlike custom patterns it is stored without quotes.
	 */
	private String _vaultPatternForSearch = "vplm";
	
	
	@Override
	public void setVaultPatternForSearch(String vaultPatternForSearch) {
		// The argument must not be null, since isEmpty is called on it directly; an empty string
		// selects the default instead of producing a pair of bare quotes.
		if(!vaultPatternForSearch.isEmpty()) {
			// The value is wrapped in double quotes before storage, so for input abc the field
			// holds "abc" with the quotes included; the NoSets queries splice this text directly
			// after the word vault in their MQL.
			this._vaultPatternForSearch = "\"" + vaultPatternForSearch +"\"";
		}
		else {
			this._vaultPatternForSearch = "vplm";
		}
	}

      public M1QueryFactory(Context m1context) {
            _m1context = m1context;
      }

      public QueryParents queryParents(List<String> instTypes) {
            return new M1QueryParents(_m1context, instTypes, _vaultPatternForSearch);
      }
      
      public QueryBSFparents queryBSFparents(List<String> instTypes) {
            return new M1QueryBSFparents(_m1context, instTypes, _vaultPatternForSearch);
      }

        @Override
        public QueryChildren queryChildren(String instType) {
        	return new M1QueryChildren(_m1context, instType, _vaultPatternForSearch);
		}

      public QueryReferences queryReferences(String refType) {
    	  // A set-based class is returned only when the environment flag is present; otherwise the
    	  // chunked NoSets class runs with NB_THREAD threads. The next four methods repeat the
    	  // same two-way choice.
    	  if(useImplementationsWithSets()) {
    		  return new M1QueryReferences(_m1context, refType, _vaultPatternForSearch);
    	  }
  		  // NB_THREAD is one fixed value, so every NoSets query built here shares the same thread
  		  // count.
  		  return new M1QueryReferencesNoSets(_m1context, refType, NB_THREAD, _vaultPatternForSearch);
      }
      
      @Override
      public QueryReferencesWithSeveralMinorVersions QueryReferencesWithSeveralMinorVersions(){
          if(useImplementationsWithSets()) {
        	  return new M1QueryReferencesWithSeveralMinorVersions(_m1context, _vaultPatternForSearch);
          }
    	  return new M1QueryReferencesWithSeveralMinorVersionsNoSets(_m1context, NB_THREAD, _vaultPatternForSearch);
      }      
      
      @Override
      public QueryAttributes QueryAttributes(List<String> attributes){
    	  if(useImplementationsWithSets()) {
    		  return new M1QueryAttributes(_m1context, attributes, _vaultPatternForSearch);
    	  }
    	  return new M1QueryAttributesNoSets(_m1context, attributes, NB_THREAD, _vaultPatternForSearch);
      }
      
      public QueryInstances queryInstances() {
    	  if(useImplementationsWithSets()) {
    		  return new M1QueryInstances(_m1context, _vaultPatternForSearch);
    	  }
		  return new M1QueryInstancesNoSets(_m1context, NB_THREAD, _vaultPatternForSearch);
      }

      public QueryReferencesFromConnections queryReferencesFromConnections() {
    	  if(useImplementationsWithSets()) {
    		  return new M1QueryReferencesFromConnections(_m1context, _vaultPatternForSearch);
    		  }
    	  return new M1QueryReferencesFromConnectionsNoSets(_m1context, NB_THREAD, _vaultPatternForSearch);
      }

	 /**
	  * This query gets only the context, so the vault pattern has no effect on it.
	  */
	 public QueryAllDerivativeType queryAllDerivativeType() {
    	  return new M1QueryAllDerivativeType(_m1context);
      }
      

      @Override
	public ImplementLinkPointedToPointing implementLinkPointedToPointing(ImplementLinkRole role) {
		return new M1ImplementLinkPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}

	public MaterializationPointingToPointed MaterializationPointingToPointed(ImplementLinkRole role) {
		// Here the sets flag is forwarded instead of choosing a class, so the set-based or NoSets
		// behaviour is decided inside the query; the same holds for every creator below that
		// passes useImplementationsWithSets().
		return new M1MaterializationPointingToPointed(_m1context, role, useImplementationsWithSets(), _vaultPatternForSearch);
	}
	public MaterializationPointedToPointing MaterializationPointedToPointing(ImplementLinkRole role) {
		return new M1MaterializationPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}

	@Override
	public ImplementLinkPointingToPointed implementLinkPointingToPointed(ImplementLinkRole role, boolean srOnInstance) {
		// srOnInstance is passed through untouched, alongside the role and the sets flag.
		return new M1ImplementLinkPointingToPointed(_m1context, role, useImplementationsWithSets(), srOnInstance, _vaultPatternForSearch);
	}

	@Override
	public ResourceImplementLinkPointingToPointed resourceImplementLinkPointingToPointed(ImplementLinkRole role) {
		return new M1ResourceImplementLinkPointingToPointed(_m1context, role, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public ResourceImplementLinkPointedToPointing resourceImplementLinkPointedToPointing() {
		return new M1ResourceImplementLinkPointedToPointing(_m1context, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public FastenerLinkPointedToPointing fastenerLinkPointedToPointing(FastenerRoles role) {
		return new M1FastenerLinkPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}

	@Override
	public FastenerLinkPointingToPointed fastenerLinkPointingToPointed() {
		return new M1FastenerLinkPointingToPointed(_m1context, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public FastenerLinkStartingWith fastenerLinkStartingWith() {
		return new M1FastenerLinkStartingWith(_m1context, _vaultPatternForSearch);
	}

	@Override
	public Expand expand(List<String> refTypeList, List<String> instTypeList, List<String> fixedPointsList,
                                                        int depth, String configFilterName, Context localContext) {
		// Expand takes its local context from the caller and does not use the vault pattern.
		return new M1Expand(_m1context, refTypeList, instTypeList, fixedPointsList, depth, configFilterName, localContext);
	}

	@Override
	public GetPort GetPort() {
		// Always the threaded form with NB_THREAD, whatever the environment flag says.
		return new M1GetPort(_m1context, NB_THREAD, _vaultPatternForSearch);
	}
 
	@Override
	public CapableResourceLinkPointingToPointed CapableResourceLinkPointingToPointed() {
		return new M1CapableResourceLinkPointingToPointed(_m1context, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public CapableResourceLinkPointedToPointing CapableResourceLinkPointedToPointing() {
		return new M1CapableResourceLinkPointedToPointing(_m1context, _vaultPatternForSearch);
	}

	@Override
	public ProductFlowPointedToPointing ProductFlowPointedToPointing(ImplementLinkRole role) {
		return new M1ProductFlowPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}
	@Override
	public ProductFlowPointingToPointed ProductFlowPointingToPointed(ImplementLinkRole role) {
		return new M1ProductFlowPointingToPointed(_m1context, role, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public TimeConstraintPointedToPointing TimeConstraintPointedToPointing(ImplementLinkRole role) {
		return new M1TimeConstraintPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}
	@Override
	public TimeConstraintPointingToPointed TimeConstraintPointingToPointed(ImplementLinkRole role) {
		return new M1TimeConstraintPointingToPointed(_m1context, role, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public CandidateResourceLinkPointingToPointed CandidateResourceLinkPointingToPointed() {
		return new M1CandidateResourceLinkPointingToPointed(_m1context, useImplementationsWithSets(), _vaultPatternForSearch);
	}

	@Override
	public GetCandidateResourceLink GetCandidateResourceLink() {
		return new M1GetCandidateResourceLink(_m1context, _vaultPatternForSearch);
	}
	
	@Override
	public GetDataRequirementPointedToPointing getDataRequirementPointedToPointing(ImplementLinkRole role) {
		return new M1GetDataRequirementPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}
	
	@Override
	public GetDataRequirementPointingToPointed getDataRequirementPointingToPointed(ImplementLinkRole role) {
		return new M1GetDataRequirementPointingToPointed(_m1context, role, _vaultPatternForSearch);
	}	

      /**
       * Gives callers the same context object the queries run against.
       */
      public Context getM1Context() {
            return _m1context;
      }
      
      /**
       * Cache for useImplementationsWithSets: _useSetsInited records that the environment was
       * read, and _useSets holds the answer.
       */
      boolean _useSetsInited=false;
      boolean _useSets=false;
      
      private boolean useImplementationsWithSets() {
      	// The environment is consulted only on the first call; after that the cached answer is
      	// reused for the life of this factory.
      	if(_useSetsInited==false) {
      		// Only the presence of the variable matters: any value, even an empty one, turns on
      		// the set-based classes, and absence keeps the NoSets classes.
      		_useSets = System.getenv().get("CompletionServicesForceUseSet")!=null;
      		_useSetsInited=true;
      	}
      	return _useSets;
      }
      


	@Override
	public MBOMAssignmentFilterPointedToPointing MBOMAssignementFilterPointedToPointing(ImplementLinkRole role) {
		return new M1MBOMAssignmentFilterPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}

	@Override
	public MBOMAssignmentFilterPointingToPointed MBOMAssignementFilterPointingToPointed(ImplementLinkRole role) {
		return new M1MBOMAssignmentFilterPointingToPointed(_m1context, role, _vaultPatternForSearch);
	}

	@Override
	public QueryInstancesFromLogicalIDs queryInstancesFromLogicalIDs() {
		// No set-based variant is offered here; logical-id lookups always go through the chunked
		// NoSets class.
		return new M1QueryInstancesFromLogicalIDsNoSets(_m1context, NB_THREAD, _vaultPatternForSearch);
	}

	@Override
	public LinkPointedToPointing linkPointedToPointing(int role) {
		// The role is a plain int here, not an ImplementLinkRole, and is passed through unchanged
		// with the context and the vault pattern.
		return new M1LinkPointedToPointing(_m1context, role, _vaultPatternForSearch);
	}

	@Override
	public LinkPointingToPointed linkPointingToPointed(int role, boolean srOnInstance) {

		return new M1LinkPointingToPointed(_m1context, role, srOnInstance, _vaultPatternForSearch);
	}

}
