/*
 * Finds the SemanticRelation paths that start with any of the given physical ids, optionally
 * limited to some Role values. Each path becomes an SRData of owner and element ids. Roles come
 * from setRole or setRoles and ids from setInput. run requires at least one id. It passes the ids
 * to ChunkedExecutor, sized with the constant 400 and the thread count, which calls runPartial on
 * lists of ids. Each runPartial call issues one startswithany query, and the partial lists are
 * concatenated in the order submit yields them.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completion.internal.SRDataImplementation;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1NavigateSRStartingWith {
	private List<String> _pointed = new ArrayList<String>();
	/**
	 * A null or empty array adds no role condition to the query.
	 */
	private int _roles[] = null; // roles we are interested in
	private Context _m1context;
	private int _numThreads;
	private String _vaultPatternForSearch;

	M1NavigateSRStartingWith(Context m1Context, int numThreads,
			String vaultPatternForSearch) {
		_m1context = m1Context;
		_numThreads = numThreads;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	protected void setRoles(int roles[]) {
		// The caller's array is stored as is, so changes the caller makes to it before run show up
		// in the query.
		_roles = roles;
	}

	public void setRole(int role) {
		_roles = new int[1];
		_roles[0] = role;
	}

	public void setInput(Collection<String> physicalids) {
		_pointed.addAll(physicalids);
	}

	public List<SRData> run() throws QueryException {
		// Empty input throws IllegalArgumentException, whereas the connection-based navigator
		// returns an empty map.
		if (_pointed.isEmpty())
			throw new IllegalArgumentException();

		List<SRData> ret = new ArrayList<SRData>();

		ChunkedExecutor<List<SRData>> exec = new ChunkedExecutor<List<SRData>>(
				_pointed.size(), 400, _numThreads);
		for (List<SRData> partialRet : exec
				.submit(_m1context, _pointed,
						new ChunkedExecutor.PartialRun<List<SRData>>() {

							@Override
							public List<SRData> apply(Context ctx,
									List<String> chunk) throws QueryException {
								return runPartial(ctx, _roles, chunk,
										_vaultPatternForSearch);
							}
						})) {
			ret.addAll(partialRet);
		}
		return ret;
	}

	private static List<SRData> runPartial(Context ctx, int roles[],
			List<String> pointed, String vaultPatternForSearch)
			throws QueryException {
		String category = "";

		// Builds the where condition from the roles. Roles {3} give (attribute[Role].value=='3'),
		// while roles {3,7} give (attribute[Role].value matchlist '3,7,' ','). With no roles the
		// condition is empty.
		if (roles == null || roles.length <= 0) {
		} else if (roles.length == 1) {
			category = "(attribute[Role].value=='" + roles[0] + "')";
		} else {
			category = "(attribute[Role].value matchlist '";
			for (int r : roles) {
				category += r + ",";
			}
			category += "' ',')";
		}

		// Each id is followed by a space, which also separates the last id from "where".
		StringBuffer phys = new StringBuffer();
		for (String ph : pointed) {
			phys.append(ph + " ");
		}

		String m1query = "query path type SemanticRelation vault "
				+ vaultPatternForSearch + " startswithany " + phys.toString()
				+ "where \"" + category
				+ "\" select owner.physicalid element.physicalid dump tcl";

		List<SRData> ret = new ArrayList<SRData>();
		try {
			BufferedReader lReader = MQLWrapper.executeQuery(ctx,
					"find SRs starting with " + pointed.size()
							+ " objects with " + (roles == null ? 0 : roles.length) + " roles",
					m1query);
			TCLParser parser = new TCLParser();

			String line;
			DummyLogger logger = new DummyLogger(ctx);
			String trace = "";
			while ((line = lReader.readLine()) != null) {
				try {
					trace += System.getProperty("line.separator") + line;

					TCLParser.Node tclNode = parser.parse(line);

					// Field 1 is the owner physicalid and field 2 lists the element ids of the
					// path.
					String owner = tclNode.getChild(0).getChild(1).getChild(0)
							.getValue();

					int n = tclNode.getChild(0).getChild(2).getNumChildren();

					List<String> lSubPath = new ArrayList<String>();
					for (int i = 0; i < n; i++) {
						String child = tclNode.getChild(0).getChild(2)
								.getChild(i).getValue();
						if (child == null || child.isEmpty()) {
							// element wasnt set -> not a complete path
						} else {
							lSubPath.add(child);
						}
					}

					// Empty element ids are dropped, and a path with none left is not returned.
					if (!lSubPath.isEmpty()) {
						ret.add(new SRDataImplementation(owner, lSubPath));
					}
				} catch (TCLParser.MQLWarning w) {
				}
			}
			logger.debug(3, "  ===> Result : {}", trace);
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		} catch (MatrixException e) {
			throw new QueryException(e);
		}

		return ret;
	}
}
