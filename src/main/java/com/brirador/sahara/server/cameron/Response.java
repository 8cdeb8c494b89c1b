/*
 * Base for a pending reply with a timeout TimerTask. Set the task before calling
 * cancelTimerTaskAndHandleResponse, which cancels it and then passes the message to
 * handleResponse.
 */
package com.brirador.sahara.server.cameron;

import com.cameronsystems.fix.socketadapter.advanced.SocketMessage;

import java.util.TimerTask;

public abstract class Response {
	private TimerTask timerTask;
	
	public final void setTimerTask(TimerTask timerTask) {
		this.timerTask = timerTask;
	}
	
	public final TimerTask getTimerTask() {
		return timerTask;
	}
	
	public final void cancelTimerTaskAndHandleResponse(SocketMessage message) {
		timerTask.cancel();
		handleResponse(message);
	}
	
	public abstract void handleResponse(SocketMessage message);
	public abstract void handleTimeOut();
}
