/*
 * Prints debug lines to standard output with a timestamp, user and session header, but only for
 * enabled levels. Levels 0 to 4 are read once from the CompletionServicesTraces environment
 * variable and shared by all instances. At level 4, activateKernelTraces asks the server which
 * requested kernel trace types are already on and switches the rest on. deactivateKernelTraces
 * switches that same list off, so it does nothing until activation has filled it.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.i3dx.completion.api.CompletionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class DummyLogger {
	private String _user = "";
	private String _sessionId = "";
	/**
	 * Holds keys 0 to 4 only; every level stays false unless the environment variable enables it.
	 */
	private static final Map<Integer, Boolean> _levelActive = new HashMap<Integer, Boolean>();
	/**
	 * Set after the first "print trace" check, so the server is queried at most once per class
	 * load.
	 */
	private static boolean _checkKernelTracesActivated = false;
	private static List<String> _inputKernelTracesToBeActivated = new ArrayList<>();
	/**
	 * Requested trace types that were not on yet; both switch commands use exactly this list.
	 */
	private static List<String> _kernelTracesToBeActivated = new ArrayList<>();
	
	static {
		for (int i = 0; i < 5; i++)
			_levelActive.put(i, false);
		
		Map<String, String> envs = System.getenv();
		String trace = envs.get("CompletionServicesTraces");
		if( trace != null ){
			
			// Levels are cumulative: "0" enables level 0, "1" enables 0 to 2, "2" enables 0 to 3,
			// and any value containing "3" enables all five. Any other value leaves all levels
			// off.
			_levelActive.put(0, trace.equals("0") || trace.equals("1") || trace.equals("2") || trace.contains("3"));
			_levelActive.put(1, trace.equals("1") || trace.equals("2") || trace.contains("3"));
			_levelActive.put(2, trace.equals("1") || trace.equals("2") || trace.contains("3"));
			_levelActive.put(3, trace.equals("2") || trace.contains("3"));
			_levelActive.put(4, trace.contains("3"));
			// Text after the first "|" is a comma list of kernel trace types; for example "3|a,b"
			// requests a and b.
			if (trace.contains("3|") && trace.split("\\|").length > 1) {
				String subtraces = trace.split("\\|")[1];
				if (subtraces.contains(",")) {
					_inputKernelTracesToBeActivated.addAll(Arrays.asList(subtraces.split(",")));
				} else
					_inputKernelTracesToBeActivated.add(subtraces);
			}
		}
	}
	
	public DummyLogger(CompletionContext cc) {
		this(cc.getM1Context());
	}
	
	public DummyLogger(Context context) {
		// With a null context, user and session stay empty in every header.
		if(context != null){
			_user = context.getUser();
			_sessionId = context.getSession().getSessionId();
		}
	}

	/**
	 * Returns true if and only if the level is active to trace debug logging.
	 * @param level
	 */
	public boolean isLevelActive(int level) {
		return _levelActive.get(level);
	}
	
	public void debug( int level, String str, Object ...params) {
		String preLog = "";
		// Levels 0 to 3 get one dash per level, so level 2 gives "--"; level 4 gets none.
		for(int i= 0; i< level && level < 4; i++) {
			preLog = preLog + "-";
		}
		debug(_levelActive.get(level), preLog + str, params);
	}
	public void debug( int level, String str) {
		String preLog = "";
		for(int i= 0; i< level && level < 4; i++) {
			preLog = preLog + "-";
		}
		debug(_levelActive.get(level), preLog + str);
	}
	private void checkIfKernelTracesAreOn(Context context) throws MatrixException {
		if(_levelActive.get(4) && !_checkKernelTracesActivated){
			// Check if activated kernel traces are already activated
			final String cmd ="print trace";
			DebugTimer timer = new DebugTimer(context, 3, "MQLCommand : " + "Check if kernel traces are on", false);
			BufferedReader reader = new BufferedReader(MQLCommand.runCommandStream(context, cmd));
			timer.complete();

			String line;
			try (reader) {
				// Only the first output line containing "type" is examined; each requested name
				// not found in that line is kept for switching.
				while ((line = reader.readLine()) != null) {
					// keep only the trace types that are not already on
					if (line.contains("type")) {
						for (String s : _inputKernelTracesToBeActivated) {						
							if (!line.contains(s))
								_kernelTracesToBeActivated.add(s);
						}
						break;
					}
				}
			} catch (IOException e) {
				throw new MatrixException(e);
			}
			// Set even when nothing needs switching, so later calls skip the server query.
			_checkKernelTracesActivated = true;
		}
	}
	
	public void activateKernelTraces(Context context) throws MatrixException {
		if(_levelActive.get(4)){
			checkIfKernelTracesAreOn(context);
			if (!_kernelTracesToBeActivated.isEmpty()) {
				switchKernelTraces(context, "on", "Activate kernel traces");
			}
		}
	}
	
	public void deactivateKernelTraces(Context context) throws MatrixException {
		if(_levelActive.get(4) && !_kernelTracesToBeActivated.isEmpty()){
			switchKernelTraces(context, "off", "Deactivate kernel traces");
		}
	}

	/**
	 * Switches the kernel trace types this logger activates on or off.
	 */
	private void switchKernelTraces(Context context, String onOrOff, String description) throws MatrixException {
		StringJoiner sj = new StringJoiner(",");
		for (String s : _kernelTracesToBeActivated) {
			sj.add(s);
		}
		// For example, this gives "trace type a,b on". The command's output stream is closed
		// without being read.
		final String cmd ="trace type " + sj.toString() + " " + onOrOff;
		DebugTimer timer = new DebugTimer(context, 3, "MQLCommand : " + description, false);
		try {
			MQLCommand.runCommandStream(context, cmd).close();
		} catch (IOException e) {
			throw new MatrixException(e);
		}
		timer.complete();
	}
	
	private void debug(Boolean doTrace, String str) {
		if(doTrace){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String logMultitenantHead = "[" + sdf.format(new Date()) + "] user=" + _user + ";session=" + _sessionId +"; ";
			System.out.println(logMultitenantHead + str );
		}
	}
	
	private void debug(Boolean doTrace, String str, Object ...params) {
		if(doTrace){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String logMultitenantHead = "[" + sdf.format(new Date()) + "] user=" + _user + ";session=" + _sessionId +"; ";
			for (Object param : params)
				str = str.replaceFirst("\\{}", Matcher.quoteReplacement(param.toString()));
			System.out.println(logMultitenantHead + str );
		}
	}
}
