/*
 * Rewrites a configuration filter text by applying composition rules found on the models it
 * references and on their descendants. applyAllRulesOnFilter first walks down the model hierarchy
 * level by level through getChildrenModelsPids. For each level, it asks
 * retrieveDictionaryRulesBinaries to fill a map from model physical id to rule binaries. The map
 * is filled in place, and a model with no rules gets a one-element marker array. The per-level
 * results accumulate into one DictionaryData list, and the filter is passed through
 * prepareFilterForContext once per level, each output feeding the next pass. Tracing depends on a
 * static flag set at class load from the CFG_NAVSERVICES_TRACES environment variable.
 */
package com.lanvebex.completionServices.config.services;

import com.lanvebex.completionServices.config.interfaces.IConfigRulesServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigFilteringServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigFilteringServices.DictionaryData;
import com.lanvebex.vplm.config.services.tools.ConfigTraceUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/** Configuration services dealing with composition rules 
 * 
 *
 */
public class ConfigCompositionRulesServices implements IConfigRulesServices
{
	/**
	 * Two phases: it first collects every level of models, then applies rules level by level.
	 * Example: the filter names A and B, A has child C, and C has none. The levels are [A,B] and
	 * [C]. Pass one runs with data for A and B, and pass two with data for A, B and C.
	 */
	@Override
	public String applyAllRulesOnFilter(Context ssoContext, String filterInput) throws Exception 
	{
		// Compose based on selected dictionaries, iterative
		final IConfigFilteringServices filtrageServices = ConfigServicesToolbox.getFilteringServices();
		// The working text starts as the untouched input, so a filter without model references
		// comes back unchanged.
		String filterFileContent = filterInput;
		// These ids are the roots of the hierarchy walk; the filter text itself is only re-read
		// through the rule passes below.
		String[] contextCfgs = filtrageServices.extractFilterContextUUID(filterFileContent);
		// A null or empty result means there is nothing to compose, so the input is returned as is
		// and no database query is made.
		if ((null == contextCfgs) || (contextCfgs.length <= 0))
		{
			// The message is sent only when the static trace flag is on.
			TRACE("No models referenced in filter, do not apply rules. Output : "+filterFileContent);
			return filterFileContent;
		}
		
		// Holds one array of model physical ids per hierarchy level: index 0 is the filter's own
		// models, and each later entry holds the children of the previous one.
		List<String[]> listContextCfgs = new ArrayList<String[]>();

		// The loop ends when getChildrenModelsPids returns null, which it does when a level has no
		// child models or the query returns no objects.
		String[] currentContextModels = contextCfgs;
		while(null != currentContextModels)
		{
			// Store this list
			listContextCfgs.add(currentContextModels);
			// query the next dictionaries
			currentContextModels = getChildrenModelsPids(ssoContext, currentContextModels);
		}
		
		// Formatter for the Driver interface, accumulated over all the levels of dictionaries
		List<DictionaryData> dicoListData = new ArrayList<DictionaryData>();

		// Apply all rules on the inputs (first query model)
		String intermediateResult = filterInput;
		// Each iteration handles one hierarchy level in root-to-leaf order. Because dicoListData
		// is never cleared, each pass sees the dictionaries of its own level and of every level
		// above it.
		for (Iterator<String[]> itSetOfDicts = listContextCfgs.iterator(); itSetOfDicts.hasNext();)
		{
			// Get all rules for each one, then
			Map<String, String[]> dictionariesAndRules = new HashMap<String, String[]>();
			// The parameter variable is reused here to hold the current level's ids; the original
			// extraction result is no longer needed.
			contextCfgs = itSetOfDicts.next();
			for(int i=0; i < contextCfgs.length; i++)
			{
				// A null value marks the model as not yet queried, which is what
				// retrieveDictionaryRulesBinaries uses to pick the ids it fetches. A child id
				// listed twice collapses into a single key here.
				dictionariesAndRules.put(contextCfgs[i], null);
			}
			// The boolean result is ignored; only the side effect of filling every null value with
			// rule binaries or the marker matters.
			retrieveDictionaryRulesBinaries(ssoContext, dictionariesAndRules);

			// Must work on each model selected, normally:
			Set<Entry<String, String[]>> allModelAndRules = dictionariesAndRules.entrySet();
			// Map entries are visited in HashMap order, so within a level the DictionaryData order
			// need not follow the order of ids in the filter.
			for (Entry<String, String[]> onModelAndRulesEntry : allModelAndRules)
			{
				// Copy for the driver
				DictionaryData oneDicoData = new IConfigFilteringServices.DictionaryData(onModelAndRulesEntry.getKey(), onModelAndRulesEntry.getValue()); 
				// Entries are appended, never replaced, so a model reached on two levels appears
				// twice in the driver data.
				dicoListData.add(oneDicoData);
			}
			// Build the output
			DictionaryData[] dicoDataDriver = dicoListData.toArray(new DictionaryData[1]);

			// pass the output onto the next iteration
			TRACE("Applying rules on filter : "+intermediateResult);
			// The output of this pass becomes the input of the next level's pass, so rules compose
			// in order from the top level down.
			intermediateResult = filtrageServices.prepareFilterForContext(intermediateResult, dicoDataDriver, false);
			TRACE("Resulting filter : "+intermediateResult);
		}

		// Only the last pass's output is returned.
		TRACE("Filter on output of applyAllRulesOnFilter : " + intermediateResult);
		return intermediateResult;
	}

