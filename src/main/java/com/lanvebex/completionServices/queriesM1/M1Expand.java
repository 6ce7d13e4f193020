package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.Expand;
import com.lanvebex.completionServices.queries.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Expands one root reference through the given instance and reference types, giving one path row
 * per branch.
 */
public class M1Expand implements Expand {    
    
    private List<String> _rootSingletonList =  new ArrayList<String>();
    private List<String> _refTypeList; 
    private List<String> _instTypeList; 
    private List<String> _fixedPointsList;
    private int _depth;
    private String _configFilterName;
    private Context _m1context;
    private static final String PID_SELECTABLE = "physicalid";
    /**
     * Largest number of business objects fetched per database request.
     */
    private static final short PAGE_SIZE = 60;
    private Context _localContext;
    
    M1Expand(Context context, List<String> refTypeList, List<String> instTypeList, List<String> fixedPointsList, int depth, String configFilterName, Context localContext) {
        
        _m1context = context;
        _refTypeList = refTypeList;
        _instTypeList = instTypeList;
        _fixedPointsList = fixedPointsList;
        _depth = depth;
        _configFilterName = configFilterName;
        _localContext = localContext;
    }
    
    
   @Override
   public Expand from(String referencePhysicalid) {
       this._rootSingletonList.clear();
       this._rootSingletonList.add(referencePhysicalid);
       return this;
   }
    
