package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.OccurrenceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Query-based filtering and structural trimming of navigation sets. Each call searches the vault
 * of its own modeler.
 */
public final class FilterServices
{
	//number of occurrence for the buffer, we expand maximum 60 occurrence at a time
	private static final int BULK_SIZE = 60;

	//We specify that the default page size is also 60 for the search query
	private final static short PAGE_SIZE = 60;

	//*********************************************************
	// ENOVIA  connections manager
	//*********************************************************
	//Selectable : Physical id
	private static final String PID_SELECTABLE = "physicalid";

	//Inhiber Contructors
	private FilterServices()
	{

	}
	
	/**
	* Filters a navigation set on its leaves (last element of each occurrence)
	* Returns the navigation set of occurrences whose leaf is in filter
	*
	* @param ioCompletionContext - context for M1 access
	* @param notEmptyNav - input navigation set
	* @param filter - a where expression
	*
	* @return nav - output navigation set
	*/	
	public static NavigationSet filterOnLeaves(CompletionContext ioCompletionContext, NavigationSet notEmptyNav, String filter) throws Exception {
		
	
		// Initialization
		Map<String, Collection<Occurrence>> occurrenceForEachLeaf = buildLeafToOccurrenceMap(notEmptyNav);

		String modelerName = notEmptyNav.getModelerName();
		//Retrieve Vault from multivault
        String vaultPtrn = MultiVaultManagement.getVaultPatternForSearch(ioCompletionContext.getM1Context(), modelerName, modelerName, null);
        
        if(vaultPtrn.isEmpty()) {
        	vaultPtrn = "vplm";
        }
        
		
		// Compute the filter over the PIDs of the leaves
		Collection<String> leavesMatchingFilter = filter(ioCompletionContext.getM1Context(),
								 occurrenceForEachLeaf.keySet(),
								 filter, vaultPtrn);

		// Construct the resulting occurrence set
		Set<Occurrence> outOccSet = new HashSet<>();
		for (String leaf : leavesMatchingFilter) {
			Collection<Occurrence> occList = occurrenceForEachLeaf.get(leaf);
			// Every key returned by filter came from the map, so get does not return null here. A
			// leaf found twice adds its occurrences twice, which the set absorbs.
			outOccSet.addAll(occList);
		}	

		// Add the selected occurrences to the returned value
		NavigationSet res = notEmptyNav.clone();
		res.setOccurrences(outOccSet);
		
		return res;
	}

	/**
	* Builds, for an input navigation set, the map from leaf PID to the Collection of corresponding occurrences
	*     
	* @param nav - the input navigation set
	*
	* @return : a  map containing the all the leaf of the navigation associated to their respective occurrences
	*/
	private static Map<String, Collection<Occurrence>> buildLeafToOccurrenceMap(NavigationSet nav) {
		// Initialization
		Collection<Occurrence> occSet = nav.getOccurrences();
		Map<String, Collection<Occurrence>> occMap = new HashMap<>();

		// Build the map
		for (Object o : occSet) {
			Occurrence occ = (Occurrence ) o;
			String leaf = occ.getLeaf();
			Collection<Occurrence> oList = occMap.get(leaf);
			if (oList == null) {
				oList = new ArrayList<>();
				occMap.put(leaf,oList);
			}
			oList.add(occ);
		}

		return occMap;
	}

	/**
	 * Returns the PIDs from pidCollection that satisfy filter in the vaults of vaultPattern,
	 * querying at most BULK_SIZE PIDs per query. An empty collection runs no query and returns an empty list.
	 */
	private static Collection<String> filter(Context context, Collection<String> pidCollection, String filter, String vaultPattern) throws MatrixException {

		ArrayList<String> pids = new ArrayList<>();
				
		StringList busSelect = new StringList();
		busSelect.add(PID_SELECTABLE);

		//Create a query
		Query busQuery;
		
		//Bulk size creation
		Iterator<String> iterator = pidCollection.iterator();
		
		// Loop to modify the matchlist of the query with 60 pids at a time 
		while(iterator.hasNext())
		{	
			//We create the where expression that we will add into the query
			StringBuilder wExpBuilder = new StringBuilder();
			wExpBuilder.append("(");
			// The caller's filter is wrapped in parentheses so its own OR clauses cannot escape
			// the AND with the matchlist.
			wExpBuilder.append(filter).append(") AND (");
			wExpBuilder.append(PID_SELECTABLE).append(" matchlist '");

			//We add 60 pids at a time to the query
			for(int i=0; i < BULK_SIZE && iterator.hasNext() ;i++)
			{
				if(i>0)
				{
					//The next pid are appended with a comma
					wExpBuilder.append(",");

				}
				wExpBuilder.append(iterator.next());
			}

			//Close the where expression
			wExpBuilder.append("' ',')");

			//Prepare the query with the where expression
			busQuery = new Query();
			busQuery.setVaultPattern(vaultPattern);
			busQuery.setWhereExpression(wExpBuilder.toString());
			
			//Excute the query
			QueryIterator queryItr = busQuery.getIterator(context, busSelect, PAGE_SIZE);
			try
			{
				while (queryItr.hasNext())
				{
					BusinessObjectWithSelect busWS = (BusinessObjectWithSelect)queryItr.next();
					pids.add((String)busWS.getSelectData(PID_SELECTABLE));
				}
			}
			finally
			{
				// Closed in finally so a failure during iteration does not leave the server-side
				// query open.
				queryItr.close();
			}
	
		}

		return pids;
	}

