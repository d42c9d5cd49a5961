/*
 * Runs everything in one Hibernate session that main opens and commits only after all calls. The
 * order is loadOrganization, then buildContext on a new APIContext, then lookups on that context
 * by the organization's id. The strings main passes to callApi and invokeSolutionEventHandler must
 * equal the version, abstraction name and identifier that FriendlyGreeting and
 * GreetingEventHandler return.
 */
package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.apiengine.concrete.APIContext;
import com.garlevel.mcap.core.external.apiengine.concrete.APIContextBuilder;
import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.basic.interfaces.ContextBuilder;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.solutionhooks.concrete.CoreEvent;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionInterface;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Does the host server's part with the library's classes: loads the organization, builds its API
 * context from one solution, routes a call, delivers an event and lets the solution's job run.
 * Usage: ApiEngineExample [configuration directory] [name to greet]
 */
public class ApiEngineExample {

	/**
	 * Loads the organization from the configuration directory, saves it and binds it to the
	 * thread; a Hibernate session must be open.
	 */
	public static Organization loadOrganization() throws Exception {
		Organization organization = new Organization();
		organization.setConfiguration(organization.loadConfigurationFromXML());
		organization.setOrgName(organization.getConfiguration().searchObjectGraph("./*/*/Name", organization.getConfiguration().getConfigurationXmlText()).item(0).getTextContent());
		organization.saveOrUpdate();
		ThreadUtils.setThreadVariable("organization", organization);
		return organization;
	}

	/**
	 * Builds the organization's context from a solution, as the host does for each solution it
	 * loads.
	 */
	public static APIContextBuilder buildContext(APIContext apiContext, Organization organization, SolutionInterface solution) throws Exception {
		APIContextBuilder builder = new APIContextBuilder(apiContext, organization);
		organization.buildContext(builder);
		// The cast requires each configurable the solution returns to also implement
		// ContextBuilder, or it throws ClassCastException. Each one builds into the same builder
		// after the organization has.
		for (Configurable configurable : solution.getConfigurables()) {
			((ContextBuilder) configurable).buildContext(builder);
		}
		// GreetingSolution returns a new list on each call, but every list holds the same factory,
		// so the builder is given the object that built into it above.
		builder.addConfigurables(new ArrayList<Configurable>(solution.getConfigurables()));
		builder.addSolutionEventListeners(new ArrayList<>(solution.getSolutionEventHandlers()));
		return builder;
	}

	public static void main(String[] args) throws Exception {
		// This must be set first, because GreetingFactory resolves GreetingSolution.xml against
		// this property whenever it opens the file. With no arguments the directory is
		// examples/config and the name is World.
		System.setProperty(MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY, args.length > 0 ? args[0] : "examples/config");
		CustomMessage name = new CustomMessage();
		name.setMessage(args.length > 1 ? args[1] : "World");

		HibernateUtil.startSession();
		Organization organization = loadOrganization();
		APIContext apiContext = new APIContext();
		GreetingSolution solution = new GreetingSolution();
		buildContext(apiContext, organization, solution);

		// The four strings select version 1.0, abstraction Greeting, implementation friendly and
		// method greet. With a Salutation of Hello and no second argument, this prints Hello,
		// World!.
		Resource[] result = apiContext.getAPICallContext(organization.getId()).callApi("1.0", "Greeting", "friendly", "greet", new Resource[] {name});
		System.out.println("callApi 1.0/Greeting/friendly/greet(" + name.getMessage() + ") => " + ((CustomMessage) result[0]).getMessage());
		try {
			// Greeting declares no wave method, so this call is expected to fail. Catching the
			// error lets main still reach the commit.
			apiContext.getAPICallContext(organization.getId()).callApi("1.0", "Greeting", "friendly", "wave", new Resource[] {name});
		} catch (Exception e) {
			System.out.println("callApi 1.0/Greeting/friendly/wave => error: " + e.getMessage());
		}

		apiContext.invokeSolutionEventHandler(organization.getId(), "1.0", "friendly", new CoreEvent());
		System.out.println("organizations: " + Arrays.toString(Arrays.stream(apiContext.listAllOrganizations()).map(Organization::getOrgName).toArray()));
		System.out.println("concretes:");
		for (String concrete : apiContext.listAllConcrete(String.valueOf(organization.getId()))) {
			System.out.println("  " + concrete);
		}
		HibernateUtil.commitSession();

		// System.exit stops the JVM whatever other threads are doing, so this 1.2 s pause is the
		// only time left for work on other threads.
		Thread.sleep(1200L);
		System.out.println("done");
		System.exit(0);
	}
}
