package com.lanvebex.completion.service;

import com.lanvebex.completionServices.base.AssetResourceNavigator;
import com.lanvebex.completionServices.base.CandidateResourceNavigator;
import com.lanvebex.completionServices.base.CapableResourceNavigator;
import com.lanvebex.completionServices.base.ContextSearch;
import com.lanvebex.completionServices.base.DataRequirementNavigator;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.base.FastenerNavigator;
import com.lanvebex.completionServices.base.ImplementLinkNavigator;
import com.lanvebex.completionServices.base.MBOMAssignmentFilterNavigator;
import com.lanvebex.completionServices.base.MaterializationNavigator;
import com.lanvebex.completionServices.base.NewCandidateResourceNavigator;
import com.lanvebex.completionServices.base.PathSet;
import com.lanvebex.completionServices.base.ProductFlowNavigator;
import com.lanvebex.completionServices.base.ResourceImplementLinkNavigator;
import com.lanvebex.completionServices.config.NewValidateOccurrences;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stateless holder of static primitives: it declares no fields, so everything shared between calls
 * passes through the CompletionContext (filters, M1 context, object-data map) or through the
 * ProductDecoration fastener setting.
 */
public class NavigationPrimitives 
{
	static {
		// Runs InitDecoration's initialisation once, when the class is first loaded, so it has
		// happened before any primitive below executes.
		InitDecoration.getInstance().init();
	}
	
	/**
	 * Core implement-link engine: resolves a target root, navigates from every input occurrence,
	 * builds occurrences from instance paths (optionally thinned per instance) and then from
	 * reference paths, and config-validates the combined list. refVa is passed unchanged to the
	 * navigator; index 4 is also read here as the alone flag when navigating process to product.
	 */
	private static NavigationSet navigateImplementLinkWithFilterVal(String modelerName, Direction direction, List<String> typeToSearch, CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa , boolean expandAll, boolean leafOnly, boolean collectFastenerAnalysisRequest) throws Exception
	{
	    // Tracing is on only when the environment variable CompletionServicesTraces is exactly
	    // "1"; the same check gates the output dump at the end.
	    String traces=System.getenv().get("CompletionServicesTraces");                
        if(traces!=null && traces.equals("1")) {
            Dump.dumpNavigationSet(ctx, navigationSet, "input of navigateImplementLinkWithFilterVal");
        }
        
		DummyLogger logger = new DummyLogger(ctx);
		
		// Empty result tagged with the target modeler; each early return below hands back this
		// same empty set.
		NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
	
		// Return empty result if input set is empty
		if(navigationSet.getOccurrences().isEmpty()) {
			logger.debug(1,"navigateImplementLinkWithFilterVal: Input NavigationSet is empty so we do nothing");
			return result;
		}
				
		// Only the first root the iterator yields is used; if the filter holds several roots,
		// which one is chosen depends on the set's iteration order.
		Set<String> roots = ctx.getFilters(modelerName).getRoots();
		Iterator<String> roots_i = roots.iterator();
		// The query factory must have its vault pattern set before any navigator issues a query,
		// which is why the pattern is installed right after construction.
		QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());				
		Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
		Context m1Context=ctx.getM1Context();
				
