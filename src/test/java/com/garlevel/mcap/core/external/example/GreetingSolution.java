/*
 * Keeps one factory and one event handler for its whole life and hands them out in new
 * single-element lists on every call. Callers can change those lists without affecting the
 * solution, yet they still reach the same objects. Each call to getAbstractedFunctionalities, by
 * contrast, creates a new FriendlyGreeting that has no configuration yet.
 */
package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionEventHandler;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the example solution hands to the host.
 */
public class GreetingSolution implements SolutionInterface {

	public final GreetingFactory factory = new GreetingFactory();
	/**
	 * Public and final, so callers can read deliveredEvents on the same instance that
	 * getSolutionEventHandlers hands out.
	 */
	public final GreetingEventHandler handler = new GreetingEventHandler();

	@Override
	public String getSolutionVersion() throws Exception {
		return "1.0";
	}

	@Override
	public List<Configurable> getConfigurables() throws Exception {
		return new ArrayList<Configurable>(Arrays.asList(factory));
	}

	@Override
	public List<SolutionEventHandler> getSolutionEventHandlers() throws Exception {
		return new ArrayList<SolutionEventHandler>(Arrays.asList(handler));
	}

	@Override
	public List<AbstractedFunctionality> getAbstractedFunctionalities() throws Exception {
		return new ArrayList<AbstractedFunctionality>(Arrays.asList(new FriendlyGreeting()));
	}
}
