/*
 * Completes from a production system selection. It expands the selected systems into a separate
 * system set, navigates from the selected systems to processes, expands by one level the processes
 * whose V_Name matches '*KIT*', navigates from all processes to products, then expands the product
 * materializations got from the processes and merges them in. Setting UserDefCompletionStop to
 * "FI1|step" ends the chain after the named step, and the four sets are written to outputData in
 * every case. The expanded systems reach the output only through the local systems set;
 * allProductionSystems is never reassigned.
 */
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

public class FI1Completion implements CompletionService  {

        /**
         * Matched case-insensitively against the part of UserDefCompletionStop before the pipe.
         */
        static private final String FI1CompletionID="FI1";

        public FI1Completion() { }
        public void run(final CompletionContext context, final InputData inputData, final OutputData outputData) throws Exception {

                NavigationSet allProducts = inputData.getNavigationSet("allProducts");
                NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
                NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
                NavigationSet selectedProductionSystems = inputData.getNavigationSet("selectedProductionSystems");
                NavigationSet allResources = inputData.getNavigationSet("allResources");

                // // For Debug Environment variable UserDefCompletionStop can be used
                String stopcompletion = System.getenv().get("UserDefCompletionStop");
                // Empty defaults never equal the ID, so with the variable unset every step runs; a
                // value of "FI1" or "FI1|" leaves the step empty, which matches no step name
                // either.
                String stopFI1 = "";
                String stopstep = "";
                if (stopcompletion != null) {
                  // The variable is "ID|step"; without a pipe, the step stays empty.
                  String[] stops = stopcompletion.split("\\|");
                  stopFI1 = stops[0];
                  stopstep = stops.length > 1 ? stops[1] : "";
                }

                // Final = S+Kits(S)
                // Final = S+Kits(PRCS->SYS)
                // S(Kits(PRCS->SYS))
                DebugTimer expandSystemTimer = new DebugTimer(context,0,"SYS = SYS + ExpandAll(SEL_SYS)",true);
                // Depth 0 goes with the ExpandAll label; the merge lands in a local set, leaving
                // allProductionSystems unchanged.
                NavigationSet systems = allProductionSystems.merge(ExpandPrimitives.expandSystem(context,selectedProductionSystems,0));
                expandSystemTimer.complete();
                // Stops only when both ID and step match ignoring case, e.g. "fi1|EXPANDSYSTEM";
                // the output then holds the expanded systems and the input process and product
                // sets.
                if(!stopFI1.equalsIgnoreCase(FI1CompletionID) || !stopstep.equalsIgnoreCase("expandSystem")){
                  final boolean[] pruneArray = {true, true};
                  DebugTimer processTimer = new DebugTimer(context,0,"PRCS = PRCS + SmartCompletionSystem->Process(SEL_SYS)",true);
                  // Navigates from the selected systems, not from the expanded set above, so
                  // systems added by the expansion do not feed this step.
                  allProcesses = allProcesses.merge(NavigationPrimitives.navigateFromSystemToProcess(context,selectedProductionSystems,pruneArray));
                  processTimer.complete();
                  if(!stopFI1.equalsIgnoreCase(FI1CompletionID) || !stopstep.equalsIgnoreCase("navigateFromSystemToProcess")){
                    DebugTimer tmptimer = new DebugTimer(context,0,"SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')",true);
                    // Filters allProcesses after the merge above, so the processes just reached
                    // can be picked as kits.
                    NavigationSet tmp = FilterServices.cutOccurrences(context,allProcesses,"attribute[PLMEntity.V_Name] ~~ '*KIT*'");
                    tmptimer.complete();
                    DebugTimer expndtimer = new DebugTimer(context,0,"PRCS = PRCS + Expand+1(TMP)",true);
                    // Depth 1 adds one level under each matching process, merged into
                    // allProcesses.
                    allProcesses = allProcesses.merge(ExpandPrimitives.expandProcess(context,tmp,1));
                    expndtimer.complete();
                    if(!stopFI1.equalsIgnoreCase(FI1CompletionID) || !stopstep.equalsIgnoreCase("expandProcess")){
                      final boolean[] pruneArray2 = {false, false,true};
                      final DebugTimer PRDtimer = new DebugTimer(context,0,"PRD = PRD + SmartCompletionProcess->Product(PRCS)",true);
                      // Uses the whole process set after the kit expansion, so products of the
                      // newly added processes are reached too.
                      allProducts = allProducts.merge(NavigationPrimitives.navigateFromProcessToProduct(context,allProcesses,pruneArray2));
                      PRDtimer.complete();
                      if(!stopFI1.equalsIgnoreCase(FI1CompletionID) || !stopstep.equalsIgnoreCase("navigateFromProcessToProduct")){
                        DebugTimer materializationtimer = new DebugTimer(context,0,"TMP=GetMaterialisation(PRCS)",true);
                        // Reads the same final process set; tmp2 serves only as the roots of the
                        // expansion below.
                        NavigationSet tmp2 = NavigationPrimitives.GetPRDMaterializationFromPRCS(context,allProcesses);
                        materializationtimer.complete();
                        //_______________ Merged inside Expand Service Start _______________
                        // PRD = PRD + Final(TMP2)
                        // PRD = PRD + ExpandAll(TMP2)
                        //_______________ Merged inside Expand Service END _______________
                        DebugTimer expline21timer = new DebugTimer(context,0,"PRD = PRD + ExpandAll(TMP)",true);
                        // Depth 0 goes with the ExpandAll label; the expanded materializations are
                        // merged into allProducts.
                        allProducts = allProducts.merge(ExpandPrimitives.expandMultiRoot(context,tmp2,0));
                        expline21timer.complete();
                      }
                    }
                  }
                }

                // Outside every guard, so each key is written even after an early stop.
                outputData.add("product", allProducts);
                outputData.add("process", allProcesses);
                // The local systems set, built by the first step, is what goes out as
                // productionSystem.
                outputData.add("productionSystem", systems);
                outputData.add("resource", allResources);
        }
}
