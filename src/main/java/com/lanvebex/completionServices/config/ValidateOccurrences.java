/*
 * Checks occurrences one instance at a time against a configuration filter and returns the ones
 * that pass, plus, if requested, the leading part of each one that fails. validate checks the
 * filter's binary form, applies the composition rules to the filter, and loads the relationship
 * rows of every instance in a single query. It fills config caches for rows flagged with static
 * mapping, then calls doValidate. doValidate walks each occurrence's odd-position pids,
 * intersecting the filter with each instance's compiled effectivity. Results are cached per pid
 * while the filter has not been replaced.
 */
package com.lanvebex.completionServices.config;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.completionServices.config.interfaces.IConfigRulesServices;
import com.lanvebex.completionServices.config.services.ConfigCompositionRulesServices;
import com.lanvebex.vplm.config.ConfigMethod;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ValidateOccurrences
{

	/**
	 * Relationship rows keyed by physicalid, filled by retrieveInstancesFromOccurrenceSet. A pid
	 * with no entry here makes its occurrence invalid at that step.
	 */
	private Map<String,RelationshipWithSelect> physicalidRel = new HashMap<String,RelationshipWithSelect>();
	/**
	 * Per-instance verdicts, valid only for the filter of the current validate call.
	 */
	private Map<String ,Boolean> validities = new HashMap<String ,Boolean>();
	
	private static final String MX_HAS_CONFIG_STATIC_MAPPING = "attribute[PLMInstance.V_hasConfigStaticMapping]";
	private static final String MX_HAS_CONFIG_EFFECTIVITY = "attribute[PLMInstance.V_hasConfigEffectivity]";
	private static final String MX_ATT_Instance_CompiledEffExpression = "attribute[PLMInstance.V_EffectivityCompiledForm]";
	private Context ctxt = null;
	private ConfigMethod configMethod = null;
	private IConfigRulesServices _configRulesServices = null;
	private IConfigExpressionAnalysisServices _expAnalServices = null;
	/**
	 * Rows returned by the most recent instance query; replaced on each call to validate.
	 */
	private RelationshipWithSelectList listRel = null;
	
	/**
	 * Only an M1QueryFactory is accepted. Any other factory throws before any service is created.
	 */
	public ValidateOccurrences(QueryFactory queryFactory)throws Exception
	{
		if(queryFactory instanceof M1QueryFactory)
		{
			ctxt = ((M1QueryFactory) queryFactory).getM1Context();
		}
		else
		{
			// others query factories not implemented for config
			throw new UnsupportedOperationException("ValidateOccurrences not implemented except on M1");
		}
		
		_configRulesServices = new ConfigCompositionRulesServices();
		_expAnalServices = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(ctxt));
		configMethod = new ConfigMethod(ctxt);
	}
	
	/**
	 * Validates a list of occurrences
	 * @param filter context to be used
	 * @param occurrences occurrences to check
	 * @param ignorePartialValidity if true, the valid leading part of an invalid occurrence is not returned
	 * @return valid occurrences
	 */
	public List<Occurrence> validate(String filter, Collection<Occurrence> occurrences, boolean ignorePartialValidity) throws Exception 
	{
		checkBinary(filter);	
		// Validities cached by an earlier call were judged against its filter.
		validities.clear();
		List<Occurrence> validOccurrences = new ArrayList<Occurrence>();
		
    	DebugTimer dt;
		dt = new DebugTimer(ctxt, 2, "Config validation Step 1 : matrix", true);
		// An empty string from the rules means the filter is used unchanged.
		String matrixfilter =  _configRulesServices.applyAllRulesOnFilter(ctxt, filter);
    	dt.complete();
		if(matrixfilter.length() > 0)
			filter = matrixfilter;
		dt = new DebugTimer(ctxt, 2, "Config validation Step 2 : query instances infos", true);
		retrieveInstancesFromOccurrenceSet(occurrences);    	
		dt.complete();
		dt = new DebugTimer(ctxt, 2, "Config validation Step 3 : query static mapping", true);
    	// Runs before step 4, which asks the same configMethod for per-instance filters.
    	for (Iterator it = listRel.iterator(); it.hasNext();) 
    	{
    		RelationshipWithSelect relIter = (RelationshipWithSelect) it.next();
    		String hasConfigStaticMapping = relIter.getSelectData(MX_HAS_CONFIG_STATIC_MAPPING);
    		if("true".equalsIgnoreCase(hasConfigStaticMapping))
    		{
        		String relPhysicalid = relIter.getSelectData("physicalid");
    		    configMethod.fillConfigCaches(ctxt, relPhysicalid);
    		}
    	}			
    	dt.complete();
    	
		dt = new DebugTimer(ctxt, 2, "Config validation Step 4 : validate occurences", true);
		validOccurrences = doValidate(filter, occurrences, ignorePartialValidity);
		dt.complete();		
		return validOccurrences ;
	}

	/**
	 * Gathers the odd-position pids of all occurrences into a set, so each instance is queried
	 * once. It then fetches their rows with the listed selectables.
	 */
	private void retrieveInstancesFromOccurrenceSet(Collection<Occurrence> occurrences) throws MatrixException 
	{
		HashSet<String> instIds = new HashSet<String>();
		for (Occurrence occ : occurrences) 
		{
			for (int i = 1; i < occ.getElementPids().size(); i = i + 2) 
			{
				instIds.add(occ.getElementPids().get(i));
			}
		}
        String tabObjPhysicalid[] = new String[instIds.size()];
        instIds.toArray(tabObjPhysicalid);
		StringList mxSelectables = new StringList();		
		mxSelectables.add("physicalid");
		mxSelectables.add("id");
		mxSelectables.add(MX_HAS_CONFIG_STATIC_MAPPING);
		mxSelectables.add(MX_HAS_CONFIG_EFFECTIVITY);
		mxSelectables.add(MX_ATT_Instance_CompiledEffExpression);
		RelationshipQueryParams relQueryParam = RelationshipQueryParams.getParams().setIds(
				new StringList(tabObjPhysicalid))
				.setSelectStatements(mxSelectables);
		RelationshipQueryIterator iter = relQueryParam.exec(ctxt);
    	
    	listRel = new RelationshipWithSelectList();
		// Rows are stored both in list order and by physicalid. A RuntimeException during
		// iteration is rethrown as MatrixException, and the finally block closes the iterator on
		// either path.
		try 
		{
			for (Iterator it = iter.iterator(); it.hasNext();) 
			{
				RelationshipWithSelect relWithSelect = (RelationshipWithSelect) it.next();
				listRel.add(relWithSelect);
				String relPhysicalid = relWithSelect.getSelectData("physicalid");
				physicalidRel.put(relPhysicalid, relWithSelect);
			}
		} 
		catch (RuntimeException ex) 
		{
			throw new MatrixException(ex);
		} 
		finally 
		{
			iter.close();
		}
	}	
	
	/**
	 * Validates a list of occurrences
	 * @param filter context to be used
	 * @param occurrences occurrences to check
	 * @param ignorePartialValidity if true, the valid leading part of an invalid occurrence is not returned
	 * @return valid occurrences
	 */
	private List<Occurrence> doValidate(String filter, Collection<Occurrence> occurrences, boolean ignorePartialValidity) throws Exception
	{
		// CURRENT is kept for any filter that does not match the prefix test below.
		IConfigExpressionServices.CfgExpressionView expressionView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
		String filterStart = "";
		// The length check guarantees that both substring calls below stay in range.
		if(filter.length() >= 12)
		{
			filterStart = filter.substring(0, 6); 
		}
		if (filterStart.equals("666C74"))
		{
			char occurrenceViewSetting = '1';
			// Characters 10 and 11 choose the view only when character 10 is '0'. For example,
			// "02" gives PROJECTED and "00" gives SOURCE, while "12" falls back to '1' and
			// CURRENT.
			String debut = filter.substring(10, 12);
			if (debut.charAt(0) == '0')
				occurrenceViewSetting = debut.charAt(1);

			switch (occurrenceViewSetting)
			{
			case '0':
				expressionView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_SOURCE;
				break;

			case '1':
				expressionView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
				break;

			case '2':
				expressionView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED;
				break;

			default:

				expressionView = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;
				break;

			}
		}

		IConfigExpressionServices.CfgExpressionView ruleType = expressionView;
		List<Occurrence> validOcc = new ArrayList<Occurrence>();
		String originalFilter = filter;
		for (Occurrence aOccurrence : occurrences) 
		{
			boolean computeFilter = false;
			// Starting as true means an occurrence with fewer than two pids skips the loop and is
			// returned unchanged.
			boolean isValid = true;
			String currentCompiledFilter = originalFilter;
			int j = 1;
			while (j < aOccurrence.getElementPids().size()) 
			{
				String currentInstPid = aOccurrence.getElementPids().get(j);
				if (physicalidRel.get(currentInstPid) == null) 
				{
					isValid = false;
				} 
				else 
				{				
					// Once an instance supplies its own filter, computeFilter stays true for the
					// rest of this occurrence. Later instances are then checked against that
					// filter, and the shared cache is neither read nor written for them.
					String newFilter = configMethod.prepareNewFilter(currentInstPid);
					if(newFilter != null)
					{
						currentCompiledFilter = newFilter;
						computeFilter = true;
					}
					Boolean instanceValidity = validities.get(currentInstPid);
					if(instanceValidity != null && !computeFilter)
					{
						isValid = instanceValidity.booleanValue();
					}
					else
					{
						RelationshipWithSelect relwithselect = physicalidRel.get(currentInstPid);
						// Without config effectivity, isValid keeps its current value, which is
						// true, because the loop only reaches this point after valid steps.
						boolean hasCfgEffectivity = relwithselect.getSelectData(MX_HAS_CONFIG_EFFECTIVITY).equalsIgnoreCase("true");
						if (hasCfgEffectivity){
							try {
								String instFilter = relwithselect.getSelectData(MX_ATT_Instance_CompiledEffExpression);
								// An exception from the intersection check counts the instance as
								// invalid instead of aborting the whole batch.
								isValid = _expAnalServices.isIntersect(currentCompiledFilter, instFilter, ruleType, ruleType);
							} catch (Exception e) {
								e.printStackTrace();
								isValid = false;
							}
						}
						if(!computeFilter)
							validities.put(currentInstPid, new Boolean(isValid));
					}
				}
				if (!isValid) 
				{
					// The partial occurrence keeps the pids before the failing one. For
					// [A,B,C,D,E] with D invalid (j=3), subList(0,3) gives [A,B,C]; a failure at
					// j=1 gives just [A].
					if(!ignorePartialValidity)
					{
						Occurrence partialOcc= OccurrenceFactory.buildOccurrence(aOccurrence.getElementPids().subList(0, j));
						validOcc.add(partialOcc);
					}
					break;
				}
				// Steps over the element between instances to reach the next odd position.
				j = j + 2;
			}
			if (isValid)
				validOcc.add(aOccurrence);
		}
		return validOcc;
	}

	/**
	 * Rejects a filter whose binary form the expression services report as CFG_BIN_UNKNOWN. A
	 * failure to obtain those services is rethrown wrapped in a plain Exception.
	 */
	private void checkBinary(String context) throws Exception 
	{
		IConfigExpressionServices es;
		IConfigExpressionServices.CfgBinaryTypeAndObj type;
		try 
		{
			es = ConfigServicesToolbox.getExpressionServices("");
		} catch (Exception e)
		{
			throw new Exception(e);
		}
		type = es.identifyBinary(context);
		if (IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_UNKNOWN.equals(type)) 
		{
			throw new Exception("Unknown configuration filter");
		}		
	}	
	
}
