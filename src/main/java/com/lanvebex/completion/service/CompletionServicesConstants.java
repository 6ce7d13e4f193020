package com.lanvebex.completion.service;

import java.util.Arrays;
import java.util.List;

/**
 * Shared names for input and output navigation-set keys, PLM types, link types, selectables and
 * primitive names used by the completion scenarios.
 */
public class CompletionServicesConstants {

	// Constants 
	// NS Input Data
	public static final String SELECTED_PRODUCTS = "selectedProducts"; // The Product selected by the user (must be a product)
	public static final String SELECTED_PROCESSES = "selectedProcesses"; // The Process selected by the user (could be Operation or Process)
	public static final String SELECTED_PRODUCT_SYSTEMS = "selectedProductionSystems"; // The Product System or Operation selected by the user (could be production system, IPS, work plan, pipeline)
	public static final String SELECTED_WORK_PLANS = "selectedWorkPlans"; // The WorkPlan selected by the user (could be Operation or Work Plan)
	public static final String SELECTED_RESOURCES = "selectedResources"; // The Resource selected by the user (could be Resource or Capable Resource)
	public static final String ALL_PRODUCTS = "allProducts"; // All Product found on the user context used when no product was provided
	public static final String ALL_PROCESSES = "allProcesses"; // All Process found on the user context used when no process was provided
	public static final String ALL_PRODUCT_SYSTEMS = "allProductionSystems"; // All Product System found on the user context used when no product system was provided
	public static final String ALL_WORK_PLANS = "allWorkPlans"; // All Work Plans found on the user context used when no work plan was provided
	public static final String ALL_RESOURCES = "allResources"; // All Resources found on the user context used when no resource was provided
	
	// NS Output Data
	public static final String MODELER_PRODUCT = "product"; // The Product found in the decomposition. By convention, only PC data will be collected here
	public static final String MODELER_PROCESS = "process"; // The Process found in the decomposition. Could be Operation or Process
	public static final String MODELER_PRODUCT_SYSTEM= "productionSystem"; // The Product system found in the decomposition. Could be production system, IPS, pipeline, etc.
	public static final String MODELER_WORK_PLAN = "workplan"; // The work plan found in the decomposition.
	public static final String MODELER_RESOURCE = "resource"; // The Resource or Capable Resource found in the decomposition.
	public static final String MODELER_CAPABLE_RESOURCE = "capableResource"; // The Capable Resource found in the decomposition.
	
	// PLM
	// types pattern reference or instance

	public static final String PRODUCT_REF_TYPE = "VPMReference";
	public static final String PRODUCT_REPREF_TYPE = "VPMRepReference";
	public static final String PROCESS_REF_TYPE = "DELFmiFunctionReference";
	public static final String PRODUCT_SYSTEM_ABSTRACT_REF_TYPE = "DELLmiAbstractProductionEntity";
	public static final String PRODUCT_SYSTEM_REF_TYPE = "DELLmiProductionSystemReference";
	public static final String GENERAL_SYSTEM_REF_TYPE = "DELLmiGeneralSystemReference";
	public static final String OPERATION_REF_TYPE = "DELLmiOperationReference";		
	/**
	 * Same value as PRODUCT_REF_TYPE, so a type check on this value cannot tell resources from
	 * products; the same holds for RESOURCE_INST_TYPE and PRODUCT_INST_TYPE.
	 */
	public static final String RESOURCE_REF_TYPE = "VPMReference";
	public static final String PRODUCT_REF_TYPE_VPM_PRODUCT_DS ="PLMProductDS";
	public static final String WORK_PLAN_REF_TYPE = "DELLmiWorkPlanSystemReference";
	public static final String HEADER_WORK_PLAN_REF_TYPE = "DELLmiHeaderWorkPlanReference";
	
	public static final String PRODUCT_INST_TYPE = "VPMInstance";
	public static final String PRODUCT_REPINST_TYPE = "VPMRepInstance";
	public static final String PROCESS_INST_TYPE = "DELFmiFunctionInstance";
	public static final String PRODUCT_SYSTEM_INST_TYPE = "DELLmiProductionSystemInstance";
	public static final String WORK_PLAN_INST_TYPE = "DELLmiWorkPlanSystemInstance";
	public static final String OPERATION_INST_TYPE = "DELLmiOperationInstance";
	public static final String RESOURCE_INST_TYPE = "VPMInstance";
	public static final String PRODUCT_INST_TYPE_VPM_PRODUCT_INSTANCE_DS ="PLMProductInstanceDS";
	public static final String FASTENER_INST_TYPE = "FastenerInstance";
	public static final String DETAILEDFASTEN_REF_TYPE ="DetailedFasten";
	public static final String RPP_INST_TYPE ="DELResourceParameterPlanInstance";
	
