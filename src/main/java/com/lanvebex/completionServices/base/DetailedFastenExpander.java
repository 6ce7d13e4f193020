/*
 * Finds the DELFmiFunctionInstance child instances under the given spec ids and returns each one
 * as a one-element path in a PathSet built by Utils.buildPathSet.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryChildren;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Detailed expansion of #DELFmiFunctionInstance
 */
public class DetailedFastenExpander {
	private QueryFactory _queryFactory;
	
	public DetailedFastenExpander(QueryFactory queryFactory) {
		_queryFactory = queryFactory;
	}
	
	/**
	 * Returns flat expansion as described in class definition
	 * @param specs
	 */
	public PathSet expand(Collection<String> specs) throws QueryException {
		// An empty input returns an empty PathSet without running the query.
		if (specs.isEmpty())
			return new PathSet(new ArrayList<>());
		
		List<QueryChildren.Result> results = _queryFactory.queryChildren("DELFmiFunctionInstance").from(specs).run();

		List<List<String>> paths = new ArrayList<>();
		for (QueryChildren.Result result : results) {
			// skip results without instance
			if (result.instancePhysicalid.isEmpty())
				continue;
			// Only the instance id goes into the path; the parent spec is not kept, so instances
			// from different specs end up side by side.
			paths.add(Arrays.asList(result.instancePhysicalid));
		}
		
		return Utils.buildPathSet(paths);
	}
}
