/*
 * Contract for a handler that reports an identifier and solution version and receives CoreEvent
 * objects; every method may throw.
 */
package com.garlevel.mcap.core.external.solutionhooks.interfaces;

import com.garlevel.mcap.core.external.solutionhooks.concrete.CoreEvent;

public interface SolutionEventHandler {
    String getIdentifier() throws Exception;

    String getSolutionVersion() throws Exception;

    void deliverEvent(CoreEvent theEvent) throws Exception;

}
