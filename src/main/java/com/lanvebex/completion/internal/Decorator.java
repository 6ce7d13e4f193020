package com.lanvebex.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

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
	 */
	void decorate(CompletionContext context, NavigationSet parentNavigationSet) throws Exception;

}
