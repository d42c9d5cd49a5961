/*
 * Records each event delivered to this friendly, version 1.0 handler and prints a running count.
 * The list lives as long as the instance does, which GreetingSolution keeps in a final field.
 */
package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.solutionhooks.concrete.CoreEvent;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The example solution's event handler: keeps the events delivered to it.
 */
public class GreetingEventHandler implements SolutionEventHandler {

	/**
	 * Never cleared, so the third delivery prints "3 so far".
	 */
	public final List<CoreEvent> deliveredEvents = new ArrayList<CoreEvent>();

	@Override
	public String getIdentifier() throws Exception {
		return "friendly";
	}

	@Override
	public String getSolutionVersion() throws Exception {
		return "1.0";
	}

	@Override
	public void deliverEvent(CoreEvent theEvent) throws Exception {
		deliveredEvents.add(theEvent);
		System.out.println("handler: event delivered to " + getIdentifier() + " (" + deliveredEvents.size() + " so far)");
	}
}
