package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.completion.service.FilterServices;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

/**
 * G3 scenario: like G2 but without the product navigation; products come only from the
 * materialization.
 */
public class G3Completion implements CompletionService {
	/**
	 * The service identifier.
	 */
	private static final String G3CompletionID = "G3";

	/**
	 * systems from nested context with +3 expand If one of the returned process is
	 * KIT: KIT + 1 expand in context
	 * 
	 * For selected systems:
	 * 
	 * SYS = +3 Nested systems 
	 * PRCS = from MAIN System 
	 * TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*') 
	 * PRCS = PRCS + Expand+1(TMP)
	 * 
	 * TMP = Materialization from PRCS 
	 * PRD = PRD + Full Expand from TMP
	 * 
	 */
	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {

		// Get the inputs
		final NavigationSet allProducts = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet selectedProductionSystems = inputData.getNavigationSet("selectedProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// #### debug mode
		String SuMode = System.getenv().get("UserDefCompletionStop");
		String SuServName = "";
		String SuCaseName = "";
		int ExpandNumber = 1;
		// Expects "service|case|count". A missing part stays empty or 1; a non-numeric count throws
		// before any navigation.
		if (SuMode != null) {
			String[] parts = SuMode.split("\\|");
			SuServName = parts[0];
			SuCaseName = parts.length > 1 ? parts[1] : "";
			ExpandNumber = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
		}
		String expandSystem = "expandSystem";
		String expandProcess = "expandProcess";
		// G3 has no navigateFromProcessToProduct stop, matching the missing product-navigation
		// step.
		int ExpandCount = 1;
		// #### end debug mode

		DebugTimer debugDisplay;

		// Initial results cutted by filters
		NavigationSet outSystemSet = allProductionSystems;
		NavigationSet outProcessSet = allProcesses;
		NavigationSet outProductSet = allProducts;

		// temporary set
		NavigationSet tmpSet;


//		SYS = SYS + Expand+3(SEL_SYS)
		debugDisplay = new DebugTimer(context, 0, "SYS = SYS + Expand+3(SEL_SYS)", true);
		// Expands the selected systems three levels; the result is used only in the system output.
		tmpSet = ExpandPrimitives.expandSystem(context, selectedProductionSystems, 3); // Expand +3
		outSystemSet = allProductionSystems.merge(tmpSet); // Merge to main set
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G3CompletionID) && SuCaseName.equalsIgnoreCase(expandSystem)) {
			// add the 'product' output in the wanted order
			outputData.add("product", outProductSet);
			// add the 'process' output
			outputData.add("process", outProcessSet);
			// add the 'production system' output
			outputData.add("productionSystem", outSystemSet);
			// add the 'resource' output
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

//		TMP = SmartCompletionSystem->Process(SEL_SYS)
//		PRCS = PRCS + Expand+1(TMP)
		debugDisplay = new DebugTimer(context, 0, "TMP = SmartCompletionSystem->Process(SEL_SYS)", true);
		// Processes come from the selected systems only, not from the three-level expansion.
		tmpSet = NavigationPrimitives.navigateFromSystemToProcess(context, selectedProductionSystems, new boolean[] { true, true });
		debugDisplay.complete();
		// this timer is reused for the KIT expand below
		DebugTimer expandDisplay = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
		tmpSet = ExpandPrimitives.expandProcess(context, tmpSet, 1); // Expand +1
		outProcessSet = outProcessSet.merge(tmpSet); // Merge to main set
		expandDisplay.complete();
		if (SuServName.equalsIgnoreCase(G3CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess)) {
			// ExpandNumber 1 stops after the first process expand, and any other value continues.
			if (ExpandCount == ExpandNumber) {
				// add the 'product' output in the wanted order
				outputData.add("product", outProductSet);
				// add the 'process' output
				outputData.add("process", outProcessSet);
				// add the 'production system' output
				outputData.add("productionSystem", outSystemSet);
				// add the 'resource' output
				outputData.add("resource", allResources); // Remove any navigation on resources
				return;
			} else {
				ExpandCount++;
			}
		}
		
//		 TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')
//		 PRCS = PRCS + Expand+1(TMP_) 
		debugDisplay = new DebugTimer(context, 0, "TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')", true);
		// The KIT filter runs on the merged set, which includes the input processes and the new
		// children.
		tmpSet = FilterServices.cutOccurrences(context, outProcessSet, "attribute[PLMEntity.V_Name] ~~ '*KIT*'"); // Cut
																													// non-KIT
																													// processes
		debugDisplay.complete();
		expandDisplay.reset();
		tmpSet = ExpandPrimitives.expandProcess(context, tmpSet, 1); // Expand +1
		outProcessSet = outProcessSet.merge(tmpSet); // Merge to main set
		expandDisplay.complete();
		// The second stop, reached only if ExpandNumber was 2.
		if (SuServName.equalsIgnoreCase(G3CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess)) {
			if (ExpandCount == ExpandNumber) {
				// add the 'product' output in the wanted order
				outputData.add("product", outProductSet);
				// add the 'process' output
				outputData.add("process", outProcessSet);
				// add the 'production system' output
				outputData.add("productionSystem", outSystemSet);
				// add the 'resource' output
				outputData.add("resource", allResources); // Remove any navigation on resources
				return;
			} else {
				ExpandCount++;
			}
		}
		 
//		 TMP=GetPRDMaterializationFromPRCS(PRCS) 
//		 PRD = PRD + ExpandAll(TMP)
		 debugDisplay = new DebugTimer(context, 0, "TMP=GetMaterialisation(PRCS)", true);
		 // Products come only from this materialization, since there is no assigned-product
		 // navigation before it.
		 tmpSet = NavigationPrimitives.GetPRDMaterializationFromPRCS(context,
		 outProcessSet); debugDisplay.complete();
		  
		 debugDisplay = new DebugTimer(context, 0,
		 "PRD = PRD + ExpandAll(TMP)", true);
		 // Depth 0 fully expands each materialization root.
		 tmpSet =
		 ExpandPrimitives.expandMultiRoot(context, tmpSet, 0); // Full Expand
		 outProductSet= outProductSet.merge(tmpSet); // merge
		 debugDisplay.complete();
		 
		// add the 'product' output in the wanted order
		outputData.add("product", outProductSet);
		// add the 'process' output
		outputData.add("process", outProcessSet);
		// add the 'production system' output
		outputData.add("productionSystem", outSystemSet);
		// add the 'resource' output
		outputData.add("resource", allResources); // Remove any navigation on resources
	}

}
