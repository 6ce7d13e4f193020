/*
 * Adapts M1NavigateSRPointedToPointing to the ProductFlowPointedToPointing interface, using four
 * threads and a single role chosen from the implement-link role. from passes the ids to the
 * navigator and returns this for chaining, and run returns the navigator's result.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.ProductFlowPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1ProductFlowPointedToPointing implements ProductFlowPointedToPointing {
	private M1NavigateSRPointedToPointing _navigator;

	M1ProductFlowPointedToPointing(Context m1Context,
			QueryFactory.ImplementLinkRole implementRole, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(m1Context, 4,
				vaultPatternForSearch);
		// Target selects 294 and any other value selects 295; for Source and Target this matches
		// the mapping in M1ProductFlowPointingToPointed.
		_navigator
				.setRole(implementRole == QueryFactory.ImplementLinkRole.Target ? 294 : 295);
	}

	@Override
	public ProductFlowPointedToPointing from(Collection<String> physicalids) {
		_navigator.setInput(physicalids);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}
}
