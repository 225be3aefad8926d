/*
 * Wraps another xlog Log.LogImp and forwards every call to it unchanged. Each call sits in a try
 * block that catches any Throwable from the delegate and prints its stack trace instead of
 * rethrowing. A failure inside the logging backend therefore never reaches the code that asked to
 * log.
 */
package logging;

import com.tencent.mars.xlog.Log;

public class SafeLogImp implements Log.LogImp {

	/**
	 * Receives every forwarded call. If it is null, each call throws NullPointerException, which
	 * the catch blocks below then swallow and print.
	 */
	public final Log.LogImp delegate;

	public SafeLogImp(Log.LogImp delegate) {
		this.delegate = delegate;
	}

	@Override
	public void logV(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		// Catching Throwable covers Errors as well as Exceptions, so nothing the delegate throws
		// escapes this method.
		try {
			delegate.logV(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public void logI(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		try {
			delegate.logI(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public void logD(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		try {
			delegate.logD(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public void logW(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		try {
			delegate.logW(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public void logE(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		try {
			delegate.logE(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public void logF(String tag, String filename, String functionName, int line, int pid, long tid, long maintid, String log){
		try {
			delegate.logF(tag, filename, functionName, line, pid, tid, maintid, log);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	@Override
	public int getLogLevel(){
		try {
			// The delegate's level is returned as is when the call succeeds.
			return delegate.getLogLevel();
		} catch (Throwable th) {
			th.printStackTrace();
			// When the delegate throws, the fixed level 6 is reported instead of failing the
			// caller.
			return 6;
		}
	}
	
	@Override
	public void appenderClose(){
		try {
			delegate.appenderClose();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
		
	@Override
	public void appenderFlush(boolean isSync){
		try {
			// The isSync flag is passed through unchanged; this wrapper adds no flushing of its
			// own.
			delegate.appenderFlush(isSync);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
