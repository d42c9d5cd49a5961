/*
 * Declares two lookups by expression: one over a given XML string, one taking only the expression.
 */
package com.garlevel.mcap.core.external.basic.interfaces;

import java.util.List;

import org.w3c.dom.NodeList;

public interface Searchable {

	NodeList searchObjectGraph(String expressionToBeUsedForRetrieval, String objectRepresentedInXml) throws Exception;

	List<?> searchObjectGraph(String expressionToBeUsedForRetrieval) throws Exception;
}
