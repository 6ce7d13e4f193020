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
 * G2 scenario: systems expanded three levels, processes from the selected systems plus one level,
 * KIT processes plus one level, then assigned and materialized products.
 */
public class G2Completion implements CompletionService {
	/**
	 * The service identifier.
	 */
	private static final String G2CompletionID = "G2";

	/**
	 * systems from nested context with +3 expand. For selected systems:
	 * 
	 * SYS = +3 Nested systems 
	 * PRCS = from MAIN System 
	 * PRCS = PRCS + Expand+1(PRCS)
	 * TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*') 
	 * PRCS = PRCS + Expand+1(TMP)
	 * 
	 * PRD = PRD + SmartCompletionProcess->Product 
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
		// Defaults to 1, so with the variable unset the count never matters because the service
		// name is empty.
		int ExpandNumber = 1;
		if (SuMode != null) {
			// Expects "service|case|count". A missing count stays 1, and a non-numeric one throws
			// NumberFormatException.
			String[] parts = SuMode.split("\\|");
			SuServName = parts[0];
			SuCaseName = parts.length > 1 ? parts[1] : "";
			ExpandNumber = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
		}
		String expandSystem = "expandSystem";
		String expandProcess = "expandProcess";
		String navigateFromProcessToProduct = "navigateFromProcessToProduct";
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
		// Three levels below each selected system, merged into all input systems.
		outSystemSet = allProductionSystems.merge(ExpandPrimitives.expandSystem(context, selectedProductionSystems, 3)); //Expand +3
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G2CompletionID) && SuCaseName.equalsIgnoreCase(expandSystem))
		{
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
		// Navigates from the selection, not from the expanded system set, so the three-level
		// systems do not feed the process search.
		tmpSet = NavigationPrimitives.navigateFromSystemToProcess(context, selectedProductionSystems, new boolean[] { true, true });
		debugDisplay.complete();
		// this timer is reused for the KIT expand below
		DebugTimer expandDisplay = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
		tmpSet = ExpandPrimitives.expandProcess(context, tmpSet, 1); // Expand +1
		// Merged onto outProcessSet, which still holds allProcesses at this point.
		outProcessSet = outProcessSet.merge(tmpSet); // Merge to main set
		expandDisplay.complete();
		if (SuServName.equalsIgnoreCase(G2CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess))
		{
			// The first expandProcess stop, or the counter advances toward the KIT stop below.
			if (ExpandCount==ExpandNumber)
			{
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
			else
			{
				ExpandCount ++;
			}
		}
		
		
//		TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')
//		PRCS = PRCS + Expand+1(TMP)
		debugDisplay = new DebugTimer(context, 0, "TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')", true);
		// The KIT filter covers input processes and the new children alike.
		tmpSet = FilterServices.cutOccurrences(context, outProcessSet, "attribute[PLMEntity.V_Name] ~~ '*KIT*'"); // Cut
																													// non-KIT
																													// processes
		debugDisplay.complete();
		// Restarts the shared timer so this measurement leaves out the filter time.
		expandDisplay.reset();
		tmpSet = ExpandPrimitives.expandProcess(context, tmpSet, 1); // Expand +1
		outProcessSet = outProcessSet.merge(tmpSet); // Merge to main set
		expandDisplay.complete();
		if (SuServName.equalsIgnoreCase(G2CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess))
		{
			// The second expandProcess stop. ExpandNumber 2 stops here, and values above 2 never
			// stop.
			if (ExpandCount==ExpandNumber)
			{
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
			else
			{
				ExpandCount ++;
			}
		}

//		PRD = PRD + SmartCompletionProcess->Product(PRCS)
		debugDisplay = new DebugTimer(context, 0, "PRD = PRD + SmartCompletionProcess->Product(PRCS)", true);
		// Navigates from every process gathered, with the same flags as G1.
		tmpSet = NavigationPrimitives.navigateFromProcessToProduct(context, outProcessSet, new boolean[] { false, false, true }); // navigate
																																	// Product
		outProductSet = outProductSet.merge(tmpSet);
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G2CompletionID) && SuCaseName.equalsIgnoreCase(navigateFromProcessToProduct))
		{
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

//		TMP=GetPRDMaterializationFromPRCS(PRCS)
//		PRD = PRD + ExpandAll(TMP)
		debugDisplay = new DebugTimer(context, 0, "TMP=GetMaterialisation(PRCS)", true);
		// Materialization from the fully expanded process set; this last step has no debug stop.
		tmpSet = NavigationPrimitives.GetPRDMaterializationFromPRCS(context, outProcessSet);
		debugDisplay.complete();

		debugDisplay = new DebugTimer(context, 0, "PRD = PRD + ExpandAll(TMP)", true);
		// Depth 0 means a full expand of each materialization root.
		tmpSet = ExpandPrimitives.expandMultiRoot(context, tmpSet, 0); // Full Expand
		outProductSet = outProductSet.merge(tmpSet); // merge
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
