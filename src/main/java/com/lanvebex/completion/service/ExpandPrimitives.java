package com.lanvebex.completion.service;

import com.lanvebex.completionServices.base.ContextSearch;
import com.lanvebex.completionServices.base.DAGExpander;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.base.PathSet;
import com.lanvebex.completionServices.base.UUIDList;
import com.lanvebex.completionServices.config.NewValidateOccurrences;
import com.lanvebex.completionServices.config.ValidateOccurrences;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Static entry points that expand, cut and merge navigation sets per modeler, keeping the
 * context's major-id map in step with the occurrences they return.
 */
public class ExpandPrimitives
{
	/**
	 * Runs once when the class is first loaded, so every expand entry point sees the decoration
	 * initialised before its first call.
	 */
	static
	{
		//Call the initDecoration at the first call of ExpandPrimitives
		InitDecoration.getInstance().init();
	}

    /**
     * Generic expansion: iTypesToBeExpanded are the reference types and iSpecialTypesToBeExpanded
     * the instance types handed to the DAG expander. Accepts at most one root and records every
     * reference it returns in the context's major-id map.
     */
    private static NavigationSet expand(CompletionContext ioCompletionContext,
    									NavigationSet iNavToBeExpanded,
    									List<String> iTypesToBeExpanded,
    									List<String> iSpecialTypesToBeExpanded,
    									int iContainerDepth) throws Exception
    {
        // Initialisation
    	String modelerName = iNavToBeExpanded.getModelerName();
    	// Built before the empty check so an empty input still yields an empty set of the same
    	// modeler, never null.
    	NavigationSet oNavExpanded   = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        DummyLogger logger       = new DummyLogger(ioCompletionContext);
        // early return if input nav is empty
        if (iNavToBeExpanded.getOccurrences().isEmpty()) {
            logger.debug(1, "expand: Input NavigationSet is empty so we do nothing");
            return oNavExpanded;
        }        
        M1QueryFactory queryFactory = new M1QueryFactory(ioCompletionContext.getM1Context());

        // We retrieve the PID of the data in the objectDataMapFromMajorId (except bsf) that belong to the same modeler
	Map<String, ObjectData> alreadyExpandedRefMap = ioCompletionContext.getObjectDataMapFromMajorId();
        // Only non-bsf references of this modeler are passed on as already expanded, so references
        // from other modelers or bsf entries are still traversed.
        List<String> alreadyExpandedRefList = new ArrayList<>();
        for(ObjectData obj: alreadyExpandedRefMap.values()) {
        	if (obj.getModelerName().equalsIgnoreCase(modelerName)
        		&& !obj.isIsBsf()) {
        		alreadyExpandedRefList.add(obj.getPhysicalId());
        	}
        }

        
        // Fetch the optional configuration filter
        Set<String> rootPIDs = iNavToBeExpanded.getRootPhysicalIds();
        // A set with several roots is rejected here; expandMultiRoot splits such a set into one
        // occurrence per call instead.
        if (rootPIDs.size() > 1) {
            throw new Exception("Multiroot not supported");
        }
        // Safe only because the empty-occurrence case has already returned, which presumes a
        // non-empty set has a root.
        String rootPID = rootPIDs.iterator().next();
                
        String configFilter = ioCompletionContext.getFilters(modelerName).getFilter(rootPID, "configuration");
        DebugTimer timer = new DebugTimer(ioCompletionContext, 1,"Expand occurrences", true);
        DAGExpander expander =  new DAGExpander(ioCompletionContext.getM1Context(),
        										queryFactory,
        										iTypesToBeExpanded,
        										iSpecialTypesToBeExpanded,
        										alreadyExpandedRefList,
        										configFilter);

        // iContainerDepth bounds how many levels the expander descends from each input occurrence.
        List<Occurrence> expandedOccurrences = expander.expand(iNavToBeExpanded.getOccurrences(),iContainerDepth);
        timer.complete();
        
        timer = new DebugTimer(ioCompletionContext, 1,"Expanded occurrences config validation in case we have fixed points", true);
	// The second validation only runs when both a configuration filter exists and some references
	// were already known before this expansion.
	if (null != configFilter && !configFilter.isEmpty()
		&& !alreadyExpandedRefList.isEmpty()) {
		NewValidateOccurrences validator = new NewValidateOccurrences(ioCompletionContext.getM1Context());
		expandedOccurrences = validator.validate(configFilter,expandedOccurrences);
	}
        timer.complete();

        // Update the ObjectDataMapFromMajId information
        updateObjectDataMapFromMajId(ioCompletionContext, expandedOccurrences, modelerName);
        
        // Set the occurrences of the output NavigationSet
        oNavExpanded.addOccurrences(expandedOccurrences);

        return oNavExpanded;
    }

