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
 * G1 scenario: expands the selected processes one level, expands the KIT processes one more level,
 * then adds assigned and materialized products.
 */
public class G1Completion implements CompletionService {
	/**
	 * The service identifier.
	 */
	private static final String G1CompletionID = "G1";

	/**
	 * Starting from a list of processes (selection):
	 * 
	 * PRCS = Expand+1 PRCS in Context = 1 expand (Standard)
	 * TMP = KIT + 1 expand in context = KIT processes 
	 * PRCS = PRCS + TMP : Addition of previous byProduct
	 * 
	 * PRD = add Product assigned to PRCS 
	 * TMP = GetPRDMaterialization(PRCS) = PRD materialization of PRCS 
	 * PRD = add Full expand of TMP
	 * 
	 * 
	 */
	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {

		// Get the inputs
		final NavigationSet allProducts = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProcesses = inputData.getNavigationSet("selectedProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		//#### debug mode
        String SuMode = System.getenv().get("UserDefCompletionStop");
        String SuServName = "";
        String SuCaseName = "";
        int ExpandNumber = 1;
        // Expects "service|case|count", for example "G1|expandProcess|2". A missing count stays 1
        // and a non-numeric one throws NumberFormatException.
        if (SuMode != null)
        {
              String[] parts = SuMode.split("\\|");
              SuServName=parts[0];
              SuCaseName = parts.length > 1 ? parts[1] : "";
              ExpandNumber=parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
        }
        String expandProcess = "expandProcess";
        String navigateFromProcessToProduct = "navigateFromProcessToProduct";
        // Counts the expandProcess steps reached; the stop fires at the step whose index equals
        // ExpandNumber.
        int ExpandCount = 1;
        //#### end debug mode
        
		DebugTimer debugDisplay;


		// Initial results cutted by filters
		NavigationSet outSystemSet = allProductionSystems;
		NavigationSet outProcessSet = allProcesses;
		NavigationSet outProductSet = allProducts;

		// temporary set
		NavigationSet tmpSet;

	
	

		//		PRCS = PRCS + Expand+1(SEL_PRCS)
		debugDisplay = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(SEL_PRCS)", true);
		// Expand the selected Processes by one level.
		tmpSet = ExpandPrimitives.expandProcess(context, selectedProcesses, 1); // Expand +1
		// The base is allProcesses, so unselected input processes are kept.
		outProcessSet = allProcesses.merge(tmpSet); // Merge to main set
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G1CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess))
		{
			// The first of two expandProcess stops. When the requested count is greater, the
			// counter advances and the run continues.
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
		debugDisplay = new DebugTimer(context, 0,  "TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')", true);
		// Filters the already-expanded set, so KIT children found by the first expand are expanded
		// too.
		tmpSet = FilterServices.cutOccurrences(context, outProcessSet, "attribute[PLMEntity.V_Name] ~~ '*KIT*'"); // Cut non-KIT processes
		debugDisplay.complete();
		debugDisplay = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
		tmpSet = ExpandPrimitives.expandProcess(context, tmpSet, 1); // Expand +1
		outProcessSet = outProcessSet.merge(tmpSet); // Merge to main set
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G1CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess))
		{
			// The second expandProcess stop. A count above 2 never matches, so the full run
			// proceeds.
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
		// Flags {false, false, true} are the same as in FI3's product navigation.
		tmpSet = NavigationPrimitives.navigateFromProcessToProduct(context, outProcessSet, new boolean[] { false, false, true }); // navigate Product
		outProductSet = outProductSet.merge(tmpSet); // Merge to main set
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(G1CompletionID) && SuCaseName.equalsIgnoreCase(navigateFromProcessToProduct))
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

		//		PRD = PRD + ExpandAll(TMP)
		debugDisplay = new DebugTimer(context, 0,  "TMP=GetMaterialisation(PRCS)", true);
		// Materialization is read after both process expansions, so KIT children contribute.
		tmpSet = NavigationPrimitives.GetPRDMaterializationFromPRCS(context, outProcessSet); 
		debugDisplay.complete();

		debugDisplay = new DebugTimer(context, 0,  "PRD = PRD + ExpandAll(TMP)", true);
		// Depth 0 means full expand, as in the other scenarios.
		tmpSet = ExpandPrimitives.expandMultiRoot(context, tmpSet, 0); //Full Expand
		outProductSet= outProductSet.merge(tmpSet); //merge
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
