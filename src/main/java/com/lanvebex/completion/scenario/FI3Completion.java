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
 * Runs the FI3 completion: systems from the selected processes, KIT process expansion, then
 * products by assignment, Fast leaves and materialization, each step merged into the full input
 * sets.
 */
public class FI3Completion implements CompletionService {
	/**
	 * The service identifier.
	 */
	private static final String FI3CompletionID = "FI3";

	/**
	 * Process completion
	 * 
	 * Description:
	 * 
	 * Starting from a list of processes (Selected processes) return: 
	 * -Systems: Systems assigned to the selected processes
	 * Expand+1 operations
	 * -Process: 
	 * KIT processes -> 1 expand for each in-context
	 * -Product:
	 * Product found in first assignement.
	 * Full expand of Fast leaves and of the materialization
	 */
	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// Get the inputs
		final NavigationSet allProducts = inputData.getNavigationSet("allProducts");
		final NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProcesses = inputData.getNavigationSet("selectedProcesses");
		final NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		final NavigationSet allResources = inputData.getNavigationSet("allResources");

		// Flags passed to the process-to-system navigation; both are always true here.
		boolean TRX_Under = true,
				Assoc_Over = true;
		
        //#### debug mode
        String SuMode = System.getenv().get("UserDefCompletionStop");
        String SuServName = "";
        String SuCaseName = "";
        // With the variable unset, both names stay empty and no early-return check below can
        // match, so the full scenario runs.
        if (SuMode != null)
        {
              // Expects "service|case", for example "FI3|expandSystem". A value with no '|' leaves
              // the case empty.
              String[] parts = SuMode.split("\\|");
              SuServName=parts[0];
              SuCaseName = parts.length > 1 ? parts[1] : "";
        }
        
        // Case names compared without case against the second part of the variable; each marks the
        // step after which run returns early.
        String navigateFromProcessToSystem = "navigateFromProcessToSystem";
        String expandSystem = "expandSystem";
        String expandProcess = "expandProcess";
        String navigateFromProcessToProduct = "navigateFromProcessToProduct";
        String expandProduct = "expandProduct";
        //#### end debug mode
        
		DebugTimer debugDisplay;


		// Initial results cutted by filters
		NavigationSet outSystemSet = allProductionSystems;
		NavigationSet outProcessSet = allProcesses;
		NavigationSet outProductSet = allProducts;

		// temporary set
		NavigationSet tmpSet;


