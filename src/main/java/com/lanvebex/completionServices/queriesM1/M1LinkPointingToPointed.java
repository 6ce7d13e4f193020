/*
 * Resolves the targets of semantic relations from given pointing ids for one caller-supplied role
 * id. run() creates a new pointing-to-pointed navigator on each call and passes it the on-instance
 * flag. It returns only the result group keyed by the role, or an empty list when that group is
 * absent.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.LinkPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1LinkPointingToPointed implements LinkPointingToPointed {
	private int _role;
	/**
	 * Stores the caller's collection by reference; a later from() replaces it.
	 */
	private Collection<String> _pointingPhysicalids;
	private boolean _srOnInstance;
	private Context _m1context;
	private String _vaultPatternForSearch;

	M1LinkPointingToPointed(Context context, int role, boolean srOnInstance, String vaultPatternForSearch) {
		_m1context = context;
		_srOnInstance = srOnInstance;
		_role = role;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	@Override
	public LinkPointingToPointed from(Collection<String> physicalIds) {
		_pointingPhysicalids = physicalIds;
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {

		M1NavigateSRPointingToPointed pointed = null;
		// Building the navigator here means successive runs do not accumulate input.
		pointed = new M1NavigateSRPointingToPointed(_m1context, _vaultPatternForSearch, _srOnInstance);
		List<SRData> results;
		pointed.setInput(_pointingPhysicalids);
		results = pointed.run().get(_role);
		if (results == null)
			results = new ArrayList<>();
		return results;
	}
}
