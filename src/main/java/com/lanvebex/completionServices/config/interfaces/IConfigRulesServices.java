package com.lanvebex.completionServices.config.interfaces;

import java.util.Map;

import matrix.db.Context;

/** Interface to retrieve information coming from dictionary, like the binaries rules.
 * 
 *
 */
public interface IConfigRulesServices
{
	/** Retrieves the Rules Binaries for a list of dictionary. 
	 * <br>The Map taken as argument contains should have to following shape:<br>
	 * <pre> Map<PID, E6W_Rules[]></pre>
	 * The function limits the queries to the PID that have an null <i>E6W_Rules[]</i> associated (the first time, we should have all the PIDs), 
	 * then fills the Map with the rules binaries found.
	 * 
	 * @param ssoContext
	 * @param modelPids the key is the model pid, the value is the "matrix" of binaries already queried.<i>null</i> at first call
	 *  (should be the same array that will be used to query the data)
	 * @return <b>true</b> if some queries was performed or <b>false</b> if the Map was already Ok.
	 * @throws Exception
	 */
	public boolean retrieveDictionaryRulesBinaries(Context ssoContext, Map<String, String[]> modelPids) throws Exception;

		
	/** Applies the rules defined in the Dictionaries, composition rules for now.
	 * 
	 * @param ssoContext
	 * @param filterInput the text file, the context-ids are separated by spaces (not mandatory but logical).
	 * @return the filter text transformed.
	 * @throws Exception
	 */
	public String applyAllRulesOnFilter(Context ssoContext, final String filterInput) throws Exception; 
}