	/**
	 * Maps every reference PID to every prefix of a path that ends on it. Stepping by 2 keeps
	 * prefixes ending on a reference; for a 5-element path that gives lengths 5, 3 and 1.
	 */
	private static Map<String, Set<Occurrence>> buildOccurrenceForEachRef(NavigationSet nav) {
		// Initialization
		Set<Occurrence> occSet = nav.getOccurrences();
		Map<String, Set<Occurrence>> occMap = new HashMap<>();

		// Build the map
		for (Occurrence fullOcc : occSet) {
			List<String> elementPids = fullOcc.getElementPids();
			for (int l = elementPids.size() ; l > 0 ; l-=2) {
				Occurrence truncatedOcc = OccurrenceFactory.buildOccurrence(elementPids.subList(0,l));
			
				String lastElt = truncatedOcc.getLeaf();
				Set<Occurrence> oList = occMap.get(lastElt);
				if (oList == null) {
					oList = new HashSet<>();
					occMap.put(lastElt,oList);
				}
				oList.add(truncatedOcc);
			}
		}
		return occMap;
	}

	/**
	 * Keeps every path prefix that ends on a reference matching iQueryFilter, so a match deep in a
	 * path also keeps its shorter prefixes when their references match. Returns null on null
	 * input.
	 */
	public static NavigationSet cutOccurrences(CompletionContext ioCompletionContext, NavigationSet iNavInput, String iQueryFilter) throws Exception {
		if ((null == ioCompletionContext) || (null == iNavInput)) {
			return null;
		}

		// Set dumps if necessary
		String dumpFlag = System.getenv().get("CompletionServicesTraces");
		if (null != dumpFlag && dumpFlag.equals("1")) {
			Dump.dumpNavigationSet(ioCompletionContext, iNavInput,"input of cutOccurrences");
		}
		
		//Retrieve Vault from multivault
		String modelerName = iNavInput.getModelerName();
		String vaultPtrn = MultiVaultManagement.getVaultPatternForSearch(ioCompletionContext.getM1Context(), modelerName, modelerName, null);
        
		if(vaultPtrn.isEmpty()) {
			vaultPtrn = "vplm";
        	}
        
						
		// Create map: key= physical ids of each references from each path of navInput
		//             value= a collection of paths finishing by this reference
		Map<String, Set<Occurrence>> mapRefToOccurrences = buildOccurrenceForEachRef(iNavInput);

		// Compute the filtering  over the PIDs of references
		Collection<String> validsRefPID = filter(ioCompletionContext.getM1Context(), mapRefToOccurrences.keySet(), iQueryFilter, vaultPtrn);

		// Collect Occurrences of the leaf of each valid reference
		Set<Occurrence> oValidOccurrences = new HashSet<>();
		Iterator<String> it = validsRefPID.iterator();
		while (it.hasNext()) {
			String leaf = it.next();

			//Collect associated occurrences
			Collection<Occurrence> occList = mapRefToOccurrences.get(leaf);
			// validsRefPID holds only keys of the map, so occList is never null.
			oValidOccurrences.addAll(occList);
		}
		
		//Fill output value
		NavigationSet oNavOut = iNavInput.clone();
		oNavOut.setOccurrences(oValidOccurrences);
		
		// Set dumps if necessary
		if (null != dumpFlag && dumpFlag.equals("1")) {
			Dump.dumpNavigationSet(ioCompletionContext, oNavOut,"output of cutOccurrences");
		}

		return oNavOut;
	}


