// Stand-in for the host framework's SharedInfo (edu.uwf.*, not served anywhere):
// per thread, the requester and the time and size of the write that just completed.
package edu.uwf.utils;

public class SharedInfo {
	private static final ThreadLocal _requester = new ThreadLocal();
	private static final ThreadLocal _writeTime = ThreadLocal.withInitial(() -> Long.valueOf(0));
	private static final ThreadLocal _numBytesWritten = ThreadLocal.withInitial(() -> Integer.valueOf(0));

	public static String getRequester() {
		return (String) _requester.get();
	}

	public static void setRequester(String requester) {
		_requester.set(requester);
	}

	public static long getWriteTime() {
		return ((Long) _writeTime.get()).longValue();
	}

	public static int getNumBytesWritten() {
		return ((Integer) _numBytesWritten.get()).intValue();
	}

	public static void setWrite(long writeTime, int numBytesWritten) {
		_writeTime.set(Long.valueOf(writeTime));
		_numBytesWritten.set(Integer.valueOf(numBytesWritten));
	}
}
