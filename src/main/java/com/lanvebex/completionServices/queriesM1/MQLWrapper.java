/*
 * Static helpers that run MQL on a Context with timing and level-3 debug logging. executeQuery
 * returns a query's output stream. executeCommand runs a command with positional arguments and
 * raises QueryException when the command reports failure. logInputPhysicalids logs a list of ids.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MQLWrapper {
    public static BufferedReader executeQuery(Context m1context, String desc, String requete) throws MatrixException {
        DummyLogger logger = new DummyLogger(m1context);
        // Kernel traces are switched on only for the span of this query and switched off again at
        // the end.
        logger.activateKernelTraces(m1context);
        
        BufferedReader reader = null;
        DebugTimer t = new DebugTimer(m1context, 3, "MQLCommand : "+desc, false);
            // The reader is returned unread. The caller consumes it, as the query classes do line
            // by line.
            reader = new BufferedReader(MQLCommand.runCommandStream(m1context, requete));
        t.complete();
        
        logger.debug(3, "  ===> Command : {}", requete);
        
        logger.deactivateKernelTraces(m1context);
        return reader;
    }
    
    public static void executeCommand(Context m1context, String desc, String command, String ... args) throws MatrixException, QueryException {
        MQLCommand mqlc = new MQLCommand();
        DebugTimer t = new DebugTimer(m1context, 3, "MQLCommand : "+desc, false);
            // The args fill the $-numbered placeholders in command, as "add set $1" receives the
            // set name in QueryUtils.
            if(! mqlc.executeCommand(m1context, command, args)) {
                throw new QueryException(new Exception("MQL command '" +desc+ "' failed"));
            }
        t.complete();
        
        DummyLogger logger = new DummyLogger(m1context);
        logger.debug(3, "  ===> Command : {}", command);
        logger.debug(3, "  ===> Arguments : {}", args);
    }
    
    public static void logInputPhysicalids(Context ctx, List<String> physicalids) {
        DummyLogger logger = new DummyLogger(ctx);
        logger.debug(3, "  ====> Input physicalids are {}", physicalids);
    }
}
