package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

/**
 * Follows the selected resources to systems, then to processes, then to products, and merges each
 * result into its input set.
 */
public class FromResourceToProductCompletion implements CompletionService {

	/**
	 * The constant is never read in this class.
	 */
	private static final String FromResourceToProductCompletion = "FromResourceToProductCompletion";

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outData) throws Exception {

		final NavigationSet allProducts = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");
		final NavigationSet selectedResources = inputData.getNavigationSet("selectedResources");
		
        //#### debug mode
        String SuMode = System.getenv().get("UserDefCompletionStop");
        String SuServName = "";
        String SuCaseName = "";
        // Reads the same "service|case" variable as the other scenarios, but no stop check
        // follows. A value with no '|' leaves the case empty.
        if (SuMode != null)
        {
              String[] parts = SuMode.split("\\|");
              SuServName=parts[0];
              SuCaseName = parts.length > 1 ? parts[1] : "";
        }
        //#### end debug mode
        DebugTimer debugDisplay;

		//From selected Resources.... 
		
		
		
		//System from resources
		debugDisplay = new DebugTimer(context, 0, "SmartCompletionResourceSystem(SEL_RES)", true);
		NavigationSet resourceSystem = NavigationPrimitives.navigateFromResourceToSystem(context, selectedResources, new boolean[] { true, true, true, true });
		NavigationSet outputSystem = allProductionSystems.merge(resourceSystem);
		debugDisplay.complete();

		//Process from the systems found above
		debugDisplay = new DebugTimer(context, 0, "navigate system -> process", true);
		// Starts from the systems reached from the resources only, not the merged output, so input
		// systems are not navigated.
		NavigationSet systemProcess = NavigationPrimitives.navigateFromSystemToProcess(context, resourceSystem, new boolean[] { true, true });
		NavigationSet outputProcess = allProcesses.merge(systemProcess);
		debugDisplay.complete();

		//Products from the processes found above
		debugDisplay = new DebugTimer(context, 0, "navigate Process -> product", true);
		// Reads systemProcess, not outputProcess, so products come only from newly reached
		// processes.
		NavigationSet outputProduct = NavigationPrimitives.navigateFromProcessToProduct(context, systemProcess, new boolean[] { true, true, true });
		outputProduct = allProducts.merge(outputProduct);
		debugDisplay.complete();
		
		
		
		
		outData.add("product", outputProduct);
		outData.add("process", outputProcess);
		outData.add("productionSystem", outputSystem);
		// Resources pass through unchanged; the selection only drives the navigation.
		outData.add("resource", allResources);
	}

}
