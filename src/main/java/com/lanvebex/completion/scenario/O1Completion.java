/*
 * Completion scenario for resources, identified as "O1" in the UserDefCompletionStop environment
 * variable. It navigates from the selected production systems to resources and merges them onto
 * all resources. Unless that variable asks to stop after the navigation, it then expands every
 * resource root of the merged set and merges the expansion as well. Products, processes and
 * production systems are written out as received.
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

public class O1Completion implements CompletionService {
	
	private static final String O1CompletionID = "O1";
	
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
		// An unset variable gives null, which leaves both parts empty so no stop can match. split
		// takes a regex, hence the escaped pipe: "O1|navigateFromSystemToResource" yields ID "O1"
		// and method "navigateFromSystemToResource".
		String UserDefCompletionStopScenarioID = "";
		String UserDefCompletionStopMethod = "";
		if (sUserDefCompletionStop != null) {
			String[] sEnvUserDefCompletionStop = sUserDefCompletionStop.split("\\|");
			UserDefCompletionStopScenarioID = sEnvUserDefCompletionStop[0];
			UserDefCompletionStopMethod = sEnvUserDefCompletionStop.length > 1 ? sEnvUserDefCompletionStop[1] : "";
		}

		// Navigate from SYST to RSC and expand everything
		DebugTimer t1;
		t1 = new DebugTimer(context, 0, "RSC = RSC + SmartCompletionSystem->Resource(SEL_SYS)", true);
		NavigationSet RSC = allResources.merge( 
			NavigationPrimitives.navigateFromSystemToResource(context, 
				selectedProductionSystems, new boolean[] {true, false, false, false}) );
		t1.complete();

		// Expansion is skipped only when both parts match, each compared ignoring case.
		// "o1|NAVIGATEFROMSYSTEMTORESOURCE" skips it, while a bare "O1" or another scenario ID
		// lets it run.
		if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(O1CompletionID)) || 
			(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromSystemToResource"))) {
			t1 = new DebugTimer(context, 0, "RSC = RSC + ExpandAll(RSC)", true);
			RSC = RSC.merge( ExpandPrimitives.expandMultiRoot(context, RSC, 0) );
			t1.complete();
		}

		// output
		outputData.add("resource", RSC);
		outputData.add("product", allProducts);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", RSC);
	}
}
