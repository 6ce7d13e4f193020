/*
 * Finds semantic relations whose LastPIDAndRole attribute names one of the given objects with one
 * of the configured role ids, and returns each relation's owner id with its element ids. run()
 * checks input and roles, splits the accumulated ids into chunks sized by the role count, and runs
 * runPartialWithLastPIDAndRole on each chunk through ChunkedExecutor. It then concatenates the
 * partial lists. Roles and input must be set before run(); the owner-type filter is optional.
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

class M1NavigateSRPointedToPointing{

	/**
	 * Target ids appended by setInput(). The list is never cleared, so inputs from several calls
	 * are all queried.
	 */
	private List<String> _pointed = new ArrayList<String>();
	/**
	 * Null until setRoles or setRole is called; run() rejects null or empty.
	 */
	private int[] _roles = null;
	private Context _m1context;
	private int _numThreads;
	private String _vaultPatternForSearch;
	/**
	 * Owner types to keep; empty means no filtering.
	 */
	private List<String> _ownerType = new ArrayList<String>();	

	M1NavigateSRPointedToPointing(Context context, int numThreads, String vaultPatternForSearch) {
		_m1context = context;
		_numThreads = numThreads;
		_vaultPatternForSearch = vaultPatternForSearch;
	}
	
	protected void setRoles(int[] rl) {
		// Stores the array itself, so later changes made by the caller are seen by run().
		_roles = rl;
	}
	protected void setRole(int r) {
		// Replaces any earlier roles with a one-element array.
		_roles = new int[1];
		_roles[0] = r;
	}

	protected void setOwnerType(List<String> ownerType) {
		_ownerType.clear();
		_ownerType.addAll(ownerType);
	}

	public void setInput(Collection<String> input) {
		_pointed.addAll(input);
	}

	public List<SRData> run() throws QueryException {
		if (_pointed.isEmpty())
			throw new IllegalArgumentException();
		if (_roles == null || _roles.length == 0)
			throw new IllegalArgumentException("Missing role.");

		// we have data in the _pointed list
		int chunkSize = 400/_roles.length;
		List<List<SRData>> results = new ChunkedExecutor<List<SRData>>(_pointed.size(), chunkSize, _numThreads).submit(_m1context, _pointed,
				new ChunkedExecutor.PartialRun<List<SRData>>() {
					@Override
					public List<SRData> apply(Context context, List<String> partition) throws QueryException {
							return runPartialWithLastPIDAndRole(context, _roles, partition, _vaultPatternForSearch, _ownerType);
					}
				});
		List<SRData> finalResult = new ArrayList<SRData>(); 
		// Partial lists are appended in the order the executor returns them, with no
		// deduplication.
		for (List<SRData> res : results) 
			finalResult.addAll(res);
		return finalResult;

	}


	private static List<SRData> runPartialWithLastPIDAndRole(Context context, int[] roles, List<String> pointed, String vaultPatternForSearch, List<String> ownerType) throws QueryException {
		if (roles == null || roles.length == 0)
			throw new IllegalArgumentException("Missing role.");

		// Builds entries of the form id|role followed by a comma, listing all ids for the first
		// role before the next. Roles {51, 52} and ids A, B give "A|51,B|51,A|52,B|52,".
		StringBuffer roleList = new StringBuffer();
		for (int role : roles) {
			for (String pid : pointed) {
				roleList.append(pid);
				roleList.append("|");
				roleList.append(role);
				roleList.append(",");
			}
		}

		// The path query selects owner id, owner type and element ids, which appear as children 1,
		// 2 and 3 of each record's first node.
		String query = "query path type SemanticRelation vault " + vaultPatternForSearch + " where \"attribute[LastPIDAndRole] matchlist '"
				+ roleList + "' ','\" select owner.physicalid owner.type element.physicalid dump tcl";
		
		List<SRData> srDatas = new ArrayList<SRData>();
		
		// I/O, parse, MQL error and Matrix failures are all rethrown wrapped in QueryException.
		try {
			BufferedReader reader = MQLWrapper.executeQuery(context, "find SRs pointing " + pointed.size() + " objects with " + roles.length + " roles",
					query);
			String line = null;
			TCLParser parser = new TCLParser();
			DummyLogger _logger = new DummyLogger(context);
			String resultLog = "";
			while ((line = reader.readLine()) != null) {
				// A line that raises an MQL warning is skipped without ending the read.
				try {
					if (_logger.isLevelActive(3))
						resultLog += System.getProperty("line.separator") + line;
					TCLParser.Node n = parser.parse(line);
					String ownerPID = n.getChild(0).getChild(1).getChild(0).getValue();
					String ownerTypeName = n.getChild(0).getChild(2).getChild(0).getValue();
					// An empty filter accepts every owner type; otherwise the owner type must be
					// listed exactly.
					if (ownerType.isEmpty() || ownerType.contains(ownerTypeName)) {
						int numChildren = n.getChild(0).getChild(3).getNumChildren();
						List<String> elements = new ArrayList<String>();
						for (int i = 0; i < numChildren; i++) {
							String e = n.getChild(0).getChild(3).getChild(i).getValue();
							// Null or empty element ids are dropped, and a relation with no
							// remaining elements is not reported.
							if (e != null && !e.isEmpty())
								elements.add(e);
						}
						if (!elements.isEmpty()){
							srDatas.add(new SRDataImplementation(ownerPID, elements));
						}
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
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		return srDatas;
	}
}
