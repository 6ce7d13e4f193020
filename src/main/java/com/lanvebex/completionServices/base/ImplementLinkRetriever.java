/*
 * Collects the even-position pids of each occurrence path, first and last elements included, and
 * returns the implement-link connections that have them in the Source role. Each path must have
 * odd length or InvalidParameterException is thrown. An empty input gives an immutable empty list,
 * otherwise a new ArrayList.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

public class ImplementLinkRetriever {
	private Context _ctx;
	private QueryFactory _queryFactory;
	public ImplementLinkRetriever(QueryFactory queryFactory, Context ctx){
		_ctx = ctx;
		_queryFactory = queryFactory;
	}
	
	public List<SRData> navigateOver(Collection<Occurrence> in) throws QueryException {
		Set<String> pids = new HashSet<String>();
		for (Occurrence occ : in){
			List<String> path = occ.getElementPids();
			if (path.size() % 2 != 1) {
				throw new InvalidParameterException();
			}
			// For [A, B, C] this collects A and C; B at the odd index is skipped.
			for (int idx = 0; idx < path.size(); idx += 2)
				pids.add(path.get(idx));
		}

		if (pids.isEmpty())
			return Collections.emptyList();

		List<SRData> out = new ArrayList<SRData>();
		
		if (!pids.isEmpty()) {
			DebugTimer dt = new DebugTimer(_ctx, 2, "Query ImplementLink connections from references", true);
			out.addAll(queryConnections(pids));
			dt.complete();
		}

		return out;
	}
	
	/* Query links pointed to pointing objects*/
	private List<SRData> queryConnections(Set<String> fromPids) throws QueryException{
		return _queryFactory.implementLinkPointedToPointing(ImplementLinkRole.Source).from(fromPids).run();
	}
}
