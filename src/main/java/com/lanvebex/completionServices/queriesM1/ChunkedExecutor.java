package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.queries.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import matrix.db.Context;

/** 
 * 
 * Purpose: it helps to run a partial task (encapsulated in a PartialRun object) in a ThreadPool.  
 *
 * @param <T> type of the result of one partial run
 */
class ChunkedExecutor<T> {
    private int[] _chunkSizes; 
    private int _numThreads;


    /**
     * Splits the items into chunks of about desiredChunkSize, with at least one chunk; for 10
     * items at size 4 that gives 2 chunks and 2 left over.
     */
    public ChunkedExecutor(int totalNumberOfItems,int desiredChunkSize,int numThreads) {
        // Integer division rounds down, so the leftover items are added to the chunks further on
        // rather than given a chunk of their own.
        int numChunks = Math.max(totalNumberOfItems / desiredChunkSize,1);
        // This can be negative when there are fewer items than desiredChunkSize; with 3 items at
        // size 10 it is -7, and the remainder step is then skipped.
        int remain = totalNumberOfItems - (numChunks * desiredChunkSize);
        //--heuristic to decide if we should add a chunk 
        if ((numChunks <=3) && (remain > 0) && (Math.ceil(remain / (float)numChunks ) > desiredChunkSize / 4)) {
            // increase number of chunks
            numChunks= 2*numChunks;                
            // With 10 items at size 4 the leftover per chunk is 1, which is not above 4/4, so
            // nothing doubles; with 7 items at size 4 it is 3, so the split becomes 2 chunks of 2.
            desiredChunkSize = desiredChunkSize/2;
            // Halving an odd size leaves one more item per chunk over, so the leftover is counted again.
            remain = totalNumberOfItems - (numChunks * desiredChunkSize);
        }
        _chunkSizes = new int[numChunks];
        for (int i=0;i<numChunks;i++) _chunkSizes[i]=desiredChunkSize; 
        //--distribute remainder over all chunks
        if (remain>0) {
            int chunkIdx = 0;
            // Adds the leftover items one at a time, round-robin across the chunks, so chunk sizes
            // differ by at most one; 10 items at size 4 end up as 5 and 5.
            for (int remIdx = 0;remIdx<remain;remIdx++) {
                if (chunkIdx == numChunks) chunkIdx=0;
                _chunkSizes[chunkIdx]++;chunkIdx++;
            }
        }
        // Zero or a negative value selects the serial path in submit.
        _numThreads = numThreads;
    }

    public static interface PartialRun<T> {
        public T apply(Context ctx, List<String> subList) throws QueryException ;
    }

    /**
     * Splits the input list into chunks and calls the specified callable once per chunk.<br> 
     * The chunks are processed in a thread pool when a number of threads is configured,
     * otherwise serially in the calling thread. <br><br> 
     * 
     * @param ctxInMainThread context of the calling thread
     * @param list input list to split among the chunks
     * @param callable Partial Run interface (with 2 arguments: Context and List<String>)
     * @return List of T result provided by callable
     * @throws QueryException
     */
    public List<T> submit(Context ctxInMainThread, List<String> list, PartialRun<T> callable) 
            throws QueryException {
        List<T> output = new ArrayList<T>();

        // Results are always returned in chunk order, whichever path runs.
        if (_numThreads > 0 ) {

            List<Future<T>> futures = new ArrayList<Future<T>>(); 

            ExecutorService executor = 
                    Executors.newFixedThreadPool(_numThreads);  
            DebugTimer dbgTimer = new DebugTimer(ctxInMainThread,3,"parallel execution of MQLCommand ("+_numThreads+" threads)",true);
            int start=0;
            for (int i=0;i<_chunkSizes.length;i++) {
                // The end index is capped at list.size() because the chunk sizes can add up to
                // more than the list length when there are fewer items than one chunk.
                final List<String> partialInput = list.subList(start,Math.min(start+_chunkSizes[i],list.size()));
                start += _chunkSizes[i];
                futures.add(executor.submit(new Callable<T>(){
                    @Override
                    public T call() throws Exception {
                        // create a new context because it is used in a new thread
                        Context ctx=null;
                        try {
                            // Each task opens its own frame context from the caller's context and
                            // shuts it down in finally, since the caller's context is not shared
                            // across threads.
                            ctx = ctxInMainThread.getFrameContext("wipmidSubcontext");                        
                            return callable.apply(ctx,partialInput);          
                        }finally {                           
                            if (ctx != null) ctx.shutdown();
                        }
                    }}));            
            }
            // The submitted tasks still run; the pool's threads end with them, even if a future throws.
            executor.shutdown();

            // catch results
            for (Future<T> future : futures) {
                try {                            
                    // Waiting on the futures in submission order keeps the output aligned with the
                    // chunk order.
                    output.add(future.get()); 

                } catch (InterruptedException e) {
                    throw new QueryException(e);
                } catch (ExecutionException e) {
                    // Rethrows the task's own cause, so a QueryException thrown by the partial run
                    // arrives wrapped once rather than twice.
                    throw new QueryException(e.getCause());
                }
            }

            dbgTimer.complete();
        }
        else {
            DebugTimer dbgTimer = new DebugTimer(ctxInMainThread,3,"serial execution of MQLCommand in main thread",true);

            int start = 0;
            for (int i=0;i<_chunkSizes.length;i++) {                                   
                List<String> partialInput = list.subList(start,Math.min(start+_chunkSizes[i],list.size()));                                        
                output.add(callable.apply(ctxInMainThread,partialInput));          
                start += _chunkSizes[i];
            }
            dbgTimer.complete();
        }
        return output;
    }

}
