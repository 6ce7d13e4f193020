package com.lanvebex.completion.scenario;

import java.util.Map;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

/**
 * Completion scenario: from the selected production systems, follows predecessors until none are
 * new, then derives resources, processes with their MBOM predecessors, and expanded products.
 */
public class WorkplanWithMBOMFromPreviousCompletion implements CompletionService {

	private static final String WorkplanWithMBOMFromPreviousCompletionID = "A1";

	@Override
	public void run(CompletionContext ctx, InputData in, OutputData out) throws Exception {

		// 1 Gets input related to Selected Data and All Data
		NavigationSet prodSet 		= in.getNavigationSet(CompletionServicesConstants.ALL_PRODUCTS);		
		NavigationSet procSet 		= in.getNavigationSet(CompletionServicesConstants.ALL_PROCESSES);
		NavigationSet prodSysSet	= in.getNavigationSet(CompletionServicesConstants.ALL_PRODUCT_SYSTEMS);
		NavigationSet selSysSet		= in.getNavigationSet(CompletionServicesConstants.SELECTED_PRODUCT_SYSTEMS);
		NavigationSet rscSet  		= in.getNavigationSet(CompletionServicesConstants.ALL_RESOURCES);

		NavigationSet sysTempSet	=  in.getNavigationSet(CompletionServicesConstants.SELECTED_PRODUCT_SYSTEMS); 

		// 2 Reads the stop request of the workflow
		Map<String, String> env = System.getenv();
		// The stop request is parsed here but its values are not used; this scenario always runs
		// every step.
		String userDefCompletionStop = env.get("UserDefCompletionStop");
		String completionIDToStop = "";
		String primitiveToStop = "";
		if(userDefCompletionStop != null){
			String[] stopStrArr = userDefCompletionStop.split("\\|");
			String completionID = stopStrArr[0];
			String primitive = stopStrArr.length > 1 ? stopStrArr[1] : "";
		}
		

		int triggerPredecessorSearch = 1;			// Loop until no new predecessor is found
		int firstIteration = 1;
		// Each loop pass expands and searches predecessors from predSet, starting with the
		// selected systems.
		NavigationSet predSet	= selSysSet;

		NavigationSet predSetTemp = null;
		NavigationSet prevPredSet = null;

		while (triggerPredecessorSearch != 0){

			// 1 compute 		IPSSet = IPSSet + ExpandAll(IPSSet)
			DebugTimer timeSysTemp1 = new DebugTimer(ctx, 0, "SysTemp = SysTemp + ExpandAll(SysTemp)", true);			
			NavigationSet prodSysSetTemp = ExpandPrimitives.expandSystem(ctx, predSet, 0);
			NavigationSet sysTmpSetTemp =  sysTempSet.merge(prodSysSetTemp);
			timeSysTemp1.complete();
			// The selected systems only get the expansion of the first iteration
			if(firstIteration != 0){
				selSysSet	= selSysSet.merge(prodSysSetTemp);
				firstIteration = 0;
			}
			// 2 compute 		IPSSet = IPSSet + retrievePredecessor(IPSSet)
			DebugTimer timeSysTemp2 = new DebugTimer(ctx, 0, "SysTemp = SysTemp + retrievePredecessor(SysTemp) ", true);			
			// Predecessors are searched on the current systems plus their expansion, not only on
			// the systems found by the previous pass.
			predSetTemp = predSet.merge(prodSysSetTemp);														
			predSetTemp = NavigationPrimitives.retrievePredecessor(ctx, predSetTemp);			
			// sysTempSet gathers every system reached across all passes; the process step reads
			// from it.
			sysTempSet =  sysTmpSetTemp.merge(predSetTemp);
			timeSysTemp2.complete();

			// 3 Check search exit 
			if(predSetTemp.getOccurrences().size() < 1){
				triggerPredecessorSearch = 0;
			}

			NavigationSet combinedSyst = predSetTemp.merge(prevPredSet); 
			if(prevPredSet != null){
				// It also stops when merging the new predecessors into those of all previous passes
				// leaves the size unchanged, meaning nothing new was found. This keeps cyclic
				// predecessor links from looping forever.
				if (combinedSyst.getOccurrences().size() == prevPredSet.getOccurrences().size()){
					triggerPredecessorSearch = 0;
				}				
			}			
			// predSet is the set of IPS to parse with the predecessor primitives at next iteration
			predSet = predSetTemp;
			prevPredSet = combinedSyst;
		}

		// 4 Compute Resource from system 

		boolean[] mustExpandSysResToResouce = { true, false, false, false};
		DebugTimer time0Temp = new DebugTimer(ctx, 0, "Rsc = navigateFromSystemToResource(SEL_SYS)", true);
		NavigationSet rscSet_Temp = NavigationPrimitives.navigateFromSystemToResource(ctx, selSysSet, mustExpandSysResToResouce);
		rscSet  = rscSet.merge(rscSet_Temp);
		time0Temp.complete();

		// 5 Compute process from system 

		boolean[] mustExpandSysProcToProcess = { true, true};			
		DebugTimer time00Temp = new DebugTimer(ctx, 0, "PRCSTemp = navigateFromSystemToProcess(SysTemp) ", true);
		// Replaces the input process set rather than merging into it, so only processes reached
		// from the collected systems remain.
		procSet = NavigationPrimitives.navigateFromSystemToProcess(ctx, sysTempSet, mustExpandSysProcToProcess);
		time00Temp.complete();

		// 4a Find MBOM 
		DebugTimer time1Temp = new DebugTimer(ctx, 0, "PRCSTemp = PRCSTemp + getMBOMPredecessors(PRCSTemp) ", true);						
		NavigationSet mboms = NavigationPrimitives.getMBOMPredecessors(ctx, procSet, 0);
		procSet = procSet.merge(mboms);
		time1Temp.complete();

		// 5. Compute all product (AC/PC) from process 
		boolean[] mustExpandtoProduct = new boolean[]{ true, true, true};
		DebugTimer time2Temp = new DebugTimer(ctx, 0, "PRDTemp = navigateFromProcessToProduct(PRCSTemp)", true);			
		NavigationSet prodSetTemp = NavigationPrimitives.navigateFromProcessToProduct(ctx, procSet, mustExpandtoProduct);						
		time2Temp.complete();

		// 6. Return Product with all descendent AC/PC (to identify outdated versions)
		DebugTimer time3Temp = new DebugTimer(ctx, 0, "PRDTemp = PRDTemp + ExpandAll(PRDTemp)", true);						
		NavigationSet prodSetTempExpand = ExpandPrimitives.expandProduct(ctx, prodSetTemp, 0);  			
		prodSetTemp = prodSetTemp.merge(prodSetTempExpand);
		time3Temp.complete();
		// The input product set is discarded; the output holds only products derived from the
		// processes, plus their expansion.
		prodSet = prodSetTemp;				

		// 6 sets in output

		out.add("product", 					prodSet);
		out.add("process", 					procSet);
		// The output is the selection plus its first-level expansion, not the full set collected
		// in sysTempSet.
		out.add("productionSystem",			selSysSet);
		out.add("resource",  				rscSet);
	}

}
