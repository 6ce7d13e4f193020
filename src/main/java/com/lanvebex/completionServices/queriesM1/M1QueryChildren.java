package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryChildren;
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
 * to aggregate children information (instances and reference) the list of references given for input.
 */
public class M1QueryChildren implements QueryChildren {
	// ---- Private data members
	private List<String> _refInputs	= new ArrayList<String>();
	private String _instType;
	
	private Context _m1context;
	private String _vaultPatternForSearch;
	
	// ---- Builder
	/**
	 * Create a query for querying children on specific reference and a given instances type.
	 * @param context The M1 context
	 * @param instType The type of instances to collect
	 * @param vaultPattern The vault pattern defining the vaults to considerer when looking for objects in the database.
	 */
	M1QueryChildren(Context context, String instType, String vaultPattern) {
		_m1context = context;
		_instType = instType;
		
		_vaultPatternForSearch = vaultPattern;
	}
	
	// ---- Implementation of QueryChildren
	@Override
	public QueryChildren from(Collection<String> strings) {
		_refInputs.addAll(strings);
		return this;
	}
	
	@Override
	public List<Result> run() throws QueryException {
		String setName = QueryUtils.generateRandomSetName();
		
		// The trailing wildcard in from[...] also matches any relationship type whose name starts
		// with _instType.
		String command = "print set " + setName + 
				" select notsubstitute physicalid from["+_instType+"*].physicalid from["+_instType+"*].to.physicalid" +
				" dump tcl";
		
		Context ctxt = null;
		BufferedReader reader;
		try{
			ctxt = _m1context.getFrameContext("WipMidSubContext");
			ctxt.start(true);
			
			DebugTimer timer = new DebugTimer(ctxt, 2, "Query aggregated references", true);
			
			QueryUtils.createBOSet(ctxt, setName, _refInputs, _vaultPatternForSearch);
			
			reader = MQLWrapper.executeQuery(ctxt, "query aggregated instances and reference of " + _refInputs.size() + " references", command);
			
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
					
					TCLParser.Node node	= p.parse(input);
					
					// notsubstitute is a keyword of the select with no field of its own, so the
					// reference id is the first field.
					String refId		= node.getChild(0).getChild(0).getChild(0).getValue();
					TCLParser.Node instsId	= node.getChild(0).getChild(1);
					TCLParser.Node uppersId	= node.getChild(0).getChild(2);
					
					// Instance ids and child reference ids are paired by position in their two
					// from[] lists, which are assumed to have equal length.
					for ( int i=0 ; i<instsId.getNumChildren() ; i++ ) {
						results.add(new Result(refId, instsId.getChild(i).getValue(), uppersId.getChild(i).getValue() ) );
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
