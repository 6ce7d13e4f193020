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
 * Completion scenario: merges expanded selected processes into all processes, then adds their
 * products, fastener-related parts and the processes back from those products. Production systems
 * and resources are passed through unchanged.
 */
public class WipMid implements CompletionService {

	private static final String A2CompletionID = "A2";

	@Override
	public void run(CompletionContext ctx, InputData in, OutputData out) throws Exception {

		// 1 Gets input related to Selected Data and All Data
		NavigationSet prodSet 		= in.getNavigationSet(CompletionServicesConstants.ALL_PRODUCTS);		
		NavigationSet procSet 		= in.getNavigationSet(CompletionServicesConstants.ALL_PROCESSES);		 
		NavigationSet selProcSet 	= in.getNavigationSet(CompletionServicesConstants.SELECTED_PROCESSES);

		NavigationSet prodSysSet	= in.getNavigationSet(CompletionServicesConstants.ALL_PRODUCT_SYSTEMS);
		NavigationSet rscSet  		= in.getNavigationSet(CompletionServicesConstants.ALL_RESOURCES);

		// 2 To know if we need to stop the workflow at a given step: the step is executed and the workflow stops after it
		Map<String, String> env = System.getenv();
		// Expected format is "completionID|primitiveName"; a value without a '|' leaves the
		// primitive empty.
		String userDefCompletionStop = env.get("UserDefCompletionStop");
		String completionIDToStop = "";
		String primitiveToStop = "";
		if(userDefCompletionStop != null){
			String[] stopStrArr = userDefCompletionStop.split("\\|");
			completionIDToStop = stopStrArr[0];
			primitiveToStop = stopStrArr.length > 1 ? stopStrArr[1] : "";
		}

		String primitiveName;
		boolean doPrimitive;

		// 3 process
		// 3a bring the PRCS
		primitiveName = CompletionServicesConstants.ExpandProcessPrimitiveName;
		// Stopping applies only when both the completion ID is this scenario's and the primitive
		// name matches, case-insensitively; with no variable set, both strings are empty and every
		// step runs.
		doPrimitive = !completionIDToStop.equalsIgnoreCase(A2CompletionID) || !primitiveToStop.equalsIgnoreCase(primitiveName);
		DebugTimer time0 = new DebugTimer(ctx, 0, "PRCS = PRCS + ExpandAll(SEL_PRCS)", true);
		// The current step always runs and its result is kept; doPrimitive only decides whether
		// the following steps run.
		NavigationSet procSetExpand = ExpandPrimitives.expandProcess(ctx, selProcSet, 0);
		procSet = procSet.merge(procSetExpand);
		time0.complete();
		if(doPrimitive){
			// 4 Compute product materialization 

			// 4a find corresponding product
			boolean[] mustExpandtoProduct = new boolean[]{ true, true, true};
			primitiveName = CompletionServicesConstants.SmartCompletionProcessProductPrimitiveName;
			// The nested ifs make a stop at one step skip every later step, while the sets
			// computed so far still reach the output.
			doPrimitive = !completionIDToStop.equalsIgnoreCase(A2CompletionID)  || !primitiveToStop.equalsIgnoreCase(primitiveName);
			DebugTimer time1 = new DebugTimer(ctx, 0, "PRD = PRD + SmartCompletionProcess ->Product(PRCS)", true);
			NavigationSet prodSet_Temp = NavigationPrimitives.navigateFromProcessToProduct(ctx, procSet, mustExpandtoProduct);
			prodSet = prodSet.merge(prodSet_Temp);
			time1.complete();
			if(doPrimitive){

				// 4b Manage fasteners : find Fastening parts for CAx , find Part to be installed when we are in scope of IPS/Workplan
				primitiveName = CompletionServicesConstants.FastenerAnalysisPrimitiveName;
				doPrimitive = !completionIDToStop.equalsIgnoreCase(A2CompletionID)  || !primitiveToStop.equalsIgnoreCase(primitiveName);
				DebugTimer time2 = new DebugTimer(ctx, 0, "PRD = PRD + FA_Part->Fix C2(PRD) & PRD = PRD + FA_Fix->Part(PRD)", true);
				// Unlike the other steps, the result replaces prodSet rather than being merged
				// into it.
				prodSet = NavigationPrimitives.fastenersAnalysisBothSides(ctx, prodSet);
				time2.complete();
				if(doPrimitive){

					// 5 			PRCS				= PRCS + SmartCompletionProduct->Process(PRD)
					DebugTimer time3 = new DebugTimer(ctx, 0, "PRCS = PRCS + SmartCompletionProduct->Process(PRD)", true);					
					// Reuses the three-flag array built for the process-to-product navigation.
					NavigationSet procSet_Temp = NavigationPrimitives.navigateFromProductToProcess(ctx, prodSet, mustExpandtoProduct);	
					procSet = procSet.merge(procSet_Temp);
					time3.complete();
				}
			}
		}

		// 6 sets in output
		out.add("product", 					prodSet);
		out.add("process", 					procSet);
		out.add("productionSystem",			prodSysSet);
		out.add("resource",  				rscSet);
	}

}
