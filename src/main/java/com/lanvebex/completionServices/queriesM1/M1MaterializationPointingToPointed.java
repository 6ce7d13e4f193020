/*
 * Resolves the objects pointed to by materialization relations from given connection ids. Each
 * run() builds a fresh pointing-to-pointed navigator, always without the on-instance flag, and
 * feeds it the stored ids. It returns the result group for the role id chosen at construction.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.MaterializationPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1MaterializationPointingToPointed implements MaterializationPointingToPointed {
	private int _role;
	private Collection<String> _connectionPhysicalids;
	private Context _m1context;
	private String _vaultPatternForSearch;

	M1MaterializationPointingToPointed(Context context, QueryFactory.ImplementLinkRole role, boolean userAccess, String vaultPatternForSearch) {
		_m1context = context;
		// Source maps to 150 and other roles to 149, the same ids as the pointed-to-pointing
		// materialization query.
		if (role == QueryFactory.ImplementLinkRole.Source)
			_role = 150;
		else
			_role = 149;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	@Override
	public MaterializationPointingToPointed from(Collection<String> connectionPhysicalids) {
		// Kept by reference and replaced on each call.
		_connectionPhysicalids = connectionPhysicalids;
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		M1NavigateSRPointingToPointed pointed = null;
		pointed = new M1NavigateSRPointingToPointed(_m1context, _vaultPatternForSearch, false);
		List<SRData> results;
		pointed.setInput(_connectionPhysicalids);
		// Only the group keyed by the role is returned; when it is null, an empty list is
		// substituted.
		results = pointed.run().get(_role);
		if (results == null)
			results = new ArrayList<>();

		return results;
	}


}
