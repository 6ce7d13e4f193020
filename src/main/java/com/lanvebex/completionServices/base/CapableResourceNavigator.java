/*
 * Finds context and capable resource objects reachable from the pointing objects of occurrence
 * paths and returns them as two PathSets, of which only the first is filled. For the
 * SourceToTarget direction, navigateOver may query one context link kind. It then walks from the
 * pointing objects to primary capable resource connections and from those to their pointed
 * objects. It can also go from the primary connections to dependent secondary connections and
 * their pointed objects. The navMode flags choose which hops run, and a result path is kept only
 * when it holds a single element.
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
import java.util.Set;

import matrix.db.Context;

public class CapableResourceNavigator {

	private QueryFactory.Direction _dir;
	private QueryFactory _queryFactory;
	private Context _ctx;
	/**
	 * Read as [0] context, [1] primary capable resource and [2] dependent secondary capable
	 * resource. The array needs at least three entries and is kept by reference.
	 */
	private boolean[] _navMode;
	
	private final static int DEL_ContextForResourcePositioning_EnumValue = 490;
	private final static int DEL_LinkToResources_EnumValue = 247;
	private final static int DEL_DependsOnCapableResource = 461;
	
	public CapableResourceNavigator(QueryFactory queryFactory, Context ctx, QueryFactory.Direction dir, boolean[] navMode) {
		_dir = dir;
		_queryFactory = queryFactory;
		_ctx = ctx;
		_navMode = navMode;	// context, primary capable resource, dependent secondary capable resource
	}

	/**
	 * Throws InvalidParameterException on any even-length path, including an empty one, and lets
	 * QueryException from the queries through.
	 */
	public List<PathSet> navigateOver(Collection<Occurrence> collection) throws QueryException {
		List<PathSet> result = new ArrayList<>();
		
		boolean navContext = _navMode[0];
		boolean navPrimary = _navMode[1];
		boolean navSecondary = _navMode[2];
		
		Set<String> pointingObjectsPids = new HashSet<String>();	// object pids. its order is not relevant

		for(Occurrence occurrence : collection) {
			List<String> elementPids = occurrence.getElementPids();


			if (!(elementPids.size() % 2 == 1))
				throw new InvalidParameterException();

			// build set of pointing element pids
			for(int i = 0; i < elementPids.size(); i = i + 2) {
				// even elements are pointing activities				
				pointingObjectsPids.add(elementPids.get(i));
			}
		}
		
		// Every accepted path has an element at index 0, so this only holds for an empty
		// collection.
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
			
			if (navContext) {
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get ContextForResourcePositioning link", true);
				List<SRData> query_result = new ArrayList<SRData>();
				
				query_result.addAll(queryContextForResourcePositioning(pointingObjectsPids));
				t2.complete();
				
				for(SRData d : query_result) {
					List<String> l_pids = d.getPathElementPhysicalIds();
					if(l_pids.size() == 1) 
						context_results.add(l_pids);
				}
			}
			
			// Despite its name, this list holds query results from the primary and secondary hops,
			// which are filtered together after both have run.
			List<SRData> pointed_pids = new ArrayList<SRData>();
			// The secondary hop starts from primary connection pids, so the primary query also
			// runs when only navSecondary is set.
			if(navPrimary || navSecondary) {
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get primary capable resource link", true);
				// The pointing objects are passed into a parameter named pointedObjectsPids. The
				// returned connection pids are the starting point of both later hops.
				Set<String> primary_pids = queryPointingPrimaryCapableResource(pointingObjectsPids);
				t2.complete();
				
				// With no primary connections neither hop can start, so both are skipped.
				if(!primary_pids.isEmpty()) {
					// pointed objects navigation is needed
					if(navPrimary) {
						// we need the pre-assigned/locked objects
						DebugTimer t3 = new DebugTimer(_ctx, 2, "get pointed objects by primary capable resource link", true);
						pointed_pids.addAll(queryPointedFromPrimaryCapableResource(primary_pids));
						t3.complete();
					}

					if(navSecondary) {
						// we need the dependent capable objects
						DebugTimer t3 = new DebugTimer(_ctx, 2, "get secondary capable resource link", true);
						Set<String> secondary_pids = queryPointingSecondaryCapableResource(primary_pids);
						t3.complete();
						
						// An empty secondary set skips the last query.
						if(!secondary_pids.isEmpty()) {
							DebugTimer t4 = new DebugTimer(_ctx, 2, "get pointed objects by secondary capable resource link", true);
							pointed_pids.addAll(queryPointedFromSecondaryCapableResource(secondary_pids));
							t4.complete();
						}						
					}
				}				
			}
			
			// Only single-element results become context objects. candidate_results is never added
			// to, so the second PathSet is always built from an empty list.
			for(SRData d : pointed_pids) {
				List<String> l_pids = d.getPathElementPhysicalIds();
				if(l_pids.size() == 1) 
					context_results.add(l_pids);
			}
		}	
		
		
		// build the result		
		result.add(Utils.buildPathSet(context_results));
		result.add(Utils.buildPathSet(candidate_results));
		
		return result;
	}
	
	private List<SRData> queryPointedFromPrimaryCapableResource(Set<String> connectionPids) throws QueryException {
		return  _queryFactory.CapableResourceLinkPointingToPointed().from(connectionPids).run();
	}
	
	/**
	 * Keeps a connection only when every pid on its result path is in the input set. For input {A,
	 * B}, [A] is kept and [A, X] is dropped; an empty path passes containsAll and is kept.
	 */
	private Set<String> queryPointingPrimaryCapableResource(Set<String> pointedObjectsPids) throws QueryException {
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
	
	/**
	 * Follows DEL_LinkToResources from the secondary connection pids to the objects they point to.
	 */
	private List<SRData> queryPointedFromSecondaryCapableResource(Set<String> connectionPids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_LinkToResources_EnumValue, false)
				.from(connectionPids).run();
	}
	
	/**
	 * Applies the same filter as the primary step, but here the input pids are primary connection
	 * pids and the link kind is DEL_DependsOnCapableResource.
	 */
	private Set<String> queryPointingSecondaryCapableResource(Set<String> pointedObjectsPids) throws QueryException {
		List<SRData> query_result = _queryFactory.linkPointedToPointing(DEL_DependsOnCapableResource)
				.from(pointedObjectsPids).run();
		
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
	
	/**
	 * Follows the DEL_ContextForResourcePositioning link kind from the pointing pids to the
	 * objects it points to.
	 */
	private List<SRData> queryContextForResourcePositioning(Set<String> sourcePids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_ContextForResourcePositioning_EnumValue, false)
				.from(sourcePids).run();
	}
}