	/**
     * Function that cut all the leaves of the occurrences from a navigationSet
     * \warning if input nav is like (a, b, c, d, e, f) then output will be (a, b, c, d)
     * \throws exception is occurrences are not correct in the input navigation
     * 
     * @param iNavToBeCut input navigation set
     * @return navigation set oNavCut containing all allowed occurrence p without its leaf (i.e. the last element of p)
	 * @throws Exception 
    */
	public static NavigationSet cutLeafOccurrences(CompletionContext ioCompletionContext, NavigationSet iNavToBeCut) throws Exception {
		// Each valid path has odd length; paths of length 1 (root only) are dropped rather than
		// becoming empty, and duplicate heads collapse in the set.
		if ((null == ioCompletionContext) || (null == iNavToBeCut) ) {
			return null; 
		}
		
		Set<Occurrence> occs = iNavToBeCut.getOccurrences();

		// Sort the occurrences by philPath
		TreeSet<Occurrence> orderedOccs = new TreeSet<>(occs);
		ArrayList<Occurrence> orderedOccAL = new ArrayList<>();
		for (Occurrence occ: orderedOccs) {
			if (null == occ) {
				continue;
			}
			orderedOccAL.add(occ);
		}
		
		// Maintain the set of occurrences to keep
		Set<Occurrence> occToKeep = new HashSet<>();
		int nOcc = orderedOccAL.size();
		for (int i  = 0; i < nOcc; i++) {
			// Retrieve current occurrence
			Occurrence currentOcc = orderedOccAL.get(i);
			if (null == currentOcc) {
				continue;
			}
			
			// Remove leaf from current occurrence to check if we need to keep it or not
			List<String> currentOccElmts = currentOcc.getElementPids();
			int currentOccElmtslen = currentOccElmts.size();
			// An even length means a path ending on an instance, which this method refuses instead
			// of cutting it wrongly.
			if ((currentOccElmtslen % 2) != 1) {
				throw new Exception("FilterServices::cutLeafOccurrences: occurrences are not correct");
			}
			if (2 < currentOccElmtslen) {	
				// Remove leaf
				List<String> headOfCurrentOccElmts = new ArrayList<>();
				// Drops the last instance and reference together; for (a, b, c, d, e) this keeps
				// (a, b, c).
				for (int e = 0; e < (currentOccElmtslen - 2); e++) {
					headOfCurrentOccElmts.add(currentOccElmts.get(e));
				}
				Occurrence headOfCurrentOcc = new OccurrenceImpl(headOfCurrentOccElmts);
				occToKeep.add(headOfCurrentOcc);
			}
		}	

		// Construct the resulting navigation set from occToKeep
		NavigationSet oNavCut =  NavigationSetFactory.buildNavigationSetFromListOfOccurrences(iNavToBeCut.getModelerName(), Collections.emptyList());
		oNavCut.setOccurrences(occToKeep);

		return oNavCut;
	}
	

       /**
     * Function that compacts from a navigationSet
     * 
     * @param iNavToBeCompact
     * @return compacted navigation set
    */
	public static NavigationSet compact(NavigationSet iNavToBeCompact) throws Exception {
		// Drops every path that is a prefix of another path, keeping only the longest branches.
		if (null == iNavToBeCompact) {
			return null; 
		}
		
		// Trivial case
		if (iNavToBeCompact.getOccurrences().size() == 1) {
			return iNavToBeCompact.clone();
		}
		
		Set<Occurrence> occs = iNavToBeCompact.getOccurrences();

		// Sort the occurrences by philPath
		TreeSet<Occurrence> orderedOccs = new TreeSet<>(occs);
		ArrayList<Occurrence> orderedOccAL = new ArrayList<>();
		for (Occurrence occ: orderedOccs) {
			if (null == occ) {
				continue;
			}
			orderedOccAL.add(occ);
		}

		// Maintain the list of occurrences to keep
		Set<Occurrence> occToKeep = new HashSet<>();
		// We compare each sorted path with the next one
		int nOcc = orderedOccAL.size();
		// Relies on the sorted order placing a prefix just before one of its extensions, so
		// comparing neighbours is enough. With a single element this loop does not run, hence the
		// trivial case above.
		for (int i  = 0; i < nOcc - 1; i++) {
			Occurrence currentOcc = orderedOccAL.get(i);
			Occurrence nextOcc = orderedOccAL.get(i+1);
			if (null == currentOcc || null == nextOcc) {
				continue;
			}
			if (!nextOcc.startWith(currentOcc)) {
				occToKeep.add(currentOcc);
			}
			// In any case, we keep the last element
			if ((i+1) == (nOcc - 1)) {
				occToKeep.add(nextOcc);
			}
			
		}
		
		NavigationSet oNavCompact = iNavToBeCompact.clone();
		oNavCompact.setOccurrences(occToKeep);

		return oNavCompact;
	}

