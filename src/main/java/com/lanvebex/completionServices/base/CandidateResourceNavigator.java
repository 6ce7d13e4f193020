/*
 * Gathers context and candidate resource objects reachable from occurrence paths and returns them
 * as two PathSets, context first and candidates second. navigateOver takes the even-position pids
 * of each odd-length path as pointing objects and the last pid as the pointed object. For the
 * SourceToTarget direction only, it queries candidate resource links and follows their
 * connections. It can also take a two-step capable resource hop from the pointed objects and query
 * two context link kinds. The navMode flags select the branches and are also passed whole into the
 * candidate link queries.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class CandidateResourceNavigator {

	private QueryFactory.Direction _dir;
	private QueryFactory _queryFactory;
	private Context _ctx;
	/**
	 * Read as [0] context, [1] candidate and [2] capable. The array needs at least three entries,
	 * is kept by reference, and is also handed to the candidate link queries.
	 */
	private boolean[] _navMode;
	
	private final static int DEL_ContextForResourcePositioning_EnumValue = 490;
	private final static int DEL_ContextForPreassignment_EnumValue = 486;

	public CandidateResourceNavigator(QueryFactory queryFactory, Context ctx, QueryFactory.Direction dir, boolean[] navMode) {
		_dir = dir;
		_queryFactory = queryFactory;
		_ctx = ctx;
		_navMode = navMode;	// context, candidate, capable
	}

	/**
	 * Throws InvalidParameterException for any even-length path, including an empty one, and lets
	 * QueryException from the queries through.
	 */
	public List<PathSet> navigateOver(Collection<Occurrence> collection) throws QueryException {
		List<PathSet> result = new ArrayList<>();
		
		boolean navContext = _navMode[0];
		boolean navCandidate = _navMode[1];
		boolean navCapable = _navMode[2];

		Set<String> pointingObjectsPids = new HashSet<String>();	// object pids. its order is not relevant
		Set<String> pointedObjectsPids = new HashSet<String>();

		for(Occurrence occurrence : collection) {
			List<String> elementPids = occurrence.getElementPids();

			if (!(elementPids.size() % 2 == 1))
				throw new InvalidParameterException();

			// build set of pointing element pids
			for(int i = 0; i < elementPids.size(); i = i + 2) {
				// even elements are pointing activities
				pointingObjectsPids.add(elementPids.get(i));
			}
	
			// build set of pointed element pids
			for(int i = elementPids.size() - 1; i < elementPids.size(); i++) {
				// last element of the path is a shortcut pointed activity (fast navigation)
				pointedObjectsPids.add(elementPids.get(i));
			}
		}
		
		// Each accepted path has an element at index 0, so this only holds for an empty
		// collection. The two empty PathSets keep the two-entry result shape.
		if(pointingObjectsPids.isEmpty()) {
			// skip if there is nothing to navigate from
			result.add(new PathSet(new ArrayList<>()));
			result.add(new PathSet(new ArrayList<>()));
			return result;
		}

		// expand/enrich the map
		List<List<String>> context_results = new ArrayList<>();
		List<List<String>> candidate_results = new ArrayList<>();

		if (_dir == QueryFactory.Direction.SourceToTarget) {
			
			// get a pathset with longer paths and more leafs
			DebugTimer t1 = new DebugTimer(_ctx, 2, "get candidate resource link", true);
			// Keys are link names and values are the matching connection pids. Only
			// CandidateResourceLink and CandidateResourceScopeLink are used below; results under
			// any other key are dropped.
			Map<String, Set<String>> connection_pids = queryCandidateResourceLink(pointingObjectsPids);
			t1.complete();
			
			for(Map.Entry<String, Set<String>> e : connection_pids.entrySet()) {
				Set<String> conn_pids = e.getValue();
				String relName = e.getKey(); 
				// An empty set of connections is skipped, so no pointed query runs for that link
				// name.
				if(conn_pids.isEmpty())
					continue;
				
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get pointed objects by candidate resource link/scope link", true);
				List<SRData> query_result = queryPointed(conn_pids);
				t2.complete();
				
				// organize/filter data
				for(SRData d : query_result) {
					List<String> l_pids = d.getPathElementPhysicalIds();
					// Candidate link results are kept with their whole path, of any length. Scope
					// link results count as context only when the path is a single element, and
					// each kind needs its own navMode flag.
					if(navCandidate && relName.equals("CandidateResourceLink")) {
						candidate_results.add(l_pids);
					} else if(navContext && relName.equals("CandidateResourceScopeLink") && l_pids.size() == 1) {
						// scope links pointing to a single element
						context_results.add(l_pids);
					}
				}
			}
			
			// This hop starts from the last pids of the paths, not the pointing set. The
			// connection pids from the first step are the input of the second.
			if (navCapable) {
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get capable resource link", true);
				Set<String> capable_pids = queryPointingCapableResource(pointedObjectsPids);
				t2.complete();
				
				DebugTimer t3 = new DebugTimer(_ctx, 2, "get pointed objects by capable resource link", true);
				List<SRData> query_result = queryPointedFromCapableResource(capable_pids);
				t3.complete();
				
				// organize/filter data
				for(SRData d : query_result) {
					List<String> l_pids = d.getPathElementPhysicalIds();
					if(l_pids.size() == 1) 
						context_results.add(l_pids);
				}
			}	
			
			// Both context link queries start from the pointing set, and their results are merged
			// before filtering. context_results therefore holds scope link, capable and context
			// link objects in that order.
			if (navContext) {
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get Assets structure link and Pre-assigned Workcenter link", true);
				List<SRData> query_result = new ArrayList<SRData>();
				
				query_result.addAll(queryContextForResourcePositioning(pointingObjectsPids));
				query_result.addAll(queryContextForPreassignment(pointingObjectsPids));
				
				t2.complete();
				for(SRData d : query_result) {
					List<String> l_pids = d.getPathElementPhysicalIds();
					if(l_pids.size() == 1) 
						context_results.add(l_pids);
				}
			}			
		}	
		
		
		// build the result		
		result.add(Utils.buildPathSet(context_results));
		result.add(Utils.buildPathSet(candidate_results));
		
		return result;
	}

	private Map<String, Set<String>> queryCandidateResourceLink(Set<String> sourcePids) throws QueryException {
		return  _queryFactory.GetCandidateResourceLink().run(sourcePids, _navMode);
	}

	private List<SRData> queryPointed(Set<String> pointingObjectsPids) throws QueryException {
		return  _queryFactory.CandidateResourceLinkPointingToPointed().from(pointingObjectsPids).run(_navMode);
	}	
	
	// capable resource fast navigation 2 steps
	private Set<String> queryPointingCapableResource(Set<String> pointedObjectsPids) throws QueryException {
		// Keeps a connection only when all pids on its result path are in the input set. For input
		// {B}, [B] is kept and [B, X] is dropped; an empty path passes containsAll and is kept.
		List<SRData> query_result = _queryFactory.CapableResourceLinkPointedToPointing().from(pointedObjectsPids).run();
		
		// organize/filter data
		Set<String> connection_pids = new HashSet<String>();
		for(SRData d : query_result) {
			if(pointedObjectsPids.containsAll(d.getPathElementPhysicalIds())) {
				// selected element is the last one in the path
				connection_pids.add(d.getConnectionPhysicalid());
			}
		}
		
		return connection_pids;
	}	

	// capable resource fast navigation 2 step
	private List<SRData> queryPointedFromCapableResource(Set<String> pointingObjectsPids) throws QueryException {
		return  _queryFactory.CapableResourceLinkPointingToPointed().from(pointingObjectsPids).run();
	}

	/**
	 * Follows the DEL_ContextForResourcePositioning link kind from the given pids to the objects
	 * it points to.
	 */
	private List<SRData> queryContextForResourcePositioning(Set<String> sourcePids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_ContextForResourcePositioning_EnumValue, false)
				.from(sourcePids).run();
	}

	private List<SRData> queryContextForPreassignment(Set<String> sourcePids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_ContextForPreassignment_EnumValue, false)
				.from(sourcePids).run();
	}
}
