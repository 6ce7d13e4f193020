/*
 * Prints the contents of navigation sets for debugging. The instance methods write through a
 * DummyLogger and skip all work unless the level given by rank is active. The static methods fetch
 * attributes for a whole set in two batched queries, one for objects and one for relations, then
 * print each occurrence to standard output. An occurrence path alternates object and relation
 * physical ids: objects sit at even indexes and relations at odd ones.
 */
package com.lanvebex.completion.service;

import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import matrix.db.Context;

public class Dump {

	/**
	 * Built by either constructor from the context it receives; it is the only state an instance
	 * keeps.
	 */
	private DummyLogger _logger;
	
	private static final String _REVISION ="revision";
	private static final String _PLMENTITY_V_NAME_SELECTABLE 						= "attribute[PLMEntity.V_Name]";
		
	private static final String _PLMENTITY_PLM_EXTERNALID_SELECTABLE 				= "attribute[PLMEntity.PLM_ExternalID]";
	private static final String _PLMINSTANCE_PLM_EXTERNALID_SELECTABLE 				= "attribute[PLMInstance.PLM_ExternalID]";
		
	public Dump(CompletionContext ctx)
	{
		_logger = new DummyLogger(ctx);
	}
	
	public Dump(Context ctx) 
	{
		_logger = new DummyLogger(ctx);
	}
	
	/**
	 * Logs each occurrence's id list in Arrays.toString form, e.g. [o1, r1, o2]; set is used only
	 * as a label in the header line.
	 */
	public void printOccurrencesPhysicalIDs(NavigationSet nset, String set, int rank){
	
		if(_logger.isLevelActive(rank))
		{
			String modelerName = nset.getModelerName();
			_logger.debug(rank, "Print occurrences physicalids of {} navigation set ({} navigation set):", set, modelerName);
			
			Set<Occurrence> occurrencesOfNSet = nset.getOccurrences();
	
			for (Occurrence occurrence : occurrencesOfNSet) {
	
				_logger.debug(rank, Arrays.toString(occurrence.getElementPids().toArray()));			
			}
		}
	}
	
	/**
	 * Each id is followed by a slash, so the path [a, b] logs "occurrence: a/b/".
	 */
	public void printOccurrencesPhysicalIDs(Set<List<String>> paths, int rank){
	
		if(_logger.isLevelActive(rank))
		{
			String text;
			_logger.debug(rank, "Dump the occurrences");
			for (List<String> occurrence : paths) {
	
				text = "";
				for(String pid : occurrence){
	
					text = text + pid +"/" ;
				}
				
				_logger.debug(rank, "occurrence: {}", text);
			}
		}
	}
	
	/**
	 * Each entry logs its key, the physical id of its ObjectData and its best-so-far flag as
	 * returned by isIsBsf.
	 */
	public void printMap(Map<String, ObjectData> mapToDump, int rank) {
		
		if(_logger.isLevelActive(rank))
		{
			String key;
			String value;
			Boolean isBSF;
			
			_logger.debug(rank,"Dump of the map containing references that have more than one minor version");
			
			for (Map.Entry<String, ObjectData> entry : mapToDump.entrySet())
			{
				key = entry.getKey().toString();
				value = entry.getValue().getPhysicalId();
				isBSF = entry.getValue().isIsBsf();
				
				_logger.debug(rank,"key = {}, value = {} + {}", key, value,isBSF);
			}
		}
	}
	
	/**
	 * instanceOrReference only labels the header; each path is written with a trailing slash, the
	 * same way printOccurrencesPhysicalIDs writes it.
	 */
	public void printPaths(List<List<String>> paths, String instanceOrReference, int rank)
	{
		if(_logger.isLevelActive(rank))
		{
			String text;			
			
			_logger.debug(rank,"Print " + instanceOrReference + " paths");
			for(List<String> path : paths){

				text ="";
				for(String pid : path){

					text = text + pid +"/" ;
				}
				_logger.debug(rank,"path: {}", text);
			}
		}
	}
	
