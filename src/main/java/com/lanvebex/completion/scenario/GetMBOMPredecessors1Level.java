/*
 * Answers a completion request on selected processes by fetching their predecessors one level away
 * and merging them into the full process set. The product, production system and resource inputs
 * are passed to the output as they were read, so only the "process" output carries navigated data.
 * The four outputs use the same keys as the other scenarios.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class GetMBOMPredecessors1Level
implements CompletionService {

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outData) throws Exception {

		final NavigationSet allProducts = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProcesses = inputData.getNavigationSet("selectedProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");
           
		DebugTimer debugDisplay;

		NavigationSet outputProcess;

		//get all predecessors
		debugDisplay = new DebugTimer(context, 0, "PRCS = GetMBOMPredecessors1Level(SEL_PRCS)", true);
		// The last argument is the depth. It is 1 here and 2 in the two-level scenario.
		outputProcess = NavigationPrimitives.getMBOMPredecessors(context, selectedProcesses,1);
		// This merges the predecessors with allProcesses instead of replacing it, so the processes
		// already loaded stay in the output.
		outputProcess = allProcesses.merge(outputProcess);
		debugDisplay.complete();


		//redirect all
		outData.add("product", allProducts);
		outData.add("process", outputProcess);
		outData.add("productionSystem", allProductionSystems);
		outData.add("resource", allResources);

	}

}