	/** Query the physical IDs of all models referenced by a series of model pids.
	 * 
	 * @param ssoContext
	 * @param modelsPID
	 * @return the physical IDs of the children models, <b>null</b> if there are none
	 * @throws Exception
	 */
	public String[] getChildrenModelsPids(Context ssoContext, String [] modelsPID) throws Exception
	{
		// Selectables follow the ModelTemplate relationship outward from each given model,
		// resolving its schema name at call time.
		final String SELECT_MODELS_TEMPLATE =  "from["+PropertyUtil.getSchemaProperty("relationship_ModelTemplate")+"].to.id"; 
		final String SELECT_MODELS_TEMPLATE_PIDS =  "from["+PropertyUtil.getSchemaProperty("relationship_ModelTemplate")+"].to.physicalid"; 
		final String SELECT_ATTRIBUTE_PHYSICALID =  "physicalid";
		final String SELECT_ATTRIBUTE_NAME =  "name";
		final String SELECT_MODELS_NAMES =  "from["+PropertyUtil.getSchemaProperty("relationship_ModelTemplate")+"].to.name"; 

		// For each BO, get child models:
		StringList selectBusStmts = new StringList();
		// Both the object id and the physical id of the children are selected, but only the
		// physical ids are read below.
		selectBusStmts.add(SELECT_MODELS_TEMPLATE);
		selectBusStmts.add(SELECT_MODELS_TEMPLATE_PIDS);

		// Get Model pid
		selectBusStmts.add(SELECT_ATTRIBUTE_PHYSICALID);
		// Name selectables are added only for tracing, so the query stays smaller when tracing is
		// off.
		if (ConfigTraceUtil.areTracesOn())
		{
			// Get Model name
			selectBusStmts.add(SELECT_ATTRIBUTE_NAME);
			// get children name
			selectBusStmts.add(SELECT_MODELS_NAMES);
		}

		// query system
		BusinessObjectWithSelectList relatedModelsWithSelect = BusinessObject.getSelectBusinessObjectData(ssoContext, modelsPID, selectBusStmts);

		// A null list counts as zero objects, and both cases return null, which ends the caller's
		// hierarchy loop.
		final int BO_COUNT = relatedModelsWithSelect == null ? 0 : relatedModelsWithSelect.size();
		if ((null == relatedModelsWithSelect) || (BO_COUNT == 0))
		{
			// No business objects return
			return null;
		}

		// Take out the children models
		Iterator<BusinessObjectWithSelect> alistOfModelsForOneModelItr = relatedModelsWithSelect.iterator();
		// Child ids from all parents are gathered here with no deduplication; a child shared by
		// two parents is listed twice.
		List<String> lisChildrenModel = new ArrayList<String>();
		while (alistOfModelsForOneModelItr.hasNext())
		{
			BusinessObjectWithSelect aBOWithSelect = (BusinessObjectWithSelect) alistOfModelsForOneModelItr.next();
			// A multi-valued select: one model can have several template children, so a list is
			// read rather than a single value.
			StringList listOfChildModelsId= aBOWithSelect.getSelectDataList(SELECT_MODELS_TEMPLATE_PIDS);
			// Diagnostic output here goes to standard output, not through TRACE.
			if (ConfigTraceUtil.areTracesOn())
			{
				StringList listOfChildModelsNames= aBOWithSelect.getSelectDataList(SELECT_MODELS_NAMES);
				String modelName = aBOWithSelect.getSelectData(SELECT_ATTRIBUTE_NAME);
				if (null != listOfChildModelsNames)
				{
					System.out.println("For model : "+modelName+", model children are : "+listOfChildModelsNames.toString());
				}
				else
				{
					System.out.println("No model children for model : "+modelName);
				}
			}

			// A model without children yields null here and adds nothing.
			if (null != listOfChildModelsId)
			{
				for (Iterator itChildList = listOfChildModelsId.iterator(); itChildList.hasNext();)
				{
					String childPid = (String) itChildList.next();
					lisChildrenModel.add(childPid);
				}					
			}
		}

		if (lisChildrenModel.isEmpty())
		{
			return null;
		}
		else
		{
			// Returning null instead of an empty array is what signals the caller to stop
			// descending.
			return lisChildrenModel.toArray(new String[1]);
		}
	}

