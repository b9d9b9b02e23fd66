/*
 * A timer task run five minutes after a retryable C2DM registration error. When
 * C2dmPendingQuery.find returns non-null, it processes through a C2dmMessageParser.
 */
package com.callator.android.c2dm;

import java.util.TimerTask;

class RetryC2dmTask extends TimerTask {
	RetryC2dmTask(C2DMReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
	    C2dmPendingQuery query = new C2dmPendingQuery();
	    Object message = query.find(receiver.context);
	    if (message != null) {
    	    C2dmMessageParser parser = new C2dmMessageParser(receiver.context);
    	    parser.process();
	    }
	}
	
	private final C2DMReceiver receiver;
}