    /**
     * Function that expands an iNavToBeExpanded by traversing child references up to a certain depth
     * @return : The output contains the occurrences with their fixed point
     *           The list of fixed point is typically useful to perform a search afterwards (which will avoid to re-expand all the occurrences)
    */ 
    public static NavigationSet expandProduct(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {
    	return expand(ioCompletionContext,
    		      iNavToBeExpanded,
    		      Arrays.asList("VPMReference"),
    		      Arrays.asList("VPMInstance"),
    		      iContainerDepth);
    }
    /**
     * Dispatches a single-root set to the expander for its modeler. An unknown modeler falls
     * through and returns an empty set rather than failing.
     */
    public static NavigationSet expandMonoRoot(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {
    	String modelerName = iNavToBeExpanded.getModelerName();
    	NavigationSet oNavExpanded = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
    	switch (modelerName) {
    	case "product":
    		oNavExpanded = expandProduct(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	case "process":
    		oNavExpanded = expandProcess(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	case "productionSystem":
    		oNavExpanded = expandSystem(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	case "resource":
    		oNavExpanded = expandResource(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	case "capableResource":
    		oNavExpanded = expandResource(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	case "workplan":
    		oNavExpanded = expandSystem(ioCompletionContext, iNavToBeExpanded, iContainerDepth);
    		break;
    	default: // should not happen. Maybe we should throw an exception.
    		break;
    	}
    	return oNavExpanded;
    }

    /**
     * Expands each occurrence separately as its own single-occurrence set, so expand's one-root
     * rule holds, then merges the results. An empty input gives an empty set.
     */
    public static NavigationSet expandMultiRoot(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {        

    	String modelerName = iNavToBeExpanded.getModelerName();
    			    	
    	NavigationSet oExpandednavigation = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());

    	for (Occurrence occ: iNavToBeExpanded.getOccurrences()) {
    	
    		NavigationSet navigationToBeExpanded = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
    		List<Occurrence> tmpList = new ArrayList<Occurrence>();
    		tmpList.add(occ);
    		navigationToBeExpanded.setOccurrences(tmpList);    		

    		
    	    // Stays empty for an unknown modeler, so merging it adds nothing.
    	    NavigationSet tmpNav = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());

    		switch (modelerName) {
    		case "product":
    			tmpNav = expandProduct(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		case "process":
    			tmpNav = expandProcess(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		case "productionSystem":
    			tmpNav = expandSystem(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		case "resource":
    			tmpNav = expandResource(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		case "capableResource":
    			tmpNav = expandResource(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		case "workplan":
    			tmpNav = expandSystem(ioCompletionContext, navigationToBeExpanded, iContainerDepth);
    			break;
    		default: // should not happen. Maybe we should throw an exception.
    			break;
    		}
    		
    		// merge returns the combined set, so the result must be reassigned for the
    		// accumulation to take effect.
    		oExpandednavigation = oExpandednavigation.merge(tmpNav);

    	}
    	
    	return oExpandednavigation;
    }    
    
    public static NavigationSet expandProcess(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {
        // We transmit the list of expandable types to the generic expand
        // These types are hard-coded here but they should be retrieved from definition files in the future (TBD)
        List<String> navigableTypesToBeFetched = Arrays.asList("DELFmiFunctionReference");
        List<String> instancesTypesToBeFetched = Arrays.asList("DELFmiFunctionInstance");
    	return expand(ioCompletionContext,
    		      iNavToBeExpanded,
    		      navigableTypesToBeFetched,
    		      instancesTypesToBeFetched,
    		      iContainerDepth);
    }

    public static NavigationSet expandSystem(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {        
        // We transmit the list of expandable types to the generic expand
        // These types are hard-coded here but they should be retrieved from definition files in the future (TBD)
    	List<String> navigableTypesToBeFetched = Arrays.asList("DELLmiAbstractProductionEntity");
        List<String> instancesTypesToBeFetched = Arrays.asList("DELLmiProductionSystemInstance", "DELLmiOperationInstance", "DELResourceParameterPlanInstance");
    	return expand(ioCompletionContext,
    		      iNavToBeExpanded,
    		      navigableTypesToBeFetched,
    		      instancesTypesToBeFetched,
    		      iContainerDepth);
    }

    public static NavigationSet expandResource(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {        
        // We transmit the list of expandable types to the generic expand
        // These types are hard-coded here but they should be retrieved from definition files in the future (TBD)	
    	return expand(ioCompletionContext,
    		      iNavToBeExpanded,
    		      Arrays.asList("VPMReference"),
    		      Arrays.asList("VPMInstance"),
    		      iContainerDepth);
    }
    
    /**
     * Function that cut the input NavigationSet to keep only the part from the root (included)
     * Dependecy: iNavToBeCut has several levels
    */
    public static NavigationSet keepRoot(NavigationSet iNavToBeCut) {
    	// Throws if the set has no root id; only the root PID is kept, as a one-element
    	// occurrence.
    	String rootPID = iNavToBeCut.getRootPhysicalIds().iterator().next();
    	List<Occurrence> occListTmp = new ArrayList<>();
    	occListTmp.add(OccurrenceFactory.buildOccurrence(Arrays.asList(rootPID)));
    	return NavigationSetFactory.buildNavigationSetFromListOfOccurrences(iNavToBeCut.getModelerName(), occListTmp);
    }
    
    /**
     * Function that inserts an iNavInputToBeInserted to an iNavInput from the input 
     * both navigation sets should contains a single root : the root of the input navigation (taken from the AVC)
     * The navigation input to be inserted can contains several Sub-BOM
     * Dependecy: iNavToBeExpanded has only 1 root
    */
    public static NavigationSet insert(CompletionContext ioCompletionContext, NavigationSet iNavInput, NavigationSet iNavInputToBeInserted) throws Exception {        
    	// Finds, on the authoring context, the occurrences matching the paths of
    	// iNavInputToBeInserted below the context root, validates them against the configuration,
    	// and returns them together with all of iNavInput's occurrences.
    	String modelerName = iNavInput.getModelerName();
    	// We expect that both input navigations sets has the same type
    	if (!modelerName.equals(iNavInputToBeInserted.getModelerName())) {
    		throw new Exception("insert: 'iNavInput' and 'iNavInputToBeInserted' should be of the same type");
    	}
    	Context  context = ioCompletionContext.getM1Context();
        M1QueryFactory queryFactory = new M1QueryFactory(context);
        
        // Retrieve the root of the iNavInput
        Iterator<String> iter = ioCompletionContext.getFilters(modelerName).getRoots().iterator();
        // Starts empty so that a filter with no roots is caught by the isEmpty check below.
        String rootPID = "";
    	if (iter.hasNext()) {
    		rootPID = iter.next();
    	}
    	if (rootPID.isEmpty()) {
    		throw new Exception("insert: Root not found in PPRNav");
    	}
    	
    	// We defined the types (of subpart in the FactoryMap) that we are interested by
    	List<String> typesToBeConsidered = new ArrayList<>();

    	// Instance types searched for each modeler. "capableResource" has no entry here, so it
    	// falls to default and the search gets an empty type list.
    	switch (modelerName) {
        case "product":
        	typesToBeConsidered.add("VPMInstance");
        	break;
        case "process":
        	typesToBeConsidered.add("DELFmiFunctionInstance");
        	break;
        case "productionSystem":
        	typesToBeConsidered.add("DELLmiProductionSystemInstance");
        	typesToBeConsidered.add("DELLmiOperationInstance");
        	break;
        case "workplan":
        	typesToBeConsidered.add("DELLmiWorkPlanSystemInstance");
        	break;
        case "resource":
        	typesToBeConsidered.add("VPMInstance");
        	break;
        default: // should not happen. Maybe we should throw an exception.
        	break;
        }
               

        // Compute the pid-list from the navigation 'navInputToBeInserted'
    	//
        // Remark: It is not possible to create an UUIDList here,
        //         because 'iNavInputToBeInserted' can have several root, which is not allowed in PathSet.
        // So everything is done with only list
        //
        // First, convert the list of occurrences to list of PIDs
        List<List<String>> listApathToBeFound = new ArrayList<>();
        for (Occurrence occ : iNavInputToBeInserted.getOccurrences()) {
        	listApathToBeFound.add(occ.getElementPids());
        }
        // Then, convert a list of list of PIDs into a list of list of UUID
        List<byte[]> listOfUUIDList = new ArrayList<>(listApathToBeFound.size());
        for (List<String> l:listApathToBeFound) {
        	listOfUUIDList.add(UUIDList.buildFromStrings(l));
        }
        // Then, convert the list of UUID lists to a PathSet
        PathSet apathToBeFound = new PathSet(listOfUUIDList);
        
        // Search matches found on the AVC
        ContextSearch ctx = new ContextSearch(queryFactory, ioCompletionContext.getObjectDataMapFromMajorId(), apathToBeFound, rootPID, typesToBeConsidered, false, modelerName);
        List<Occurrence> fullOccFound = ctx.search();
        
        // Config validation
        fullOccFound = validateOccurrences(ioCompletionContext, queryFactory, fullOccFound, modelerName, rootPID);
        
        // induced navigation set
        NavigationSet inducedNavigation = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        inducedNavigation.addOccurrences(fullOccFound);
        
        // induced + from the main navigation
        inducedNavigation.addOccurrences(iNavInput.getOccurrences());
        
        return inducedNavigation;
    }
    
    
    /**
     * Applies the configuration filter, if any, to the found occurrences, then prunes the major-id
     * map of every entry of this modeler whose reference is absent from the validated result. With
     * no filter, the list and the map are left untouched.
     */
    private static List<Occurrence> validateOccurrences(CompletionContext ioCompletionContext,
														QueryFactory iQueryFactory,
														List<Occurrence> iListOfOcc,
														String iModelerName,
														String iRootPID) throws Exception {
        
        // We check if there is a configuration context used to validate found occurrences
        String configFilter = ioCompletionContext.getFilters(iModelerName).getFilter(iRootPID, "configuration");
        List<Occurrence> oListOfOcc = iListOfOcc;
        if (null != configFilter && !configFilter.isEmpty()) {
        	DebugTimer timer = new DebugTimer(ioCompletionContext, 1,"Config validation", true);
        	boolean fullOccurrenceToBeRetrieved = true;
        	ValidateOccurrences validator = new ValidateOccurrences(iQueryFactory);
        	oListOfOcc = validator.validate(configFilter,iListOfOcc, fullOccurrenceToBeRetrieved);
        	timer.complete();

        	Map<String, ObjectData> alreadyExpandedRefMap = ioCompletionContext.getObjectDataMapFromMajorId();
        	Set<String> existingPIDs = new HashSet<>();
        	//Collect PIDs		
        	for(Occurrence occ : oListOfOcc) {
        		// Element PIDs alternate reference, instance, reference, and so on, so even
        		// indices are references; for a path of 5 that is indices 0, 2 and 4.
        		for (int i=0;i<occ.getElementPids().size();i+=2) {
        			existingPIDs.add(occ.getElementPids().get(i));
        		}
        	}
        	List<String> majId_ToBeRemoved = new ArrayList<>();
        	//Major ids whose reference is no longer part of the validated occurrences
        	for (Map.Entry<String,ObjectData> entry : alreadyExpandedRefMap.entrySet()) {
        		// Only this modeler's entries are pruned; those of other modelers stay.
        		if(iModelerName.equals(entry.getValue().getModelerName()) && !existingPIDs.contains(entry.getValue().getPhysicalId())) {
        			majId_ToBeRemoved.add(entry.getKey());
        		}
        	}

        	for(String majId : majId_ToBeRemoved) {
        		alreadyExpandedRefMap.remove(majId);
        	}
        }
	
        return oListOfOcc;
    }
    
    /**
     * Registers, under its major id, each reference met in the occurrences. Throws if a major id
     * is already mapped to a different physical id, so only one minor version per major id is kept
     * in a completion.
     */
    private static void updateObjectDataMapFromMajId(CompletionContext ioCompletionContext, List<Occurrence> listOfOccurrences, String modelerName) throws Exception {
    	Map<String, ObjectData> iObjectDataMapFromMajorId = ioCompletionContext.getObjectDataMapFromMajorId();
    	// We create a queryFactory for computing the physical ids and others
        // BEWARE: we should CLEAN THIS QUERYFACTORY (TBD)
        QueryFactory queryFactory = new M1QueryFactory(ioCompletionContext.getM1Context());
    	
        Set<String> allPIDsFromOccurrences = new HashSet<>();
        for (Occurrence occ: listOfOccurrences) {
	        for (int i = 0;i < occ.getElementPids().size();i+=2) {
	            String pid = occ.getElementPids().get(i);
	            allPIDsFromOccurrences.add(pid);
	        }
        }
        
        for (QueryReferencesWithSeveralMinorVersions.Result result : queryFactory.QueryReferencesWithSeveralMinorVersions().from(allPIDsFromOccurrences).run()) {
			String pid = result.physicalid;
			String majId = result.majorid;
			boolean isbsf = result.isbsf;
			
			// The same physical id reaching the map again is accepted and leaves the existing
			// entry unchanged.
			if (iObjectDataMapFromMajorId.containsKey(majId)
				&& 0 != iObjectDataMapFromMajorId.get(majId).getPhysicalId().compareTo(pid)) {
				throw new Exception("Error: adding an other minor version of the following reference: " + pid);
			}
			if( !iObjectDataMapFromMajorId.containsKey(majId) ) {
				iObjectDataMapFromMajorId.put(majId, new ObjectData(pid,modelerName,isbsf));
			}
		}
    }
    
    public static NavigationSet expandEBOM(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {
        return expand(ioCompletionContext,
        			  iNavToBeExpanded,
        			  Arrays.asList("VPMReference"),
        			  Arrays.asList("VPMInstance"),
        			  iContainerDepth);
    }
    
    public static NavigationSet expandMBOM(CompletionContext ioCompletionContext, NavigationSet iNavToBeExpanded, int iContainerDepth) throws Exception {        
        return expand(ioCompletionContext,
        			  iNavToBeExpanded,
        			  Arrays.asList("DELFmiFunctionReference"),
        			  Arrays.asList("DELFmiFunctionInstance"),
        			  iContainerDepth);        
    }    
    

}
