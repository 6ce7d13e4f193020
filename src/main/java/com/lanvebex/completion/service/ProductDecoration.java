/*
 * Decorates a product navigation set around fasteners. From the instance ids on each occurrence
 * path it keeps those whose type derives from FastenerInstance. It can expand them into paths and
 * add the VPMInstance occurrences found from them. It then gathers fastener connections:
 * FST_Realization links pointing to them, and links starting with them, cut to their first
 * element. For each reference reached through those connections that is not already on an
 * occurrence path, it searches for occurrences, optionally validated against the configuration
 * filter. Connections of references left without any occurrence are dropped, and the remaining
 * connection ids are returned.
 */
package com.lanvebex.completion.service;

import com.lanvebex.completion.internal.SRDataImplementation;
import com.lanvebex.completionServices.base.ContextSearch;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.base.FastenerExpander;
import com.lanvebex.completionServices.base.PathSet;
import com.lanvebex.completionServices.base.UUIDList;
import com.lanvebex.completionServices.config.ValidateOccurrences;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryReferencesFromConnections;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;
import com.lanvebex.completion.internal.Decorator;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProductDecoration implements Decorator {
 
    /**
     * Static, so a change affects every instance and every later call; true until set otherwise.
     */
    private static boolean _fastenerToBeExpandInDecoStep = true;
    
    public static void setFastenerToBeExpandInDecoStep(boolean activate) {
        _fastenerToBeExpandInDecoStep = activate;
    }
    
    /**
     * Returns the fastener connections of the occurrences and adds to the navigation set
     * the occurrences reached through the fastener instances and the connected references.
     */
	@Override
	public Set<String> decorate(CompletionContext context, NavigationSet navigationSet) throws Exception {
		Set<String> connection_physicalids = new HashSet<>();
		
		if( InitDecoration.isDecorationDeactivated(context) ) {
    		return connection_physicalids;
    	}
		
		// Retrieve fasteners instances
		Collection<Occurrence> occurrences = navigationSet.getOccurrences();
		if (!occurrences.isEmpty()) {
			Set<String> instancePids  = new HashSet<>();
			// Look for all occurrence(s) becoming fasteners
	    	for (Occurrence occurrence : occurrences) {
	    		List<String> childPids = occurrence.getElementPids();
	    		// Paths must alternate reference and instance and so have odd length; an even
	    		// length throws and stops the decoration.
	    		if(childPids.size()%2 == 0 ) { // must be odd
    				throw new InvalidParameterException();
    			}
	            //the first object in the path is always the part reference not the instance
	    		for(int i= 1; i< childPids.size(); i=i+2) {
	    			final String childPid = childPids.get(i);
	    			instancePids.add(childPid);
	    		}
	    	}
	    	
	    	// When every path has length 1, no query runs and an empty set is returned.
	    	if(!instancePids.isEmpty()) {
	        	final DebugTimer timer = new DebugTimer(context, 1, "Product decoration", true);
	        	final QueryFactory queryFactory = new M1QueryFactory(context.getM1Context());
	            final Map objectDataMap = context.getObjectDataMapFromMajorId();
	            
	            // Search all fastener instances from all instances
	            final Set<String> fastenerInstancePids  = new HashSet<>();
	            queryFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(context.getM1Context(), "product", "product", null));
	            final List<String> attributes = new ArrayList<>();
	            attributes.add("type");
	            DebugTimer timerQuery = new DebugTimer(context, 2, "Query type for each instance in order to distinguish fastener instances from part instances", true);
	            // Instances are relations, so their types are queried with fromRelations.
	            final List<QueryAttributes.Result> fastenersResults = queryFactory.QueryAttributes(attributes).fromRelations(instancePids).run();
	            timerQuery.complete();
	            
	            timerQuery = new DebugTimer(context, 2, "Query all the derivative type of fastener instance", true);
	            // FastenerInstance together with all its derived types, so a subtype instance is
	            // also treated as a fastener.
	            final Set<String> fastenerTypes = queryFactory.queryAllDerivativeType().fromRelations("FastenerInstance").run();
	            timerQuery.complete();
	            
	            for (QueryAttributes.Result result : fastenersResults) {
	                final String instancePid = result.physicalid;
	                if (fastenerTypes.contains(result.attributes.get("type"))) {
	                    fastenerInstancePids.add(instancePid);
	                }
	            }
	        	
	        	// Without any fastener instance, nothing is added and an empty set is returned.
	        	if(!fastenerInstancePids.isEmpty()) {
	        	    // Ok, let's continue to construct decoration
	        	    Set<String> SRpointingForExtraction  = new HashSet<>();
	        	    // The fastener ids themselves are always searched; ids from expanded paths
	        	    // join only when expansion is on.
	        	    SRpointingForExtraction.addAll(fastenerInstancePids);
	        	    if(_fastenerToBeExpandInDecoStep) {
	        	        // Expand fastener instances
	                    List<String[]> expandedPaths = new ArrayList<String[]>();
	                    timerQuery = new DebugTimer(context, 2, "Expand fastener instances", true);
	                    expandedPaths = new FastenerExpander(queryFactory).expand(fastenerInstancePids);
	                    timerQuery.complete();
	                    // Each String[] becomes one path in the PathSet, in list order.
	                    PathSet pathSet = buildPathSet(expandedPaths);
	                    
	                    // Compute all the occurrence(s) of this part behind specified generic element
	                	final String seedForFrf = context.getFilters(navigationSet.getModelerName()).getRoots().iterator().next();
                        final List<String> customFilters = Arrays.asList("VPMInstance");
                        navigationSet.addOccurrences(new ContextSearch(queryFactory, objectDataMap, pathSet, seedForFrf, customFilters, true, "product").searchOnKnownOccurrences(occurrences));
	                    
	                    // Add all the pids of the expanded paths
                        for (String[] expandedPath : expandedPaths) {
                            // Empty expanded paths add nothing.
                            if(expandedPath.length != 0){
                                SRpointingForExtraction.addAll(Arrays.asList(expandedPath));                                
                            }
                        }
	        	    }	            
	              
	                // Query MCX that point all fastener instances through FST_Realization SR
	        	    timerQuery = new DebugTimer(context, 2, "Query MCX that point all fastener instances through FST_Realization SR", true);
	                List<SRData> SRpointing = queryPointing(queryFactory, SRpointingForExtraction, QueryFactory.FastenerRoles.FST_Realization);
	                timerQuery.complete();
	        		List<SRData> srDatas = new ArrayList<SRData>();
	        		srDatas.addAll( SRpointing );
	        		
	        		// Query MCXX that point some of the occurrence of fastener on one side
	        		timerQuery = new DebugTimer(context, 2, "Query all MCXX connections through MCX_ImpactedOut SR", true);
	        		// Any link starting with one of these ids is returned, with no role
	        		// restriction.
	        		final List<SRData> listSRStartWith =  queryPointingStartWith(queryFactory, SRpointingForExtraction);
	                timerQuery.complete();
	        		final List<SRData> finalFilteredSR = new ArrayList<SRData>();
	        		//considering only the client side (first element in path)
	        		for( SRData SRStartWith : listSRStartWith ) {
						List<String> elmentsphysicalid = SRStartWith.getPathElementPhysicalIds();
						if( !elmentsphysicalid.isEmpty() ) {
							// Keeps the connection but only the first path element, e.g. path [A,
							// B, C] becomes [A]; a link with an empty path is dropped.
							SRDataImplementation filteredSR = new SRDataImplementation( SRStartWith.getConnectionPhysicalid(), elmentsphysicalid.subList(0, 1));
							finalFilteredSR.add(filteredSR);
						}
	        		}
					srDatas.addAll(finalFilteredSR);
					
					// Retrieve the references connected through the connections
					Set<String> srIds = new HashSet<>();
					// Connection ids from both queries are merged, and a connection found by both
					// is queried once.
					for( SRData SR : srDatas ) {
	        			srIds.add(SR.getConnectionPhysicalid());
	        		}
					QueryReferencesFromConnections.Result connectedReferences = queryFactory.queryReferencesFromConnections().from(srIds).run();
					Set<String> serverReferencePids = new HashSet<>();
					for( Occurrence occurrence : occurrences) {
						List<String> pids = occurrence.getElementPids();
					    // Even indices are references, as in the loop above: [R0, I1, R1] adds R0
					    // and R1.
					    for(int i = 0; i< pids.size(); i=i+2) {
						    final String pid = pids.get(i);
						    serverReferencePids.add( pid );
					    }
					}
					Map<String, Set<String>> pointingRef_ConnectionPids_Map = connectedReferences.refPhysicalidToConnectionPhysicalidsMap;
					Set<String> connectionToRemoveFromConsistencyReason = new HashSet<>();
					for( Map.Entry<String, Set<String>> entry : pointingRef_ConnectionPids_Map.entrySet() ) {
						String serverSideReferencePid = entry.getKey();
						// References already on a known occurrence path need no search, and their
						// connections are always kept.
						if (!serverReferencePids.contains(serverSideReferencePid)) {
					        // Builds a PathSet holding the single one-element path of this
					        // reference.
					        PathSet pathSet = buildPathSetWithSinglePath(Arrays.asList(serverSideReferencePid));
                            final String seedForFrf = context.getFilters(navigationSet.getModelerName()).getRoots().iterator().next();
                    		final List<String> customFilters = Arrays.asList("VPMInstance");	
	        				List<Occurrence> possibleOccurrencesForRef = new ContextSearch(queryFactory, objectDataMap, pathSet, seedForFrf, customFilters, false, "product").searchOnKnownOccurrences(occurrences);
	        				
	        				final String contextualFilterStatement = context.getFilters(navigationSet.getModelerName()).getFilter(seedForFrf, "configuration" );
							// A null or empty configuration filter skips validation, and every
							// occurrence found is kept.
							if( contextualFilterStatement!=null && !contextualFilterStatement.isEmpty()) {
								DebugTimer timerConfig = new DebugTimer(context, 1, "Config validation", true);
								possibleOccurrencesForRef = new ValidateOccurrences(queryFactory).validate( contextualFilterStatement, possibleOccurrencesForRef, true);
								timerConfig.complete();
							}	    						
							// Check if found occurrence is visible
					    	if( !possibleOccurrencesForRef.isEmpty() ) {
					    		navigationSet.addOccurrences( possibleOccurrencesForRef );
					    	}
					    	else {
					    		// Every connection mapped to a reference with no occurrence is
					    		// removed, even if it also links a reference that was found.
					    		// Example: connection C joins R1 (found) and R2 (none), so C is
					    		// dropped.
					    		connectionToRemoveFromConsistencyReason.addAll(entry.getValue());
					    	}
					    }
					}
	                if (!connectionToRemoveFromConsistencyReason.isEmpty()) {
						List<SRData> finalSRList = new ArrayList<SRData>();
						for (SRData srData : srDatas) 
						    if (!connectionToRemoveFromConsistencyReason.contains(srData.getConnectionPhysicalid())) 
						        finalSRList.add(srData);
						// Filters the merged links, not the raw ids, so a connection kept by one
						// query but marked here is removed from both.
						connection_physicalids = finalSRList.stream().map(SRData::getConnectionPhysicalid).collect(Collectors.toSet());
					} 
					else 
						connection_physicalids = srDatas.stream().map(SRData::getConnectionPhysicalid).collect(Collectors.toSet());
	                DummyLogger logger = new DummyLogger(context);
	                logger.debug(1, "Number of fastener connections: " + connection_physicalids.size());
	        	}
	        	// Reached whenever instances were found, whether or not any of them was a
	        	// fastener.
	        	timer.complete();
	    	}	      
		}
    	return connection_physicalids;
	}
	
	private List<SRData> queryPointing(QueryFactory queryFactory, Set<String> pids, QueryFactory.FastenerRoles role) throws QueryException {
		// Finds links in the given fastener role that point to any of the ids.
		return queryFactory.fastenerLinkPointedToPointing(role).from( pids ).run();
	}
	
	private List<SRData> queryPointingStartWith(QueryFactory queryFactory, Set<String> pids) throws QueryException {
	    return queryFactory.fastenerLinkStartingWith().from(pids).run();
	}

	private PathSet buildPathSetWithSinglePath(List<String> path) {
	    // Wraps one id list as the only path of a PathSet, through the same UUIDList encoding as
	    // buildPathSet.
	    List<List<String>> listPath = new ArrayList<List<String>>(1);
        listPath.add(path);
        List<byte[]> paths = new ArrayList<>(1);
        for(List<String> onePath : listPath) {
            paths.add(UUIDList.buildFromStrings(onePath));
        }
	    return new PathSet(paths);    
	}
   
    private PathSet buildPathSet(Collection<String[]> pathElementPids) {
        // Sized to the number of paths; each id chain becomes one encoded path, in iteration
        // order.
        List<byte[]> paths = new ArrayList<>(pathElementPids.size());
        
        for( String[] pathElementPidChain : pathElementPids ) {
            byte[] path = UUIDList.buildFromStrings(pathElementPidChain);
            paths.add(path);
        }
        
        return new PathSet(paths);
    }

}
