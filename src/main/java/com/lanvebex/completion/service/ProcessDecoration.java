/*
 * Decorates a process navigation set. It returns the connection ids of the process implement links
 * found for the set's occurrences. When a reference on any occurrence path has type
 * DetailedFasten, it expands those references and adds the DELFmiFunctionInstance occurrences
 * found from them to the set. All queries run through one M1QueryFactory limited to the vaults
 * MultiVaultManagement gives for "process".
 */
package com.lanvebex.completion.service;

import com.lanvebex.completionServices.base.ContextSearch;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DetailedFastenExpander;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.base.ImplementLinkRetriever;
import com.lanvebex.completionServices.base.PathSet;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;
import com.lanvebex.completion.internal.Decorator;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ProcessDecoration implements Decorator {

	/**
	 * Returns the process implement link connections of the occurrences and adds to the navigation set
	 * the process occurrences reached through detailed fasten references.
	 */
	@Override
	public Set<String> decorate(CompletionContext context, NavigationSet navigationSet) throws Exception {
		Set<String> connectionIds = new HashSet<>();
		
		// The navigation set is left untouched when decoration is off.
		if( InitDecoration.isDecorationDeactivated(context) ) {
    		return connectionIds;
    	}
		
		Set<Occurrence> occurrences = navigationSet.getOccurrences();
		if (!occurrences.isEmpty()) {
		    final QueryFactory queryFactory = new M1QueryFactory(context.getM1Context());
		    final Context m1Context = context.getM1Context();
		    // The vault pattern is set before any query runs through this factory, so the
		    // retriever, the type query and the expansion all search the same vaults.
		    queryFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(m1Context, "process", "process", null));
	        ImplementLinkRetriever retriever = new ImplementLinkRetriever(queryFactory,m1Context);
	        
        	// List of all (connection, via) pid of process implement link for the given occurrences
	        DebugTimer timer = new DebugTimer(context, 1, "Process decoration", true);
	        final List<SRData> links = retriever.navigateOver(occurrences);
	        // Only connection ids are kept; duplicates from several occurrences collapse into one.
	        connectionIds = links.stream().map(SRData::getConnectionPhysicalid).collect(Collectors.toSet());
	        timer.complete();
	        DummyLogger logger = new DummyLogger(context);
	        logger.debug(1, "Number of process implement link connections: " + links.size());
	        
	        // Search types of all the reference pids of the occurrences (first remove duplicates)
	        Set<String> pids  = new HashSet<>();
	        for (Occurrence occurrence : occurrences) {
	        	List<String> viaPids = occurrence.getElementPids();
	            // Element ids run reference, instance, reference, and so on, so a valid path has
	            // odd length, e.g. [R0, I1, R1]. An even length throws and aborts the whole
	            // decoration, even though the links were already retrieved.
	            if(viaPids.size()%2 == 0 ) { // must be odd
	                throw new InvalidParameterException();
	            }
	            
	            // Takes even indices only: [R0, I1, R1, I2, R2] adds R0, R1 and R2, and shared
	            // references are queried once.
	            for(int i = 0; i< viaPids.size(); i=i+2) {
	                final String viaPid = viaPids.get(i);
	                pids.add( viaPid );
	            }
	        }
		    List<String> attributes = new ArrayList<>();
            attributes.add("type");
            timer = new DebugTimer(context, 2, "Query type for each reference in order to get the detailedFasten", true);
            final List<QueryAttributes.Result> fastenersResults = queryFactory.QueryAttributes(attributes).fromBO(pids).run();
            timer.complete();
            Set<String> detailedFastenPids = new HashSet<>();
            for (QueryAttributes.Result result : fastenersResults) {
                // Exact, case-sensitive match on the type name.
                if(result.attributes.get("type").equals("DetailedFasten")){
                    detailedFastenPids.add(result.physicalid);
                }
            }
		    
            // Start from detailed fasten pids, we get all process function instance pointing that link
            if (!detailedFastenPids.isEmpty()) {
                timer = new DebugTimer(context, 2, "Expand detailed fasten references", true);
                PathSet pathSet = new DetailedFastenExpander(queryFactory).expand(detailedFastenPids);
                timer.complete();
                Map objectDataMap = context.getObjectDataMapFromMajorId();
                
                // Compute all the occurrence(s) of this process node behind specified generic element
                final String seedForFrf = context.getFilters(navigationSet.getModelerName()).getRoots().iterator().next();
                final List<String> customFilters = Arrays.asList("DELFmiFunctionInstance");
                final List<Occurrence> occurrencesfromImplementedLink = new ContextSearch(queryFactory, objectDataMap, pathSet, seedForFrf, customFilters, true, "process").searchOnKnownOccurrences(occurrences);
                // New occurrences are added to the set in place; they do not change the returned
                // connection ids.
                navigationSet.addOccurrences(occurrencesfromImplementedLink);
            }
		}
		return connectionIds;
	}

}
