/*
 * Completion scenario "O2" for resources. It navigates from the selected production systems to
 * candidate resources and merges them onto all resources. It then expands every root of that
 * merged set and merges the expansion too, unless the UserDefCompletionStop environment variable
 * names this scenario and the navigation step. Products, processes and production systems are
 * returned as read.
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

public class O2Completion implements CompletionService {
	
	private static final String O2CompletionID = "O2";
	
	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		final NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet selectedProductionSystems = inputData.getNavigationSet("selectedProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");
		// UserDefCompletionStop = <scenarioID>|<method>
		String sUserDefCompletionStop = System.getenv().get("UserDefCompletionStop");
		// The value is an ID and a method separated by a pipe. Without the variable, or without a
		// pipe, the method stays empty and the expansion cannot be stopped.
		String UserDefCompletionStopScenarioID = "";
		String UserDefCompletionStopMethod = "";
		if (sUserDefCompletionStop != null) {
			String[] sEnvUserDefCompletionStop = sUserDefCompletionStop.split("\\|");
			UserDefCompletionStopScenarioID = sEnvUserDefCompletionStop[0];
			UserDefCompletionStopMethod = sEnvUserDefCompletionStop.length > 1 ? sEnvUserDefCompletionStop[1] : "";
		}

		// Navigate from SYST to CRSC
		DebugTimer t = new DebugTimer(context, 0, "RSC = RSC + NavigateCandidateResource(SEL_SYS)", true);
		NavigationSet RSC = allResources.merge( 
				NavigationPrimitives.GetCandidateRSCFromSYST(context, selectedProductionSystems, new boolean[] {true, false, true}) );
		t.complete();

		// Both the ID "O2" and the method "GetCandidateRSCFromSYST" must match, ignoring case, to
		// skip the expansion. With "O2|GetCandidateRSCFromSYST", RSC is returned right after the
		// navigation merge.
		if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(O2CompletionID)) || 
			(!UserDefCompletionStopMethod.equalsIgnoreCase("GetCandidateRSCFromSYST"))) {
			// Expand RSC -> Children
			t = new DebugTimer(context, 0, "RSC = RSC + ExpandAll(RSC)", true);
			// Expansion starts from the already merged RSC, so it covers incoming resources as
			// well as the new candidates.
			RSC = RSC.merge( ExpandPrimitives.expandMultiRoot(context, RSC, 0) );
			t.complete();
		}

		// output
		outputData.add("product", allProducts);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", RSC);
	}
}
