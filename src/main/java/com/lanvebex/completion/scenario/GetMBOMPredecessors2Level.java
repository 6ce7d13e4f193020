/*
 * Follows the same flow as the one-level scenario, but fetches the selected processes'
 * predecessors two levels away and merges them into the full process set. Products, production
 * systems and resources are returned as they were read. The timer label names the two-level call,
 * so its timing can be told apart in the debug output.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class GetMBOMPredecessors2Level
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
		debugDisplay = new DebugTimer(context, 0, "PRCS = GetMBOMPredecessors2Level(SEL_PRCS)", true);
		// The depth argument of 2 is the only difference from the one-level scenario.
		outputProcess = NavigationPrimitives.getMBOMPredecessors(context, selectedProcesses,2);
		// The merge keeps allProcesses in the process output beside the predecessors found, so a
		// selection with no predecessors still returns the loaded processes.
		outputProcess = allProcesses.merge(outputProcess);
		debugDisplay.complete();


		//redirect all
		outData.add("product", allProducts);
		outData.add("process", outputProcess);
		outData.add("productionSystem", allProductionSystems);
		outData.add("resource", allResources);

	}

}