    /**
     * returns a List of String arrays corresponding to the expanded instances and references.<br>
     * Each row of the list is composed of the path from the root to one expanded reference.<br>     
     * Each raw contains 1 + 2 * number of levels of expansion values :<br>
     * <li> raw[0] : root reference's physicalid
     * <li> raw[1 + 2 * depth] = instance physicalid at depth
     * <li> raw[2 + 2 * depth] = reference physicalid at depth
     * 
     */
    @Override
    public List<String[]> run() throws Exception {
        
        // from() clears the list before adding, so this only fails when from() was never called.
        if (_rootSingletonList.size() != 1)
            throw new QueryException(new IllegalArgumentException("Too many or too few arguments for ExpandAll : only one single argument is accepted")); 
        
        List<String[]> expandResult = new ArrayList<String[]>();
        DummyLogger logger = new DummyLogger(_localContext);
        logger.debug(3,"Expand level "+_depth+" of the reference "+_rootSingletonList.get(0));
        try {
            BusinessObject rootIntObj = new BusinessObject(_rootSingletonList.get(0));
            // A root that does not exist yields an empty result, not an exception.
            if(rootIntObj.exists(_localContext)) {
                DebugTimer dbgTimer = new DebugTimer(_localContext,3,"Setting expand parameters",true);

                // Each pattern keeps a trailing comma, for example "A,B,".
                String relPattern = "";
                for(String type : _instTypeList) {
                    relPattern+=type+",";
                }
                String refTypePattern = "";
                for(String type : _refTypeList) {
                    refTypePattern+=type+",";
                }
                StringList selectables = new StringList();
                selectables.add(PID_SELECTABLE);

                StringList fixedPoints = new StringList();
                for(String fixedPoint : _fixedPointsList) {
                    fixedPoints.add(fixedPoint);
                }

                boolean getTo = false;          // Defines whether to expand in the to-instance direction
                boolean getFrom = true;             // Defines whether to expand in the from-instance direction
                boolean checkHidden = true;         // Defines whether or not to check hidden types
                boolean preventDuplicates = false;  // Defines whether or not to eliminate duplicates
                boolean isList = true;              // Defines whether to return a list of instance objects or an expansion iterator

                // code added to display info of expand
                StringJoiner expandParameters = new StringJoiner(";");
                expandParameters.add("relPattern: "+relPattern);
                expandParameters.add("typePattern: "+refTypePattern);
                expandParameters.add("recurse: "+_depth);
                expandParameters.add("iListOfFixedPoints: "+fixedPoints.toString());
                logger.debug(3, "Expand parameters: "+expandParameters.toString());

                // When fixed points are given, the configuration filter is not applied and the M1
                // context is used instead of the local one.
                boolean lookForFixedPoints = !fixedPoints.isEmpty();

                ExpandParams params = ExpandParams.getParams();
                params.setRelPattern(relPattern);                                  // Defines the relationship pattern on which to expand
                params.setTypePattern(refTypePattern);                                // Defines the type pattern of the objects on which to expand. Specify * to get all type information.
                params.setBusSelects(selectables);                                 // Specifies a StringList of selectables; targets the selects values returned at each level of expansion for the objects being retrieved.
                params.setRelSelects(selectables);                                 // Specifies a StringList of selectables; targets the select values returned at each level of expansion for the relationships being retrieved
                params.setGetTo(getTo);                                            // Defines whether to expand in the to-instance direction
                params.setGetFrom(getFrom);                                        // Defines whether to expand in the from-instance direction
                // The depth is cast to short; 0 expands every level.
                params.setRecurse((short)_depth);                                      // Defines the number of levels to expand. Specify zero to get all levels
                params.setLimit((short)0);                                         // Defines the maximum number of related objects to retrieve per source object.
                params.setCheckHidden(checkHidden);                                // Defines whether or not to check hidden types
                params.setPreventDuplicates(preventDuplicates);                    // Defines whether or not to eliminate duplicates
                params.setPageSize(PAGE_SIZE);                                  // Specifies the maximum number of business objects to return per request to the database.
                params.setIsList(isList);                                          // Defines whether to return a list of instance objects or an expansion iterator
                params.setFixedPoints(fixedPoints);                                // Defines the list of objects to "treat as new roots" (fixed points) where expansion should stop
                params.setDerivedTypes(true);                                      // Defines whether or not to use derived types in the type pattern

                // Use filters only if no fixed points provided
                if(!lookForFixedPoints) {            
                    params.setFilters(new StringList(_configFilterName));
                }
                dbgTimer.complete();
                
                dbgTimer = new DebugTimer(_localContext,3,"Expand kernel",true);
                // Kernel traces cover only the call that builds the iterator, not the walk over
                // it.
                logger.activateKernelTraces(_localContext);
                // without fixed points, expand with filters in the local context; with fixed points, expand without filters in the M1 context
                ExpansionIterator expansionIter = ( !lookForFixedPoints )
                          ? rootIntObj.getExpansionIterator(_localContext, params)
                          : rootIntObj.getExpansionIterator(_m1context, params);
                
                logger.deactivateKernelTraces(_localContext);
                dbgTimer.complete();

                //manage result tree
                List<InstanceReferencePair> currentStack = new ArrayList<>();
                // Assume iterator is return in this order : level 1, child 1
                //                                           level 2, child kid 1 
                //                                           level 2, child kid 2                             
                //                                           level 3, child kid of kid 2 ...
                try {
                    // The stack holds the current path from the root. A row is emitted only when a
                    // node at the same or a shallower level arrives, meaning the previous path has
                    // ended; this means only leaf paths are emitted.
                    while (expansionIter.hasNext()) {
                        RelationshipWithSelect relWS = expansionIter.next();
                        BusinessObjectWithSelect to = relWS.getTarget();
                        // remove extra level and use 0 base for depth
                        int level =  relWS.getLevel() - 1;
                        String toPid = (String) to.getSelectData(PID_SELECTABLE);                                  
                        String relPid = (String) relWS.getSelectData(PID_SELECTABLE);

                        // A level at or past the stack size continues the current path, and
                        // nothing is emitted yet.
                        if (level < currentStack.size()) {
                            expandResult.add(createResultFromStack(currentStack));
                        }                                                               
                        // Drops the entries at this level and below before pushing the new pair.
                        // This relies on the depth-first order described above.
                        currentStack.subList(level,currentStack.size()).clear();    
                        currentStack.add(new InstanceReferencePair(relPid, toPid));
                    }                
                    // The last open path is never followed by a shallower node, so it is flushed
                    // here.
                    if (!currentStack.isEmpty()) expandResult.add(createResultFromStack(currentStack));
                }catch (MatrixException me) {
                    throw new QueryException(me);
                }
                finally {
                    // The iterator is closed on success and on failure.
                    expansionIter.close();
                }                
            }
        } catch (MatrixException exc) {
            throw new QueryException(exc);
        }
        
        // The text is built only when level 3 is on, so the string concatenation is skipped
        // otherwise.
        if (logger.isLevelActive(3)) {
            String debugInfo ="";
            for (String[] row : expandResult) {
                StringJoiner sj = new StringJoiner(",");                
                for (String col : row){
                    sj.add(col);
                }
                debugInfo += System.getProperty("line.separator")+ sj.toString();                
            }
            logger.debug(3, "  ===>  Expand DB result : {}",debugInfo);
        }
                                    
        return expandResult;
    } 
    
    /**
     * Used to compute the result stack for Expand, it stores an instance and reference pair
     */
    private class InstanceReferencePair {
        public String reference;
        public String instance;
        
        /**
         * The first argument is the instance physicalid and the second the reference physicalid.
         */
        public InstanceReferencePair(String interfaceReference, String reference) {            
            this.reference=reference;
            this.instance=interfaceReference;
        }
    }
    
    /**
     * The row length is 1 + 2 × depth; a stack of 2 pairs gives [root, inst0, ref0, inst1, ref1].
     */
    private String[] createResultFromStack(List<InstanceReferencePair> currentStack) {
        
        String[] stackArray = new String[1 + 2 * currentStack.size()];
        // root                
        stackArray[0] = _rootSingletonList.get(0);
        for (int level=0;(level < currentStack.size());level++) {
            stackArray[1 + 2 * level] = currentStack.get(level).instance;
            stackArray[2 + 2 * level] = currentStack.get(level).reference;            
        }
        return stackArray;       
    }
    
}
