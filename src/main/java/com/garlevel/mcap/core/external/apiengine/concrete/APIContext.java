/*
 * Keeps per-organization runtime state in memory, keyed by organization id, with each entry a map
 * holding the stored organization, its configurables, its API call context and its solution event
 * handlers. Lookups create an empty entry on demand, so callers never see a missing organization
 * map. Configurables and abstracted functionalities are registered through these methods, usually
 * via APIContextBuilder. reloadChangedConfiguration re-reads every loaded organization from the
 * data store, persists fresh configuration, rebuilds its context and then reloads any configurable
 * whose configuration file has changed. Event delivery filters the stored handlers by identifier
 * and solution version before calling each match.
 */
package com.garlevel.mcap.core.external.apiengine.concrete;

import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.basic.interfaces.ContextBuilder;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.factory.entities.asbtracted.Factory;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.solutionhooks.concrete.CoreEvent;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionEventHandler;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class APIContext {

	/**
	 * Outer key is the organization id; inner keys used here are "organization", "configurables",
	 * "apiCallContext" and "solutionEventHandlers".
	 */
	private HashMap<Long, HashMap<String, Object>> apiContext;

	public APIContext() {
		apiContext = new HashMap<Long, HashMap<String, Object>>();
	}

	/**
	 * Clears everything stored for the organization except the organization object itself, which
	 * is put back and re-registered as a configurable, so cached call context, handlers and other
	 * configurables are dropped.
	 */
	public void reset(Long organizationId) throws Exception {
		if (organizationId == null) {
			throw new Exception("organizationID cannot be null");
		}
		HashMap<String, Object> organizationMap = apiContext.get(organizationId);
		if (organizationMap == null) {
			apiContext.put(organizationId, new HashMap<String, Object>());
		} else {
			// If no organization was ever stored, this is null and the list below holds null,
			// which addConfigurables skips because null is not a Factory.
			Organization organizationAlreadySaved = (Organization) organizationMap.get("organization");
			organizationMap.clear();
			organizationMap.put("organization", organizationAlreadySaved);
			ArrayList<Configurable> organizationAsConfigurableList = new ArrayList<Configurable>();
			organizationAsConfigurableList.add(organizationAlreadySaved);
			addConfigurables(organizationId, organizationAsConfigurableList);
		}
	}

	/**
	 * Lazily creates and stores an empty map for an unknown id, so every other method can rely on
	 * a non-null map.
	 */
	public HashMap<String, Object> getOrganizationMap(Long organizationId) throws Exception {
		if (organizationId == null) {
			throw new Exception("OrganizationId is null");
		}
		HashMap<String, Object> organizationMap = apiContext.get(organizationId);
		if (organizationMap == null) {
			organizationMap = new HashMap<String, Object>();
			apiContext.put(organizationId, organizationMap);
		}
		return organizationMap;
	}

	/**
	 * The call context is built once per organization and cached; it gets the configurables map as
	 * it stands at creation time.
	 */
	public APICallContext getAPICallContext(Long organizationId) throws Exception {
		HashMap<String, Object> organizationMap = getOrganizationMap(organizationId);
		APICallContext apiCallContext = (APICallContext) organizationMap.get("apiCallContext");
		if (apiCallContext == null) {
			apiCallContext = new APICallContext();
			apiCallContext.setConfigurables(getConfigurables(organizationId));
			organizationMap.put("apiCallContext", apiCallContext);
		}
		return apiCallContext;
	}

	public HashMap<String, Configurable> getConfigurables(Long organizationId) throws Exception {
		HashMap<String, Object> organizationMap = getOrganizationMap(organizationId);
		// Unchecked cast; the entry is only ever written as a HashMap of configurables by the
		// methods in this class.
		HashMap<String, Configurable> configurables = (HashMap<String, Configurable>) organizationMap.get("configurables");
		if (configurables == null) {
			configurables = new HashMap<String, Configurable>();
			organizationMap.put("configurables", configurables);
		}
		return configurables;
	}

	public void addAbstractedFunctionality(Long organizationId, String solutionVersion,
			String abstractionInterfaceName, String identifier, AbstractedFunctionality conncreteImplementation)
			throws Exception {
		APICallContext apiCallContext = getAPICallContext(organizationId);
		apiCallContext.addAbstractedFunctionality(solutionVersion, abstractionInterfaceName, identifier,
				conncreteImplementation);
	}

	/**
	 * Only Factory configurables are stored, keyed "solutionVersion/abstractionName"; for version
	 * "1.0" and abstraction "Payments" the key is "1.0/Payments", and a null part becomes the text
	 * "null". A later configurable with the same key replaces the earlier one, and any non-Factory
	 * entry is ignored.
	 */
	public void addConfigurables(Long organizationId, ArrayList<Configurable> configurables) throws Exception {
		HashMap<String, Object> organizationMap = getOrganizationMap(organizationId);
		HashMap<String, Configurable> configurablesAlreadySaved = (HashMap<String, Configurable>) organizationMap
				.get("configurables");
		if (configurablesAlreadySaved == null) {
			configurablesAlreadySaved = new HashMap<String, Configurable>();
			organizationMap.put("configurables", configurablesAlreadySaved);
		}

		for (Configurable configurable : configurables) {
			if (configurable instanceof Factory) {
				String key = String.valueOf(((Factory) configurable).getSolutionVersion()) + "/"
						+ String.valueOf(((Factory) configurable).getAbstractionName());
				configurablesAlreadySaved.put(key, configurable);
			}
		}
	}

	/**
	 * Handlers accumulate in a HashSet, so a handler equal to one already stored is not added
	 * twice; a null argument list fails in addAll.
	 */
	public void addSolutionEventListeners(Long organizationId, ArrayList<SolutionEventHandler> solutionEventHandlers)
			throws Exception {
		HashMap<String, Object> organizationMap = getOrganizationMap(organizationId);
		HashSet<SolutionEventHandler> solutionEventHandlersAlreadySaved = (HashSet<SolutionEventHandler>) organizationMap
				.get("solutionEventHandlers");
		if (solutionEventHandlersAlreadySaved == null) {
			solutionEventHandlersAlreadySaved = new HashSet<SolutionEventHandler>();
		}

		solutionEventHandlersAlreadySaved.addAll(solutionEventHandlers);
		organizationMap.put("solutionEventHandlers", solutionEventHandlersAlreadySaved);
		apiContext.put(organizationId, organizationMap);
	}

	public void invokeSolutionEventHandler(Long organizationId, String solutionVersion, String handlerId,
			CoreEvent event) throws Exception {
		if (organizationId == null) {
			throw new Exception("organizationId cannot be null");
		}
		HashMap<String, Object> organizationMap = getOrganizationMap(organizationId);
		// Unlike the other lookups, an organization with no handlers registered is an error here
		// rather than an empty result.
		Set<SolutionEventHandler> handlers = (Set<SolutionEventHandler>) organizationMap.get("solutionEventHandlers");
		if (handlers == null) {
			throw new Exception("no solution event handlers found matching org (" + organizationId + ") solVer ("
					+ solutionVersion + ") handlerId (" + handlerId + ")");
		}

		ArrayList<SolutionEventHandler> handlersSelected = new ArrayList<SolutionEventHandler>();
		// A handler with a null identifier or null solution version matches any value for that
		// field; otherwise the trimmed values must be equal, so handlerId and solutionVersion must
		// be non-null whenever a stored handler sets the matching field.
		for (SolutionEventHandler handler : handlers) {
			// a handler is skipped when its identifier or solution version is set and does not match
			if ((handler.getIdentifier() != null)
					&& ((handler.getIdentifier() == null)
							|| !handler.getIdentifier().trim().equals(handlerId.trim()))
					|| ((handler.getSolutionVersion() != null)
							&& ((handler.getSolutionVersion() == null) 
									|| !handler.getSolutionVersion().trim().equals(solutionVersion.trim())))) {
						
			} else {
				handlersSelected.add(handler);
			}
		}
		
		// Matches are collected first and delivered afterwards, in HashSet iteration order, which
		// is not defined.
		for (SolutionEventHandler handler : handlersSelected) {
			handler.deliverEvent(event);
		}
	}

	/**
	 * The first organization stored for an id wins; later calls with the same id leave the stored
	 * object unchanged. A null organization fails on getId.
	 */
	public void addOrganization(Organization organization) throws Exception {
		HashMap<String, Object> organizationMap = getOrganizationMap(organization.getId());
		Organization organizationAlreadySaved = (Organization) organizationMap.get("organization");
		if (organizationAlreadySaved == null) {
			organizationMap.put("organization", organization);
		}
	}

	/**
	 * Processes organizations one at a time; a missing organization in the data store throws and
	 * stops processing of the ones after it.
	 */
	public void reloadChangedConfiguration(List<SolutionInterface> solutionInterfaces) throws Exception {
		Set<Long> organizationIDs = apiContext.keySet();
		if ((organizationIDs == null) || (organizationIDs.size() == 0)) {
			throw new Exception("no organizations are loaded yet in the apiContext");
		}

		for (Long organizationID : organizationIDs) {
			// Fetched before the builder is created, so this is the same map the builder writes
			// into for this id.
			HashMap<String, Object> organizationMap = apiContext.get(organizationID);
			Organization organization = new Organization();
			organization.setId(organizationID);
			List<Organization> organizations = organization.search();
			if ((organizations == null) || (organizations.size() <= 0)) {
				throw new Exception("no organization exists in data store corresponding to ID (" + organizationID + ")");
			}
			organization = organizations.get(0);
			Configuration configuration = organization.loadConfigurationFromXML();
			// When the organization's configuration is saveable, any previously persisted
			// configuration is deleted before the freshly loaded one is attached and saved.
			if (organization.isConfigurationSaveable()) {
				if ((organization.getConfiguration() != null)
						&& (organization.getConfiguration().getId() != null)) {
					organization.getConfiguration().delete();
				}
				organization.setConfiguration(configuration);
				configuration.saveOrUpdate();
			}
			organization.saveOrUpdate();

			// The builder constructor stores the organization if absent and re-registers it as a
			// configurable before the solution configurables and handlers are added.
			APIContextBuilder apiContextBuilder = new APIContextBuilder(this, organization);
			organization.buildContext(apiContextBuilder);
			if (solutionInterfaces != null) {
				for (SolutionInterface solutionInterface : solutionInterfaces) {
					if (solutionInterface.getConfigurables() != null) {
						apiContextBuilder.addConfigurables((ArrayList) solutionInterface.getConfigurables());
					}
					if (solutionInterface.getSolutionEventHandlers() != null) {
						apiContextBuilder
								.addSolutionEventListeners((ArrayList) solutionInterface.getSolutionEventHandlers());
					}
				}
			}

			HashMap<String, Configurable> configurablesAlreadySaved = (HashMap<String, Configurable>) organizationMap
					.get("configurables");
			if (configurablesAlreadySaved == null) {
				configurablesAlreadySaved = new HashMap<String, Configurable>();
				organizationMap.put("configurables", configurablesAlreadySaved);
			}
			// Each stored configurable gets its configuration reloaded only when its file has
			// changed, and every ContextBuilder rebuilds its part of the context through the same
			// builder whether or not it changed.
			for (Configurable configurable : configurablesAlreadySaved.values()) {
				if (configurable.checkIfConfigurationFileHasChanged()) {
					configuration = configurable.loadConfigurationFromXML();
					// the stale configuration is deleted and the freshly loaded one saved in its place
					Configuration staleConfiguration = configurable.getConfiguration();
					configurable.setConfiguration(configuration);
					if ((configurable.isConfigurationSaveable()) && ((configurable instanceof Saveable))) {
						if ((staleConfiguration != null) && (staleConfiguration.getId() != null)) {
							staleConfiguration.delete();
						}
						configuration.saveOrUpdate();
						((Saveable) configurable).saveOrUpdate();
					}
					organization.saveOrUpdate();
				}
				if ((configurable instanceof ContextBuilder)) {
					((ContextBuilder) configurable).buildContext(apiContextBuilder);
				}
			}
		}
	}

	/**
	 * Array order follows HashMap key order; a slot is null for an id whose map holds no
	 * organization, and any failure is logged and replaced by a generic exception.
	 */
	public Organization[] listAllOrganizations() throws Exception {
		Organization[] toReturn = null;
		try {
			Set<Long> keys = apiContext.keySet();
			toReturn = new Organization[keys.size()];
			int i = 0;
			for (Object key : keys) {
				Long organizationID = (Long) key;
				HashMap<String, Object> organizationMap = getOrganizationMap(organizationID);
				Organization organizationAlreadySaved = (Organization) organizationMap.get("organization");
				toReturn[i] = organizationAlreadySaved;
				i++;
			}
		} catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw new Exception("error while listing the organizations");
		} catch (Throwable e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw new Exception("error while listing the organizations");
		}
		return toReturn;
	}

	/**
	 * The id text is parsed into a Long, so non-numeric text throws NumberFormatException before
	 * any context is touched.
	 */
	public String[] listAllConcrete(String organizationId) throws Exception {
		Long organizationID = new Long(organizationId);
		APICallContext apiCallContext = getAPICallContext(organizationID);
		return apiCallContext.getAbstractedFunctionalities();
	}

}
