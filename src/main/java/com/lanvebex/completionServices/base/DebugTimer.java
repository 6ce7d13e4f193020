/*
 * Times a named step and logs it through a DummyLogger at the given level, so output appears only
 * when that level is active. Each timer starts in its constructor or reset and reports in
 * complete, in whole milliseconds.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.i3dx.completion.api.CompletionContext;

import matrix.db.Context;

public class DebugTimer {
	private DummyLogger _logger;
	
	private int _level;
	private String _name;
	private long _startTime;
	private boolean _printBeginAndEnd;
	/**
	 * Shared origin for every timer's "at ... ms" values, set once when the class loads; while it
	 * is zero, the constructor, reset and complete log nothing.
	 */
	private static long globalStartTime = 0;
	
	static
	{
		// a static timer to branch all others on it.
		globalStartTime = System.nanoTime();
	}
	
	public DebugTimer(CompletionContext ctx, int level, String name, boolean printBeginAndEnd) {
		this(ctx.getM1Context(), level, name, printBeginAndEnd);
	}
	public DebugTimer(Context ctx, int level, String name, boolean printBeginAndEnd) {
		_logger = new DummyLogger(ctx);
		_level = level;
		_name = name;
		_printBeginAndEnd = printBeginAndEnd;
		
		_startTime = System.nanoTime();
		if (globalStartTime == 0) return;
		
		if (_printBeginAndEnd) {
			_logger.debug(_level, "Begin {} at {} ms", _name, diffTimeInMS(globalStartTime, _startTime));
		}
	}
	public void reset() {
		_startTime = System.nanoTime();
		if (globalStartTime == 0) return;
		
		if (_printBeginAndEnd) {
			_logger.debug(_level, "Begin {} at {} ms", _name, diffTimeInMS(globalStartTime, _startTime));
		}
	}
	public void complete() {
		long ts = System.nanoTime();
		if (globalStartTime == 0) return;
		
		// With begin/end printing off, no begin line was written, so this single line carries both
		// the duration and the start offset.
		if (_printBeginAndEnd) {
			_logger.debug(_level, "End {} at {} ms in (ms): {}", _name, diffTimeInMS(globalStartTime, ts), diffTimeInMS(_startTime, ts));
		} else {
			_logger.debug(_level, "Did {} in {} ms (started at {} ms)", _name, diffTimeInMS(_startTime, ts), diffTimeInMS(globalStartTime, _startTime));
		}
	}
	private long diffTimeInMS(long start, long end) {
		// Integer division truncates toward zero, so 2,999,999 ns gives 2 ms.
		return (end - start) / 1000000;
	}
}
