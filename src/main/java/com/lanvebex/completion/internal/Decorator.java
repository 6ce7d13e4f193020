package com.lanvebex.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Set;

/**
 * Implementations are registered per modeler and called once for each navigation set of that
 * modeler.
 */
public interface Decorator {
	
	/**
	 * Decorate the specified entry.
	 * 
	 * @param context the completion context
	 * @param parentNavigationSet the parent navigation set
	 * @return the physical ids of the connections found
	 */
	Set<String> decorate(CompletionContext context, NavigationSet parentNavigationSet) throws Exception;

}
