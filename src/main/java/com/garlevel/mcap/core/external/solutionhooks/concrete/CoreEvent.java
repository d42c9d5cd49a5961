/*
 * Event that the core hands to each matching SolutionEventHandler through
 * APIContext.invokeSolutionEventHandler. It carries no data of its own.
 */
package com.garlevel.mcap.core.external.solutionhooks.concrete;

public class CoreEvent {

}
