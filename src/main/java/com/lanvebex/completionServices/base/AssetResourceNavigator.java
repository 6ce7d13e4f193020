/*
 * Collects the objects reached from occurrence paths over the link kinds fixed by its constants
 * and returns them as two PathSets. navigateOver splits each odd-length path into pointing pids
 * (even positions plus the last) and pointed pids (odd positions). It then runs QueryFactory
 * queries, but only for the SourceToTarget direction, and keeps only single-element result paths.
 * The navMode flags given at construction decide which of the two navigations run.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

public class AssetResourceNavigator {

	private QueryFactory.Direction _dir;
	private QueryFactory _queryFactory;
	private Context _ctx;
	/**
	 * Read as [0] navigate context links and [1] navigate allocated resource links. The array must
	 * hold at least two entries. It is kept by reference, so changes the caller makes are seen on
	 * the next navigateOver call.
	 */
	private boolean[] _navMode;

	private final static int DEL_ContextForPreassignment_EnumValue = 486;
	private final static int DEL_PCU_OwnerReference_EnumValue = 203;
	private final static int DEL_LinkToResourcesReference_EnumValue = 247;

	public AssetResourceNavigator(QueryFactory queryFactory, Context ctx, QueryFactory.Direction dir, boolean[] navMode) {
		_dir = dir;
		_queryFactory = queryFactory;
		_ctx = ctx;
		_navMode = navMode;	// context, allocated
	}

	/**
	 * Returns exactly two PathSets: index 0 from the context results and index 1 from
	 * candidate_results. This class adds nothing to candidate_results, so index 1 is built from an
	 * empty list. Throws InvalidParameterException on any even-length path, including an empty
	 * one, and lets QueryException from the queries through.
	 */
	public List<PathSet> navigateOver(Collection<Occurrence> collection) throws QueryException {
		List<PathSet> result = new ArrayList<>();
		
		boolean navContext = _navMode[0];
		boolean navAllocated = _navMode[1];

		Set<String> pointingObjectsPids = new HashSet<String>();	// object pids. its order is not relevant
		Set<String> pointedObjectsPids = new HashSet<String>();

		for(Occurrence occurrence : collection) {
			List<String> elementPids = occurrence.getElementPids();

			// The loops below read a path as starting and ending on a pointing pid, so a valid
			// path has odd size. Sizes 1, 3 and 5 pass; sizes 0 and 2 throw.
			if (!(elementPids.size() % 2 == 1))
				throw new InvalidParameterException();
			
			// exploit the first sub-path
			for(int i = 1; i < elementPids.size(); i = i + 2) {
				pointedObjectsPids.add(elementPids.get(i));
				pointingObjectsPids.add(elementPids.get(i - 1));
			}
	
			// build set of pointing element pids
			for(int i = elementPids.size() - 1; i < elementPids.size(); i++) {
				// last element of the path is a pointing activity
				pointingObjectsPids.add(elementPids.get(i));
			}
		}
		
		// Every accepted path adds its last pid to the pointing set, so both sets are empty only
		// when the collection is empty. The two empty PathSets keep the two-entry shape of the
		// result.
		if(pointingObjectsPids.isEmpty() && pointedObjectsPids.isEmpty()) {
			// skip if there is nothing to navigate from
			result.add(new PathSet(new ArrayList<>()));
			result.add(new PathSet(new ArrayList<>()));
			return result;
		}

		// expand/enrich the map
		List<List<String>> context_results = new ArrayList<>();
		List<List<String>> candidate_results = new ArrayList<>();

		// Any other direction skips every query, so both PathSets are built from empty lists.
		if (_dir == QueryFactory.Direction.SourceToTarget) {
			
			if (navContext && !pointingObjectsPids.isEmpty()) {
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get ContextForPreassignment link", true);
				List<SRData> query_result = new ArrayList<SRData>();
				
				query_result.addAll(queryContextForPreassignment(pointingObjectsPids));
				
				t2.complete();
				for(SRData d : query_result) {
					List<String> l_pids = d.getPathElementPhysicalIds();
					// Only results whose path is a single element count as context objects; longer
					// paths are dropped.
					if(l_pids.size() == 1) 
						context_results.add(l_pids);
				}
			}
			
			// The pointed set stays empty when every path has one element, so this two-step hop
			// then does not run.
			if (navAllocated && !pointedObjectsPids.isEmpty()) {
				// get a pathset with longer paths and more leafs
				DebugTimer t1 = new DebugTimer(_ctx, 2, "get allocated resource link", true);
				// Step one finds connections of owner type AllocatedResourceLink that point at the
				// pointed objects. Step two follows those connection pids to the objects they
				// point to.
				Set<String> allocation_pids = queryPointingAllocatedResource(pointedObjectsPids);
				t1.complete();
				
				DebugTimer t2 = new DebugTimer(_ctx, 2, "get pointed objects by allocated resource link", true);
				List<SRData> query_result = queryPointedFromAllocatedResource(allocation_pids);
				t2.complete();
				
				// organize/filter data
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
	
	private List<SRData> queryContextForPreassignment(Set<String> sourcePids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_ContextForPreassignment_EnumValue, false)
				.from(sourcePids).run();
	}
	
	private List<SRData> queryPointedFromAllocatedResource(Set<String> pointingObjectsPids) throws QueryException {
		return  _queryFactory.linkPointingToPointed(DEL_LinkToResourcesReference_EnumValue, false)
				.from(pointingObjectsPids).run();		
	}
	
	/**
	 * Keeps a connection only when every pid on its result path is one of the input pids. For
	 * input {r1, r2}, a path [r1] is kept but [r1, X] is dropped; an empty path passes containsAll
	 * and is kept. Returns a set, so a connection found twice appears once.
	 */
	private Set<String> queryPointingAllocatedResource(Set<String> pointedObjectsPids) throws QueryException {
		List<SRData> query_result = _queryFactory.linkPointedToPointing(DEL_PCU_OwnerReference_EnumValue)
				.from(pointedObjectsPids).setOwnerType(Arrays.asList("AllocatedResourceLink"))
				.run();
		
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

}
