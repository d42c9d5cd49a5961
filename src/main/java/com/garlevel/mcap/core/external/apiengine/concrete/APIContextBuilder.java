/*
 * Binds an APIContext to one organization so that contributors can register configurables,
 * abstracted functionalities and event handlers without passing the organization id. Constructing
 * it stores the organization in the context if absent and registers the organization itself as a
 * configurable, so a builder is usable as soon as it exists. Every method forwards to the
 * APIContext using the bound organization's id.
 */
package com.garlevel.mcap.core.external.apiengine.concrete;

import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionEventHandler;

import java.util.ArrayList;

public class APIContextBuilder {

	private APIContext apiContext;
	private Organization organization;

	/**
	 * Both arguments are checked before any state changes, so a failed construction leaves the
	 * context untouched.
	 */
	public APIContextBuilder(APIContext apiContext, Organization organization) throws Exception {
		if (apiContext == null) {
			throw new Exception("apiContext cannot be null");
		}
		if (organization == null) {
			throw new Exception("organization cannot be null");
		}

		this.apiContext = apiContext;
		this.organization = organization;
		apiContext.addOrganization(organization);
		ArrayList<Configurable> organizationAsConfigurableList = new ArrayList<Configurable>();
		organizationAsConfigurableList.add(organization);
		addConfigurables(organizationAsConfigurableList);
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "added organization as configurable");
	}

	public void addAbstractedFunctionality(String solutionVersion, String abstractionInterfaceName, String identifier,
			AbstractedFunctionality concreteImplementation) throws Exception {
		// The null checks in this and the following methods repeat the constructor's guarantees,
		// since both fields are only assigned there.
		if (apiContext == null) {
			throw new Exception("apiContext is null");
		}
		if (organization == null) {
			throw new Exception("organization is null");
		}

		apiContext.addAbstractedFunctionality(organization.getId(), solutionVersion, abstractionInterfaceName,
				identifier, concreteImplementation);
	}

	public void addConfigurables(ArrayList<Configurable> configurables) throws Exception {
		if (apiContext == null) {
			throw new Exception("apiContext is null");
		}
		if (organization == null) {
			throw new Exception("organization is null");
		}

		apiContext.addConfigurables(organization.getId(), configurables);
	}

	public void addSolutionEventListeners(ArrayList<SolutionEventHandler> handlers) throws Exception {
		if (apiContext == null) {
			throw new Exception("apiContext is null");
		}
		if (organization == null) {
			throw new Exception("organization is null");
		}

		apiContext.addSolutionEventListeners(organization.getId(), handlers);
	}

	/**
	 * The organization passed here may differ from the bound one; it is stored under its own id,
	 * not the builder's.
	 */
	public void addOrganization(Organization organization) throws Exception {
		if (apiContext == null) {
			throw new Exception("apiContext is null");
		}
		if (organization == null) {
			throw new Exception("organization is null");
		}

		apiContext.addOrganization(organization);
	}

	/**
	 * Unlike the other methods this has no null checks; it clears the bound organization's state
	 * except the organization and its configurable entry.
	 */
	public void reset() throws Exception {
		apiContext.reset(organization.getId());
	}

}