	/**
	 * Logs a header per reference key, then each suffix deque in its iteration order, joined with
	 * slashes.
	 */
	public void printSuffixes(Map<String, Set<Deque<String>>> suffixes, int rank) {
		
		if(_logger.isLevelActive(rank))
		{
			String text;
			
			_logger.debug(rank,"Dump suffixes");
			for(Map.Entry<String, Set<Deque<String>>> suffix: suffixes.entrySet())
			{
				_logger.debug(rank,"the suffixes for the following reference {} are: ", suffix.getKey());
				
				for(Deque<String> element :suffix.getValue())
				{
					text = "";
					for(String pid : element)
					{
						text = text + pid +"/" ;
					}
					_logger.debug(rank,"path: {}", text);
				}
			}
		}
	}
	
	/**
	 * Passing empty extra lists means each object's output ends with a line break right after its
	 * external id.
	 */
	public static void dumpNavigationSet(CompletionContext ctx, NavigationSet nset, String nsetname) throws Exception 
	{
		dumpNavigationSetWithSelect(ctx, nset, nsetname, new ArrayList<String>(), new ArrayList<String>());
	}
	
	/**
	 * Each occurrence prints as one line of elements joined by "/", and each element's fields are
	 * joined by "|". Objects show name, revision and external id, followed by any extra
	 * selectables found; relations show their instance external id and any extra relation
	 * selectables found.
	 */
	public static void dumpNavigationSetWithSelect(CompletionContext ctx, NavigationSet nset, String nsetname, List<String> additionnalSelectables, List<String> additionnalRellSelects) throws Exception 
	{
		String modelerName = nset.getModelerName();
		System.out.println("Print occurrences in navigation set (modeler: " +modelerName+"): "+nsetname);
		
		QueryFactory qFactory = new M1QueryFactory(ctx.getM1Context());
		List<String> BOSelectables = new ArrayList<String>();
		List<String> RellSelects = new ArrayList<String>();
		
		// Selectables queried on the business objects and on the relations
		BOSelectables.add(_PLMENTITY_PLM_EXTERNALID_SELECTABLE);
		BOSelectables.add(_PLMENTITY_V_NAME_SELECTABLE);
		BOSelectables.add(_REVISION);
		
		if(!additionnalSelectables.isEmpty())
		{
			BOSelectables.addAll(additionnalSelectables);	
		}
				
		RellSelects.add(_PLMINSTANCE_PLM_EXTERNALID_SELECTABLE);
		if(!additionnalRellSelects.isEmpty())
		{
			RellSelects.addAll(additionnalRellSelects);	
		}

		
		Set<Occurrence> occurrencesOfNSet = nset.getOccurrences();
		
		// Even positions of an occurrence path are objects, odd positions are relations
		Set<String> physicalidsBO = occurrencesOfNSet.stream()
				.map(occurrence -> occurrence.getElementPids())
				.map(pids -> IntStream.range(0, pids.size()).filter(i -> i%2 == 0).mapToObj(i -> pids.get(i)).collect(Collectors.toList()))
				.flatMap(List::stream)
				.collect(Collectors.toSet());
						
		// For the path [o1, r1, o2], the objects are {o1, o2} and the relations are {r1};
		// collecting into sets queries an id only once even when several occurrences share it.
		Set<String> physicalidsRell = occurrencesOfNSet.stream()
				.map(occurrence -> occurrence.getElementPids())
				.map(pids -> IntStream.range(0, pids.size()).filter(i -> i%2 != 0).mapToObj(i -> pids.get(i)).collect(Collectors.toList()))
				.flatMap(List::stream)
				.collect(Collectors.toSet());
			
		// Actual query done as few time as possible
		Map<String, Map<String, String>> mapPidAttributes = new HashMap<>();		
		
		try {
			List<QueryAttributes.Result> queryRsltBO 		 = qFactory.QueryAttributes(BOSelectables).fromBO(physicalidsBO).run();
			List<QueryAttributes.Result> queryRsltRelations = qFactory.QueryAttributes(RellSelects).fromRelations(physicalidsRell).run();
			
			// toMap throws IllegalStateException if one result list holds the same physical id
			// twice, and putAll lets a relation entry replace an object entry with the same id.
			mapPidAttributes.putAll(queryRsltBO.stream().collect(Collectors.toMap(r -> r.physicalid, r -> r.attributes)));
			mapPidAttributes.putAll(queryRsltRelations.stream().collect(Collectors.toMap(r -> r.physicalid, r -> r.attributes)));

		} catch (QueryException e) {
			// The stack trace goes to standard error, then a plain Exception with a fixed message
			// is thrown in its place.
			e.printStackTrace();
			throw new Exception("Error while querying information on the elements of the Navigation Set");
		}
				
		String eol = System.getProperty("line.separator");
		// An empty set still gets this blank line plus the final one, so it prints the header
		// followed by two blank lines.
		if(occurrencesOfNSet.isEmpty())
		{
			System.out.println();
		}

		for(Occurrence occurrence: occurrencesOfNSet){
			List<String> pidsOfOccurrence = occurrence.getElementPids();
			
			StringJoiner occurrencejoinerPath = new StringJoiner("/");
			
			for(int indexOfOcc = 0; indexOfOcc < pidsOfOccurrence.size(); indexOfOcc++){
				
				String currentPid = pidsOfOccurrence.get(indexOfOcc);		
				StringJoiner occurrencejoinerPid = new StringJoiner("|");	
				
				// Ids that the queries did not return fall through to the "not solved" marker
				// instead of printing attributes.
				if(mapPidAttributes.containsKey(currentPid))
				{
					Map<String, String> mapValues = mapPidAttributes.get(currentPid);
					
					StringBuilder builderExtId = new StringBuilder();
					StringBuilder builderName  = new StringBuilder();
										
					// Even index means a business object. A selectable missing from the result map
					// makes Map.get return null, and StringBuilder appends that as "null".
					if(indexOfOcc %2 == 0){

						StringBuilder builder_V_RevisionId = new StringBuilder();
						
						builderExtId.append(_PLMENTITY_PLM_EXTERNALID_SELECTABLE)
						.append(":")
						.append(mapValues.get(_PLMENTITY_PLM_EXTERNALID_SELECTABLE));
						builderName.append(_PLMENTITY_V_NAME_SELECTABLE)
						.append(":")
						.append(mapValues.get(_PLMENTITY_V_NAME_SELECTABLE));
						builder_V_RevisionId.append(_REVISION)
						.append(":")
						.append(mapValues.get(_REVISION));
						
						// The line break goes after the external id only when there are no extra
						// selectables; otherwise it goes after the last extra selectable, and only
						// if that selectable's value was returned.
						if(additionnalSelectables.isEmpty())
						{
							builderExtId.append(eol);
						}
												
						occurrencejoinerPid.add(builderName.toString())
						.add(builder_V_RevisionId.toString())
						.add(builderExtId.toString());

						if (!additionnalSelectables.isEmpty())
						{
							for(int indexAdd = 0; indexAdd < additionnalSelectables.size(); indexAdd++)
							{
								String selectable = additionnalSelectables.get(indexAdd);	
								
								StringBuilder builderAdd = new StringBuilder();
								
								// Extra selectables absent from the query result are skipped
								// without a marker.
								if(mapValues.containsKey(selectable))
								{
									builderAdd.append(selectable)
									.append(":")
									.append(mapValues.get(selectable));
									
									if(indexAdd == additionnalSelectables.size() -1 ) {
										builderAdd.append(eol);
									}
									occurrencejoinerPid.add(builderAdd.toString());
								}
							}
						}
					}
					else{
						// Relation elements never get a line break, so the next object on the path
						// continues on the same output line.
						builderExtId.append(_PLMINSTANCE_PLM_EXTERNALID_SELECTABLE)
						.append(":")
						.append(mapValues.get(_PLMINSTANCE_PLM_EXTERNALID_SELECTABLE));
						occurrencejoinerPid.add(builderExtId.toString());
						
						for(String selectable : additionnalRellSelects) 
						{
							StringBuilder builderAdd = new StringBuilder();
							
							if(mapValues.containsKey(selectable))
							{
								builderAdd.append(selectable)
								.append(":")
								.append(mapValues.get(selectable));
								occurrencejoinerPid.add(builderAdd.toString());
							}
						}						
					}
				}
				else{
					occurrencejoinerPid.add("Current pid: "+ currentPid + " is not solved in database");
				}
				occurrencejoinerPath.add(occurrencejoinerPid.toString());
			}
			
			// Line breaks placed inside object fields split one occurrence across several printed
			// lines.
			System.out.println(occurrencejoinerPath.toString());
		}
		System.out.println();
	}
}