		//		first assignements
		debugDisplay = new DebugTimer(context, 0,
				"SYS = SYS + SmartCompletionProcess->System(SEL_PRCS)", true);
		// Get the System associated to our selected Processes. 
		tmpSet = NavigationPrimitives.navigateFromProcessToSystem(context, selectedProcesses, 
				new boolean[] {TRX_Under, Assoc_Over}); // navigate System
		// Merging into allProductionSystems keeps every input system in the output. tmpSet keeps
		// the merged set, so the operation filter below sees input systems too.
		tmpSet= allProductionSystems.merge(tmpSet);
		outSystemSet= tmpSet;
		debugDisplay.complete();
		// Debug stop: publishes the four outputs as they stand and skips the later steps. The
		// outputs not yet computed keep their input sets.
		if (SuServName.equalsIgnoreCase(FI3CompletionID) && SuCaseName.equalsIgnoreCase(navigateFromProcessToSystem))
		{
			outputData.add("product", outProductSet);
			outputData.add("process", outProcessSet);
			outputData.add("productionSystem", outSystemSet);
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

		

		//		SYS = SYS + Expand+1(TMP)
		debugDisplay = new DebugTimer(context, 0,
				"TMP = SELECT IN (SYS) WHERE (Type==OPERATION)", true);
		// Starts from the merged system set, not just the navigated systems, so operations already
		// in the input are expanded as well.
		tmpSet = FilterServices.cutOccurrences(context, tmpSet,
				"type.kindof[DELLmiOperationReference] == TRUE");
		debugDisplay.complete();
		debugDisplay = new DebugTimer(context, 0, "SYS = SYS + Expand+1(TMP)", true);
		tmpSet = ExpandPrimitives.expandSystem(context, tmpSet, 1); //Expand +1
		// Merge onto outSystemSet, not allProductionSystems, so the navigated systems stay in the
		// result.
		tmpSet= outSystemSet.merge(tmpSet);
		outSystemSet= tmpSet;
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(FI3CompletionID) && SuCaseName.equalsIgnoreCase(expandSystem))
		{
			outputData.add("product", outProductSet);
			outputData.add("process", outProcessSet);
			outputData.add("productionSystem", outSystemSet);
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

		//		PRCS = PRCS + Expand+1(TMP)
		debugDisplay = new DebugTimer(context, 0,
				"TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')", true);
		// Filters the input processes, not the selection; only processes whose name contains KIT
		// are expanded.
		tmpSet = FilterServices.cutOccurrences(context, allProcesses, "attribute[PLMEntity.V_Name] ~~ '*KIT*'");
		debugDisplay.complete();
		debugDisplay = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
		// The base is allProcesses, so the output is the input processes plus the KIT children.
		tmpSet= allProcesses.merge(ExpandPrimitives.expandProcess(context, tmpSet, 1));
		outProcessSet=tmpSet;
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(FI3CompletionID) && SuCaseName.equalsIgnoreCase(expandProcess))
		{
			outputData.add("product", outProductSet);
			outputData.add("process", outProcessSet);
			outputData.add("productionSystem", outSystemSet);
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

		//		PRD = PRD + SmartCompletionProcess->Product(PRCS)
		debugDisplay = new DebugTimer(context, 0,
				"PRD = PRD + SmartCompletionProcess->Product(PRCS)", true);
		// Navigates from the complete process set, including the KIT children just added. The
		// flags are used as given.
		tmpSet = NavigationPrimitives.navigateFromProcessToProduct(context, outProcessSet,
				new boolean[] { false, false, true }); // navigate Product
		tmpSet= outProductSet.merge(tmpSet);
		outProductSet = tmpSet;
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(FI3CompletionID) && SuCaseName.equalsIgnoreCase(navigateFromProcessToProduct))
		{
			outputData.add("product", outProductSet);
			outputData.add("process", outProcessSet);
			outputData.add("productionSystem", outSystemSet);
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

		//		PRD = PRD + ExpandAll(TMP)
		debugDisplay = new DebugTimer(context, 0,
				"TMP = SELECT IN (PRD) WHERE (attribute[PLMEntity.V_discipline] ~~ '*Fast*')", true);
		// Keeps only leaves whose discipline matches *Fast*. It reads outProductSet, so products
		// found by the process navigation are included.
		tmpSet = FilterServices.filterOnLeaves(context, outProductSet, "attribute[PLMEntity.V_discipline] ~~ '*Fast*'");
		debugDisplay.complete();
		debugDisplay = new DebugTimer(context, 0, "PRD = PRD + ExpandAll(TMP)", true);
		// Depth 0 is the full-expand depth, marked "Full Expand" here.
		tmpSet= outProductSet.merge(ExpandPrimitives.expandProduct(context, tmpSet, 0)); //Full Expand
		outProductSet=tmpSet;
		debugDisplay.complete();
		if (SuServName.equalsIgnoreCase(FI3CompletionID) && SuCaseName.equalsIgnoreCase(expandProduct))
		{
			outputData.add("product", outProductSet);
			outputData.add("process", outProcessSet);
			outputData.add("productionSystem", outSystemSet);
			outputData.add("resource", allResources); // Remove any navigation on resources
			return;
		}

		//		PRD = PRD + ExpandAll(TMP)
		debugDisplay = new DebugTimer(context, 0, "TMP=GetMaterialisation(PRCS)", true);
		// No debug stop follows this step. Materialization is read from the expanded process set.
		tmpSet = NavigationPrimitives.GetPRDMaterializationFromPRCS(context, outProcessSet);
		debugDisplay.complete();
		debugDisplay = new DebugTimer(context, 0, "PRD = PRD + ExpandAll(TMP)", true);
		// Full expand (depth 0) of every materialization root, merged into the products gathered
		// so far.
		tmpSet= outProductSet.merge(ExpandPrimitives.expandMultiRoot(context, tmpSet, 0));
		outProductSet=tmpSet;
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
