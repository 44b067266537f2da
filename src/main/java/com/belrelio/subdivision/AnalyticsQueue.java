package com.belrelio.subdivision;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.flaming0.df3d.Logger;

/**
 * Buffers analytics calls until Flurry reports a started session, then replays them in call order,
 * appending at the tail and popping from the head. Before that the queue has no size limit.
 */
class AnalyticsQueue implements FlurryAgentListener {

	private interface PendingAction {
		void run();
	}

	/**
	 * Describes a payment event
	 */
	private class PaymentEvent implements PendingAction {
		private int resultCode;
		private Intent data;

		PaymentEvent(int resultCode, Intent data) {
			this.resultCode = resultCode;
			this.data = data;
		}

		@Override
		public void run() {
			// Flurry is given an empty parameter map for payments.
			FlurryAgent.logPayment(resultCode, data, new HashMap<String, String>());
		}
	}

	private class ParamEvent implements PendingAction {
		private String eventName;
		private Map<String, String> params;

		ParamEvent(String eventName, Map<String, String> params) {
			this.eventName = eventName;
			this.params = params;
		}

		@Override
		public void run() {
			FlurryAgent.logEvent(eventName, params);
		}
	}

	private class SimpleEvent implements PendingAction {
		private String eventName;

		SimpleEvent(String eventName) {
			this.eventName = eventName;
		}

		@Override
		public void run() {
			FlurryAgent.logEvent(eventName);
		}
	}

	// Tracks session state
	private boolean sessionStarted;

	private LinkedList<PendingAction> pendingEvents;

	AnalyticsQueue() {
		sessionStarted = false;
		pendingEvents = new LinkedList<PendingAction>();
	}

	// Tries to flush all actions
	private void flush() {
		if (!sessionStarted)
			return; // Don't even try when no session started yet

		while (!pendingEvents.isEmpty()) {
			// Get the top one
			PendingAction action = pendingEvents.pop();
			if (action != null)
				action.run();
		}
	}

	synchronized void logPayment(int resultCode, Intent data) {
		pendingEvents.add(new PaymentEvent(resultCode, data));
		flush();
	}

	synchronized void logEvent(String eventName) {
		pendingEvents.add(new SimpleEvent(eventName));
		flush();
	}

	synchronized void logEventWithParams(String eventName, Map<String, String> params) {
		pendingEvents.add(new ParamEvent(eventName, params));
		flush();
	}

	// Notify that the session is finally started. This might take some time and we'll be caching all analytics events
	// till that happen
	@Override
	public synchronized void onSessionStarted() {
		Logger.info("AnalyticsHelper", "onSessionStarted");
		// Flurry calls this off the game thread, hence the lock shared with the log calls.
		sessionStarted = true;
		flush();
	}
}
