/*
 * Completion scenario that grows only the product set. It follows the MBOM assignment filter from
 * the selected processes to products, merges them onto all products and writes that set as
 * "product". Processes, production systems and resources are passed on as read from the input.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class GetProductsThroughMBOMAssignmentFilter implements CompletionService {

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		final NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProcesses = inputData.getNavigationSet("selectedProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// Add the products reached from the selected processes through the MBOM assignment filter
		DebugTimer t = new DebugTimer(context, 0, "PRD = PRD + GetProductsThroughMBOMAssignmentFilter(SEL_PRCS)", true);
		// Navigation starts from selectedProcesses, not from allProcesses. Its result is merged
		// onto allProducts, so the output builds on the incoming products rather than replacing
		// them.
		NavigationSet PRD = allProducts.merge(NavigationPrimitives.getProductThroughMBOMAssignmentFilter(context, selectedProcesses, true));
		t.complete();

		// output
		outputData.add("product", PRD);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", allResources);
	}
}
