/*
 * Collects the physical ids of ports aggregated under a set of reference objects. run() hands the
 * accumulated input to ChunkedExecutor, which runs one MQL query per partition through runPartial,
 * and then merges the partial sets into one deduplicated set. runPartial builds a matchlist query
 * on the ids, parses each TCL line of the dump and reads the port ids from the selected column.
 * Query, I/O and parse failures surface as QueryException.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.GetPort;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1GetPort implements GetPort {

	private Context _m1context;
	/**
	 * Input ids gathered by from(). The list is never cleared, so repeated from() calls add to the
	 * same query.
	 */
	private List<String> _input = new ArrayList<>();
	private int _numThreads;
	private String _vaultPatternForSearch;


	M1GetPort(Context context, int numThreads, String vaultPatternForSearch) {
		_m1context = context;
		_numThreads = numThreads;
		_vaultPatternForSearch = vaultPatternForSearch;
	}

	@Override
	public GetPort from(Collection<String> physicalIds) {
		_input.addAll(physicalIds);
		return this;
	}

	@Override
	public Set<String> run() throws QueryException {
		// Times the whole run across all partitions; each partition also has its own timer in
		// runPartial.
		DebugTimer allRefsTimer = new DebugTimer(_m1context, 2, "Query aggregated ports from " + _input.size() + " references",
				true);
		// ChunkedExecutor is given the input size, 400 and the thread count. Each partition it
		// forms is passed with a context to runPartial, and one set per partition comes back.
		List<Set<String>> results = new ChunkedExecutor<Set<String>>(_input.size(), 400, _numThreads).submit(_m1context, _input,
				new ChunkedExecutor.PartialRun<Set<String>>() {

					@Override
					public Set<String> apply(Context context, List<String> partition) throws QueryException {
						return runPartial(context, partition, _vaultPatternForSearch);
					}

				});
		// Merging into a HashSet drops ports reached from more than one reference.
		Set<String> res = new HashSet<>();
		for (Set<String> res_i : results)
			res.addAll(res_i);
		allRefsTimer.complete();
		return res;
	}

	private static Set<String> runPartial(Context context, Collection<String> input, String vaultPatternForSearch) throws QueryException {

		// Each id is followed by a comma, so ids a and b give "a,b,", matching the ',' separator
		// passed to matchlist in the query.
		String physicalIdDlist = "";
		for (String s : input) {
			physicalIdDlist += s +",";
		}

		String query = "temp query bus * * * vault " + vaultPatternForSearch + " where \"physicalid matchlist '" + physicalIdDlist
				+ "' ','\" select notsubstitute from[VPLMrel/PLMPort/V_Owner].to.physicalid dump tcl";

		BufferedReader reader = null;
		try {
			DebugTimer t = new DebugTimer(context, 2, "Query aggregated ports from references", true);
			reader = MQLWrapper.executeQuery(context, "query aggregated ports of " + input.size() + " references", query);
			t.complete();
		} catch (MatrixException e) {
			throw new QueryException(e);
		}

		TCLParser parser = new TCLParser();
		Set<String> ports = new HashSet<String>();
		try {
			String line = null;
			DummyLogger _logger = new DummyLogger(context);
			String resultLog = "";
			// Each line is parsed on its own; a line that raises an MQL warning is skipped, so the
			// rest of the dump is still read.
			while ( (line = reader.readLine()) != null) {
				try {
					// The raw dump is kept only when level 3 logging is active, so the large
					// string is not built otherwise.
					if (_logger.isLevelActive(3))
						resultLog += System.getProperty("line.separator") + line;
					TCLParser.Node n = parser.parse(line);
					// The fourth child of the record's first node holds the values of the single
					// select clause, with one child per port id.
					int numChildren = n.getChild(0).getChild(3).getNumChildren();
					for (int i = 0; i < numChildren; i++) {
						ports.add(n.getChild(0).getChild(3).getChild(i).getValue());
					}
				} catch (TCLParser.MQLWarning e) {
					// ignore
				}

			}
			_logger.debug(3, "  ===> Result : {}", resultLog);
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
		return ports;
	}

}
