/*
 * Completion scenario that grows only the process set. It reads five input navigation sets and
 * merges the MBOM predecessors found from the selected processes onto all processes. That merged
 * set is written as "process", while products, production systems and resources go out as they
 * came in.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class GetMBOMPredecessorsAllLevel implements CompletionService {

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		final NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProcesses = inputData.getNavigationSet("selectedProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// Add the MBOM predecessors of the selected processes, all levels
		DebugTimer t = new DebugTimer(context, 0, "PRCS = GetMBOMPredecessorsAllLevel(SEL_PRCS)", true);
		// Only selectedProcesses seed the navigation. Its result is merged onto allProcesses
		// rather than replacing it, so the output builds on the incoming process set.
		NavigationSet PRCS = allProcesses.merge( NavigationPrimitives.getMBOMPredecessors(context, selectedProcesses, 0));
		t.complete();

		// output
		outputData.add("product", allProducts);
		outputData.add("process", PRCS);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", allResources);
	}
}
