/*
 * Keeps one shared InitDecoration whose init() puts a ProcessDecoration under "process" and a
 * ProductDecoration under "product" in DecorationManager. Both decorators call the static check
 * below first, and return an empty result when the "product" filters ask for no decoration.
 */
package com.lanvebex.completion.service;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.completion.internal.DecorationManager;

import java.util.Map;

/**
 * Holds a single shared instance whose init() registers the "process" and "product" decorators
 * with DecorationManager once.
 */
public class InitDecoration {
	/**
	 * Set only after both declare calls return, so if either throws, a later init() tries both
	 * again.
	 */
	private boolean _initDecorationDone = false;
	private static final InitDecoration INSTANCE = new InitDecoration();

	public static InitDecoration getInstance() {
		return INSTANCE;
	}

	public void init() {
		if (!_initDecorationDone) {
			DecorationManager.getInstance().declare("process", new ProcessDecoration());
			DecorationManager.getInstance().declare("product", new ProductDecoration());
			_initDecorationDone = true;
		}
	}
	
    /**
     * Is decoration deactivated. Note : decoration is not deactivated by default
     * @param context
     */
	public static boolean isDecorationDeactivated(CompletionContext context) {
        // Only the "product" filters are read, even when ProcessDecoration asks. The first root
        // whose filter map has decoration exactly "false" (case-sensitive) deactivates decoration.
        // Any other value, a missing key or missing filters leave it active.
        boolean deactivated = false;
        final FiltersData filtersData = context.getFilters("product");
        if (null != filtersData) {
            for (String root : filtersData.getRoots()) {
                final Map<String, String> filters = filtersData.getFilters( root );
                if (null != filters) {
                    String decoration = filters.get("decoration");
                    if (decoration != null && decoration.equals("false")) {
                        deactivated = true;
                        break;
                    }
                }
            }
        }
        return deactivated;
    }
	
}
