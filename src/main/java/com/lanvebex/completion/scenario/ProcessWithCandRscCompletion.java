/*
 * Completion scenario that works from the selected production systems. It expands them, merges the
 * expansion onto the selection, finds candidate resources from that combined set and merges them
 * onto all resources. Only "productionSystem" and "resource" are written, so products and
 * processes are not part of this scenario's output.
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

public class ProcessWithCandRscCompletion implements CompletionService {
	
	private final static String ProcessWithCandRscCompletionID = "udos";
	
	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		inputData.getNavigationSet("allProductionSystems");
		final NavigationSet selectedProductionSystems = inputData.getNavigationSet("selectedProductionSystems");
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
		DebugTimer t = new DebugTimer(context, 0, "SEL_SYS = SEL_SYS + ExpandAll(SEL_SYS)", true);
		// SEL_SYST is the selection plus whatever expandSystem returned for it. It is written in
		// place of allProductionSystems, so input production systems outside the selection and its
		// expansion are not passed on.
		NavigationSet SEL_SYST = selectedProductionSystems.merge( ExpandPrimitives.expandSystem(context, selectedProductionSystems, 0) );
		t.complete();
		t = new DebugTimer(context, 0, "RSC = RSC + NavigateCandidateResource(SEL_SYS)", true);
		// Candidate navigation is seeded by SEL_SYST, not the raw selection, so systems reached by
		// the expansion also contribute resources. That is why the expansion has to run first.
		NavigationSet RSC = allResources.merge( NavigationPrimitives.GetCandidateRSCFromSYST(context, SEL_SYST, new boolean[] {true, false, false}) );
		t.complete();
		// stop point requested by UserDefCompletionStop
		if ((UserDefCompletionStopScenarioID.equalsIgnoreCase(ProcessWithCandRscCompletionID)) && 
			(UserDefCompletionStopMethod.equalsIgnoreCase("GetCandidateRSCFromSYST"))) {
			// do nothing
		}

		// output
		outputData.add("productionSystem", SEL_SYST);
		outputData.add("resource", RSC);
	}
}
