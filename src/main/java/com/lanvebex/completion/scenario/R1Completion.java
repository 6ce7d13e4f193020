/*
 * Completion scenario "R1" driven by selected products. It runs a fastener analysis from them and
 * merges the result onto all products, then navigates from those products to processes and merges
 * them onto all processes. Finally it keeps only what a discipline filter on leaves returns. The
 * UserDefCompletionStop environment variable, as "<ID>|<method>", can end the chain after the
 * fastener step or after the process navigation.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.FilterServices;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class R1Completion implements CompletionService {

	private static final String R1CompletionID = "R1";

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		final NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		final NavigationSet selectedProducts= inputData.getNavigationSet("selectedProducts");
		NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// UserDefCompletionStop = <scenarioID>|<method>
		String sUserDefCompletionStop = System.getenv().get("UserDefCompletionStop");
		String UserDefCompletionStopScenarioID = "";
		String UserDefCompletionStopMethod = "";
		// Without a '|' in the value, the method stays empty.
		if (sUserDefCompletionStop != null) {
			String[] sEnvUserDefCompletionStop = sUserDefCompletionStop.split("\\|");
			UserDefCompletionStopScenarioID = sEnvUserDefCompletionStop[0];
			UserDefCompletionStopMethod = sEnvUserDefCompletionStop.length > 1 ? sEnvUserDefCompletionStop[1] : "";
		}
		// Navigate from CATProduct and back from OPERATION (fastener)
		DebugTimer t = new DebugTimer(context, 0, "PRD = PRD + FA_Part->Fix C2(SEL_PRD) & PRD = PRD + FA_Fix->Part(PRD)", true);
		// One call covers both hops named in the timer label. Its result is merged onto
		// allProducts, and this merged PRD is what gets written as "product".
		NavigationSet PRD = allProducts.merge( NavigationPrimitives.fastenersAnalysisBothSides(context, selectedProducts));
		t.complete();

		// stop here if UserDefCompletionStop requests this step
		if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(R1CompletionID)) || 
			(!UserDefCompletionStopMethod.equalsIgnoreCase("fastenersAnalysisBothSides"))) {
			// Navigate From Product to Process
			boolean[] stopCriterion = {true, true, true};
			t = new DebugTimer(context, 0, "PRCS = PRCS + SmartCompletionProduct->Process(PRD)", true);
			// This step is reached unless "R1|fastenersAnalysisBothSides" (case ignored) stops the
			// run, in which case allProcesses goes out as read. Navigation is seeded by the merged
			// PRD, not just selectedProducts.
			allProcesses = allProcesses.merge( NavigationPrimitives.navigateFromProductToProcess(context, PRD, stopCriterion));
			t.complete();

			// stop here if UserDefCompletionStop requests this step
			if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(R1CompletionID)) || 
				(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromProductToProcess"))) {
				// Filter Process
				t = new DebugTimer(context, 0, "PRCS = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_discipline] ~~ 'Fasten')", true);
				// Stopping at navigateFromProductToProcess leaves the merged, unfiltered
				// processes. Otherwise the filter's result replaces allProcesses rather than being
				// merged, so input processes the filter drops are also missing from the output.
				allProcesses = FilterServices.filterOnLeaves(context, allProcesses, "attribute[PLMEntity.V_discipline] ~~ 'Fasten'");
				t.complete();
			}
		}

		// output
		outputData.add("product", PRD);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", allResources);
	}
}
