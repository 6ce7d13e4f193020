package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLError;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLWarning;
import com.lanvebex.completionServices.queriesM1.TCLParser.Node;
import com.lanvebex.completionServices.queriesM1.TCLParser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implementation of the query to find the parents of an input set of references,
 * returning for each reference its basic data together with the physicalid of each
 * aggregating instance and the physicalid of the object on the from-side of that instance
 */
class M1QueryParents implements QueryParents {

  /**
   * Input ids accumulate across calls to from(); nothing clears them, so a second run() queries
   * the union of all ids added so far.
   */
  private List<String> _refInputs = new ArrayList<>();
  private List<String> _instTypeList = new ArrayList<>();
  private Context _m1context;
  private String _vaultPatternForSearch;
 

  /**
   * Creates a new Query for parents of references
   * @param instTypes - the types of instances to follow to the parents
   * @param ctx - the M1 Context to be used
   * @param vaultPatternForSearch - the vault pattern to be used when searching references 
   */
  M1QueryParents(Context ctx, List<String> instTypes, String vaultPatternForSearch) {
    _m1context = ctx;
    // The instance types are copied at construction, so later changes to the caller's list do not
    // affect the query.
    _instTypeList.addAll(instTypes);
    _vaultPatternForSearch = vaultPatternForSearch;
  }

  /**
   * Adds a set of references for which the parents should be searched
   */
  @Override
  public QueryParents from(Collection<String> refInputs) {
    _refInputs.addAll(refInputs);
    return this;
  }

   /**
   * Execute query to find parents for all specified references
   * @return List of objects representing both the found relationships and the resulting instances
   * @exception QueryException in case something went wrong
   */
  @Override
  public List<Result> run() throws QueryException {
    String setName = QueryUtils.generateRandomSetName();
    String interfaceItemsToQuery = "";
    // Each type becomes a prefix pattern with a trailing comma, e.g. types A and B give "A*,B*,",
    // used inside both to[...] selects below.
    for (String intItem : _instTypeList) {
      interfaceItemsToQuery += intItem + "*,";
    }
    
    // The select order fixes the parse positions below: children 0 to 2 are physicalid, majorid
    // and isbestsofar, child 3 the instance ids, child 4 the from-side ids.
    String query = "print set " + setName + " " +
                    "select notsubstitute physicalid majorid isbestsofar " +
                    "to[" + interfaceItemsToQuery + "].physicalid " +  // to.rel.to.physicalid 
                    "to[" + interfaceItemsToQuery + "].from.physicalid " + // to.rel.from.physicalid
                    "dump tcl";
    BufferedReader queryResultReader = null;
    Context frameContext = null;
    try {
       // the query runs in a sub-context that is discarded afterwards
       frameContext = _m1context.getFrameContext("WipMidSubContext");
       frameContext.start(true);
       DebugTimer t = new DebugTimer(frameContext, 2, "Query aggregating references", true);
       
       // The set must be created inside the frame context, because the print set command refers to
       // it by name in the same context.
       QueryUtils.createBOSet(frameContext, setName, _refInputs, _vaultPatternForSearch);
       queryResultReader = MQLWrapper.executeQuery(frameContext, 
                                                   "query aggregating instances and reference of " + _refInputs.size() + " references", 
                                                   query);
       
       t.complete();
    } catch (MatrixException ex) {
      throw new QueryException(ex);
    } finally {
      try {
        if (frameContext != null) {
          frameContext.abort();  // we don't need the frame-context anymore
          frameContext.shutdown();
        }
      } catch (MatrixException e) {
        throw new QueryException(e);
      }
    }
    
    List<Result> resultList = new ArrayList<>();
    TCLParser parser = new TCLParser();
    try {
      Node resultNode;
      String resultLine;
      DummyLogger logger = new DummyLogger(_m1context);
      String msgText = "";
      // If the query threw before assigning the reader, run() has already left through the
      // exception, so the reader is non-null here.
      while((resultLine = queryResultReader.readLine()) != null) {
        try {
          if (logger.isLevelActive(3)) {
            // The raw lines are only gathered when level 3 is active, to avoid building the debug
            // text otherwise.
            msgText += System.getProperty ( "line.separator" ) + resultLine;
          }
          
          resultNode = parser.parse(resultLine);   
          String solutionPhysicalid = resultNode.getChild(0).getChild(0).getChild(0).getValue();
          String solutionMajorid = resultNode.getChild(0).getChild(1).getChild(0).getValue();
          String solutionWorkingVersion = resultNode.getChild(0).getChild(2).getChild(0).getValue();
          Node toRelPhysicalIds = resultNode.getChild(0).getChild(3);  
          Node fromRelPhysicalIds = resultNode.getChild(0).getChild(4);
          
          // for each parent construct result-object 
          for (int i=0; i<toRelPhysicalIds.getNumChildren(); i++) {  
           Result r = new Result(solutionPhysicalid, 
                                 solutionMajorid,
                                 Boolean.parseBoolean(solutionWorkingVersion),
                                 toRelPhysicalIds.getChild(i).getValue(), 
                                 fromRelPhysicalIds.getChild(i).getValue());
           resultList.add(r);
          }
        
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
    return resultList;
  }
 

}
