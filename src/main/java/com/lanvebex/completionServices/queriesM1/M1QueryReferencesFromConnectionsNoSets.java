package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferencesFromConnections;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLError;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLWarning;
import com.lanvebex.completionServices.queriesM1.TCLParser.Node;
import com.lanvebex.completionServices.queriesM1.TCLParser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implementation of the query to find which references own the set of connections
 * given in input 
 */
public class M1QueryReferencesFromConnectionsNoSets implements QueryReferencesFromConnections {

  private List<String> _cnxInputs = new ArrayList<>();
  private Context _m1context;
  private String _vaultPatternForSearch;
  private int _numThreads;


  /**
   * Creates a new Query for linked-references from connections
   * @param ctx - the M1 Context to be used
   * @param numThreads - the number of threads used to run the partial queries
   * @param vaultPatternForSearch - the vault pattern to be used when searching connections
   */
  M1QueryReferencesFromConnectionsNoSets(Context ctx, int numThreads, String vaultPatternForSearch) {
    _m1context = ctx;
    _numThreads = numThreads;
    _vaultPatternForSearch = vaultPatternForSearch;
  }

  /**
   * Adds a set of connections for which the linked references should be found
   */
  @Override
  public QueryReferencesFromConnections from(Collection<String> cnxInputs) {
    _cnxInputs.addAll(cnxInputs);
    return this;
  }

   /**
   * Execute query to find the owner reference of each of the Connections passed in input.
   * This is the no-sets version. So sets are not used. 
   * @return Result structure that associates the physicalid of each owner reference to the physicalids 
   * of its connections
   * @exception QueryException in case something went wrong
   */

  @Override
  public Result run() throws QueryException {
       
    DebugTimer t = new DebugTimer(_m1context, 2, "Query aggregating references from connections", true);
    
    // The inputs are split into chunks of at most 400 ids and run on up to _numThreads threads;
    // each chunk is one runPartial call with its own context. For example, 1000 ids give 3 chunks
    // of 400, 400 and 200.
    List<Result> cnxSubLists = new ChunkedExecutor<Result>(_cnxInputs.size(), 400, _numThreads).
                                 submit(_m1context, 
                                        _cnxInputs,
                                        new ChunkedExecutor.PartialRun<Result>() {
                                          @Override
                                          public Result apply(Context ctx, List<String> param) throws QueryException {
                                            return runPartial(ctx, param, _vaultPatternForSearch);
                                          }
                                        });
    
    Result result = new Result();
    // This writes directly into the map held by the result that is returned.
    Map<String, Set<String>> mapRefToCnx = result.refPhysicalidToConnectionPhysicalidsMap;
    for (Result r : cnxSubLists) {
      for (Map.Entry<String, Set<String>> entry : r.refPhysicalidToConnectionPhysicalidsMap.entrySet()) {
        // The same owner can appear in several chunks, so their connection sets are merged instead
        // of replaced.
        if (mapRefToCnx.containsKey(entry.getKey())) {
          Set<String> allCnx = mapRefToCnx.get(entry.getKey());
          allCnx.addAll(entry.getValue());
          mapRefToCnx.put(entry.getKey(), allCnx);    
        } else {
          // The chunk's own set is reused without copying, so a later merge modifies the set held
          // by that chunk's Result.
          mapRefToCnx.put(entry.getKey(), entry.getValue());     
        }
      }       
    }
    t.complete();    
    return result;
  }
       
  private static Result runPartial(Context ctx, Collection<String> cnxInputs, String vaultPatternForSearch) throws QueryException {

    // Use all cnx-ids on a single temp-query instead of creating a set 
    String listOfCnxIds = "";
    for (String cnxId : cnxInputs) {
     // This leaves a trailing comma, e.g. "a,b,"; matchlist splits on ',' and the trailing empty
     // entry matches no physicalid.
     listOfCnxIds += cnxId + ",";
    } 
   
    // The ids are inlined into the where clause, so the query length grows with the chunk size,
    // which the 400-id limit keeps bounded.
    String query = "temp query bus * * * vault " + vaultPatternForSearch + " where \"physicalid matchlist '" + listOfCnxIds + "' ','\" " +
                       "select to[VPLMrel/PLMConnection/V_Owner].from.physicalid " + 
                       "physicalid dump tcl";

    BufferedReader queryResultReader = null;
    try {
         DebugTimer t = new DebugTimer(ctx, 2, "Query aggregating references from connections", true);      
         queryResultReader = MQLWrapper.executeQuery(ctx, 
                                                     "query aggregating references of " + cnxInputs.size() + " connections", 
                                                     query);
         t.complete();
         
    } catch (MatrixException ex) {
      throw new QueryException(ex);
    }
          
    TCLParser parser = new TCLParser();
    Result resultForQuery = new Result();
    try {
      Node resultNode;
      String resultLine;
      DummyLogger logger = new DummyLogger(ctx);
      String msgText = "";
      while((resultLine = queryResultReader.readLine()) != null) {
        try {
          if (logger.isLevelActive(3)) {
            msgText += System.getProperty ( "line.separator" ) + resultLine;
          }           
          resultNode = parser.parse(resultLine);         
          // Children 3 and 4 are used because temp query output starts with the type, name and
          // revision before the selected values.
          String refPhysicalidOnEnd = resultNode.getChild(0).getChild(3).getChild(0).getValue();
          String cnxPhysicalid = resultNode.getChild(0).getChild(4).getChild(0).getValue();
          resultForQuery.add(refPhysicalidOnEnd, cnxPhysicalid);
          
        } catch (MQLWarning warnings) {
          // warnings are ignored
        } 
      }  
      logger.debug(3, "  ===> Result : {}", msgText);
      
    } catch (IOException e) {
        throw new QueryException(e);
    } catch (ParseException e1) {
      throw new QueryException(e1);
    } catch (MQLError e2) {
      throw new QueryException(e2);
    }
    return resultForQuery; 
  }

}
