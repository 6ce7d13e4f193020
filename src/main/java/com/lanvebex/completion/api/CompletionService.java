/*
 * Contract for one completion step: run reads named navigation sets from inputData and writes
 * results into outputData.
 */
package com.lanvebex.completion.api;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.OutputData;

public interface CompletionService {
  void run(CompletionContext context,InputData inputData,OutputData outputData) throws Exception;
}
