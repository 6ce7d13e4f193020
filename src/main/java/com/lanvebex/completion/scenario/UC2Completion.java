/*
 * Completion scenario "UC2" that starts from the selected work plans. It expands them, navigates
 * from the selection and its expansion to processes, expands those processes, follows them to
 * products and expands the products. Each result is merged onto the matching all-set. The
 * UserDefCompletionStop environment variable, as "<ID>|<method>", can end the chain after any of
 * the first four steps. Resources and production systems pass through as read.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class UC2Completion implements CompletionService {

	private static final String UC2CompletionID = "UC2";

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		NavigationSet allWorkPlans = inputData.getNavigationSet("allWorkPlans");
		final NavigationSet selectedWorkPlans = inputData.getNavigationSet("selectedWorkPlans");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// UserDefCompletionStop = <scenarioID>|<method>
		String sUserDefCompletionStop = System.getenv().get("UserDefCompletionStop");
		// Only ID and method are used, with no iteration part as in UC1, since each stop method
		// appears once in this chain.
		String UserDefCompletionStopScenarioID = "";
		String UserDefCompletionStopMethod = "";
		// Without a '|' in the value, the method stays empty.
		if (sUserDefCompletionStop != null) {
			String[] sEnvUserDefCompletionStop = sUserDefCompletionStop.split("\\|");
			UserDefCompletionStopScenarioID = sEnvUserDefCompletionStop[0];
			UserDefCompletionStopMethod = sEnvUserDefCompletionStop.length > 1 ? sEnvUserDefCompletionStop[1] : "";
		}

		DebugTimer t = new DebugTimer(context, 0, "Expand all Selected Operation", true);
		// expandSystem is applied to work plans here. Only its result is merged onto allWorkPlans,
		// and "UC2|expandSystem" ends the run right after that merge.
		NavigationSet WP_selectionExp = ExpandPrimitives.expandSystem(context, selectedWorkPlans, 0);
		allWorkPlans = allWorkPlans.merge(WP_selectionExp);
		t.complete();

		// stop here if UserDefCompletionStop requests this step
		if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC2CompletionID)) || 
			(!UserDefCompletionStopMethod.equalsIgnoreCase("expandSystem"))) {
			// Retrieves to the Current selection workplan operations and under
			t = new DebugTimer(context, 0, "Retrieves implemented processes for all selected Operation and Children", true);
			boolean[] stopProcessCriteria = { false, true};
			// Seeded by the selection plus its expansion. The result is not merged yet, so
			// "UC2|navigateFromSystemToProcess" returns with no new processes.
			NavigationSet PRCS_WP = NavigationPrimitives.navigateFromSystemToProcess(context, selectedWorkPlans.merge(WP_selectionExp), stopProcessCriteria);
			t.complete();
			// stop here if UserDefCompletionStop requests this step
			if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC2CompletionID)) || 
				(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromSystemToProcess"))) {
				t = new DebugTimer(context, 0, "Expand All Processes retrieved from previous step", true);
				NavigationSet PRCS_WPExp = ExpandPrimitives.expandProcess(context, PRCS_WP, 0);
				t.complete();
				// Retrieved processes and their expansion are merged together here.
				// "UC2|expandProcess" returns right after this merge.
				allProcesses = allProcesses.merge(PRCS_WP).merge(PRCS_WPExp);

				// stop here if UserDefCompletionStop requests this step
				if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC2CompletionID)) || 
					(!UserDefCompletionStopMethod.equalsIgnoreCase("expandProcess"))) {
					// Navigate from process to implemented product
					t = new DebugTimer(context, 0, "Process to Product Completion : from what we got from previous step", true);
					boolean[] stopProcessToProductCriterias = {false, false, true};
					// Products are reached from the retrieved processes and their expansion, not
					// from all of allProcesses. The result is merged before the
					// navigateFromProcessToProduct stop check.
					NavigationSet PRDS_P = NavigationPrimitives.navigateFromProcessToProduct(context, PRCS_WP.merge(PRCS_WPExp), stopProcessToProductCriterias);
					t.complete();
					allProducts = allProducts.merge(PRDS_P);
					// stop here if UserDefCompletionStop requests this step
					if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC2CompletionID)) || 
						(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromProcessToProduct"))) {
						t = new DebugTimer(context, 0, "Expand Products", true);
						// Final step: only the products just found are expanded, and the expansion
						// is merged only when it is non-null.
						NavigationSet PRDS_PExp = ExpandPrimitives.expandProduct(context, PRDS_P, 0);
						if(PRDS_PExp != null){
							allProducts = allProducts.merge(PRDS_PExp);
						}
						t.complete();
					}
				} 
			}
		}
		// output
		outputData.add("product", allProducts);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("workplan", allWorkPlans);
		outputData.add("resource", allResources);
	}
}
