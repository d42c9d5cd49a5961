package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;

/**
 * The example solution's abstraction: the methods callApi can route to.
 */
public interface Greeting extends AbstractedFunctionality {

	CustomMessage greet(CustomMessage name) throws Exception;
}
