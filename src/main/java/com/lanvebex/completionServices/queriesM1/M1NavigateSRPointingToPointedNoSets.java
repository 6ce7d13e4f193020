/*
 * Resolves the SemanticRelation paths reached from a collection of connection physical ids without
 * building a named set. run hands the ids to ChunkedExecutor, which is sized from the id count,
 * the constant 80 and the thread count. The executor calls runPartial with a thread context and a
 * list of ids. Each call runs one temp query that matches its ids through a matchlist and selects
 * the order, element id and Role of every SemanticRelation path. Each output row is split into
 * separate paths by element order and grouped into a map from role to SRData, optionally limited
 * to one role. The partial maps are merged into a single result.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1NavigateSRPointingToPointedNoSets {
	/**
	 * setInput removes duplicates within one call only; an id added again in a later call is kept
	 * twice.
	 */
	private List<String> _connections = new ArrayList<String>();
	private Context _m1context;
	/**
	 * -1 means no filter; any other value keeps only the paths with that role.
	 */
	private int _roleFilter = -1;
	private int _numThreads;
	private String _vaultPatternForSearch;

	M1NavigateSRPointingToPointedNoSets(Context m1Context, int numThreads,
			String vaultPatternForSearch) {
		_m1context = m1Context;
		_numThreads = numThreads;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	public void setInput(Collection<String> connections) {
		_connections.addAll(new HashSet<String>(connections));
	}

	protected void setRoleFilter(int r) {
		_roleFilter = r;
	}

	public Map<Integer, List<SRData>> run() throws QueryException {

		Map<Integer, List<SRData>> result = new HashMap<Integer, List<SRData>>();

		// Empty input returns an empty map without creating an executor or running a query.
		if (_connections.isEmpty())
			return result;

		ChunkedExecutor<Map<Integer, List<SRData>>> exec = new ChunkedExecutor<Map<Integer, List<SRData>>>(
				_connections.size(), 80, _numThreads);

		for (Map<Integer, List<SRData>> partialResult : exec
				.submit(_m1context, _connections,
						new ChunkedExecutor.PartialRun<Map<Integer, List<SRData>>>() {

							@Override
							public Map<Integer, List<SRData>> apply(
									Context threadCtx,
									List<String> physicalids)
									throws QueryException {
								// The static runPartial receives the filter and vault pattern as
								// values read from this instance.
								return runPartial(threadCtx, physicalids,
										_roleFilter, _vaultPatternForSearch);
							}

						})) {
			// Lists are appended per role, so a role found in several partial results gathers all
			// of their SRData.
			mergeMultiMaps(result, partialResult);
		}

		return result;
	}

	private static Map<Integer, List<SRData>> runPartial(Context ctx,
			List<String> connectionInstancesPhysicalids, int roleFilter,
			String vaultPatternForSearch) throws QueryException {
		Map<Integer, List<SRData>> result = new HashMap<Integer, List<SRData>>();

		BufferedReader reader = null;
		try {

			// The ids are joined with a trailing comma and the matchlist separator is ','; for
			// example, ids a and b give matchlist 'a,b,' ','.
			String m1query = "temp query bus * * * vault "
					+ vaultPatternForSearch
					+ " where \"physicalid matchlist '";
			for (String physicalid : connectionInstancesPhysicalids) {
				m1query += physicalid + ",";
			}
			m1query += "' ','\"  select physicalid paths[SemanticRelation].path.element.order paths[SemanticRelation].path.element.physicalid paths[SemanticRelation].path.attribute[Role] dump tcl";

			String queryTitle = "Query paths of "
					+ connectionInstancesPhysicalids.size() + " connections";

			reader = MQLWrapper.executeQuery(ctx, queryTitle, m1query);
			TCLParser parser = new TCLParser();
			String line;
			DummyLogger logger = new DummyLogger(ctx);
			String trace = "";
			while ((line = reader.readLine()) != null) {
				try {
					// Unlike the set-based queries, the trace is built for every line whatever the
					// log level.
					trace += System.getProperty("line.separator") + line;

					TCLParser.Node tclNode = parser.parse(line);

					// With no filter, every role found in the row is merged; otherwise only the
					// filtered role's paths are added under that role.
					if (roleFilter == -1)
						mergeMultiMaps(result, parseWithNoRoleFilter(tclNode));
					else
						insertAllInMultiMap(result, roleFilter,
								parseWithRoleFilter(tclNode, roleFilter));
				} catch (TCLParser.MQLWarning w) {
				}
			}
			logger.debug(3, "  ===> Result : {}", trace);

			return result;
		} catch (MatrixException e) {
			throw new QueryException(e);
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Reads field 3 as the owner physicalid and fields 4, 5 and 6 as the orders, element ids and
	 * roles. Orders and ids run in parallel by element index, and there is one role for each path.
	 */
	private static Map<Integer, List<SRData>> parseWithNoRoleFilter(
			TCLParser.Node tclNode) throws TCLParser.ParseException, TCLParser.MQLError, TCLParser.MQLWarning {
		String owner = tclNode.getChild(0).getChild(3).getChild(0).getValue();
		TCLParser.Node orders = tclNode.getChild(0).getChild(4);
		TCLParser.Node physicalids = tclNode.getChild(0).getChild(5);
		TCLParser.Node roles = tclNode.getChild(0).getChild(6);

		int n = physicalids.getNumChildren();

		List<String> subpath = new ArrayList<String>();
		int i2 = 0;
		Map<Integer, List<SRData>> ret = new HashMap<Integer, List<SRData>>(); // role -> SR data
		for (int i = 0; i < n; i++) {
			String p = physicalids.getChild(i).getValue();

			// A path ends where the next element's order is 0, or at the last element. For
			// example, orders 0,1,0,1,2 give two paths: elements 0-1 and 2-4. An empty (unset or
			// deleted) element is left out of its path but still ends it.
			int nextOrder = i == n - 1 ? -1
					: Integer.parseInt(orders.getChild(i + 1).getValue());
			if (p != null && !p.isEmpty())
				subpath.add(p);

			// i2 counts completed paths, so the k-th path takes the k-th Role value; for example,
			// orders 0,1,0,1,2 with roles 5,9 give role 5 to elements 0-1 and role 9 to elements
			// 2-4.
			if (nextOrder == 0 || nextOrder == -1) {
				// we got a complete path (until nextOrder==0)
				int role = Integer.parseInt(roles.getChild(i2++).getValue());
				// A path whose element ids are all empty still uses up its role but adds no
				// SRData.
				if (!subpath.isEmpty())
					insertInMultiMap(ret, role, new SRDataImplementation(owner,
						subpath));
				subpath.clear();
			}
		}
		return ret;
	}

	/**
	 * The paths of parseWithNoRoleFilter whose role equals roleFilter, in the same order.
	 */
	private static List<SRData> parseWithRoleFilter(TCLParser.Node tclNode, int roleFilter)
			throws TCLParser.ParseException, TCLParser.MQLError, TCLParser.MQLWarning {
		// The whole row is parsed before filtering; a row without the filtered role yields an
		// empty list.
		return parseWithNoRoleFilter(tclNode).getOrDefault(roleFilter, new ArrayList<SRData>());
	}

	/**
	 * Creates the role's list on first use and then appends to it.
	 */
	private static void insertInMultiMap(
			Map<Integer, List<SRData>> result, int role, SRData v) {
		if (!result.containsKey(role))
			result.put(role, new ArrayList<SRData>());
		result.get(role).add(v);
	}

	private static void insertAllInMultiMap(
			Map<Integer, List<SRData>> result, int role,
			Collection<SRData> v) {
		if (!result.containsKey(role))
			result.put(role, new ArrayList<SRData>());
		result.get(role).addAll(v);
	}

	private static void mergeMultiMaps(
			Map<Integer, List<SRData>> dest,
			Map<Integer, List<SRData>> src) {
		// Lists from src are appended to dest per role; existing entries in dest are never
		// replaced.
		for (Map.Entry<Integer, List<SRData>> e : src.entrySet())
			insertAllInMultiMap(dest, e.getKey(), e.getValue());
	}
}
