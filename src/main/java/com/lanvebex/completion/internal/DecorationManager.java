package com.lanvebex.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide registry of decorators keyed by modeler name, reached only through getInstance().
 */
public final class DecorationManager {

	private static final DecorationManager INSTANCE = new DecorationManager();
	
	private Map<String, List<Decorator>> _decoratorMap = new HashMap<String, List<Decorator>>();
	
	private DecorationManager() {
	}
	
	public static DecorationManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Declare a Decorator for a specific modeler
	 * 
	 * @param modelerName the name of the modeler the decorator applies to
	 * @param decorator should be not null
	 */
	public void declare(String modelerName, Decorator decorator) {
		List<Decorator> decoratorList = null;
		// The map lock covers only finding or creating the list, so a modeler gets one list even
		// when two threads declare it at once.
		synchronized (_decoratorMap) {
			decoratorList = _decoratorMap.get(modelerName);
			if (decoratorList == null) {
				decoratorList = new ArrayList<Decorator>();
				_decoratorMap.put(modelerName, decoratorList);
			}
		}
		// Adding under the list's own lock lets declarations for different modelers proceed
		// without contending; declaring the same decorator twice adds it twice.
		synchronized(decoratorList) {
			decoratorList.add(decorator);
		}
	}
	
	/**
	 * Execute the decorators declared for the modeler of each specified navigation set
	 * 
	 * @return the connection pids the decorators found, by modeler name
	 */
	public Map<String, Set<String>> invoke(CompletionContext context, Collection<NavigationSet> navigationSets) throws Exception {
		Map<String, Set<String>> connections = new HashMap<String, Set<String>>();
		for (NavigationSet navigationSet : navigationSets) {
			List<Decorator> decoratorList;
			synchronized (_decoratorMap) {
				decoratorList = _decoratorMap.get(navigationSet.getModelerName());
			}
			if (decoratorList != null) {
				// Decorators run in declaration order, on a copy taken under the list's lock, and the
				// first exception thrown stops the remaining decorators and navigation sets.
				synchronized (decoratorList) {
					decoratorList = new ArrayList<Decorator>(decoratorList);
				}
				for (Decorator decorator : decoratorList) {
					connections.computeIfAbsent(navigationSet.getModelerName(), m -> new LinkedHashSet<String>())
							.addAll(decorator.decorate(context, navigationSet));
				}
			}
		}
		return connections;
	}
}