	/** Extract from a series of model (product,build,artprod,manup) the composition matrix, or a marker value if the model does not have rules.
	 * 
	 * @param ssoContext
	 * @param modelPids
	 * @return <b>true</b> if some data was queried.
	 * @throws Exception
	 */
	@Override
	public boolean retrieveDictionaryRulesBinaries(Context ssoContext, Map<String /* model PID*/, String [] /* compo matrices*/>modelPids) throws Exception
	{
		// Fills modelPids in place: every key whose value is null gets either its rule binaries or
		// the one-element marker array. Keys that already hold a value are neither queried nor
		// changed.
		TRACE("----> retrieveDictionaryRulesBinaries()");
		TRACE("Objects in cache: "+modelPids.size());
		if (areTracesOn) ConfigTraceUtil.printEnvironment(ssoContext);

		// find models that are to be queried (=composition matrix is null), if none, go out
		Set<String> modelsToQuery = new HashSet<String>();
		// Splits the keys into already-cached entries and entries to query; only null values count
		// as missing.
		Set<Entry<String , String[]>> allModelsAndRulesEntries = modelPids.entrySet();
		for (Entry<String , String[]> aModelRulesBinariesEntry:  allModelsAndRulesEntries)
		{
			String[] modelRuleEntryValue = aModelRulesBinariesEntry.getValue();  
			if (null == modelRuleEntryValue)
			{
				// no data in cache for this one
				modelsToQuery.add(aModelRulesBinariesEntry.getKey());
				TRACE("Added Dictionary to query: "+aModelRulesBinariesEntry.getKey().toString());
				continue;
			}
			// display info
			String anEntryKey = aModelRulesBinariesEntry.getKey();
			String [] enstryValuesArray = aModelRulesBinariesEntry.getValue();
			// A cached marker entry reports one binary here, because the marker array has length
			// one.
			TRACE("Found data in cache (will not be queried): cfg context '"+anEntryKey.toString()+"' > "+enstryValuesArray.length+" rules binaries.");
		}

		// If every key already has a value, no query is run and false tells the caller nothing
		// changed; a second call with the same map takes this path.
		if (modelsToQuery.size() <= 0)
		{
			TRACE("No query needed, the cache contains all the data");
			TRACE("<--- retrieveDictionaryRulesBinaries()");
			// NO query to do
			return false;
		}

		TRACE("Models to query: "+modelsToQuery.size());
		// The query API takes an array, so the set is copied into one sized exactly to it.
		String [] arrayModelsToQuery = new String [modelsToQuery.size()];
		int counterModels = 0;
		for (Iterator<String>itModelsToQuery = modelsToQuery.iterator(); itModelsToQuery.hasNext();)
		{
			String aModelPID = (String) itModelsToQuery.next();
			arrayModelsToQuery[counterModels++]= aModelPID;
		}		

		// prepare map for models/rule(s)
		Map<String /*model PID*/, List<String> /* list of compos. binaries*/> resQueryForModelsCompoRulesList = new HashMap<String , List<String>>();
		TRACE("Query for Composition Rules on " + arrayModelsToQuery.length + " models.");

		final String SELECT_ATTRIBUTE_PHYSICALID = "physicalid";
		final String SELECT_ATTRIBUTE_NAME = "name";
		// Stored as the sole element for models without rules, so a later call sees a non-null
		// value and does not query them again.
		final String CACHE_VALUE_EMPTY = "NO_COMPOSITION_MATRIX_FOR_MODEL";

		// The two relationship names below separate the product-side paths, which walk back
		// through Child Composition Binary, from the build path, which uses Parent Composition
		// Binary.
		final String RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY = "Child Composition Binary"; // lie product support, product 
		final String RELATIONSHIP_PARENT_BUILD_COMPOSITION_BINARY = "Parent Composition Binary"; // lie buil, product 
		final String ATTRIBUTE_COMPOSITION_BINARY = "Composition Binary"; 
		final String ATTRIBUTE_COMPOSITION_BINARY_KEY = "Composition Binary Key"; 

		// Five source paths are built as pairs: one selects the binary attribute and one selects
		// its key. The keys are selected only for tracing.
		String SELECT_PRODUCT_COMPOSITION_MATRIX = "from[Main Product].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY+"]";
		String SELECT_PRODUCT_COMPOSITION_MATRIX_KEY = "from[Main Product].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY_KEY+"]";

		String SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX = "from[Products].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY+"]";
		String SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX_KEY = "from[Products].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY_KEY+"]";

		String SELECT_BUILD_COMPOSITION_MATRIX = "from[Model Build].to.to["+RELATIONSHIP_PARENT_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY+"]";
		String SELECT_BUILD_COMPOSITION_MATRIX_KEY = "from[Model Build].to.to["+RELATIONSHIP_PARENT_BUILD_COMPOSITION_BINARY+"]." 
				+"attribute["+ATTRIBUTE_COMPOSITION_BINARY_KEY+"]";

		// Both manufacturing paths go up through Series Master to its parent and then down through
		// Managed Root or Managed Series.
		String SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX="to[Series Master].from.from["
				+"Managed Root].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"].attribute["+ATTRIBUTE_COMPOSITION_BINARY+"]";
		String SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX_KEY="to[Series Master].from.from["
				+"Managed Root].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"].attribute["+ATTRIBUTE_COMPOSITION_BINARY_KEY+"]";

		String SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX="to[Series Master].from.from["
				+"Managed Series].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"].attribute["+ATTRIBUTE_COMPOSITION_BINARY+"]";
		String SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX_KEY="to[Series Master].from.from["
				+"Managed Series].to.to["+RELATIONSHIP_CHILD_BUILD_COMPOSITION_BINARY+"].attribute["+ATTRIBUTE_COMPOSITION_BINARY_KEY+"]";

		StringList selectBusStmts = new StringList();

		// add the PID for result mapping
		selectBusStmts.addElement(SELECT_ATTRIBUTE_PHYSICALID);

		// Names and keys are fetched only for trace messages and do not affect the result.
		if (areTracesOn)
		{
			selectBusStmts.addElement(SELECT_ATTRIBUTE_NAME);
			selectBusStmts.addElement("from[Main Product].to.name");
			selectBusStmts.addElement("from[Products].to.name");
			selectBusStmts.addElement("from[Model Build].to.name");
			selectBusStmts.addElement("to[Series Master].from.from[Managed Root].to.name");
			selectBusStmts.addElement("to[Series Master].from.from[Managed Series].to.name");
			selectBusStmts.addElement(SELECT_PRODUCT_COMPOSITION_MATRIX_KEY);
			selectBusStmts.addElement(SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX_KEY);
			selectBusStmts.addElement(SELECT_BUILD_COMPOSITION_MATRIX_KEY);  
			selectBusStmts.addElement(SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX_KEY);
			selectBusStmts.addElement(SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX_KEY);
		}

		// Binaries: add all supported Object Types for Binaries
		selectBusStmts.addElement(SELECT_PRODUCT_COMPOSITION_MATRIX);
		selectBusStmts.addElement(SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX);
		selectBusStmts.addElement(SELECT_BUILD_COMPOSITION_MATRIX);  
		selectBusStmts.addElement(SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX);
		selectBusStmts.addElement(SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX);

		// query
		BusinessObjectWithSelectList relatedCompoMatricesWithSelect = BusinessObject.getSelectBusinessObjectData(ssoContext, arrayModelsToQuery, selectBusStmts);
		// An empty result is treated as an error and thrown, rather than being cached as models
		// without rules; the map is left unchanged in that case.
		if ((null == relatedCompoMatricesWithSelect) || relatedCompoMatricesWithSelect.isEmpty())
		{
			throw new RuntimeException("UNEXPECTED: getSelectBusinessObjectData() returned NULL/EMPTY");
		}

		BusinessObjectWithSelectItr compoMatricesItr = new BusinessObjectWithSelectItr(relatedCompoMatricesWithSelect);
		// One row per queried model; each row gathers binaries from all five sources into one
		// list.
		while (compoMatricesItr.next())
		{
			BusinessObjectWithSelect aBoWithSelectLoop = compoMatricesItr.obj(); 
			List<String> listCompoRules = new LinkedList<String>();

			String modelPid = aBoWithSelectLoop.getSelectData(SELECT_ATTRIBUTE_PHYSICALID);
			if (areTracesOn)
			{
				String modelName = aBoWithSelectLoop.getSelectData(SELECT_ATTRIBUTE_NAME);
				TRACE("Process Model:"+modelName+", pid:"+modelPid);
			}

			// Product
			StringList productCompoBinaries = aBoWithSelectLoop.getSelectDataList(SELECT_PRODUCT_COMPOSITION_MATRIX);
			// The same pattern repeats for each source: a null or empty list adds nothing,
			// otherwise every binary is appended. Example: one main-product binary and two build
			// binaries give [p1, b1, b2].
			if ((null == productCompoBinaries) || (productCompoBinaries.isEmpty()))
			{	
				TRACE("No PRODUCTS Composition Rules found for Main Product\n");
			}	
			else
			{
				listCompoRules.addAll(productCompoBinaries);
				if (areTracesOn)
				{
					StringList productCompoBinariesKey = aBoWithSelectLoop.getSelectDataList(SELECT_PRODUCT_COMPOSITION_MATRIX_KEY);
					StringList productName = aBoWithSelectLoop.getSelectDataList("from[Main Product].to.name");
					TRACE("PRODUCTS composition Rule found for Main Product:"+(null!=productName?productName.toString():"#ERROR#")+
							", rules:"+productCompoBinaries.toString()
							+", key:"+(null !=productCompoBinariesKey?productCompoBinariesKey.toString():"#ERROR#"));
				}				
			}

			// Product Support
			StringList productSuppCompoBinaries = aBoWithSelectLoop.getSelectDataList(SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX);
			if ((null == productSuppCompoBinaries) || (productSuppCompoBinaries.isEmpty()))
			{	
				TRACE("No PRODUCTS Composition Rules found for Products\n");
			}	
			else
			{
				listCompoRules.addAll(productSuppCompoBinaries);
				if (areTracesOn)
				{
					StringList productSuppCompoBinariesKey = aBoWithSelectLoop.getSelectDataList(SELECT_PRODUCT_SUPPORT_COMPOSITION_MATRIX_KEY);
					StringList productSuppName = aBoWithSelectLoop.getSelectDataList("from[Products].to.name");
					TRACE("PRODUCTS composition Rule found for Products:"+(null!=productSuppName?productSuppName.toString():"#ERROR#")+
							", rules:"+productSuppCompoBinaries.toString()
							+", key:"+(null !=productSuppCompoBinariesKey?productSuppCompoBinariesKey.toString():"#ERROR#"));
				}				
			}

			// Build
			StringList buildCompoBinaries = aBoWithSelectLoop.getSelectDataList(SELECT_BUILD_COMPOSITION_MATRIX);
			if ((null == buildCompoBinaries) || (buildCompoBinaries.isEmpty()))
			{	
				TRACE("NO BUILDS coupling Rule found for Builds\n");
			}	
			else
			{
				listCompoRules.addAll(buildCompoBinaries);
				if (areTracesOn)
				{
					StringList buildCompoBinariesKey = aBoWithSelectLoop.getSelectDataList(SELECT_BUILD_COMPOSITION_MATRIX_KEY);
					StringList buildName = aBoWithSelectLoop.getSelectDataList("from[Model Build].to.name");
					TRACE("BUILDS coupling Rule found for Builds:"+(null!=buildName?buildName.toString():"#ERROR#")+
							", rules:"+buildCompoBinaries.toString()
							+", key:"+(null !=buildCompoBinariesKey?buildCompoBinariesKey.toString():"#ERROR#"));
				}				
			}


			// Manuf - manged Root
			StringList mpRootCompoBinaries = aBoWithSelectLoop.getSelectDataList(SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX);
			if ((null == mpRootCompoBinaries) || (mpRootCompoBinaries.isEmpty()))
			{	
				TRACE("No MANUF-PLAN composition rules found for Managed Root\n");
			}	
			else
			{
				listCompoRules.addAll(mpRootCompoBinaries);
				if (areTracesOn)
				{
					StringList managedRootCompoBinariesKey = aBoWithSelectLoop.getSelectDataList(SELECT_MANUP_MANAGED_ROOT_COMPOSITION_MATRIX_KEY);
					StringList modelManupName = aBoWithSelectLoop.getSelectDataList("to[Series Master].from.from[Managed Root].to.name");
					TRACE("MANUF-PLANS composition Rule found for main Manuf Plan:"+(null!=modelManupName?modelManupName.toString():"#ERROR#")+
							", rules:"+mpRootCompoBinaries.toString()
							+", key:"+(null !=managedRootCompoBinariesKey?managedRootCompoBinariesKey.toString():"#ERROR#"));
				}				
			}

			// manuf - managed series
			StringList manufSeriesCompoBinaries = aBoWithSelectLoop.getSelectDataList(SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX);
			if ((null == manufSeriesCompoBinaries) || (manufSeriesCompoBinaries.isEmpty()))
			{	
				TRACE("No MANUF-PLANS composition Rule found for Manuf Plans\n");
			}	
			else
			{
				listCompoRules.addAll(manufSeriesCompoBinaries);
				if (areTracesOn)
				{
					StringList manufCompoBinariesKey = aBoWithSelectLoop.getSelectDataList(SELECT_MANUP_MANAGED_SERIES_COMPOSITION_MATRIX_KEY);
					StringList modelFamilyName = aBoWithSelectLoop.getSelectDataList("to[Series Master].from.from[Managed Series].to.name");
					TRACE("MANUF-PLANS composition Rule found for Manuf Plans:"+(null!=modelFamilyName?modelFamilyName.toString():"#ERROR#")+
							", rules:"+manufSeriesCompoBinaries.toString()
							+", key:"+(null !=manufCompoBinariesKey?manufCompoBinariesKey.toString():"#ERROR#"));
				}				
			}
			
			// A model with no binaries from any source is left out of the result map, so the final
			// loop gives it the marker.
			if (!listCompoRules.isEmpty()) resQueryForModelsCompoRulesList.put(modelPid, listCompoRules);
		}

		// Finally build the Result Map (will be used to update the parameter "modelPids")
		for (Iterator<String>itModels = modelsToQuery.iterator(); itModels.hasNext();)
		{
			String aModelPid = (String) itModels.next();
			// Find a value for this one
			List<String> ruleListOnModel = resQueryForModelsCompoRulesList.get(aModelPid);
			// The list is copied in its stored order, so the binaries keep the source order used
			// in the query.
			String[] modelCompoRules = null;
			if (null != ruleListOnModel)
			{
				modelCompoRules = new String[ruleListOnModel.size()];
				int counterRules = 0;
				for (Iterator<String>itRules = ruleListOnModel.iterator(); itRules.hasNext();)
				{
					modelCompoRules[counterRules++] = (String) itRules.next();
				}
			}
			else
			{
				//add a dummy value to remember that we already queried this model and there are no rules on it
				modelCompoRules = new String[] {CACHE_VALUE_EMPTY};
			}
			// Set the result into the map
			modelPids.put(aModelPid, modelCompoRules);
		}

		TRACE("<--- retrieveDictionaryRulesBinaries()");
		return true;
	}


	// ---------------------------------------------------------
	// ------- Traces methods
	// ---------------------------------------------------------

	// Specific traces for navservices
	public static boolean areTracesOn = null != System.getenv("CFG_NAVSERVICES_TRACES");
	/**
	 * Forwards to the shared trace utility only when this class's own flag is on, so messages are
	 * built but dropped when it is off.
	 */
	public static void TRACE(String text)
	{
		if (areTracesOn) ConfigTraceUtil.TRACE(text);
	}


}
