package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryBSFparents;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A concrete query implementation querying via M1 Java API
 * to build the BSF information based on the list of references given for input.
 */
public class M1QueryBSFparents implements QueryBSFparents {
	// ---- Private data members
	private List<String> _refInputs	= new ArrayList<String>();
	private List<String> _instTypeList		= new ArrayList<String>();
	
	private Context _m1context;
	private String _vaultPatternForSearch;
	
	// ---- Builder
	/**
	 * Create a query for querying BSF informations on specific references and a related instances type list.
	 * @param context The M1 context
	 * @param instTypes The list of instances type to collect
	 * @param vaultPattern The vault pattern defining the vaults to considerer when looking for objects in the database.
	 */
	M1QueryBSFparents(Context context, List<String> instTypes, String vaultPattern) {
		_m1context = context;
		_instTypeList.addAll(instTypes);
		
		_vaultPatternForSearch = vaultPattern;
	}
	
	// ---- Implementation of QueryBSFparents
	@Override
	public QueryBSFparents from(Collection<String> strings) {
		_refInputs.addAll(strings);
		return this;
	}
	
	/**
	 * Execute the query and collect the results.
	 * @return The list of all the results.
	 * @throws QueryException 
	 */
	@Override
	public List<Result> run() throws QueryException {
		String setName = QueryUtils.generateRandomSetName();
		
		String instType = "";
		for ( String type : _instTypeList ) {
			// Each instance type is turned into a prefix pattern with a trailing wildcard, for
			// example types A and B give "A*,B*," inside the to[...] selectors.
			instType = instType + type + "*,";
		}
		
		// The field order notsubstitute, isbestsofar, physicalid, majorid and the three to[] lists
		// must match the child indexes read in the parsing loop.
		String command = "print set " + setName + 
				" select notsubstitute isbestsofar physicalid majorid to[" + instType + "].physicalid to["+instType+"].from.physicalid to["+instType+"].from.majorid" +
				" dump tcl";
		
		BufferedReader reader;
		
		Context ctxt = null;
		try{
			ctxt = _m1context.getFrameContext("WipMidSubContext");
			ctxt.start(true);
			
			DebugTimer timer = new DebugTimer(ctxt, 2, "Query BSF aggregating references", true);
			
			// The set is built by matching the inputs against majorid rather than physicalid.
			QueryUtils.createBOSet(ctxt, setName, "majorid", _refInputs, _vaultPatternForSearch);
			
			reader = MQLWrapper.executeQuery(ctxt, "query BSF aggregating instances and reference of " + _refInputs.size() + " references", command);
			timer.complete();
		} catch (MatrixException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (ctxt != null) {
					ctxt.abort();
					ctxt.shutdown();
				}
			} catch (MatrixException e) {
				throw new QueryException(e);
			}
		}
		
		TCLParser p = new TCLParser();
		List<Result> results = new ArrayList<Result>();
		
		try{
			String input = null;
			DummyLogger log = new DummyLogger(_m1context);
			String str = "";
			while( (input = reader.readLine()) != null ) {
				try {
					if ( log.isLevelActive(3) ) {
						str = str + System.getProperty("line.separator") + input;
					}
					
					TCLParser.Node node = p.parse(input);
					
					// ---- Check isbestsofar (notsubstitute has no field)
					if ( Boolean.parseBoolean(node.getChild(0).getChild(0).getChild(0).getValue()) == false )
						continue;
					
					// ---- Reference attributes
					String refId		= node.getChild(0).getChild(1).getChild(0).getValue();
					String majorId		= node.getChild(0).getChild(2).getChild(0).getValue();
					
					TCLParser.Node instsId	= node.getChild(0).getChild(3);
					TCLParser.Node uppersId	= node.getChild(0).getChild(4);
					TCLParser.Node uppersMajorId	= node.getChild(0).getChild(5);
					
					// The three to[] lists are read in parallel by index, so they are assumed to
					// have the same length and order; a shorter list throws when its child is
					// missing.
					for ( int i=0 ; i<instsId.getNumChildren() ; i++ ) {
						results.add(new Result(refId, majorId, instsId.getChild(i).getValue(), uppersId.getChild(i).getValue(), uppersMajorId.getChild(i).getValue() ) );
					}
				} catch ( TCLParser.MQLWarning w ) {
					continue;
				}
			}
			
			log.debug(3, "  ===> Result : {}", str);
			
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
		
		return results;
	}
}
