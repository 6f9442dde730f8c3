/*
 * One script's request id, whether its result should be reported, and its source, all fixed when
 * built.
 */
package com.evrivel.mobile.eossdk;

/** A script waiting for the browser's first page start. */
public final class EOSOverlayQueuedEvaluateJavascript
{
	public final long RequestId;
	public final boolean bWantsResult;
	public final String Source;

	public EOSOverlayQueuedEvaluateJavascript(final long InRequestId, final boolean bInWantsResult, final String InSource)
	{
		RequestId = InRequestId;
		bWantsResult = bInWantsResult;
		Source = InSource;
	}
}
