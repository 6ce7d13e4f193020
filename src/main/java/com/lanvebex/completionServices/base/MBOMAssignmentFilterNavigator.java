/*
 * Finds the MBOM assignment-filter links attached to occurrence paths and returns their element
 * paths as one PathSet. navigateOver gathers pids from the paths and keeps the connections whose
 * whole path lies within them. It then fetches each connection's path using the other role. With
 * filterOnLogicalId it also adds variants that swap one element for another instance sharing its
 * logical id. The direction given at construction picks Source or Target for the first query and
 * the opposite role for the second.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.completionServices.queries.QueryInstancesFromLogicalIDs;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MBOMAssignmentFilterNavigator {
	private Direction _dir;
	private Context _ctx;
	private QueryFactory _queryFactory;
	/**
	 * When true only the last element of each path is used; otherwise every even-position element.
	 */
	private boolean _onLeafOnly;

	// Constructor
	public MBOMAssignmentFilterNavigator(QueryFactory queryFactory, Context ctx, Direction direction, boolean onLeafOnly){
		_dir = direction;
		_ctx = ctx;
		_queryFactory = queryFactory;
		_onLeafOnly = onLeafOnly;
	}

	// Entry point 
	public PathSet navigateOver(Collection<Occurrence> in, boolean filterOnLogicalId) throws QueryException {

		// Input pids
		Set<String> inputPaths = new HashSet<String>();

		for (Occurrence occ : in){
			List<String> path = occ.getElementPids();
			int l = path.size();
			// An even-length or empty path throws InvalidParameterException.
			if (l % 2 != 1) {
				throw new InvalidParameterException();
			}

			// Handle end of path
			if (_onLeafOnly) {
				// Get 3D elem (leaf)
				inputPaths.add(path.get(l - 1));
			} else {

				//Let's collect all references
				for (int idx = 1; idx < l; idx += 2){
					// idx - 1 walks positions 0, 2 up to l - 3; with the last element added below,
					// every even position is collected, e.g. A and C from [A, B, C].
					inputPaths.add(path.get(idx - 1));
				}

				// Get last element of the path
				inputPaths.add(path.get(l - 1));
			}
		}

		// Return if no path
		if (inputPaths.isEmpty())
			return new PathSet(new ArrayList<>());
		
		// Get filter assignment pids (same direction as path)
		DebugTimer dt = new DebugTimer(_ctx, 2, "Query MBOM assignment filter connections", true);
		Set<String> srPids = queryPointing(inputPaths);
		dt.complete();

		DebugTimer dt2 = new DebugTimer(_ctx, 2, "Query MBOM assignment filter paths", true);
		// Fetches the full element path of each connection id found by queryPointing.
		List<SRData> links = queryPointed(srPids);
		dt2.complete();
		
		List<List<String>> paths = new ArrayList<List<String>>();
		for (SRData r : links)
			paths.add(r.getPathElementPhysicalIds());

		// Add path variants where an element is replaced by another instance with the same logical id
		if (filterOnLogicalId) {

			List<String> attributes = new ArrayList<>();
			attributes.add("logicalid");

			//build map to get physicalids and logicalids of paths instances
			Set<String> finalLogicalIds = new HashSet<>();
			// Store all physicalIDs
			Set<String> inputs = new HashSet<>();
			for (List<String> sr : paths){
				inputs.addAll(sr);
			}

			// Logical ids are read as relation attributes for every pid on the found paths; pids
			// with no result get no variants.
			List<QueryAttributes.Result> resultsLogicalId = _queryFactory.QueryAttributes(attributes).fromRelations(inputs).run();

			Map<String, String> phyToLogicalIds = new HashMap<>();

			for(QueryAttributes.Result result : resultsLogicalId){
				String logicalId = result.attributes.get("logicalid");
				finalLogicalIds.add(logicalId);
				// Add logical Id for physicalid
				phyToLogicalIds.put(result.physicalid, logicalId);
			}

			if (!finalLogicalIds.isEmpty()) {
				//query physicalids of instances from all logicalids found
				QueryInstancesFromLogicalIDs.Result resultInstances = _queryFactory.queryInstancesFromLogicalIDs().from(finalLogicalIds).run();

				List<List<String>> pathsFromFilteredLogicalIds = new ArrayList<List<String>>();

				for(List<String> path : paths){
					for(String physicalId : path){
						String logicalid =  phyToLogicalIds.get(physicalId);
						if(logicalid == null)
							continue;
						// Each other physical id with the same logical id, compared ignoring case,
						// yields one variant.
						for(String instBOSphy : resultInstances.mapLogicalIdToPhysicalIds.get(logicalid)){
							// If physical id is different
							if(! instBOSphy.equalsIgnoreCase(physicalId)){
								// The variant keeps the path up to the first occurrence of the
								// element, puts the other instance in its place and drops the
								// rest; e.g. [R, I1, X] with I1 and I2 sharing a logical id adds
								// [R, I2].
								List<String> pathFilteredByLogicalId = new ArrayList<>(path.subList(0, path.indexOf(physicalId) ));
								pathFilteredByLogicalId.add(instBOSphy);
								pathsFromFilteredLogicalIds.add(pathFilteredByLogicalId);
							}
						}
					}
				}

				// Variants are appended after the loop, so they are not expanded again.
				paths.addAll(pathsFromFilteredLogicalIds);
			}
		}

		return Utils.buildPathSet(paths);
	}

	/* Query links pointed to pointing objects*/
	private Set<String> queryPointing(Set<String> fromPids) throws QueryException{
		List<SRData> srData = _queryFactory.MBOMAssignementFilterPointedToPointing(_dir == Direction.SourceToTarget ? ImplementLinkRole.Source : ImplementLinkRole.Target).from(fromPids).run();
		Set<String> filteredSRId = new HashSet<String>();
		for (SRData r : srData){
			// Keeps a connection only if all its path elements are among the input pids, and
			// returns connection ids rather than paths.
			if (!fromPids.containsAll(r.getPathElementPhysicalIds()))
				continue;

			filteredSRId.add(r.getConnectionPhysicalid());
		}
		return filteredSRId;
	}

	private List<SRData> queryPointed(Set<String> fromPids) throws QueryException{
		// Uses the role opposite to queryPointing for the same direction.
		return _queryFactory.MBOMAssignementFilterPointingToPointed(_dir == Direction.SourceToTarget ? ImplementLinkRole.Target : ImplementLinkRole.Source).from(fromPids).run();
	}

}
