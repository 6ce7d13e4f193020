package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLError;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLWarning;
import com.lanvebex.completionServices.queriesM1.TCLParser.Node;
import com.lanvebex.completionServices.queriesM1.TCLParser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implementation of the no-set-version of the query to find the basic data of the references on both ends of a set of instances
 */
class M1QueryReferencesNoSets implements QueryReferences {

  /**
   * Input ids accumulate across calls to from() and are never cleared.
   */
  private List<String> _instInputs = new ArrayList<>();
  private String _refType;
  private Context _m1context;
  private String _vaultPatternForSearch;
  private int _numThreads;


    /**
   * Creates a new Query for references of instances
   * @param refType - the type of references for which the versions-data should be queried
   * @param ctx - the M1 Context to be used
   * @param numThreads - the number of threads used to run the partial queries
   * @param vaultPatternForSearch - the vault pattern to be used when searching instances 
   */
  M1QueryReferencesNoSets(Context ctx, String refType, int numThreads, String vaultPatternForSearch) {
    _m1context = ctx;
    _refType = refType;
    _numThreads = numThreads;
    _vaultPatternForSearch = vaultPatternForSearch;
  }

  /**
   * Adds a set of instances for which the reference-data should be queried
   */
  @Override
  public QueryReferences from(Collection<String> instInputs) {
    _instInputs.addAll(instInputs);
    return this;
  }

  /**
   * Execute query to find for each specified instance the basic data of its references.
   * @return Map of physicalId of instance to corresponding basic data of its references
   * @exception QueryException in case something went wrong
   */

  @Override
  public Map<String, Result> run() throws QueryException {

    DebugTimer t = new DebugTimer(_m1context, 2, "Query references from instances", true);
    
    // Chunks of at most 400 instance ids run on up to _numThreads threads; each partial map is
    // keyed by instance id.
    List<Map<String,Result>> interfaceLists = new ChunkedExecutor<Map<String,Result>>(_instInputs.size(), 400, _numThreads).
                                 submit(_m1context, 
                                        _instInputs,
                                        new ChunkedExecutor.PartialRun<Map<String,Result>>() {
                                          @Override
                                          public Map<String,Result> apply(Context ctx, List<String> param) throws QueryException {
                                            return runPartial(ctx, param, _refType, _vaultPatternForSearch);
                                          }
                                        });
    
    Map<String,Result> finalMap = new HashMap<>(); 
    for (Map<String,Result> m : interfaceLists) {
      // Instance ids are assumed not to repeat across chunks; on a collision the later chunk's
      // entry wins.
      finalMap.putAll(m);       
    }     
    t.complete();
    
    return finalMap;
  }

  private static Map<String,Result> runPartial(Context ctx, Collection<String> instInputs, String refType, String vaultPatternForSearch) throws QueryException {
    
    String query = "query connection rel * vault " + vaultPatternForSearch + " where \"physicalid matchlist '";
    for (String instId : instInputs) {
      // Each id is followed by a comma, so the list ends with a trailing separator that matches
      // nothing.
      query += instId + ",";
    } 
    
    // without a specific refType the ends of the connection are selected directly
    if (refType.isEmpty() || refType.equals("*")) {
      // Here from and to are read without a type filter or notsubstitute, so any relationship end
      // is reported.
      query += "' ','\" select " +
                "physicalid " +
                "from.physicalid " +
                "from.majorid " +
                "from.attribute[PLMReference.V_isLastMinorVersion] " + 
                "from.minororder " +
                "from.isbestsofar " +
                "to.physicalid " +
                "to.majorid " +
                "dump tcl"; 
    } else {
      // With a refType, the ends are filtered by type prefix, as in the set-based variant.
      query += "' ','\" select " + 
                "notsubstitute " +
                "physicalid " +
                "from[" + refType + "*].physicalid " +
                "from[" + refType + "*].majorid " +
                "from[" + refType + "*].attribute[PLMReference.V_isLastMinorVersion] " + 
                "from[" + refType + "*].minororder " +
                "from[" + refType + "*].isbestsofar " +
                "to[" + refType + "*].physicalid " +
                "to[" + refType + "*].majorid " +
                "dump tcl"; 
    } 
    
    BufferedReader queryResultReader = null;
    try {
      queryResultReader = MQLWrapper.executeQuery(ctx, 
                                                  "query references of " + instInputs.size() + " instances", 
                                                  query);     
    } catch (MatrixException ex) {
      throw new QueryException(ex);
    }
    
    Map <String,Result> resultMap = new HashMap<>();
    TCLParser parser = new TCLParser();
    try {
      Node resultForInstance;
      String resultLine;
      DummyLogger logger = new DummyLogger(ctx);
      String msgText = "";
      while((resultLine = queryResultReader.readLine()) != null) {
        try {
          if (logger.isLevelActive(3)) {
            msgText += System.getProperty ( "line.separator" ) + resultLine;
          }
 
          // child 0 of the row is skipped; children 1..8 hold the selected values in select order
          resultForInstance = parser.parse(resultLine).getChild(0);
          // The indices are one higher than in the set-based query, because the row begins with an
          // extra leading value before the selected ones.
          String sourcePhysicalId = resultForInstance.getChild(1).getChild(0).getValue(); 
          String physicalId = resultForInstance.getChild(2).getChild(0).getValue(); 
          String majorId = resultForInstance.getChild(3).getChild(0).getValue(); 
          String isLastMinorVersion = resultForInstance.getChild(4).getChild(0).getValue(); 
          String minorOrder = resultForInstance.getChild(5).getChild(0).getValue(); 
          String isBestSoFar = resultForInstance.getChild(6).getChild(0).getValue(); 
          String appMajorId = resultForInstance.getChild(7).getChild(0).getValue();
          String appLabel = resultForInstance.getChild(8).getChild(0).getValue();
          resultMap.put(sourcePhysicalId, new Result(physicalId, 
                                                     majorId, 
                                                     Boolean.parseBoolean(isLastMinorVersion),
                                                     Integer.parseInt(minorOrder), 
                                                     Boolean.parseBoolean(isBestSoFar),
                                                     appMajorId, 
                                                     appLabel));
         
        } catch (MQLWarning warnings) {
          // warnings are ignored
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
          // an end that is not of the type selects nothing: the instance has no such references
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
    
    return resultMap;
  }
}
