/*
 * Contract through which a solution reports its version and hands over lists of its Configurable,
 * SolutionEventHandler and AbstractedFunctionality objects; each getter may throw any Exception.
 */
package com.garlevel.mcap.core.external.solutionhooks.interfaces;

import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;

import java.util.List;

public interface SolutionInterface {

    String getSolutionVersion() throws Exception;

    List<Configurable> getConfigurables() throws Exception;

    List<SolutionEventHandler> getSolutionEventHandlers() throws Exception;

    List<AbstractedFunctionality> getAbstractedFunctionalities() throws Exception;

}
