/*
 * Expands occurrences downward from their leaf references under a configuration filter and returns
 * the longer occurrences that result. expand opens a frame sub context, creates a uniquely named
 * filter by running the ConfigFilterFactory program (with the compiled expression when one is
 * given), expands each input through expandOneOccurrence, then releases the filter and aborts and
 * shuts down the sub context. Each expansion row is appended to its input occurrence minus the
 * leaf.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.UUID;

public class DAGExpander {
    private QueryFactory _queryFactory;
    private List<String> _refTypeList;
    private List<String> _instTypeList;
    private List<String> _fixedPointsList;
    /**
     * Compiled configuration expression; null or empty creates the filter without one.
     */
    private String _compiledForm;
    private Context _ctx;

    public DAGExpander(Context ctx,
        QueryFactory queryFactory,
        List<String> refTypeList,
        List<String> instTypeList,
        List<String> fixedPointsList,
        String compiledForm) {
        _queryFactory = queryFactory;
        _refTypeList = refTypeList;
        _instTypeList = instTypeList;
        _fixedPointsList = fixedPointsList;
        _compiledForm = compiledForm;
        _ctx = ctx;
    }

    /**
     * The filter is created before the try block. If its creation fails, the sub context is
     * aborted and shut down before the failure is rethrown.
     */
    public List<Occurrence> expand(Collection<Occurrence> occurrences,
        int maxDepth) throws Exception {
        MQLCommand mql = new MQLCommand();

        // Initialize filter
        Context ctx = _ctx.getFrameContext("UDOExpandSubContext");
        ctx.start(true);
        
        DebugTimer timer = new DebugTimer(ctx, 3, "Create configuration filter", true);
        // A new UUID suffix gives each call its own filter name.
        String filter = "expandFilter_" + UUID.getNewUUIDHEXString();

        try {
        // checkBinary runs first, so an unrecognized compiled form fails before the program is
        // called.
        if(_compiledForm != null && !_compiledForm.isEmpty()) {
            this.checkBinary(_compiledForm);
            List<String> args = new ArrayList<String>();
            args.add("ConfigFilterFactory");
            args.add("init");
            args.add(filter);
            args.add("binary");
            args.add(_compiledForm);
            // Arguments are passed through $n placeholders rather than concatenated into the
            // command text.
            mql.executeCommand(ctx, "execute program $1 $2 $3 $4 $5", args);
        } else {
            List<String> args = new ArrayList<String>();
            args.add("ConfigFilterFactory");
            args.add("init");
            args.add(filter);    
            mql.executeCommand(ctx, "execute program $1 $2 $3", args);
        }
        } catch (Exception e) {
            ctx.abort();
            ctx.shutdown();
            throw e;
        }
        timer.complete();
        
        // Filter release and context shutdown sit in finally, so they run after both successful
        // and failed expansions.
        try {
        List<Occurrence> occurrenceResult = new ArrayList<Occurrence>();
        for(Occurrence occurrence : occurrences) {
          // maxDepth and the filter apply to each occurrence separately; results are concatenated
          // in input order.
          occurrenceResult.addAll(this.expandOneOccurrence(occurrence, maxDepth, filter, ctx));
        }
        return occurrenceResult;
        } catch(Exception e) {
            throw e;
        }finally {
            // Release the filter and close the sub context
            timer = new DebugTimer(ctx, 3, "Release configuration filter", true);

            List<String> args = new ArrayList<String>();
            args.add("ConfigFilterFactory");
            args.add("release");
            args.add(filter);
            mql.executeCommand(ctx, "execute program $1 $2 $3", args);
            
            timer.complete();
            
            try {
                ctx.abort();
                ctx.shutdown();
            } catch (MatrixException e) {
                throw new Exception(e);
            }
        }
    }

    /**
     * Expands from the leaf only, then prefixes each row with the occurrence's elements before the
     * leaf. Example: occurrence [R0, I1, R2] and row [a, b, c] give [R0, I1, a, b, c].
     */
    private List<Occurrence> expandOneOccurrence(Occurrence occurrence, int maxDepth, String filter, Context ctx)
            throws Exception {
        String leaf = occurrence.getLeaf();
        List<String[]> expandResults = _queryFactory.expand(_refTypeList, _instTypeList, _fixedPointsList, maxDepth, filter, ctx).from(leaf).run();
        
        // build occurrences
        DebugTimer timer = new DebugTimer(_ctx, 2, "Build occurrences from expand result", true);

        List<Occurrence> result = new ArrayList<Occurrence>();
        for (String[] occ : expandResults) {     
            List<String> orig_occ = occurrence.getElementPids();
            List<String> new_occ = new ArrayList<String>(occ.length + orig_occ.size() -1);
            new_occ.addAll(occurrence.getElementPids().subList(0, orig_occ.size() - 1));
            new_occ.addAll(Arrays.asList(occ));

            result.add(OccurrenceFactory.buildOccurrence(new ArrayList<String>(new_occ)));
        }
        timer.complete();

        return result;
    }

    /**
     * Rejects a compiled form that the expression services identify as an unknown binary type.
     */
    private void checkBinary(String compiledForm) throws Exception {
        IConfigExpressionServices expressionServices = ConfigServicesToolbox.getExpressionServices("");
        IConfigExpressionServices.CfgBinaryTypeAndObj cfgBinaryTypeAndObj = expressionServices.identifyBinary(compiledForm);
                
        if (IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_UNKNOWN.equals(cfgBinaryTypeAndObj)) {
            throw new Exception("Unknown configuration filter");
        }
    }
}