	/**
	* Input navigation is suppose to be an expansion of a multi root navigation.
     * Function compact the result by removing leaf occurrences from its other roots (root physicalids which do not corresponds to the roots of some occurrences)
     * 
     * @param iNavToBeCompact
    */
	public static NavigationSet compactAfterExpandMultiRoot(NavigationSet iNavToBeCompact) {
		// Drops every occurrence whose root also appears inside an occurrence of a different root,
		// so a subtree already reached through another root is not kept twice.
		if (null == iNavToBeCompact) {
			return null; 
		}
		
		// Trivial case
		if (iNavToBeCompact.getOccurrences().size() == 1) {
			return iNavToBeCompact.clone();
		}
				
		// We find roots of iNavExpand are also child elements of iNavExpand occurrences e.g. in case of loopback
		List<String> rootThatAreAlsoLeaf = new ArrayList<>();
		for (String root: iNavToBeCompact.getRootPhysicalIds()) {
			for (Occurrence occ: iNavToBeCompact.getOccurrences()) {
				if (occ.getRoot().equals(root)) {
					continue;
				}
				// contains checks the whole path, including instance PIDs, not just reference
				// positions.
				if (occ.getElementPids().contains(root)) {
					// We identified that this root is also as leaf of iNavExpand's occurrences
					// so we keep it to remove all remaining leaf elements with the same PID
					rootThatAreAlsoLeaf.add(root);
					break; // not necessary to loop more
				}	    	
			}
		}

		NavigationSet oNavCompact = iNavToBeCompact.clone();
		if (!rootThatAreAlsoLeaf.isEmpty()) {
			Set<Occurrence> occToKeep = new HashSet<>();
			for (Occurrence occ: iNavToBeCompact.getOccurrences()) {
				if (rootThatAreAlsoLeaf.contains(occ.getRoot())) {
					// Not allowed to keep occurrences beginning by such root 
					continue;
				}
				occToKeep.add(occ);
			}
			oNavCompact.setOccurrences(occToKeep);
		}
		
		return oNavCompact;
	}

	/**
	* Filters a navigation to remove the occurrences that contain at least one reference verifying filter
	*
	* @param ioCompletionContext - context for M1 access
	* @param iNavInput - input navigation set
	* @param iQueryFilter - a where expression
	*
	* @return nav - output navigation set
	*/	
	public static NavigationSet removeOccurrences(CompletionContext ioCompletionContext, NavigationSet iNavInput, String iQueryFilter) throws Exception {
		// Compacts first so only the longest paths are tested; a path is dropped if any of its
		// references matches iQueryFilter, which also drops the shorter paths compacted into it.
		if ((null == ioCompletionContext) || (null == iNavInput)) {
			return null;
		}

		// Set dumps if necessary
		String dumpFlag = System.getenv().get("CompletionServicesTraces");
		if (null != dumpFlag && dumpFlag.equals("1")) {
			Dump.dumpNavigationSet(ioCompletionContext, iNavInput,"input of removeOccurrences");
		}
		
		//Retrieve Vault from multivault
		String modelerName = iNavInput.getModelerName();
		String vaultPtrn = MultiVaultManagement.getVaultPatternForSearch(ioCompletionContext.getM1Context(), modelerName, modelerName, null);
        
		if(vaultPtrn.isEmpty()) {
			vaultPtrn = "vplm";
        	}
        
						
		// Compact input navigation
		NavigationSet compactNavInput = compact(iNavInput);
		// Find references of compactNavInput occurrences
		Set<String> allRefOfNavigation = retrieveRefsFromNavigationSet(compactNavInput);

		// Compute the filtering  over the PIDs of references
		Collection<String> validsRefPID = filter(ioCompletionContext.getM1Context(),
												allRefOfNavigation,
												 iQueryFilter, vaultPtrn);
		
		// Keep only the occurrences containing none of these valid references
		Set<Occurrence> occToKeep = new HashSet<>();
		// Instance PIDs are also tested against validsRefPID, which holds only reference PIDs, so
		// they do not match in practice.
		for (Occurrence occ: compactNavInput.getOccurrences()) {
			boolean toRemove = false;
			List<String> elementPids = occ.getElementPids();
			for (String pid: elementPids) {
				if (validsRefPID.contains(pid)) {
					// This occurrence should be removed according to the filter
					toRemove = true;
					break;
				}
			}
			if (toRemove == false) {
				occToKeep.add(occ);
			}
		}
				
		//Fill output value
		NavigationSet oNavFilter = iNavInput.clone();
		oNavFilter.setOccurrences(occToKeep);
		
		// Set dumps if necessary
		if (null != dumpFlag && dumpFlag.equals("1")) {
			Dump.dumpNavigationSet(ioCompletionContext, oNavFilter,"output of removeOccurrences");
		}

		return oNavFilter;
	}
	
	private static Set<String> retrieveRefsFromNavigationSet(NavigationSet iNav) {
		Set<String> oRefs = new HashSet<>();
		
		for (Occurrence occ: iNav.getOccurrences()) {
			List<String> elements = occ.getElementPids();
			// Even indices are references; instance PIDs at odd indices are skipped.
			for (int i=0;i<elements.size();i+=2) {
				oRefs.add(elements.get(i));
			}
		}
		
		return oRefs;
	}

}