		// The vault pattern depends on the source modeler of the input set, the target modeler and
		// the direction, so the same input navigated the other way searches a different pattern.
		qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), modelerName, direction));
		
		// Empty string stands for "no root yet"; every later branch tests isEmpty rather than
		// null.
		String rootPid = "";
		// Check root (any root coming in PRC Navigation context)
		if(roots_i.hasNext())
		    rootPid = roots_i.next();
		
		// No root is configured for the target modeler, so one is derived by scoping: implement
		// links are followed from the input root alone, and exactly one target reference must come
		// back.
		if(rootPid.isEmpty()) {

		    // Check input root
          Iterator<String> physicalIds_i = navigationSet.getRootPhysicalIds().iterator();
          // An input set without a root physical id cannot be scoped, and the method returns the
          // empty result.
          if (physicalIds_i.hasNext()) {
              
              // Scoping flag array with only its first entry true; only the first PathSet of the
              // result, result_navigate.get(0), is read during scoping.
              boolean [] direct=new boolean[]{true,false,false,false};
              // Uses the shorter constructor, without the process-to-product and
              // product-to-process flags, and with expandAll and leafOnly both false.
              ImplementLinkNavigator implementLinkNavigator=new ImplementLinkNavigator(qFactory,m1Context,direction,direct,false,false,collectFastenerAnalysisRequest);
                      
              // keepRoot reduces the input to its root, so scoping looks only at links starting
              // from the root, not from the selected occurrences.
              List<PathSet> result_navigate = implementLinkNavigator.navigateOver(ExpandPrimitives.keepRoot(navigationSet).getOccurrences());
              
              List<String> typeToSearch2 = new ArrayList<String>();
              List<Occurrence> occurrences2 = new ArrayList<Occurrence>();
              
              String referencesName="";
              // For productionSystem and workplan, candidate roots are restricted by type:
              // DELLmiGeneralSystemReference for the first, DELLmiWorkPlanSystemReference plus
              // DELLmiHeaderWorkPlanReference for the second. Every other modeler uses the untyped
              // overload.
              if(modelerName.equals("productionSystem") || modelerName.equals("workplan")){
                  
                  if(modelerName.equals("productionSystem")){
                      referencesName="DELLmiGeneralSystemReference";
                  }
                  else {
                      referencesName="DELLmiWorkPlanSystemReference";
                      typeToSearch2.add("DELLmiHeaderWorkPlanReference");
                  }
                  
                  typeToSearch2.add(referencesName);
                  occurrences2=ContextSearch.buildSingleRefOccurrences(qFactory,result_navigate.get(0),typeToSearch2);
              }
              else {
                  // Untyped overload: every reference in the first PathSet becomes a
                  // single-element occurrence candidate.
                  occurrences2= ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));
              }
              
              // Fallback when scoping from the root finds nothing: it is tried only for a single
              // input occurrence with more than two element pids, and retries from the element at
              // index 2 alone.
              if (occurrences2 == null || occurrences2.isEmpty()) {
                  // No target root found by scoping
                  // Try to find a target root scoped to the second level
                  Set<Occurrence> occurrences = navigationSet.getOccurrences();
                  // With several input occurrences there is no single second-level element to
                  // pick, so the method gives up and returns the empty result.
                  if (occurrences.size() == 1) {
                      List<String> elementPids = occurrences.iterator().next().getElementPids();
                      // Element pids alternate reference and instance, so index 2 is the
                      // second-level reference. Example: [R0, I1, R1, I2, R2] retries scoping from
                      // the one-element occurrence [R1].
                      if (elementPids.size() > 2) {
                          
                          List<Occurrence> reformatInput = new ArrayList<Occurrence>();
                          List<String> elementPids2 = Arrays.asList(elementPids.get(2));
                          Occurrence occurrence2 = OccurrenceFactory.buildOccurrence(elementPids2);
                          reformatInput.add(occurrence2);
                          
                          if (modelerName.equals("productionSystem") || modelerName.equals("workplan")) {
                              
                              // The same scoping navigator is reused on the reformatted input, so
                              // its flags (only the first set) and direction match the first
                              // attempt.
                              result_navigate = implementLinkNavigator.navigateOver(reformatInput);
                              occurrences2 = ContextSearch.buildSingleRefOccurrences(qFactory, result_navigate.get(0), typeToSearch2);
                              
                          } else {
                              result_navigate = implementLinkNavigator.navigateOver(reformatInput);
                              occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));
                          }

                          // Outcomes at the second level match the first: none gives the empty
                          // result, more than one throws, and exactly one supplies the root.
                          if (occurrences2 == null || occurrences2.isEmpty()) {
                              // No target root found at the second level either
                              logger.debug(1, "navigateImplementLinkWithFilterVal: There is no target root scoped to the reference at the second level so we do nothing");
                              return result;
                          } else if (occurrences2.size() != 1) {
                              // Multiple target roots found by scoping at second level
                              throw new Exception("navigateImplementLinkWithFilterVal: There is multiple target root scoped to the reference at the second level");
                          }

                          // An occurrence with no element pids also counts as no root and returns
                          // the empty result.
                          Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();
                          if (targetRoots_i.hasNext()) {
                              rootPid = targetRoots_i.next();
                              // The derived root is written into the context filters with an empty
                              // configuration value. Later getRoots calls on the same context then
                              // find it, and validateOccurrences skips validation for it, because
                              // it returns early when the configuration is null or empty.
                              ctx.setFilter(modelerName, rootPid, "configuration", "");
                          } else
                              return result;

                      } else {
                          // There is no reference at the second level. We do nothing
                          logger.debug(1, "navigateImplementLinkWithFilterVal: There is no reference at the second level so we do nothing");
                          return result;
                      }
                  } else {
                      // Multiple occurrences. Do nothing
                      logger.debug(1, "navigateImplementLinkWithFilterVal: There is no target root scoped to the input root. Tried to find one at the second level but we have more that one occurrence in the input NavigationSet. So we do nothing.");
                      return result;
                  }
            } else if (occurrences2.size() != 1) {
                // Multiple target roots found by scoping at first level
                throw new Exception("navigateImplementLinkWithFilterVal: There is multiple target root scoped to the input root");
            } else {
                // OK. Exactly one target root found by scoping
                Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();
                // Exactly one target root at the first level: its first element pid becomes
                // rootPid and is registered in the filters the same way as at the second level.
                if (targetRoots_i.hasNext()) {
                    rootPid = targetRoots_i.next();
                    ctx.setFilter(modelerName, rootPid, "configuration", "");
                } else
                    return result;
            }
          } else {
          
          // Input root not found
          logger.debug(1,"navigateImplementLinkWithFilterVal: Input root not found so we do nothing");
          // The input set exposes no root physical id, so nothing can be scoped.
          return result;
          }
		}
		
		// Navigation from process to product
		boolean processToProduct = modelerName.equals("product") && direction==Direction.SourceToTarget;
		
		// Navigation from product to process
		boolean productToProcess = modelerName.equals("process") && direction==Direction.TargetToSource;
		
		// Case alone
		boolean alone = false;
		
        // The alone flag is read only for process-to-product navigation, from index 4. Callers on
        // that path must therefore pass at least five flags, and navigateFromProcessToProduct and
        // navigateFromMBOMToEBOM build exactly five.
        if(processToProduct) {
            alone = refVa[4];
        }

		// The label only names the debug timer; it has no effect on the navigation.
		String firstLevelLabel=(direction==Direction.SourceToTarget) ? "Direct" : "Indirect";
		// DebugTimer measures the span until complete() is called, so complete must follow
		// navigateOver to time only the navigation.
		DebugTimer navigationTimer=new DebugTimer(ctx, 1,firstLevelLabel + " implementLink navigation", true);
		
		// Main navigator: the full flag array, expandAll, leafOnly and the fastener-collection
		// flag go to the longer constructor. This same instance is asked for
		// getMapInstToPathOfInstance later, so that call has to come after navigateOver.
		ImplementLinkNavigator implementLinkNavigator=new ImplementLinkNavigator(qFactory,m1Context,direction,refVa,expandAll, leafOnly, collectFastenerAnalysisRequest, processToProduct, productToProcess);
		// Navigation starts from every input occurrence, not only from the root used for scoping.
		List<PathSet> result_navigate = implementLinkNavigator.navigateOver(navigationSet.getOccurrences());
		
		navigationTimer.complete();
		// The navigator's first PathSet holds reference paths, turned into occurrences below with
		// isOcc=false.
		PathSet implements_ref = result_navigate.get(0); 
		// The second PathSet holds instance paths, built with isOcc=true; only these go through
		// the optional per-instance reduction.
		PathSet implements_occ = result_navigate.get(1);
		// If both PathSets are empty, the result stays empty but is still dumped when tracing is
		// on. Otherwise instance-path occurrences are built first, so the reduction sees only
		// them, and reference-path occurrences are appended afterwards.
		if (!implements_ref.isEmpty() || !implements_occ.isEmpty()) {

			//typeToSearch: type of neighbors to retrieve
			List<Occurrence> occurrences = buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_occ, typeToSearch, true);
			
			// Reduce the number of occurrences retrieved by smart completion when item with scope are instanciated more than once
			// 		If at least one item with scope target (product) is instantiated more than once, we may have several time the same occurrence,
			//		depending on the path (instance which collaborates to the occurrence).
			//		If at least one item with scope is instantiated more than once, we need to perform a post process to reduce the number of occurrences and delivered one occurrence
			//		per instance. We give priority to instance which already satisfy completeness condition of the occurrence (all instances in the same set)
			String reduceNbOccEnv=System.getenv("ReduceNbOfOccWhenItemWithScopeAreMultiInstanciated");
			// The timer wraps the whole reduction block, so it also reports when the reduction is
			// skipped.
			DebugTimer reduceNbOccTimer=new DebugTimer(ctx, 1,"reduce the number of occurrences retrieved by smart completion primitive when Items with scope are instantiated more than once", true);
			// Reduction runs only for process-to-product navigation, and only when the alone flag
			// is true or the environment variable
			// ReduceNbOfOccWhenItemWithScopeAreMultiInstanciated is set to any value, including an
			// empty one.
			if (processToProduct && (reduceNbOccEnv != null || alone)) {
			
				// Get map of instance to path of instance, ie. for each instance in the NavigationSet, its path of instance, from root to instance
				DebugTimer instanceToInputOccurrencesTimer=new DebugTimer(ctx, 1,"get map of instance to path of instance", true);
				// Maps each instance met during navigation to its chain of instances from the root
				// down to it; the keys select the input prefixes below and the values bound the
				// covered-instance bookkeeping in the filter.
				Map<String, List<String>> mapOfInstanceToPathOfInstance = implementLinkNavigator.getMapInstToPathOfInstance();
				instanceToInputOccurrencesTimer.complete();
				
				// The level map groups input prefixes that end on a navigated instance, keyed by
				// prefix length in ascending order, so shorter prefixes are filtered first.
				DebugTimer inputOccurrencesTimer=new DebugTimer(ctx, 1,"get map of occurrences level from input", true);
				//Get map (level of occurrence -> list of occurrences) from expand step
				Map<Integer, Set<Occurrence>> occurrencesPerLevel = getOccurrencesPerLevelFromNavigationInputInstOccOnly(navigationSet.getOccurrences(), mapOfInstanceToPathOfInstance.keySet());
				inputOccurrencesTimer.complete();
				
				// Each output occurrence is assigned to at most one instance whose path it
				// contains, so one occurrence cannot be credited twice.
				DebugTimer mapInstToOccurrencesTimer=new DebugTimer(ctx, 1,"get map of input instance to output occurrence", true);
				//Get map input instance -> output occurrences
				Map<String, Set<Occurrence>> mapOfInstanceToOccurrences = getMapInstanceToOccurrence(occurrences, mapOfInstanceToPathOfInstance);
				mapInstToOccurrencesTimer.complete();
				
				// The filter keeps at most one occurrence per input prefix and returns only the
				// chosen ones.
				DebugTimer postSmartCompletionTimer=new DebugTimer(ctx, 1,"filter NavigationSet post smart completion", true);
				//Filter navigationSet post smart completion
				List<Occurrence> filteredOccurrences = filterNavigationSetPostSmartCompletion(qFactory, occurrencesPerLevel, mapOfInstanceToPathOfInstance, mapOfInstanceToOccurrences);
				postSmartCompletionTimer.complete();
				// The filtered list replaces the built one outright: any instance-path occurrence
				// not selected per instance is dropped here.
				occurrences = filteredOccurrences;
			}
			reduceNbOccTimer.complete();
			
			// Create an Occurrence with single Ref (Path) on one intermediate level only if the target is a other product 
			// We deliver one occurrence per instance and do not build a single occurrence starting at root
			occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false));
			
			//Config Validation
			occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);		 
				
			// By this point the list holds the instance-path occurrences, possibly thinned,
			// followed by the reference-path occurrences, all config-validated when a
			// configuration is set.
			result.addOccurrences(occurrences);
		}
		
		 // Output dump shares the input dump's switch, so both appear together or not at all.
		 if(traces!=null && traces.equals("1")) {
	           Dump.dumpNavigationSet(ctx, result, "output of navigateImplementLinkWithFilterVal");
	       }
		 
		return result;
	}
	
	/**
	 * Overload with leafOnly and collectFastenerAnalysisRequest both false.
	 */
	private static NavigationSet navigateImplementLinkWithFilterVal(String modelerName, Direction direction, List<String> typeToSearch, CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa , boolean expandAll) throws Exception
	{
		return navigateImplementLinkWithFilterVal(modelerName, direction, typeToSearch, ctx, navigationSet, refVa, expandAll, false, false); 
	}
	
	/**
	 * Overload with an explicit leafOnly and collectFastenerAnalysisRequest false.
	 */
	private static NavigationSet navigateImplementLinkWithFilterVal(String modelerName, Direction direction, List<String> typeToSearch, CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa , boolean expandAll, boolean leafOnly) throws Exception
	{
		return navigateImplementLinkWithFilterVal(modelerName, direction, typeToSearch, ctx, navigationSet, refVa, expandAll, leafOnly, false); 
	}
	
	/**
	 * Navigates implement links from process to product with expandAll on and fastener collection
	 * requested. Accepts three or more flags; a fourth, when present, becomes the alone flag.
	 */
	public static NavigationSet navigateFromProcessToProduct(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
		// Turns fastener expansion on for the decoration step; the fastener-analysis primitives
		// below turn it off.
		ProductDecoration.setFastenerToBeExpandInDecoStep(true);

	    // Length is only bounded from below, so arrays longer than four are accepted and their
	    // extra entries ignored.
	    if (refVa.length < 3)
	        throw new Exception("navigateFromProcessToProduct: 'navMode' must have at least 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
	    // alone is true only when exactly four flags are supplied and the fourth is true.
	    boolean alone=false;
	    //Handle TRC Navigation (PRC: refVa.length = 4, TRC: refVa.length =3)
        if(refVa.length==4)
        	alone=refVa[3]; 
        
        // Five-slot layout: the first three flags are copied, slot 3 is always false, slot 4
        // carries alone. Example: {true,false,true,true} becomes {true,false,true,false,true}, and
        // {true,false,true} becomes {true,false,true,false,false}.
        boolean[] navMode =new boolean[] {refVa[0],refVa[1],refVa[2],false,alone};
        
        // navigateImplementLinkWithFilterVal(xxx, ... , expandAll=true, leafOnly=false, collectFastenerAnalysisRequest=true
        return navigateImplementLinkWithFilterVal("product", Direction.SourceToTarget, Arrays.asList("VPMInstance"), ctx, navigationSet, navMode, true, false, true);
	}

	/**
	 * Navigates from product to process against the link direction, looking for
	 * DELFmiFunctionInstance neighbours, with expandAll on and leafOnly off.
	 */
	public static NavigationSet navigateFromProductToProcess(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	    // Exactly three flags are required here, unlike the at-least-three rule on the
	    // process-to-product side.
	    if (refVa.length != 3)
	        throw new Exception("navigateFromProductToProcess: 'navMode' must have 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
	    
	    // Padding to four slots with a false last entry; index 4 is never read because
	    // processToProduct is false for the process modeler.
	    refVa=new boolean[] {refVa[0],refVa[1],refVa[2],false};
	    
	    return navigateImplementLinkWithFilterVal("process", Direction.TargetToSource, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, true);
	}
	
	/**
	 * Navigates from system to process along the link direction, without expanding all levels; a
	 * two-flag mode is widened to four slots.
	 */
	public static NavigationSet navigateFromSystemToProcess(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	    // The two flags map to slots 0 and 3 of the navigator layout; slots 1 and 2 are filled
	    // here.
	    if (refVa.length != 2)
	        throw new Exception("navigateFromSystemToProcess: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
	    
	    // This flag always ends up equal to refVa[0], so slot 1 mirrors slot 0.
	    boolean applyFromProcessToSystemOrProcess = false;
	    //the call was from smartCompletion : navigateFromSystemToProcess :
        if(refVa[0])
        	applyFromProcessToSystemOrProcess = true;

	    // iRef_Ref=refVa[0] & iRef_OccRef=applyFromProcessToSystemOrProcess & iInst_Occ=false & iSystInst_Occ=refVa[1]
	    refVa=new boolean[] {refVa[0], applyFromProcessToSystemOrProcess,false , refVa[1]};
	    
	    // Example: {true,false} becomes {true,true,false,false}, and {false,true} becomes
	    // {false,false,false,true}.
	    return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, /*expandAll*/false);
	}
	
	/**
	 * Navigates from process to production system against the link direction, collecting
	 * production-system and operation instances.
	 */
	public static NavigationSet navigateFromProcessToSystem(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	    if (refVa.length != 2)
	        throw new Exception("navigateFromProcessToSystem: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
	    
	    // Slot 1 stays false here, unlike navigateFromSystemToProcess, which mirrors slot 0 into
	    // it. Example: {true,true} becomes {true,false,false,true}.
	    refVa=new boolean[] {refVa[0],false,false,refVa[1]};
	    
	    // The productionSystem target also triggers the typed root scoping with
	    // DELLmiGeneralSystemReference in the engine.
	    return navigateImplementLinkWithFilterVal("productionSystem", Direction.TargetToSource, Arrays.asList("DELLmiProductionSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, /*expandAll*/false);
	}

	/**
	 * Navigates from system to work plan along the link direction; the flags are reshaped as in
	 * navigateFromProcessToSystem.
	 */
	public static NavigationSet navigateFromSystemToWorkPlan(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromSystemToWorkPlan: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        // The workplan target makes root scoping accept the work-plan and header work-plan
        // reference types.
        return navigateImplementLinkWithFilterVal("workplan", Direction.SourceToTarget, Arrays.asList("DELLmiWorkPlanSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false);
    }

	/**
	 * Navigates from work plan back to production system against the link direction, with the same
	 * flag reshaping.
	 */
	public static NavigationSet navigateFromWorkPlanToSystem(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromWorkPlanToSystem: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        return navigateImplementLinkWithFilterVal("productionSystem", Direction.TargetToSource, Arrays.asList("DELLmiProductionSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false);
    }

	/**
	 * Navigates from process to work plan against the link direction, collecting only work-plan
	 * system instances.
	 */
	public static NavigationSet navigateFromProcessToWorkPlan(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromProcessToWorkPlan: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        // Slot 1 stays false here, whereas the MBOM-to-work-plan variant copies refVa[0] into it.
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        return navigateImplementLinkWithFilterVal("workplan", Direction.TargetToSource, Arrays.asList("DELLmiWorkPlanSystemInstance"), ctx, navigationSet, refVa, false);
    }
	
	/**
	 * Navigates from work plan to process along the link direction; like
	 * navigateFromSystemToProcess, it copies refVa[0] into slot 1.
	 */
	public static NavigationSet navigateFromWorkPlanToProcess(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromWorkPlanToProcess: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        boolean applyFromProcessToSystemOrProcess = false;
	    //the call was from smartCompletion : navigateFromSystemToProcess :
        if(refVa[0])
        	applyFromProcessToSystemOrProcess = true;
        // Example: {true,true} becomes {true,true,false,true}.
        refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
        
        return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, false);
    }
	
	/**
	 * Delegates to the resource engine, navigating against the link direction toward the resource
	 * modeler; the mode must hold four flags, which the engine checks.
	 */
	public static NavigationSet navigateFromSystemToResource(CompletionContext iContext, NavigationSet iNavigationSet, boolean[] iNavMode) throws Exception
	{
		return smartCompletionSystemResource("resource", Direction.TargetToSource, Arrays.asList("VPMInstance"), iContext, iNavigationSet, iNavMode);
	}
	
	/**
	 * Same engine along the link direction toward production-system instances; leafOnly is false.
	 */
	public static NavigationSet navigateFromResourceToSystem(CompletionContext iContext, NavigationSet iNavigationSet, boolean[] iNavMode) throws Exception
	{
		return smartCompletionSystemResource("productionSystem", Direction.SourceToTarget, Arrays.asList("DELLmiProductionSystemInstance"), iContext, iNavigationSet, iNavMode);
	}
	
	/**
	 * Same engine toward work-plan system instances along the link direction.
	 */
	public static NavigationSet navigateFromResourceToWorkPlan(CompletionContext iContext, NavigationSet iNavigationSet, boolean[] iNavMode) throws Exception
	{
		return smartCompletionSystemResource("workplan", Direction.SourceToTarget, Arrays.asList("DELLmiWorkPlanSystemInstance"), iContext, iNavigationSet, iNavMode);
	}
	
	/**
	 * Follows product flow from successors to predecessors within the input's own modeler. Unlike
	 * the implement-link engine, it refuses to run without a configured root.
	 */
	public static NavigationSet retrievePredecessor(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
	{
		// Source and target modeler are the same here, so the result and the filters both use the
		// input set's modeler name.
		String modelerName = navigationSet.getModelerName();
      
        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(navigationSet.getModelerName(), new ArrayList<Occurrence>());
        
        DummyLogger logger = new DummyLogger(ctx);

        // Empty input returns the empty result before any root check, so an unconfigured root only
        // fails on non-empty input.
        if(navigationSet.getOccurrences().isEmpty()) {
        	logger.debug(1,"retrievePredecessor: Input NavigationSet is empty so we do nothing");
        	return result;
        }
        
        Set<String> roots = ctx.getFilters(modelerName).getRoots();
        Iterator<String> roots_i = roots.iterator();
        String rootPid = "";
       
        if(roots_i.hasNext())
            rootPid = roots_i.next();
        
        // No scoping fallback: a missing root is an error here, not an empty result.
        if(rootPid.isEmpty())
            throw new Exception("retrievePredecessor: Root not found in PPRNav");
        
        Context m1Context=ctx.getM1Context();
        QueryFactory qFactory = new M1QueryFactory(m1Context);
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
               
        // A null direction is passed for the vault pattern because the navigation stays inside one
        // modeler.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), modelerName, modelerName, null));
        
    	DebugTimer navigateOverTimer=new DebugTimer(m1Context, 1,"retrievePredecessor navigateOver", true);
        // The direction is fixed to SuccessorToPredecessor; the navigator returns reference and
        // instance PathSets in positions 0 and 1.
        ProductFlowNavigator pAllPredProductFlowNavigator=new ProductFlowNavigator(qFactory,m1Context,Direction.SuccessorToPredecessor);
        List<PathSet> result_navigate = pAllPredProductFlowNavigator.NavigateOver(navigationSet.getOccurrences());
        navigateOverTimer.complete();
        
        PathSet implements_ref = result_navigate.get(0); 
        PathSet implements_occ = result_navigate.get(1);

        // Nothing was reached, so the empty result is returned without building or validating.
        if (implements_ref.isEmpty() && implements_occ.isEmpty()) return result;

        // Neighbour types are fixed to production-system and operation instances whatever the
        // input modeler is.
        List<String> typeToSearch = Arrays.asList("DELLmiProductionSystemInstance", "DELLmiOperationInstance");
        
        // Create an Occurrence with single Ref (Path) on one intermediate level
        List<Occurrence> occurrences = buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false);
        	
        // Here reference-path occurrences come first and instance-path occurrences are appended,
        // the reverse of the implement-link engine's order.
        occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_occ, typeToSearch, true));
        
        // Config Validation
        occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);
        // Validation uses the configuration stored for the root in this modeler's filters; with
        // none set, the list passes unchanged.
        result.addOccurrences(occurrences);
              
        return result;
    }
	
	/**
	 * Collects MBOM predecessors in the process modeler up to the given depth in several steps:
	 * expand the input, gather items with no successors per level, follow predecessors, then
	 * expand again from each predecessor level. Results from every step accumulate in one
	 * NavigationSet.
	 */
	public static NavigationSet getMBOMPredecessors(CompletionContext ctx, NavigationSet navigationSet, int depth) throws Exception 
    {
        // The modeler is fixed to process whatever the input set's modeler is.
        String modelerName = "process";

        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());

        DummyLogger logger = new DummyLogger(ctx);

        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "getMBOMPredecessors: Input NavigationSet is empty so we do nothing");
            return result;
        }

        Iterator<String> roots_i = ctx.getFilters(modelerName).getRoots().iterator();
        String rootPid = "";

        if (roots_i.hasNext())
            rootPid = roots_i.next();

        // As in retrievePredecessor, a configured root is required for non-empty input.
        if (rootPid.isEmpty())
            throw new Exception("getMBOMPredecessors: Root not found in PPRNav");

        Context m1Context = ctx.getM1Context();
        QueryFactory qFactory = new M1QueryFactory(m1Context);
        // typeToSearch: type of neighbors to retrieve
        List<String> typeToSearch = Arrays.asList("DELFmiFunctionInstance");
        // Object-data map from the context, shared by every ContextSearch built below.
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
        

        // 1) recupérer dans occurrences n'ont pas de successeurs 
        DataRequirementNavigator dReqNavigator = new DataRequirementNavigator(qFactory, m1Context);

        // 2) pour chaque operation n'ayant pas de successeur, remonter chaque predecesseur jusqu'à l'expand depth définit
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), modelerName, modelerName, null));

        // First expansion runs to the full depth from the input; with depth 0 its result is merged
        // into the output as is.
        NavigationSet tmpResult = ExpandPrimitives.expandProcess(ctx, navigationSet, depth);
        // For a non-zero depth the expansion is split by level below the input, and each level is
        // handed to the data-requirement navigator.
        if( depth != 0) {
        	// Keys run 1, 2, ... counting levels below the deepest input instance on each path;
        	// see buildSubOccurrencesFromExpandResult.
        	Map<Integer, Set<Occurrence>> tmpResultBySubOcc = buildSubOccurrencesFromExpandResult(navigationSet, tmpResult);
            // Accumulator for reference paths from all levels, built into occurrences once after
            // the loop.
            PathSet implements_ref = new PathSet(new ArrayList<>()); 
            
            // Map entries come from a HashMap, so levels are not guaranteed to be visited in
            // ascending order.
            for (java.util.Map.Entry<Integer, Set<Occurrence>> entry : tmpResultBySubOcc.entrySet()) {
            	Set<Occurrence> occurrencesPerLevel = new HashSet<Occurrence>();
            	
            	int level = entry.getKey();	
            	// The remaining depth passed for each level is depth minus level. Example: depth 3
            	// at level 1 leaves 2. The navigator also fills occurrencesPerLevel, which is
            	// added to the result directly.
            	implements_ref.merge(dReqNavigator.getItemsWithNoSuccessorsAndTheirPredecessors(tmpResultBySubOcc, level, depth - level, occurrencesPerLevel));
            	
        		result.addOccurrences(occurrencesPerLevel);
    			
        		// Iteration stops at the level equal to the requested depth; entries visited after
        		// it are not processed.
        		if (depth == level)
        			break;
            }

            // Occurrences are built from the merged reference paths as instance paths (isOcc=true)
            // and validated once, rather than per level.
            if (!implements_ref.isEmpty()) {
            	List<Occurrence> occurrences = buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, true);
    
                // Config Validation
                occurrences = validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);
                result.addOccurrences(occurrences);
            }
        } else
        	result = result.merge(tmpResult);
        
    	// 3) for each predecessor, calculate its No Successor Predecessor (NSP)
        Map<Integer, Set<String>> mapPredecessorToPathFromOcc = new HashMap<>();
        // Filled per level by the predecessor navigation below, then turned into truncated
        // occurrences for step 4.
        Map<Integer, List<Occurrence>> mapOfDepthToOcc = new HashMap<>();

        // mapPredecessorToPathFromOcc is filled by this call as a side effect: for each level, the
        // pids whose occurrences are cut below.
        PathSet noSuccessorPredecessor_ref = dReqNavigator.NavigateOver(navigationSet.getOccurrences(), Direction.SuccessorToPredecessor, depth, mapPredecessorToPathFromOcc);
        
        // Steps 3 and 4 have work only when the predecessor navigation returned reference paths;
        // otherwise mapOfDepthToOcc stays empty and step 4 does nothing.
        if (!noSuccessorPredecessor_ref.isEmpty()) {
        	List<Occurrence> occurrences = buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, noSuccessorPredecessor_ref, typeToSearch, true);
    	
        	// Config Validation
            occurrences = validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);
            result.addOccurrences(occurrences);
            
            // For each level, every validated occurrence that contains one of that level's pids is
            // cut just after the element following the pid.
            for (java.util.Map.Entry<Integer, Set<String>> entry : mapPredecessorToPathFromOcc.entrySet()) {
            	int level = entry.getKey();	
            	List<Occurrence> resultingOccurrence = new ArrayList<Occurrence>();
        		
                for (Occurrence occurrence : occurrences) {
                	List<String> elementPids = occurrence.getElementPids();
                	
                	for (String pid : entry.getValue()) {
                		if (elementPids.contains(pid)) {
                			// indexOf finds the first occurrence of pid, and +2 keeps the pid and
                			// the next element. Example: [R0,I1,R1,I2,R2] with pid I1 at index 1
                			// gives subList(0,3) = [R0,I1,R1].
                			resultingOccurrence.add(OccurrenceFactory.buildOccurrence(elementPids.subList(0, elementPids.indexOf(pid) + 2)));
                		}
                	}
                }
                
                // An occurrence matching several pids of a level contributes one truncated copy
                // per pid.
                mapOfDepthToOcc.put(level, resultingOccurrence);
            }
        }
       
        // 4) for each depth, do expand from depth and calculate their NSP
        PathSet nspExpand_ref = new PathSet(new ArrayList<>());
        
        // Each predecessor level is expanded by the depth still left to it.
        for (java.util.Map.Entry<Integer, List<Occurrence>> entry : mapOfDepthToOcc.entrySet()) {
        	int level = entry.getKey();	
            NavigationSet tmpNavigationIn = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, entry.getValue());

            // Example: depth 4 and level 1 give diffDepth 3. A level equal to depth gives 0 and
            // stops the loop.
            int diffDepth = depth - level;
            if (diffDepth == 0) {
            	break;
            }
        		
        	// A negative remainder is clamped to 0 for the expansion, but the grouping branch
        	// below still runs because diffDepth is non-zero.
        	tmpResult = ExpandPrimitives.expandProcess(ctx, tmpNavigationIn, diffDepth < 0 ? 0 : diffDepth);
        	
        	if (diffDepth != 0) {
	        	Map<Integer, Set<Occurrence>> tmpResultBySubOcc = buildSubOccurrencesFromExpandResult(tmpNavigationIn, tmpResult);
	        	
	            for (java.util.Map.Entry<Integer, Set<Occurrence>> occEntry : tmpResultBySubOcc.entrySet()) {
	            	Set<Occurrence> occurrencesPerLevel = new HashSet<Occurrence>();
	            	
	            	int nestedLevel = occEntry.getKey();	
	            	// The same per-level collection as step 2, bounded by diffDepth instead of
	            	// depth.
	            	nspExpand_ref.merge(dReqNavigator.getItemsWithNoSuccessorsAndTheirPredecessors(tmpResultBySubOcc, nestedLevel, diffDepth - nestedLevel, occurrencesPerLevel));
	            	
	        		result.addOccurrences(occurrencesPerLevel);
        			
	        		if (diffDepth == nestedLevel)
	        			break;
	            }
        	} else
        		result = result.merge(tmpResult);
        }
        
        // 5) Build and validate the occurrences from NSP previously calculated
        if (!nspExpand_ref.isEmpty()) {
        	// Reference paths gathered across all predecessor levels are built and validated once,
        	// at the end.
        	List<Occurrence> occurrences = buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, nspExpand_ref, typeToSearch, true);
        	
            // Config Validation
            occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);
            result.addOccurrences(occurrences);
        } 
        return result;
    }

	/**
	 * Finds fasteners linked to the input parts, in both directions, and returns the input
	 * occurrences plus the fastener occurrences reached.
	 */
	public static NavigationSet fastenersAnalysisBothSides(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
    {
		DummyLogger logger = new DummyLogger(ctx);

        // The result starts as a clone of the input, so the output always contains the input
        // occurrences and found fasteners are added to them.
        NavigationSet result = navigationSet.clone();

        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "fastenersAnalysisBothSides: Input NavigationSet is empty so we do nothing");
            return result;
        }
        
        // Turns fastener expansion off for the decoration step, the reverse of
        // navigateFromProcessToProduct.
        ProductDecoration.setFastenerToBeExpandInDecoStep(false);

        // Roots come from the input set's own modeler filters, not from a fixed target modeler.
        Iterator<String> roots_i = ctx.getFilters(navigationSet.getModelerName()).getRoots().iterator();
        String rootPid = "";
        if (roots_i.hasNext())
            rootPid = roots_i.next();
        
        if (rootPid.isEmpty())
            throw new Exception("fastenersAnalysisBothSides: Root not found in PPRNav");
        
        Context m1Context = ctx.getM1Context();
        QueryFactory qFactory = new M1QueryFactory(m1Context);
        // The vault pattern is fixed to product-to-product whatever the input modeler is.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), "product", "product", null));
        
        // Configuration string stored for the root, handed to the fastener navigator.
        String context = ctx.getFilters(navigationSet.getModelerName()).getFilter(rootPid, "configuration");
        
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, "Fastener navigation", true);
        
        FastenerNavigator fn = new FastenerNavigator(ctx, qFactory);
				
        // navigateOver is the both-sides search; the parts-to-fasteners variant below calls
        // navigateToFasteners instead.
        PathSet fasteners = fn.navigateOver(navigationSet.getOccurrences(), rootPid, context);
        
        navigationTimer.complete();
        
        if (!fasteners.isEmpty()) {
            
            // searchOnKnownOccurrences builds fastener occurrences relative to the input
            // occurrences, as instance paths in the product modeler, typed VPMInstance.
            List<Occurrence> occurrences=new ContextSearch(qFactory, ctx.getObjectDataMapFromMajorId(), fasteners, rootPid, Arrays.asList("VPMInstance"), true, "product").searchOnKnownOccurrences(navigationSet.getOccurrences());

            result.addOccurrences(occurrences);
        }
        
        return result;
    }
	
	/**
	 * Same flow as fastenersAnalysisBothSides, but searches only from parts toward their
	 * fasteners.
	 */
	public static NavigationSet fastenersAnalysisPartsToFasteners(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
    {
		DummyLogger logger = new DummyLogger(ctx);

        // Cloned input again, so the input occurrences are always part of the output.
        NavigationSet result = navigationSet.clone();

        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "fastenersAnalysisPartsToFasteners: Input NavigationSet is empty so we do nothing");
            return result;
        }
        
        // Fastener expansion is turned off for the decoration step here as well.
        ProductDecoration.setFastenerToBeExpandInDecoStep(false);

        Iterator<String> roots_i = ctx.getFilters(navigationSet.getModelerName()).getRoots().iterator();
        String rootPid = "";
        if (roots_i.hasNext())
            rootPid = roots_i.next();
        
        if (rootPid.isEmpty())
            throw new Exception("fastenersAnalysisPartsToFasteners: Root not found");
        
        Context m1Context = ctx.getM1Context();
        QueryFactory qFactory = new M1QueryFactory(m1Context);
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), "product", "product", null));

        String context = ctx.getFilters(navigationSet.getModelerName()).getFilter(rootPid, "configuration");
        
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, "Fastener navigation", true);
        
        FastenerNavigator fn = new FastenerNavigator(ctx, qFactory);
		
        // The one line that differs from the both-sides variant: a one-directional fastener
        // search.
        PathSet fasteners = fn.navigateToFasteners(navigationSet.getOccurrences(), rootPid, context);
        
        navigationTimer.complete();

        if (!fasteners.isEmpty()) {
            List<Occurrence> occurrences = new ContextSearch(qFactory, ctx.getObjectDataMapFromMajorId(), fasteners, rootPid, Arrays.asList("VPMInstance"), true, "product").searchOnKnownOccurrences(navigationSet.getOccurrences());

            result.addOccurrences(occurrences);
        } 
        return result;
    }
	
	/**
	 * Returns the products materialized from the input process occurrences as flat single-pid
	 * occurrences, with no root scoping and no config validation.
	 */
	public static NavigationSet GetPRDMaterializationFromPRCS(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
    {
        // The result is always tagged product whatever the input modeler is.
        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product", new ArrayList<Occurrence>());
        DummyLogger logger = new DummyLogger(ctx);

        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "GetPRDMaterializationFromPRCS: Input NavigationSet is empty so we do nothing");
            return result;
        }

        Context m1Context = ctx.getM1Context();
        QueryFactory qFactory = new M1QueryFactory(m1Context);
        // The vault pattern is taken for process to product along the link direction.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), "process", "product", Direction.SourceToTarget));

        DebugTimer navigationTimer = new DebugTimer(ctx, 1, "Direct" + " Materialization navigation", true);
        MaterializationNavigator materializationNavigator = new MaterializationNavigator(qFactory, m1Context, Direction.SourceToTarget);
        // The navigator returns a set of pids, so each materialized product appears once.
        Set<String> materialization = materializationNavigator.navigateOver(navigationSet.getOccurrences());

        navigationTimer.complete();

        List<Occurrence> occurrenceslst = new ArrayList<>();
        // Each pid becomes a one-element occurrence, without any path from a root.
        for(String id : materialization) {
        	
        	List<String> pidsLst = new ArrayList<>();
        	pidsLst.add(id);
        	occurrenceslst.add(OccurrenceFactory.buildOccurrence(pidsLst));
        	
        }
        // setOccurrences fills the result built above with the collected occurrences.
        result.setOccurrences(occurrenceslst);
        return result;
    }
	
	/**
	 * Finds candidate resources for system occurrences. With a root configured for resource, it
	 * builds full occurrences and validates them. Without one, it returns only flat reference
	 * occurrences, and only for some flag combinations.
	 */
	public static NavigationSet GetCandidateRSCFromSYST(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	    // Three flags are read below as apply, with-context and where-context, in that order.
	    if (refVa.length != 3)
	        throw new Exception("GetCandidateRSCFromSYST: 'navMode' must have 3 values (iRef_Ref, iRef_Occ, iCap_Ctx)");
	    
		// Results, filters and validation all use the resource modeler.
		String modelerName = "resource";
      
        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        
        DummyLogger logger = new DummyLogger(ctx);
        List<Occurrence> occurrences = new ArrayList<Occurrence>();

        // Return empty result if input set is empty
        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "GetCandidateRSCFromSYST: Input NavigationSet is empty so we do nothing");
            return result;
        }
        
        // No root scoping happens in this primitive; the root is only read from the existing
        // filters.
        QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());                
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
        Context m1Context=ctx.getM1Context();
                
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), modelerName, Direction.SourceToTarget));
        
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, "Direct" + " Candidate Resource", true);
        
        //Navigation
        CandidateResourceNavigator candidateResourceNavigator = new CandidateResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, refVa);
 
        // Navigation runs before the root check, so an exception for a missing root comes after
        // the queries.
        List<PathSet> result_navigate = candidateResourceNavigator.navigateOver(navigationSet.getOccurrences());
    	
        navigationTimer.complete();

        // Position 0 holds reference paths and position 1 instance paths; the no-root branch reads
        // only position 0.
        PathSet implements_ref = result_navigate.get(0); 
        PathSet implements_occ = result_navigate.get(1);
        
        // First root of the resource filters; an empty string sends execution to the flat-output
        // branch.
        Iterator<String> roots_i = ctx.getFilters(modelerName).getRoots().iterator();
        String rootPid = "";
       
        if(roots_i.hasNext())
            rootPid = roots_i.next();
        
        // Only do this on filtered resource
        if(!rootPid.isEmpty()) {
        
            // Both PathSets empty with a root set returns the empty result and skips validation.
            if (implements_ref.isEmpty() && implements_occ.isEmpty()) return result;
            
            //typeToSearch: List to do a neighbors to retrieve
            List<String> typeToSearch = Arrays.asList("VPMInstance");
            
            // Create an Occurrence with single Ref (Path) on one intermediate level. The target is a other product 
            occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false));
            
            // Reference-path occurrences come first, then instance-path ones.
            occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_occ, typeToSearch, true));
            
            //Config Validation
            occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);       
            
            result.addOccurrences(occurrences);
        } else {
            
            // Without a root, output is allowed only when the with-context flag is false and
            // either the apply or the where-context flag is true.
            boolean applyFromProcessToSystemOrProcess = refVa[0];
            boolean withContext = refVa[1];
            boolean whereContext = refVa[2];
            
            // Examples: {true,false,false} and {false,false,true} give flat output;
            // {false,false,false} and {true,true,false} throw.
            if((!applyFromProcessToSystemOrProcess && !whereContext) || withContext)
                throw new Exception("GetCandidateRSCFromSYST: Cannot get Ref/Occ pattern without a defined root in PPRNav");
            
            //Single path output, one path for each reference
            result.addOccurrences(ContextSearch.buildSingleRefOccurrences(implements_ref));
            
        }
        
        return result;
    }
	
	/**
	 * Reaches products through the MBOM assignment filter. When no product root is configured, it
	 * derives one by scoping implement links from the input root.
	 */
	public static NavigationSet getProductThroughMBOMAssignmentFilter(CompletionContext ctx, NavigationSet navigationSet, boolean navigateTowardMBOMEndItem, boolean leafOnly) throws Exception 
    {
	    // The target modeler is fixed to product, for results, filters and ContextSearch.
	    String modelerName = "product";

        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());

        DummyLogger logger = new DummyLogger(ctx);

        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "getProductThroughMBOMAssignmentFilter: Input NavigationSet is empty so we do nothing");
            return result;
        }

        Set<String> roots = ctx.getFilters(modelerName).getRoots();
        Iterator<String> roots_i = roots.iterator();
        QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
        Context m1Context = ctx.getM1Context();

        // The vault pattern is taken from the input modeler to product along the link direction.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), modelerName, Direction.SourceToTarget));

        String rootPid = "";
        // Check root (any root coming in PRC Navigation context)
        if (roots_i.hasNext())
            rootPid = roots_i.next();

        // Scoping here has no second-level retry, unlike the implement-link engine: no target root
        // at the first level gives the empty result.
        if (rootPid.isEmpty()) {

            // Check input root
            Iterator<String> physicalIds_i = navigationSet.getRootPhysicalIds().iterator();
            if (physicalIds_i.hasNext()) {

                // Only the first scoping flag is set, and the reference PathSet at position 0
                // supplies the candidates.
                boolean[] direct = new boolean[] { true, false, false, false };
                // The scoping navigator is always built with fastener collection on, unlike the
                // engine's scoping, which passes the caller's flag.
                ImplementLinkNavigator implementLinkNavigator = new ImplementLinkNavigator(qFactory, m1Context, Direction.SourceToTarget, direct, false, false, true);

                List<PathSet> result_navigate = implementLinkNavigator.navigateOver(ExpandPrimitives.keepRoot(navigationSet).getOccurrences());

                // Untyped single-reference occurrences: any referenced object can become the root.
                List<Occurrence> occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));

                // None gives the empty result, several throw, and exactly one becomes the root.
                if (occurrences2 == null || occurrences2.isEmpty()) {
                    // No target root found by scoping
                    logger.debug(1, "getProductThroughMBOMAssignmentFilter: There is no target root scoped to the input root so we do nothing");
                    return result;
                } else if (occurrences2.size() != 1) {
                    // Multiple target roots found by scoping
                    throw new Exception("getProductThroughMBOMAssignmentFilter: There is multiple target root scoped to the input root");
                } else {
                    // OK. Exactly one target root found by scoping
                    Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();
                    if (targetRoots_i.hasNext()) {
                        rootPid = targetRoots_i.next();
                        // Registers the derived root with an empty configuration, so the
                        // validation below is skipped for it.
                        ctx.setFilter(modelerName, rootPid, "configuration", "");
                    } else
                        return result;
                }

            } else {
                // Input root not found
                logger.debug(1, "getProductThroughMBOMAssignmentFilter: Input root not found so we do nothing");
                return result;
            }
        }

      // leafOnly is passed straight to this navigator; navigateTowardMBOMEndItem picks the walking
      // direction in navigateOver.
      MBOMAssignmentFilterNavigator mbomAssignmentFilterNavigator = new MBOMAssignmentFilterNavigator(qFactory, m1Context, Direction.SourceToTarget, leafOnly);
      // This navigator yields a single PathSet, which is treated as instance paths.
      PathSet products = mbomAssignmentFilterNavigator.navigateOver(navigationSet.getOccurrences(), navigateTowardMBOMEndItem);
      
        //Build final list of occurrences from the PathSet
        List<Occurrence> occurrences = new ArrayList<Occurrence>();
    	if (!products.isEmpty()) {
    		// Built with isOcc=true and VPMInstance neighbours; there is no reference-path part
    		// here.
    		occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, products, Arrays.asList("VPMInstance"), true));
    		
            //Config Validation
            occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);        
            
            result.addOccurrences(occurrences);
       }
        
        return result;
    }
	
	 /**
	  * Overload that keeps leafOnly false.
	  */
	 public static NavigationSet getProductThroughMBOMAssignmentFilter(CompletionContext ctx, NavigationSet navigationSet, boolean navigateTowardMBOMEndItem) throws Exception {
		 return getProductThroughMBOMAssignmentFilter(ctx, navigationSet, navigateTowardMBOMEndItem, false);
	 }
	
	/**
	 * Resource-side engine: the same root scoping and navigation as the implement-link engine, but
	 * lenient. When none of the with, where or who flags is set, a missing or ambiguous target
	 * root is tolerated, and the method falls back to flat reference occurrences.
	 */
	private static NavigationSet smartCompletionSystemResource(String iModeName, Direction iDirection, List<String> iTypeToSearch, CompletionContext iContext, NavigationSet iNavigationSet, boolean[] iNavMode, boolean leafOnly) throws Exception
	{
		// Exactly four flags; index 0 is not read here but goes to the navigator inside the full
		// array.
		if (iNavMode.length != 4)
			throw new Exception("SmartCompletionSystemResource: 'navMode' must have 4 values (Scope, with, where, who)");
		// The check above runs before the logger is created, so a wrong length throws even for
		// empty input.
		DummyLogger logger = new DummyLogger(iContext);
      
		NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(iModeName, new ArrayList<Occurrence>());
		// Return empty result if input set is empty
		if(iNavigationSet.getOccurrences().isEmpty())
		{
			logger.debug(1,"SmartCompletionSystemResource: Input NavigationSet is empty so we do nothing");
			return result;
		}

		// The three context flags decide whether failing to find a target root ends the call
		// (empty result or exception) or falls back to flat output.
		boolean withContext = iNavMode [1];
		boolean whereContext = iNavMode [2];
		boolean whoContext = iNavMode[3];   
      
		Map<String, ObjectData> objectDataMap = iContext.getObjectDataMapFromMajorId();
		Context m1Context = iContext.getM1Context();
		QueryFactory qFactory = new M1QueryFactory(m1Context);
		// The vault pattern uses the input modeler, the target modeler iModeName and the
		// navigation direction.
		qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(iContext.getM1Context(), iNavigationSet.getModelerName(), iModeName, iDirection));
      
		String firstLevelLabel=(iDirection==Direction.SourceToTarget) ? "Direct" : "Indirect";
		Set<String> roots = iContext.getFilters(iModeName).getRoots();
		Iterator<String> roots_i = roots.iterator();
		String rootPid = "";
       
		if(roots_i.hasNext())
			rootPid = roots_i.next();        
		
		// No root configured: scope from the input root with a resource implement-link navigator
		// that follows the caller's direction.
		if(rootPid.isEmpty())
		{
			// Check input root
			Iterator<String> physicalIds_i = iNavigationSet.getRootPhysicalIds().iterator();
			if (physicalIds_i.hasNext())
			{
				// Only the first flag is set for scoping; the reference PathSet at position 0
				// supplies the candidates.
				boolean[] direct = new boolean[] { true, false, false, false };
				// The scoping navigator always has leafOnly false, whatever the caller asked for
				// the main navigation.
				ResourceImplementLinkNavigator pImplementLinkNavigatorR = new ResourceImplementLinkNavigator(qFactory, m1Context, iDirection, direct, false);
				List<PathSet> result_navigate_R = pImplementLinkNavigatorR.navigateOver(ExpandPrimitives.keepRoot(iNavigationSet).getOccurrences());
				// Untyped single-reference occurrences, one per reference reached from the root.
				List<Occurrence> occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate_R.get(0));
				// No candidate root: with any context flag set, the call ends with the empty
				// result; otherwise rootPid stays empty and flat output follows.
				if(occurrences2 == null || occurrences2.isEmpty())
				{
					// No target root found by scoping
					if(withContext || whereContext || whoContext)
					{
						logger.debug(1,"SmartCompletionSystemResource: Did not find a target root so we do nothing");
						return result;
					}
				}
				else if (occurrences2.size() == 1)
				{
					// OK. Exactly one target root found by scoping
					Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();	     			      	     
					// One candidate whose pid list is empty is treated like no candidate.
					if (targetRoots_i.hasNext())
					{
						rootPid = targetRoots_i.next();                
						// Registered with an empty configuration, so validateOccurrences later
						// skips validation for this root.
						iContext.setFilter(iModeName, rootPid, "configuration", "");
					}
					else
					{
						// The same context-flag rule as the no-candidate branch.
						if(withContext || whereContext || whoContext)
						{
							logger.debug(1,"SmartCompletionSystemResource: Did not find a target root so we do nothing");
							return result;
						}
					}           
				}
				else 
				{
					// 	Multiple target roots found by scoping
					if(withContext || whereContext || whoContext)         
						throw new Exception("SmartCompletionSystemResource: There is multiple target root scoped to the input root, so we cannot retrieve implement links");
				}
			}
			else
			{
				// Input root not found
				logger.debug(1,"SmartCompletionSystemResource: Input root not found so we do nothing");
				return result;
			}
		}
		// DebugTimer runs from here until complete(), covering only the main navigation.
		DebugTimer navigationTimer=new DebugTimer(iContext, 1, firstLevelLabel + " SmartCompletionSystemResource", true);
		//Create Navigator and call navigateOver
		ResourceImplementLinkNavigator resourceImplementLinkNavigator = new ResourceImplementLinkNavigator(qFactory, m1Context, iDirection, iNavMode, leafOnly);
		// The navigator returns reference paths at position 0 and instance paths at position 1.
		List<PathSet> result_navigate = resourceImplementLinkNavigator.navigateOver(iNavigationSet.getOccurrences());
		navigationTimer.complete();
		PathSet implements_ref = result_navigate.get(0); 
		PathSet implements_occ = result_navigate.get(1);
      
		//occurrences: output of smartCompletion
		List<Occurrence> occurrences = new ArrayList<Occurrence>();
    	// Still no root: only flat one-element occurrences from reference paths are returned,
    	// instance paths are ignored, and nothing is validated.
    	if(rootPid.isEmpty())
    	{
    		//Output: List of 1-level occurrences Direct references
    		if ( !implements_ref.isEmpty())
    			result.addOccurrences(ContextSearch.buildSingleRefOccurrences(implements_ref));
    	}
    	else if (!implements_ref.isEmpty() || !implements_occ.isEmpty()) 
    	{
    		// With a root, reference-path occurrences come first, then instance-path occurrences,
    		// and the combined list is validated.
    		occurrences.addAll(buildOccurrencesFromPathSet(iContext, iModeName, rootPid, qFactory, objectDataMap,  implements_ref, iTypeToSearch, false));
    		occurrences.addAll(buildOccurrencesFromPathSet(iContext, iModeName, rootPid, qFactory, objectDataMap, implements_occ, iTypeToSearch, true));
    		//Config Validation
    		occurrences=validateOccurrences(iContext, qFactory, occurrences, iModeName, rootPid);          
    		result.addOccurrences(occurrences);
    	}
      
    	return result;
	}
	
	/**
	 * Overload with leafOnly false.
	 */
	private static NavigationSet smartCompletionSystemResource(String modeName, Direction direction, List<String> typeToSearch, CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception
	{
		return smartCompletionSystemResource(modeName, direction, typeToSearch, ctx, navigationSet, refVa, false);
	}
	
	// Removes object data whose physical id no longer appears in the validated occurrences
	private static void updateObjectDataMapFromMajIdAfterValidation(CompletionContext ctx, List<Occurrence> occurrences) throws Exception
	{
		
		// Pruning keeps only object data whose physical id appears in the validated occurrences;
		// called only after a real validation.
		Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
		Set<String> occurrencePids = new HashSet<String>(); 
	    // Takes elements at even positions only (0, 2, 4, ...), which hold references in the
	    // alternating layout. Example: [R0,I1,R1,I2,R2] contributes R0, R1 and R2.
	    for(Occurrence occu: occurrences){	        
	    	for(int i=0; i < occu.getElementPids().size(); i=i+2 )
		          occurrencePids.add(occu.getElementPids().get(i));
	    }
      
	    // Remove staled Object Data from ObjectDataMapFromMajorId
	    List<String> objectDataToRemove = new ArrayList<>();
	    // Keys are collected first and removed in a second loop, because removing from a
	    // HashMap-style map while iterating its entrySet would throw
	    // ConcurrentModificationException.
	    for(Map.Entry<String, ObjectData> entry : objectDataMap.entrySet()) {
	    	// Matching uses each entry's physical id, not its map key. An empty occurrence list
	    	// removes every entry.
	    	if(!occurrencePids.contains(entry.getValue().getPhysicalId()))
	    		objectDataToRemove.add(entry.getKey());
        }
	    
	    for(String id : objectDataToRemove)
	    	objectDataMap.remove(id);
	}
	
	/**
	 * Groups the prefixes of each expanded occurrence by how many levels they lie below the
	 * deepest input instance on that path. Level 1 is the first reference below that instance,
	 * level 2 the next, and so on.
	 */
	private static Map<Integer, Set<Occurrence>> buildSubOccurrencesFromExpandResult(NavigationSet navigationIn, NavigationSet navigationOut) {
		// Holds the last instance of each input occurrence, the element just before its final
		// reference.
		Set<String> inputItems = new HashSet<>();
		
		for(Occurrence occ : navigationIn.getOccurrences()) {
			// Single-element input occurrences have no instance and add nothing.
			if (occ.getElementPids().size() > 1)
				inputItems.add(occ.getElementPids().get(occ.getElementPids().size() - 2));
		}
		
		Map<Integer, Set<Occurrence>> allSubOccurrences = new HashMap<>();
		
		for(Occurrence occ : navigationOut.getOccurrences()) {
			// Stays -1 when no input instance lies on the path, in which case levels start at
			// index 2.
			int prevItemIndexOfInput = -1;
			List<String> elementsPid = occ.getElementPids();
			
			// Scans instance positions from the deepest down, stopping at index 1; index 0, the
			// root reference, is never tested.
			for (int i = elementsPid.size()-2; i > 0 ; i = i - 2){
	          	if (inputItems.contains(elementsPid.get(i))) {
	          		prevItemIndexOfInput = i;
	          		break;
	          	}
			}
		  
			// Example: input [R0,I1,R1] and output [R0,I1,R1,I2,R2,I3,R3] give a match at index 1,
			// then level 1 = [R0,I1,R1,I2,R2] and level 2 = the whole path.
			int level = 1;
			// Starting 3 past the matched instance skips its reference and the next instance,
			// landing on the next reference; each step of 2 goes one level deeper.
			for(int i = prevItemIndexOfInput + 3; i < elementsPid.size(); i = i + 2, level++ ) {
				if (allSubOccurrences.containsKey(level)) {
	          		// Prefixes go into HashSets, so equal prefixes from different output paths are
	          		// stored once, as far as Occurrence equality allows.
	          		allSubOccurrences.get(level).add(OccurrenceFactory.buildOccurrence(elementsPid.subList(0, i + 1)));
	          	} else {
	          		Set<Occurrence> lstOcc = new HashSet<Occurrence>();
	          		lstOcc.add(OccurrenceFactory.buildOccurrence(elementsPid.subList(0, i + 1)));
	          		allSubOccurrences.put(level, lstOcc);
	          	}
			}
		}
	     
	     return allSubOccurrences;
    }
    
    /**
     * Build map (level of occurrence -> list of occurrences) from the navigation input
     * @param allInputsOccurrences : occurrences of the navigation input
     * @param instsOfPathOfInstance : instances path
     * @return occurrencesPerLevel
     */
    private static Map<Integer, Set<Occurrence>> getOccurrencesPerLevelFromNavigationInputInstOccOnly(
                                                                 Set<Occurrence> allInputsOccurrences,
                                                                 Set<String>    instsOfPathOfInstance){
        
        // A TreeMap keeps levels in ascending order, which filterNavigationSetPostSmartCompletion
        // relies on to handle shorter prefixes first.
        Map<Integer, Set<Occurrence>> occurrencesPerLevel  = new TreeMap<>();
    
        //For all occurrences in navigationSet
        for(Occurrence occ : allInputsOccurrences) {      
            // Each input occurrence can add several prefixes, one for each navigated instance on
            // its path.
            List<String> elementPids = occ.getElementPids();
            
            // Starting at 1 and stepping by 2 visits instance positions only.
            int start = 1; 
            // The bound excludes the final element, so the trailing reference is never tested as
            // an instance.
            int upperIndex = elementPids.size() - 1;
    
            //Add prefix of the occurrence at possible level.
            for(int i = start; i < upperIndex; i+=2) {
                String pid = elementPids.get(i);
                if(instsOfPathOfInstance.contains(pid)){
                  // The prefix ends on the reference that follows the matched instance. Example:
                  // [R0,I1,R1,I2,R2] with I2 in the set gives the whole occurrence under key 5.
                  Occurrence prefixOcc = OccurrenceFactory.buildOccurrence(elementPids.subList(0,  i + 2));
                  // The key is the prefix length (3, 5, 7, ...), not a level count, but it orders
                  // the same way.
                  if(occurrencesPerLevel.containsKey(i + 2)) {
                      occurrencesPerLevel.get(i + 2).add(prefixOcc);
                  }else {
                      Set<Occurrence> lstOcc = new HashSet<>();
                      lstOcc.add(prefixOcc);
                      occurrencesPerLevel.put(i+2, lstOcc);
                  }
                }
            }
        }       
        return occurrencesPerLevel;
    }
    
    /**
	 * Get map instance to list of occurrence which starts by the path of the instance. ie. 
	 * 	 option {I1, I2, I3}, output [i1, ow1], [i2, ow1], [i4, ow2], [I3, ow3], [I3, ow4]
     * 			[i1, [ow1]], [i2, [ow1]], [i4, [ow2]], [I3, [ow3, ow4]] 
	 * @param occurrences : output occurrences from implements link navigation
	 * @param instToPath : map of instance to path of instance, ie. for each instance in the NavigationSet, its path of instance, from root to instance  
	 * @return map instance to list of occurrence which starts by the path of the instance
	 */
    private static Map<String, Set<Occurrence>> getMapInstanceToOccurrence(List<Occurrence> occurrences, Map<String, List<String>> instToPath){
      	// duplicate occurrences
    	Set<Occurrence> tmpOccurrences = new HashSet<>();
    	// Copying into a HashSet removes duplicates and lets assigned occurrences be removed below
    	// without touching the caller's list.
    	tmpOccurrences.addAll(occurrences);
    	
        // Instances with no matching occurrence get no key, and the filter skips their prefixes.
        Map<String, Set<Occurrence>> instToOccurrences = new HashMap<>();
	        
        // Visit order follows the instToPath map, so when two instances could claim the same
        // occurrence, the one met first keeps it.
        for (Map.Entry<String, List<String>> entry : instToPath.entrySet()) {
        	String idInst = entry.getKey();
        	List<String> pathOfInstance = entry.getValue();
        	// The path's last entry is the instance itself; a matching occurrence must end on that
        	// instance plus one reference.
        	String lastInst = pathOfInstance.get(pathOfInstance.size()-1);
        	
        	// Collected first and removed after the loop, because removing from tmpOccurrences
        	// while iterating it would throw ConcurrentModificationException.
        	List<Occurrence> tmpToDeleteOcc = new ArrayList<>();
        	
        	for(Occurrence occ : tmpOccurrences) {
          		List<String> occPids = occ.getElementPids();
          		
          		//get last instance of occurrence
          		if(occPids.containsAll(pathOfInstance) && lastInst.equals(occPids.get(occPids.size() - 2))){
          			// An occurrence matches when it contains every instance of the path and its
          			// second-to-last element is the path's last instance. Example: path [I1,I3]
          			// matches [R0,I1,R1,I3,R3].
          			if(instToOccurrences.containsKey(idInst)){
              			instToOccurrences.get(idInst).add(occ);
              		}else{
              			Set<Occurrence> items = new HashSet<>();
                  		items.add(occ);
                  		instToOccurrences.put(idInst, items);
              		}
          			// Removing matched occurrences before the next instance is processed means
          			// each occurrence is assigned at most once.
          			tmpToDeleteOcc.add(occ);
          		}
        	}
        	
        	//Delete occurrence which start my the path of an instance
        	tmpOccurrences.removeAll(tmpToDeleteOcc);
        	// The list is reused for the next instance, so it is emptied after each one.
        	tmpToDeleteOcc.clear();
        }
        
        return instToOccurrences;
    }

    /**
	 * get Post Smart Completion filtered occurrences
	 * @param occurrencesPerLevel: map level to list of occurrences of inputs navigation
	 * @param instToOccurrence: map instance -> list of occurrences. The occurrence starts by the path of this instance.
	 *                          ie. [i1, [ow1]], [i2, [ow1]], [i4, [ow2]], [I3, [ow3, ow4]]
	 * @return result : post filtered list of occurrences 
	 * @throws Exception if several candidate occurrences cannot be discriminated by the originated date
	 */
	private static List<Occurrence> filterNavigationSetPostSmartCompletion(QueryFactory qFactory, Map<Integer, Set<Occurrence>> occurrencesPerLevel, Map<String, List<String>> instToPath, Map<String, Set<Occurrence>> instToOccurrence) throws Exception{		
		// Result holds at most one chosen occurrence per input prefix.
		List<Occurrence> result = new ArrayList<>();
		
		//List of pid of instances already covered by the result.
		Set<String> instIds = new HashSet<>();
		// Uncovered instances of the chosen candidate, added to the covered set once the candidate
		// is accepted. It stays empty when a candidate is taken without a tie-break.
		List<String> tmpInstIds;
		
		// Levels arrive in ascending prefix length, so instances covered by shorter prefixes count
		// as covered when deeper prefixes are weighed.
		for(Map.Entry<Integer, Set<Occurrence>> entry : occurrencesPerLevel.entrySet()) {
			Set<Occurrence> occSet = entry.getValue();
			
			//for each occurrence
			for(Occurrence occurrence : occSet) {
				// Stays null until one of the selection rules below picks a candidate; a prefix
				// left with null contributes nothing.
				Occurrence preferedOcc = null;
				List<String> occPid = occurrence.getElementPids();
				// Position of the prefix's last instance, just before its final reference.
				int mapOfInstDepth = occPid.size()-2;
				String lastInst = occPid.get(mapOfInstDepth);
				
				/**
				 * Build occurrence if last inst of input occurrence is target of smart completion (is in map)
				 **/
				if(!instToOccurrence.containsKey(lastInst))
					continue;
				
				// The path of instances from the root to the prefix's last instance, as recorded
				// during navigation.
				List<String> mapOfInst = instToPath.get(lastInst);
				// If every instance on this path is already covered by an earlier pick, the prefix
				// adds nothing and is skipped.
				if(instIds.containsAll(mapOfInst)) 
					continue;
					
				//Get number of uncovered inst
				int uncovPids = 0;
				// The base count shared by every candidate of this prefix: how many of its path
				// instances are not yet covered.
				for(String pid: mapOfInst) {
					if(!instIds.contains(pid))
						uncovPids++;
				}
				
				
				// Candidates are the output occurrences assigned to this last instance by
				// getMapInstanceToOccurrence.
				Set<Occurrence> occurrences = instToOccurrence.get(lastInst);
				// Reset per prefix, so instances from a previous pick's tie-break are not added
				// again.
				tmpInstIds = new ArrayList<>();
				
				//search prefered occurrences consider for the least uncovered possible inst.
				int minUncov = Integer.MAX_VALUE;
			
				// First pass: take a candidate of exactly the minimal length, or else record the
				// lowest uncovered count any candidate reaches.
				for(Occurrence tmpOcc: occurrences) {
					int tmpUncov = uncovPids;
					List<String> tmpOccPid = tmpOcc.getElementPids();
					
					//size of occurrence must be (map x 2 + 1): inst -> owner -> inst
					//if such an occurrence is found take it. 
					if(((tmpOccPid .size() - 1 - (mapOfInst.size() *2)) == 0)) {
						// A candidate of length 2×path+1 consists of exactly the instance path
						// with its references. Example: a two-instance path and a 5-element
						// candidate such as [R0,I1,R1,I2,R2] is taken at once.
						preferedOcc = tmpOcc;
						break;
					}
					
					// Positions before the path's own part of the candidate are walked backwards
					// in steps of 2. Example: a 7-element candidate with a two-instance path gives
					// start 1, so only index 1 is counted.
					int start = tmpOccPid.size() - 2 - (mapOfInst.size() *2);
					// The loop ends once i drops below 0; for odd-length candidates every visited
					// position is an instance slot.
					for(int i=start;  i>=0; i = i-2) {
						String pid = tmpOccPid.get(i);
						if(!instIds.contains(pid)) {
							tmpUncov++;
						}
					}
										
					// minUncov becomes the lowest total of path-uncovered plus leading-uncovered
					// instances among all candidates.
					if(tmpUncov < minUncov)
						minUncov = tmpUncov;
				}
					
				// Second pass, reached only when no exact-length candidate exists: keep the
				// candidates that reach the minimum.
				if(preferedOcc == null) {
					Map<String, Occurrence> lastUncovInstsWithOcc = new HashMap<>();
					Map<String, List<String>> occIdToUncovInst = new HashMap<>();
					List<String> lastUncovInsts = new ArrayList<>();
					
					// Each candidate's uncovered leading pids are recomputed, this time keeping
					// the pids themselves for the tie-break.
					for(Occurrence tmpOcc : occurrences) {
						int tmpUncov = uncovPids;
						List<String> tmpUncovPid = new ArrayList<>();
						List<String> tmpOccPid = tmpOcc.getElementPids();
						// Same start offset as the first pass, so both passes count identically.
						int start = tmpOccPid.size() - 2 - (mapOfInst.size() *2);
						for(int i = start; i >=0; i = i-2) {
							String pid = tmpOccPid.get(i);
							if(!instIds.contains(pid)){
								tmpUncov++;						
								tmpUncovPid.add(pid);
							}
						}
						
						// Only candidates that reach the minimum compete further.
						if(tmpUncov == minUncov) {
							// A minimal candidate with no uncovered leading instance adds nothing
							// new and is taken at once.
							if(tmpUncovPid.isEmpty()) {
								preferedOcc = tmpOcc;
								break;
							}
								
							// The list was filled from deep to shallow, so its last entry is the
							// uncovered instance nearest the root. It keys both maps and is
							// queried for its Originated date.
							String lastUncovInst = tmpUncovPid.get(tmpUncovPid.size()-1);
							lastUncovInstsWithOcc.put(lastUncovInst, tmpOcc);
							occIdToUncovInst.put(lastUncovInst, tmpUncovPid);
							lastUncovInsts.add(lastUncovInst);
						}
					}
					
					//Search occurrence with most recent walk throught (Max Uncov inst's originated
					if(preferedOcc == null) {
						// A single competitor wins outright, and its uncovered instances are
						// recorded for coverage.
						if(lastUncovInstsWithOcc.size() == 1 && occIdToUncovInst.size() == 1){
							preferedOcc = lastUncovInstsWithOcc.entrySet().iterator().next().getValue();
							tmpInstIds = occIdToUncovInst.entrySet().iterator().next().getValue();
						}else {
							// Otherwise the competitor whose key instance has the latest
							// Originated date wins; the running maximum starts at Long.MIN_VALUE
							// so any parsed date beats it.
							Long originated = Long.MIN_VALUE;
							List<String> attributes = new ArrayList<>();
							String originateName = "Originated";
							attributes.add(originateName);
							// One attribute query covers all competing key instances, read as
							// relations.
							List<QueryAttributes.Result> result1 = qFactory.QueryAttributes(attributes)
							        .fromRelations(lastUncovInsts)
							        .run();
							for(QueryAttributes.Result res : result1) {
								// Dates arrive as text and are turned into epoch milliseconds so
								// they compare numerically.
								Long tmp = parseDate(res.attributes.get(originateName));
								
								if(tmp.compareTo(originated) > 0)	
									originated = tmp;
					        }
							
							// Every competitor whose date equals the maximum is kept, to detect
							// ties.
							List<String> bestInsts = new ArrayList<>();
							for(QueryAttributes.Result res : result1) {
								Long tmp = parseDate(res.attributes.get(originateName));
								// Long.compareTo compares values here, so equal dates count as
								// ties even when held in different Long objects.
								if(tmp.compareTo(originated) == 0) {
									bestInsts.add(res.physicalid);
								}
							}
							
							// Exactly one latest date selects that competitor; a tie on the latest
							// date throws and aborts the whole navigation.
							if(bestInsts.size() == 1) {
								preferedOcc = lastUncovInstsWithOcc.get(bestInsts.get(0));
								tmpInstIds = occIdToUncovInst.get(bestInsts.get(0));
							}
							else
								throw new Exception("Found a path of instance that insert more than one occurrence with the same number of instance and we did not manage to discriminate one from the other(s) based on the originated value of the last instance of the prefix");
						}
					}
					
				}
				
				
				// Accepting a pick marks its path instances and any tie-break instances as
				// covered, which can make later prefixes skip at the containsAll check.
				if(preferedOcc != null) {
					//add preferedOcc pid to instIds
					result.add(preferedOcc);
					// Coverage grows only here, so instIds holds exactly the instances of accepted
					// picks.
					instIds.addAll(mapOfInst);
					instIds.addAll(tmpInstIds);
				}
			}
		}
		return result;
    }
    
	/**
	 * Parses the text form of a date into epoch milliseconds with the default time zone. Pattern
	 * "h" is the 1-12 hour field used with the English AM/PM marker.
	 */
	private static Long parseDate(String iResults) throws MatrixException {
		// QueryAttributes outputs dates as strings (example : 7/20/2018 10:00:23 AM).
		DateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
	      
		// A new formatter is created per call; SimpleDateFormat keeps internal state while
		// parsing, so this avoids sharing one instance.
		try
		{
			// DateFormat.parse(String) reads from the start of the text and can succeed without
			// consuming trailing characters.
			Date date = formatter.parse(iResults);
			// getTime gives milliseconds since the epoch, and callers compare these to find the
			// most recent value.
			return date.getTime();
		}
		catch (ParseException e)
		{
			// A parse failure is rethrown as MatrixException with the offending text in the
			// message.
			throw new MatrixException("Could not parse " + iResults + ", ErrorMessage=" + e.getMessage());    	
		}
	}
    
	/**
	 * Wraps one ContextSearch run in a debug timer; isOcc selects both the timer label and whether
	 * the paths are read as instance paths or reference paths.
	 */
	private static List<Occurrence> buildOccurrencesFromPathSet(CompletionContext ctx, String modeName, String rootPid, QueryFactory qFactory, Map<String, ObjectData> objectDataMap, PathSet implements_ref, List<String> typeToSearch, boolean isOcc) throws Exception {
		String timeMessage = "Build occurrences from reference paths";
		
		// Only the timer message depends on this branch; isOcc itself goes to ContextSearch
		// unchanged.
		if(isOcc)
			timeMessage = "Build occurrences from instance paths";
		
		DebugTimer buildOccurrencesTimer=new DebugTimer(ctx, 1,timeMessage, true);
	
		// ContextSearch does the work: it resolves paths from rootPid to the found objects,
		// keeping the given neighbour types, and returns the occurrences.
		List<Occurrence> occurrences2 = new ContextSearch(qFactory, objectDataMap, implements_ref, rootPid, typeToSearch, isOcc, modeName).search();
	       
		buildOccurrencesTimer.complete();
	       
		return occurrences2;
	}
    
	/**
	 * Applies the configuration stored for rootPid in the modeler's filters. With none set, the
	 * list passes through untouched and the object-data map is left as is.
	 */
	private static List<Occurrence> validateOccurrences(CompletionContext ctx, QueryFactory qFactory, List<Occurrence> occurrences, String modeName, String rootPid) throws Exception
	{
		// Roots registered by scoping have an empty configuration, so they take the pass-through
		// path.
		String context = ctx.getFilters(modeName).getFilter(rootPid, "configuration");

        // Both null and empty skip validation, the timer and the pruning.
        if(context!=null && !context.isEmpty()) {
            DebugTimer validateOccurrencesTimer=new DebugTimer(ctx, 1, "Config validation", true);
           
            // A new validator per call, bound to the M1 context.
            NewValidateOccurrences nvo = new NewValidateOccurrences(ctx.getM1Context());
            // The validated list replaces the input list and is what the caller receives.
            occurrences = nvo.validate(context, occurrences);
	       
            validateOccurrencesTimer.complete();
	       
            // Pruning runs only after a real validation, using the validated occurrences.
            updateObjectDataMapFromMajIdAfterValidation(ctx, occurrences);
        }
        
        return occurrences;
    }
	
	// ############## MBOM / EBOM section
	
	// Same navigation as navigateFromProcessToProduct
	public static NavigationSet navigateFromMBOMToEBOM(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Same navigation and flag handling as navigateFromProcessToProduct, including turning
        // fastener expansion on.
        ProductDecoration.setFastenerToBeExpandInDecoStep(true);

        // Three or more flags; a fourth becomes the alone flag, extra entries are ignored.
        if (refVa.length < 3)
            throw new Exception("navigateFromMBOMToEBOM: 'navMode' must have at least 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
        // alone is true only for exactly four flags with the last one true.
        boolean alone=false;
        //Handle TRC Navigation (PRC: refVa.length = 4, TRC: refVa.length =3)
        if(refVa.length==4)
            alone=refVa[3]; 
        
        // Same five-slot layout: three copied flags, a false slot 3 and alone in slot 4.
        boolean[] navMode =new boolean[] {refVa[0],refVa[1],refVa[2],false,alone};
        
        // expandAll on, leafOnly off and fastener collection on, as in the process-to-product
        // primitive.
        return navigateImplementLinkWithFilterVal("product", Direction.SourceToTarget, Arrays.asList("VPMInstance"), ctx, navigationSet, navMode, true, false, true);
    }
    
    // Same navigation as navigateFromProductToProcess
    public static NavigationSet navigateFromEBOMToMBOM(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Exactly three flags, padded to four with a false last slot.
        if (refVa.length != 3)
            throw new Exception("navigateFromEBOMToMBOM: 'navMode' must have 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
        
        refVa=new boolean[] {refVa[0],refVa[1],refVa[2],false};
        
        // Product to process against the link direction, with expandAll on.
        return navigateImplementLinkWithFilterVal("process", Direction.TargetToSource, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, true);
    }

	// Same navigation as navigateFromSystemToProcess
	public static NavigationSet navigateFromProcessToMBOM(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Two flags reshaped as in navigateFromSystemToProcess: slot 1 copies refVa[0].
        if (refVa.length != 2)
            throw new Exception("navigateFromProcessToMBOM: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        boolean applyFromProcessToSystemOrProcess = false;
        if(refVa[0])
            applyFromProcessToSystemOrProcess = true;
        // Example: {false,true} becomes {false,false,false,true}.
        refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
        
        // expandAll off, leafOnly off.
        return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, false);
    }

	// Same navigation as navigateFromProcessToSystem
	public static NavigationSet navigateFromMBOMToSystem(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Two flags reshaped with slot 1 false, as in navigateFromProcessToSystem.
        if (refVa.length != 2)
            throw new Exception("navigateFromMBOMToSystem: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        // Production-system and operation instances are collected against the link direction.
        return navigateImplementLinkWithFilterVal("productionSystem", Direction.TargetToSource, Arrays.asList("DELLmiProductionSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false);
    }

	 /**
	  * Process to work plan against the link direction. Unlike navigateFromProcessToWorkPlan, slot
	  * 1 copies refVa[0].
	  */
	 public static NavigationSet navigateFromMBOMToWorkPlan(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
   {
       if (refVa.length != 2)
           throw new Exception("navigateFromMBOMToWorkPlan: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
       
       boolean applyFromProcessToSystemOrProcess = false;
       if(refVa[0])
           applyFromProcessToSystemOrProcess = true;
       // Example: {true,false} becomes {true,true,false,false}.
       refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
       
       // Only work-plan system instances are collected.
       return navigateImplementLinkWithFilterVal("workplan", Direction.TargetToSource, Arrays.asList("DELLmiWorkPlanSystemInstance"), ctx, navigationSet, refVa, false);
   }
   
   // Same navigation as navigateFromWorkPlanToProcess
   public static NavigationSet navigateFromWorkPlanToMBOM(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
   {
       // Two flags, slot 1 copying refVa[0], then work plan to process along the link direction.
       if (refVa.length != 2)
           throw new Exception("navigateFromWorkPlanToMBOM: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
       
       boolean applyFromProcessToSystemOrProcess = false;
       if(refVa[0])
           applyFromProcessToSystemOrProcess = true;
       refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
       
       // Same call as navigateFromWorkPlanToProcess.
       return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, false);
   }
   
 	//Wrapper to GetPRDMaterializationFromPRCS
	public static NavigationSet getResultingProductFromMBOM(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
	{
	    // Delegates without changes; the result is flat single-pid product occurrences.
	    return NavigationPrimitives.GetPRDMaterializationFromPRCS(ctx, navigationSet);
	}
	
	//Wrapper to getProductThroughMBOMAssignmentFilter
	public static NavigationSet getEBOMThroughMBOMAssignmentFilter(CompletionContext ctx, NavigationSet navigationSet, boolean navigateTowardMBOMEndItem) throws Exception 
    {
	    // Delegates with leafOnly false.
	    return NavigationPrimitives.getProductThroughMBOMAssignmentFilter(ctx, navigationSet, navigateTowardMBOMEndItem);
	}
	
	//Wrapper to retrievePredecessor
    public static NavigationSet getAllProcessPredecessors(CompletionContext ctx, NavigationSet navigationSet) throws Exception 
    {
        // Delegates; a configured root is required for non-empty input.
        return NavigationPrimitives.retrievePredecessor(ctx, navigationSet);
    }
    
  //Wrapper to GetCandidateRSCFromSYST
    public static NavigationSet getCandidateRSCFromSYST(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Delegates; the same three-flag rule and root-dependent output apply.
        return NavigationPrimitives.GetCandidateRSCFromSYST(ctx, navigationSet, refVa);
    }
    
    //Wrapper to navigateFromSystemToResource
	public static NavigationSet navigateFromProcessToResource(CompletionContext iContext, NavigationSet iNavigationSet, boolean[] iNavMode) throws Exception
	{
		// Delegates to the resource engine against the link direction toward the resource modeler;
		// four flags are required.
		return NavigationPrimitives.navigateFromSystemToResource(iContext, iNavigationSet, iNavMode);
	}

	/**
	 * Finds capable resources in context from process occurrences. Without a resolvable root, and
	 * when the second flag allows it, the output falls back to flat reference occurrences.
	 */
	public static NavigationSet getCapableRscLinkInContextFromProcess(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	    // Exactly two flags; the second flag also decides whether root-scoping failures end the
	    // call.
	    if (refVa.length != 2)
	        throw new Exception("getCapableRscLinkInContextFromProcess: 'navMode' must have 2 values (iContext, iLink)");
	    
		// Result, filters and validation use the resource modeler.
		String modelerName = "resource";
      
        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        
        DummyLogger logger = new DummyLogger(ctx);
        List<Occurrence> occurrences = new ArrayList<Occurrence>();

        // Return empty result if input set is empty
        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "getCapableRscLinkInContextFromProcess: Input NavigationSet is empty so we do nothing");
            return result;
        }
        
        QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());                
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
        Context m1Context=ctx.getM1Context();
                
        // The vault pattern is taken from the input modeler to resource along the link direction.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), "resource", Direction.SourceToTarget));
        
        String nameTimer = "Direct";
        
        // Only the first root of the resource filters is used.
        Iterator<String> roots_i = ctx.getFilters(modelerName).getRoots().iterator();
        String rootPid = "";
       
        if(roots_i.hasNext())
            rootPid = roots_i.next();
        
        // Only do this on filtered resource
        if(rootPid.isEmpty()) {
            
            // Check input root
            Iterator<String> physicalIds_i = navigationSet.getRootPhysicalIds().iterator();
            // Without an input root physical id, the method returns the empty result whatever the
            // flags are.
            if (physicalIds_i.hasNext()) {
                // Scoping flags with only the first entry set; the reference PathSet at position 0
                // gives the candidate roots.
                boolean [] capaCtx = new boolean[]{true,false};
                NewCandidateResourceNavigator newCandidateRscNavigator=new NewCandidateResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, capaCtx);
                // Scoping starts from the input root alone.
                List<PathSet> result_navigate = newCandidateRscNavigator.navigateOver(ExpandPrimitives.keepRoot(navigationSet).getOccurrences());
                List<Occurrence> occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));
                
                // When this flag is false, a missing or ambiguous target root is tolerated and
                // rootPid stays empty.
                boolean failIfNoRootFound = refVa[1];

                // No candidate with the flag set gives the empty result; with the flag clear,
                // execution falls through to flat output.
                if(occurrences2 == null || occurrences2.isEmpty()) {
                    // No target root found by scoping
                    if(failIfNoRootFound) {
                        logger.debug(1,"getCapableRscLinkInContextFromProcess: Did not find a target root so we do nothing");
                        return result;
                    }
                } else if (occurrences2.size() == 1) {
                    // OK. Exactly one target root found by scoping
                    Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();                              
                    if (targetRoots_i.hasNext()) {
                        rootPid = targetRoots_i.next();                
                        // Registered with an empty configuration, so the validation below does
                        // nothing for this root.
                        ctx.setFilter(modelerName, rootPid, "configuration", "");
                    } else {
                        if(failIfNoRootFound) {
                            logger.debug(1,"getCapableRscLinkInContextFromProcess: Did not find a target root so we do nothing");
                            return result;
                        }
                    }           
                } else {
                    //  Multiple target roots found by scoping
                    if(failIfNoRootFound)         
                        throw new Exception("getCapableRscLinkInContextFromProcess: There is multiple target root scoped to the input root, so we cannot retrieve capable resource in context links");
                }
            } else {
                // Input root not found
                logger.debug(1,"getCapableRscLinkInContextFromProcess: Input root not found so we do nothing");
                return result;
            }
        }
                
        // DebugTimer covers only the main navigation, from here until complete().
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, nameTimer +" Capable resource references in context", true);
        
        //Navigation
        NewCandidateResourceNavigator candidateResourceNavigator = new NewCandidateResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, refVa);
 
        // The caller's two flags drive the main navigation, from every input occurrence.
        List<PathSet> result_navigate = candidateResourceNavigator.navigateOver(navigationSet.getOccurrences());
        
        navigationTimer.complete();

        // Reference paths at position 0 and instance paths at position 1.
        PathSet implements_ref = result_navigate.get(0); 
        PathSet implements_occ = result_navigate.get(1);

        // Still no root: flat one-element occurrences from reference paths only; instance paths
        // are ignored and nothing is validated.
        if(rootPid.isEmpty()) {
            //Output: List of 1-level occurrences Direct references
            if ( !implements_ref.isEmpty())
                result.addOccurrences(ContextSearch.buildSingleRefOccurrences(implements_ref));   
            
        } else {
            
            // With a root, both PathSets empty returns the empty result early.
            if (implements_ref.isEmpty() && implements_occ.isEmpty()) return result;
            
            //typeToSearch: List to do a neighbors to retrieve
            List<String> typeToSearch = Arrays.asList("VPMInstance");
            
            // Create an Occurrence with single Ref (Path) on one intermediate level. The target is a other product 
            occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false));
            
            // Instance-path occurrences are appended after the reference-path ones before
            // validation.
            occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_occ, typeToSearch, true));
            
            //Config Validation
            occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);       
            
            result.addOccurrences(occurrences);
        }
        
        return result;
    }
    
    // This primitive takes Occurrences as input only defining the Asset Resource (workcenter / facilities)
	//    the output Occurrences are only restricted by the current context 
	public static NavigationSet getAssetRscLinkFromWorkplan(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
	{
	      // Exactly two flags; the second decides whether root-scoping failures end the call.
	      if (refVa.length != 2)
	          throw new Exception("getAssetRscLinkFromWorkplan: 'navMode' must have 2 values (iContext, iLink)");
          
	      // Result and filters use the resource modeler.
	      String modelerName = "resource";
      
          NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        
          DummyLogger logger = new DummyLogger(ctx);
          List<Occurrence> occurrences = new ArrayList<Occurrence>();

          // Return empty result if input set is empty
          if (navigationSet.getOccurrences().isEmpty()) {
                logger.debug(1, "getAssetRscLinkFromWorkplan: Input NavigationSet is empty so we do nothing");
                return result;
          }
        
          QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());                
          Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
          Context m1Context=ctx.getM1Context();
                
          qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), "resource", Direction.SourceToTarget));

          String nameTimer = "Direct";

          // Only the first root of the resource filters is used.
          Iterator<String> roots_i = ctx.getFilters(modelerName).getRoots().iterator();
          String rootPid = "";
       
          if(roots_i.hasNext())
                rootPid = roots_i.next();
        
          // Only do this on filtered resource
          if(rootPid.isEmpty()) {
            
                // Check input root
                Iterator<String> physicalIds_i = navigationSet.getRootPhysicalIds().iterator();
                // Without an input root physical id, the empty result is returned.
                if (physicalIds_i.hasNext()) {
                        // Scoping flags with only the first entry set, for the asset navigator.
                        boolean [] assetRef = new boolean[]{true,false};
                        AssetResourceNavigator assetRscNavigator = new AssetResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, assetRef);
                        List<PathSet> result_navigate = assetRscNavigator.navigateOver(ExpandPrimitives.keepRoot(navigationSet).getOccurrences());
                        List<Occurrence> occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));
                
                        // When this flag is false, a missing or ambiguous target root is
                        // tolerated, but with rootPid still empty the method later returns an
                        // empty result anyway.
                        boolean failIfNoRootFound = refVa[1];

                        if(occurrences2 == null || occurrences2.isEmpty()) {
                                // No target root found by scoping
                                if(failIfNoRootFound) {
                                        logger.debug(1,"getAssetRscLinkFromWorkplan: Did not find a target root so we do nothing");
                                        return result;
                                }
                        } else if (occurrences2.size() == 1) {
                                // OK. Exactly one target root found by scoping
                                Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();                              
                                if (targetRoots_i.hasNext()) {
                                        rootPid = targetRoots_i.next();                
                                        ctx.setFilter(modelerName, rootPid, "configuration", "");
                                } else {
                                        if(failIfNoRootFound) {
                                                logger.debug(1,"getAssetRscLinkFromWorkplan: Did not find a target root so we do nothing");
                                                return result;
                                        }
                                }           
                        } else {
                                //  Multiple target roots found by scoping
                                if(failIfNoRootFound)         
                                        throw new Exception("getAssetRscLinkFromWorkplan: There is multiple target root scoped to the input root, so we cannot retrieve Pre-assigned Workcenter links");
                        }
                } else {
                        // Input root not found
                        logger.debug(1,"getAssetRscLinkFromWorkplan: Input root not found so we do nothing");
                        return result;
                }
        }
                
        // DebugTimer covers only the main navigation.
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, nameTimer +" Asset resource references", true);
        
        //Navigation
        AssetResourceNavigator assetRscNavigator = new AssetResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, refVa);
 
        // The caller's flags drive the asset navigation from every input occurrence.
        List<PathSet> result_navigate = assetRscNavigator.navigateOver(navigationSet.getOccurrences());
        
        navigationTimer.complete();

        // Only the reference PathSet is used; any second PathSet is ignored.
        PathSet implements_ref = result_navigate.get(0); 

        // Unlike the capable-resource primitives, there is no flat fallback: without a root, the
        // result stays empty.
        if(!rootPid.isEmpty()) {
            
                // No reference paths gives the empty result and skips validation.
                if (implements_ref.isEmpty()) return result;
            
                //typeToSearch: List to do a neighbors to retrieve
                List<String> typeToSearch = Arrays.asList("VPMInstance");
            
                // Create an Occurrence with single Ref (Path) on one intermediate level. The target is a other product 
                occurrences.addAll(buildOccurrencesFromPathSet(ctx, modelerName, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false));
            
                //Config Validation
                occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);       
            
                result.addOccurrences(occurrences);
        }
        
        return result;
    }
	
	// This primitive takes 1 occurrence as input and all the capable resources in a given context
    public static NavigationSet getCapableRscLinkFromProcess(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Three flags, passed as a whole to the capable-resource navigator.
        if (refVa.length != 3)
            throw new Exception("getCapableRscLinkFromProcess: 'navMode' must have 3 values (iContext, iPrimLink, iSecLink)");
        
        // Result and root lookup use the capableResource modeler, while the vault pattern and
        // ContextSearch use the resource target below.
        String modelerName = "capableResource";
      
        // Empty result in the capableResource modeler; the early returns hand it back unchanged.
        NavigationSet result = NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modelerName, new ArrayList<Occurrence>());
        
        DummyLogger logger = new DummyLogger(ctx);
        List<Occurrence> occurrences = new ArrayList<Occurrence>();

        // Return empty result if input set is empty
        if (navigationSet.getOccurrences().isEmpty()) {
            logger.debug(1, "getCapableRscLinkFromProcess: Input NavigationSet is empty so we do nothing");
            return result;
        }
        
        QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());                
        Map<String, ObjectData> objectDataMap = ctx.getObjectDataMapFromMajorId();
        Context m1Context=ctx.getM1Context();
                
        String target = "resource";
        // The vault pattern is taken from the input modeler to resource along the link direction.
        qFactory.setVaultPatternForSearch(MultiVaultManagement.getVaultPatternForSearch(ctx.getM1Context(), navigationSet.getModelerName(), target, Direction.SourceToTarget));
        
        String nameTimer = "Direct";
        
        // The root is looked up in the capableResource filters, not the resource ones.
        Iterator<String> roots_i = ctx.getFilters(modelerName).getRoots().iterator();
        String rootPid = "";
       
        if(roots_i.hasNext())
            rootPid = roots_i.next();
        
        // Only do this on filtered resource
        if(rootPid.isEmpty()) {
            
            // Check input root
            Iterator<String> physicalIds_i = navigationSet.getRootPhysicalIds().iterator();
            // Without an input root physical id, the empty result is returned.
            if (physicalIds_i.hasNext()) {
                // Three-slot scoping flags with only the first set.
                boolean [] capaCtx = new boolean[]{true,false,false};
                CapableResourceNavigator capableRscNavigator=new CapableResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, capaCtx);
                List<PathSet> result_navigate = capableRscNavigator.navigateOver(ExpandPrimitives.keepRoot(navigationSet).getOccurrences());
                List<Occurrence> occurrences2 = ContextSearch.buildSingleRefOccurrences(result_navigate.get(0));
                
                // No candidate or several candidates are both tolerated here without any flag
                // check; rootPid stays empty and flat output follows.
                if(occurrences2 == null || occurrences2.isEmpty() || occurrences2.size() != 1) {
                    // No target root found by scoping or multiple root found
                    // Result will be just a list of 1-level occurrences Direct references
                } else {
                    // OK. Exactly one target root found by scoping
                    Iterator<String> targetRoots_i = occurrences2.get(0).getElementPids().iterator();                              
                    if (targetRoots_i.hasNext()) {
                        rootPid = targetRoots_i.next();                
                        // Registers the root under capableResource with an empty configuration, so
                        // validation later does nothing for it.
                        ctx.setFilter(modelerName, rootPid, "configuration", "");
                    } else {
                        // Result will be just a list of 1-level occurrences Direct references
                    }           
                }
            } else {
                // Input root not found
                logger.debug(1,"getCapableRscLinkFromProcess: Input root not found so we do nothing");
                return result;
            }
        }
                
        // DebugTimer covers only the main navigation.
        DebugTimer navigationTimer=new DebugTimer(ctx, 1, nameTimer +" Capable resource references", true);
        
        //Navigation
        CapableResourceNavigator capableRscNavigator=new CapableResourceNavigator(qFactory,m1Context, Direction.SourceToTarget, refVa);
 
        // The caller's three flags drive the navigation from every input occurrence.
        List<PathSet> result_navigate = capableRscNavigator.navigateOver(navigationSet.getOccurrences());
        
        navigationTimer.complete();

        // Only the reference PathSet is used.
        PathSet implements_ref = result_navigate.get(0); 

        // Without a root, the flat one-element occurrences are the whole output.
        if(rootPid.isEmpty()) {
            //Output: List of 1-level occurrences Direct references
            if (!implements_ref.isEmpty())
                result.addOccurrences(ContextSearch.buildSingleRefOccurrences(implements_ref));   
            
        } else {
            
            // With a root but no reference paths, the empty result is returned before compaction.
            if (implements_ref.isEmpty()) return result;
            
            //typeToSearch: List to do a neighbors to retrieve
            List<String> typeToSearch = Arrays.asList("VPMInstance");
            
            // Create an Occurrence with single Ref (Path) on one intermediate level. The target is a other product 
            occurrences.addAll(buildOccurrencesFromPathSet(ctx, target, rootPid, qFactory, objectDataMap, implements_ref, typeToSearch, false));
            
            //Config Validation
            occurrences=validateOccurrences(ctx, qFactory, occurrences, modelerName, rootPid);
            
            //Add Also 1-level occurrences Direct references
            occurrences.addAll(ContextSearch.buildSingleRefOccurrences(implements_ref));   
            
            //Add new occurrences to the result
            result.addOccurrences(occurrences);
        }
        
        // With a root, the output holds both the validated context occurrences and the flat
        // one-element occurrences built from the same references. The final compaction runs on
        // every path that reaches this line.
        return FilterServices.compactAfterExpandMultiRoot(result);
    }
    
    /**
     * Leaf-only counterpart of navigateFromMBOMToEBOM: fastener expansion on, expandAll on,
     * fastener collection on, leafOnly true.
     */
    public static NavigationSet navigateFromMBOMToEBOMOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        ProductDecoration.setFastenerToBeExpandInDecoStep(true);

        // Exactly three flags are accepted here.
        if (refVa.length != 3)
            throw new Exception("navigateFromMBOMToEBOMOnLeafOnly: 'navMode' must have 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
        // With exactly three flags, alone stays false, so the engine's occurrence reduction runs
        // only when the environment variable is set.
        boolean alone=false;
        //Handle TRC Navigation (PRC: refVa.length = 4, TRC: refVa.length =3)
        if(refVa.length==4)
            alone=refVa[3]; 
        
        // Five-slot layout with slot 3 and slot 4 false.
        boolean[] navMode =new boolean[] {refVa[0],refVa[1],refVa[2],false,alone};
        
        // navigateImplementLinkWithFilterVal(xxx, ... , expandAll=true, leafOnly=true, collectFastenerAnalysisRequest=true
        return navigateImplementLinkWithFilterVal("product", Direction.SourceToTarget, Arrays.asList("VPMInstance"), ctx, navigationSet, navMode, true, true, true);
    }

    /**
     * Leaf-only counterpart of navigateFromEBOMToMBOM; three flags padded to four.
     */
    public static NavigationSet navigateFromEBOMToMBOMOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 3)
            throw new Exception("navigateFromEBOMToMBOMOnLeafOnly: 'navMode' must have 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)");
        
        refVa=new boolean[] {refVa[0],refVa[1],refVa[2],false};
        
        // expandAll true and leafOnly true through the eight-argument overload.
        return navigateImplementLinkWithFilterVal("process", Direction.TargetToSource, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, true, true);
    }
    
    /**
     * Same as getEBOMThroughMBOMAssignmentFilter, with leafOnly true passed to the MBOM assignment
     * navigator.
     */
    public static NavigationSet getEBOMThroughMBOMAssignmentFilterOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean navigateTowardMBOMEndItem) throws Exception 
    {
        return NavigationPrimitives.getProductThroughMBOMAssignmentFilter(ctx, navigationSet, navigateTowardMBOMEndItem, true);
    }
    
    /**
     * Leaf-only work plan to process along the link direction; slot 1 copies refVa[0].
     */
    public static NavigationSet navigateFromWorkPlanToMBOMOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromWorkPlanToMBOMOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        boolean applyFromProcessToSystemOrProcess = false;
        //the call was from smartCompletion : navigateFromSystemToProcess :
        if(refVa[0])
            applyFromProcessToSystemOrProcess = true;
        refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
        
        // expandAll false, leafOnly true.
        return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, false, true);
    }
    
    /**
     * Leaf-only process to work plan against the link direction; slot 1 copies refVa[0], as in
     * navigateFromMBOMToWorkPlan.
     */
    public static NavigationSet navigateFromMBOMToWorkPlanOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromMBOMToWorkPlanOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        boolean applyFromProcessToSystemOrProcess = false;
        //the call was from smartCompletion : navigateFromSystemToProcess :
        if(refVa[0])
            applyFromProcessToSystemOrProcess = true;
        refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
        
        // expandAll false, leafOnly true.
        return navigateImplementLinkWithFilterVal("workplan", Direction.TargetToSource, Arrays.asList("DELLmiWorkPlanSystemInstance"), ctx, navigationSet, refVa, false, true);
    }
    
    /**
     * Leaf-only process navigation along the link direction, with slot 1 copying refVa[0].
     */
    public static NavigationSet navigateFromProcessToMBOMOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromProcessToMBOMOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        boolean applyFromProcessToSystemOrProcess = false;
        //the call was from smartCompletion : navigateFromSystemToProcess :
        if(refVa[0])
            applyFromProcessToSystemOrProcess = true;
        refVa=new boolean[] {refVa[0],applyFromProcessToSystemOrProcess,false,refVa[1]};
        
        // expandAll false, leafOnly true.
        return navigateImplementLinkWithFilterVal("process", Direction.SourceToTarget, Arrays.asList("DELFmiFunctionInstance"), ctx, navigationSet, refVa, false, true);
    }

    /**
     * Leaf-only process to production system against the link direction, with slot 1 false.
     */
    public static NavigationSet navigateFromMBOMToSystemOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromMBOMToSystemOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        // expandAll false, leafOnly true.
        return navigateImplementLinkWithFilterVal("productionSystem", Direction.TargetToSource, Arrays.asList("DELLmiProductionSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false, true);
    }

    /**
     * Leaf-only system to work plan along the link direction, with slot 1 false.
     */
    public static NavigationSet navigateFromSystemToWorkPlanOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromSystemToWorkPlanOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        // Work-plan system and operation instances, leaf-only.
        return navigateImplementLinkWithFilterVal("workplan", Direction.SourceToTarget, Arrays.asList("DELLmiWorkPlanSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false, true);
    }
    
    
    /**
     * Leaf-only work plan to production system against the link direction, with slot 1 false.
     */
    public static NavigationSet navigateFromWorkPlanToSystemOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        if (refVa.length != 2)
            throw new Exception("navigateFromWorkPlanToSystemOnLeafOnly: 'navMode' must have 2 values (iRef_Ref, iOcc_Occ)");
        
        refVa=new boolean[] {refVa[0],false,false,refVa[1]};
        
        // Production-system and operation instances, leaf-only.
        return navigateImplementLinkWithFilterVal("productionSystem", Direction.TargetToSource, Arrays.asList("DELLmiProductionSystemInstance","DELLmiOperationInstance"), ctx, navigationSet, refVa, false, true);
    }
    
    // Leaf-only variant of navigateFromSystemToResource
    public static NavigationSet navigateFromProcessToResourceOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
        // Resource engine against the link direction with leafOnly true; the scoping navigator
        // inside still runs with leafOnly false.
        return smartCompletionSystemResource("resource", Direction.TargetToSource, Arrays.asList("VPMInstance"), ctx, navigationSet, refVa, true);
    }
    
    // Leaf-only variant of navigateFromResourceToSystem
    public static NavigationSet navigateFromResourceToSystemOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
		// Resource engine along the link direction toward production-system instances, leaf-only.
		return smartCompletionSystemResource("productionSystem", Direction.SourceToTarget, Arrays.asList("DELLmiProductionSystemInstance"), ctx, navigationSet, refVa, true);
    }
    
    // Leaf-only variant of navigateFromResourceToWorkPlan
    public static NavigationSet navigateFromResourceToWorkplanOnLeafOnly(CompletionContext ctx, NavigationSet navigationSet, boolean[] refVa) throws Exception 
    {
		// Resource engine along the link direction toward work-plan system instances, leaf-only.
		return smartCompletionSystemResource("workplan", Direction.SourceToTarget, Arrays.asList("DELLmiWorkPlanSystemInstance"), ctx, navigationSet, refVa, true);
    }
}
