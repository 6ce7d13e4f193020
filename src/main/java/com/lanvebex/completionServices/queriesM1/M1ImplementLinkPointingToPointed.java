/*
 * Resolves the objects pointed to by implement links from given pointing ids. Each run() builds a
 * fresh pointing-to-pointed navigator with the stored context, vault pattern and on-instance flag.
 * It feeds that navigator the ids from from() and returns the result group keyed by the role id.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.ImplementLinkPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1ImplementLinkPointingToPointed implements ImplementLinkPointingToPointed {
	private int _role;
	/**
	 * Holds the caller's collection as given. from() replaces it rather than adding to it, unlike
	 * the pointed-to-pointing wrappers.
	 */
	private Collection<String> _physicalids;
	private boolean _srOnInstance;
	private Context _m1context;
	private String _vaultPatternForSearch;

	M1ImplementLinkPointingToPointed(Context context, QueryFactory.ImplementLinkRole role, boolean userAccess, boolean srOnInstance, String vaultPatternForSearch) {
		_m1context = context;
		_srOnInstance = srOnInstance;
		// Source selects role id 52 and any other role 51, the same ids used by the
		// pointed-to-pointing implement-link query.
		if (role == QueryFactory.ImplementLinkRole.Source)
			_role = 52;
		else
			_role = 51;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	@Override
	public ImplementLinkPointingToPointed from(Collection<String> physicalIds) {
		_physicalids = physicalIds;
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		M1NavigateSRPointingToPointed pointed = null;
		// A new navigator per call keeps no input from earlier runs.
		pointed = new M1NavigateSRPointingToPointed(_m1context, _vaultPatternForSearch, _srOnInstance);
		List<SRData> results;
		pointed.setInput(_physicalids);
		results = pointed.run().get(_role);
		// When the result has no group for this role, the caller gets an empty list rather than
		// null.
		if (results == null)
			results = new ArrayList<>();
		return results;
	}
}
