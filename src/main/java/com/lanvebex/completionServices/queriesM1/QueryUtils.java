/*
 * Builds named MQL sets of business objects or relationships from physicalid lists. Each create
 * method adds the set, then splits the ids into chunks of about 400, or about 200 when at most
 * three chunks would leave a large remainder. It then runs one query per chunk that places the
 * matches onto the set. generateRandomSetName gives a UUID-based name for such sets.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.QueryException;

import java.util.List;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

public class QueryUtils {
     public static String generateRandomSetName() {
        return "wipmid_set_"+UUID.randomUUID().toString();
     }

     /**
      * Matches on physicalid, and the last argument is used as the vault pattern.
      */
     public static void createBOSet(Context m1context, String setName, List<String> physicalids, String param)
            throws QueryException {
        createBOSet(m1context, setName, "physicalid", physicalids, param);
    }

     public static void createBOSet(Context m1context, String setName, String boAttribute,
                                  List<String> physicalids, String vault)
             throws QueryException {
         try {
             // The set is created even for an empty list; the method then returns with the set
             // left empty.
             MQLWrapper.executeCommand(m1context, "Create BO set", "add set $1", setName);

             if(physicalids.isEmpty())
                 return;

             int chunkSize = 400;
             // numChunks is floor(size/400), with a minimum of 1. rest can be negative: 150 ids
             // give one chunk and a rest of -250.
             int numChunks = Math.max(physicalids.size()/chunkSize, 1);
             int rest = physicalids.size() - numChunks*chunkSize;

             // Special "distribute evenly case"
             if(numChunks <= 3              // If at most 3 chunks, and
                    && rest > 0             // rest before any even distribution and
                    && Math.ceil(rest/(float)numChunks) > (chunkSize/4) // more than (chunkSize/4) elements to re-distribute
                 ){
                 // For 550 ids, the rest of 150 exceeds 100, so the chunks become two of 200 and
                 // the 150 extra ids are spread to give 275 each. For 500 ids, a rest of 100 is
                 // not above 100, which leaves one chunk of 500. rest stays valid because doubling
                 // the count and halving the size keeps their product.
                 chunkSize = chunkSize/2;
                 numChunks = numChunks*2;
             }

             int[] chunkSizes = new int[numChunks];
             for(int n=0; n < numChunks; n++){
                 chunkSizes[n] = chunkSize;
             }
             // Extra ids are added round-robin from chunk 0, so 1250 ids give chunks of 417, 417
             // and 416.
             if(rest > 0){
                 int nextChunkIdx = 0;
                 for(int n=0; n < rest; n++){
                     if(nextChunkIdx==numChunks) nextChunkIdx = 0;
                     chunkSizes[nextChunkIdx]++;
                     nextChunkIdx++;
                 }
             }

             int min = 0;
             for(int n=0; n < numChunks; n++) {
                 // Math.min trims the chunk when the sizes exceed the ids left, as in the
                 // negative-rest case.
                 List<String> chunk = physicalids.subList(min,  Math.min(min+chunkSizes[n], physicalids.size()));
                 min += chunkSizes[n];

                 // Each id is followed by a comma and ',' is the matchlist separator. "onto set"
                 // adds the hits to the set.
                 String requete = "temp query bus * * * vault " + vault +
                         " where \"" + boAttribute + " matchlist '";

                 for (String physicalid : chunk) {
                     requete += physicalid + ",";
                 }
                 requete += "' ','\" onto set " + setName;
                 // Only the effect on the set matters here; the returned reader is not read.
                 MQLWrapper.executeQuery(m1context, "Fill BO set ("+chunk.size()+" elements)", requete);
             }
         } catch (MatrixException e) {
             throw new QueryException(e);
         }
     }

    /**
     * Uses the same chunking as createBOSet, but queries connections by physicalid into a
     * relationship set.
     */
    public static void createRelSet(Context m1context, String setName, List<String> physicalids, String vault)
             throws QueryException {
         try {
             MQLWrapper.executeCommand(m1context, "Create Rel set", "add set $1", setName);

             if(physicalids.isEmpty())
                 return;

             int chunkSize = 400;
             int numChunks = Math.max(physicalids.size()/chunkSize, 1);
             int rest = physicalids.size() - numChunks*chunkSize;

             // Special "distribute evenly case"
             if(numChunks <= 3              // If at most 3 chunks, and
                     && rest > 0             // rest before any even distribution and
                     && Math.ceil(rest/(float)numChunks) > (chunkSize/4) // more than (chunkSize/4) elements to re-distribute
                     ){
                 chunkSize = chunkSize/2;
                 numChunks = numChunks*2;
             }

             int[] chunkSizes = new int[numChunks];
             for(int n=0; n < numChunks; n++){
                 chunkSizes[n] = chunkSize;
             }
             if(rest > 0){
                 int nextChunkIdx = 0;
                 for(int n=0; n < rest; n++){
                     if(nextChunkIdx==numChunks) nextChunkIdx = 0;
                     chunkSizes[nextChunkIdx]++;
                     nextChunkIdx++;
                 }
             }

             int min = 0;
             for(int n=0; n < numChunks; n++) {
                 List<String> chunk = physicalids.subList(min,  Math.min(min+chunkSizes[n], physicalids.size()));
                 min += chunkSizes[n];

                 String requete = "query connection rel * vault " + vault +
                         " where \"physicalid matchlist '";

                 for (String physicalid : chunk) {
                     requete += physicalid + ",";
                 }
                 requete += "' ','\" onto set " + setName;
                 MQLWrapper.executeQuery(m1context, "Fill Rel set ("+chunk.size()+" elements)", requete);
             }
         } catch (MatrixException e) {
             throw new QueryException(e);
         }
     }
}