	/**
	 * The value keeps its single quotes inside the string, unlike the other type names.
	 */
	public static final String FASTENER_CNX_TYPE = "'PLMFst_MCX'";
	public static final String IMPLEMENTLINK_MBOM_CNX_TYPE = "DELFmiProcessImplementCnx";
	/*   Process -> Product */
	public static final String IMPLEMENTLINK_PROCESS_CNX_TYPE = "MfgProductionPlanning";

	/*   Process -> System */
	public static final List<String> IMPLEMENTLINK_RSC_CNX_TYPES = Arrays.asList("PLMDELProdSysImplCnx", "DELSysImplementLinksDiscipline", "DELSysSpecificationLinksDiscipline");
	public static final String PRIMARY_CAPABLE_RSC_CNX_TYPE = "DELAsmProcessCanUseCnx";
	public static final String ALLOCATED_RSC_CNX_TYPE = "AllocatedResourceLink";

	/*   Process -> Resource */
	public static final String CANDIDATE_RSC_CNX_TYPE = "DELLmiCandidateResourcesCnx";
	public static final String CANDIDATE_RSC_CNX_SCOPE_V_DISCIPLINE = "CandidateResourceScopeLink";
	public static final String CANDIDATE_RSC_CNX_LINK_V_DISCIPLINE = "CandidateResourceLink";

	public static final String MX_REL_CONNECTION_V_OWNER = "VPLMrel/PLMConnection/V_Owner";
	public static final String MX_REL_PORT_V_OWNER = "VPLMrel/PLMPort/V_Owner";

	public static final String PROCESS_OUTPUT_PORT = "DELFmiProcessPrerequisitePort";
	
	// Attributes querying
	public static final String BO_ATTRIBUTE_V_DISCIPLINE = "PLMEntity.V_discipline";
	public static final String BO_ATTRIBUTE_V_NAME = "PLMEntity.V_Name";
	public static final String IS_BESTSOFAR_SELECTABLE = "isbestsofar";
	/**
	 * Query selectable syntax: the attribute name is wrapped in attribute[...].
	 */
	public static final String IS_LAST_MINORVERSION_SELECTABLE = "attribute[PLMReference.V_isLastMinorVersion]";
	public static final String MINORORDER_SELECTABLE = "minororder";
	
	// Primitives name
	public static final String ExpandProductPrimitiveName = "expandProduct"; 
	public static final String ExpandProcessPrimitiveName = "expandProcess"; 
	public static final String ExpandSystemPrimitiveName = "expandSystem";
	public static final String ExpandResourcePrimitiveName = "expandResource";

	public static final String SmartCompletionProcessProductPrimitiveName = "navigateFromProcessToProduct"; 
	public static final String SmartCompletionProductProcessPrimitiveName = "navigateFromProductToProcess"; 
	
	public static final String SmartCompletionSystemProcessPrimitiveName = "navigateFromSystemToProcess"; 
	public static final String SmartCompletionProcessSystemPrimitiveName = "navigateFromProcessToSystem"; 
	public static final String SmartCompletionSystemResourcePrimitiveName = "navigateFromSystemToResource"; 
	public static final String SmartCompletionSystemWorkPlanPrimitiveName = "navigateFromSystemToWorkPlan"; 
	public static final String SmartCompletionWorkPlanSystemPrimitiveName = "navigateFromWorkPlanToSystem"; 
	public static final String SmartCompletionWorkPlanProcessPrimitiveName = "navigateFromWorkPlanToProcess"; 
	public static final String SmartCompletionProcessWorkPlanPrimitiveName = "navigateFromProcessToWorkPlan"; 
	public static final String GetMaterializationPrimitiveName = "GetPRDMaterializationFromPRCS";
	public static final String GetCandidateResourcePrimitiveName = "GetCandidateRSCFromSYST";
	public static final String FastenerAnalysisPrimitiveName = "fastenersAnalysisBothSides";
	public static final String FilterOnLastReferencePrimitiveName = "filterOnLeaves";
	public static final String GetMBOMPredecessorsPrimitiveName = "getMBOMPredecessors"; 
	public static final String RetrievePredecessorPrimitiveName = "retrievePredecessor"; 

	// WTLogic situation
	public static final String ConfigurationFilterKey = "configuration";
	
	// Enum of instance and reference
	public enum EntityType {
		instance, reference;
	}
}
