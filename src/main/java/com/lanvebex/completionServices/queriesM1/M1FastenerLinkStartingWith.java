/*
 * Runs a starting-with navigation over the given ids for role 166, with the navigator configured
 * once in the constructor. from sets its input and run returns the navigator's list directly.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.FastenerLinkStartingWith;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1FastenerLinkStartingWith implements FastenerLinkStartingWith {
      private M1NavigateSRStartingWith _navigator;        

      public M1FastenerLinkStartingWith(Context ctx, String vaultPattern) {
          _navigator = new M1NavigateSRStartingWith(ctx,4,vaultPattern); 
          // Role 166 is the id M1FastenerLinkPointingToPointed uses for MCX_ImpactedOut.
          _navigator.setRole(166);                    
        }
      
      @Override
      public  FastenerLinkStartingWith from(Collection<String> mfgfeaturePids) {        
          _navigator.setInput(mfgfeaturePids);
          return this;
      }

      @Override
        public List<SRData> run() throws QueryException {
          return _navigator.run() ;
      }

}
