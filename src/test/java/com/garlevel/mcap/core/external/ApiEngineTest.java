/*
 * Runs each test against fresh copies of Organization.xml and GreetingSolution.xml from
 * examples/config, placed in a temporary directory. The configfilepath property points at that
 * directory, a Hibernate session is open, and the context is built through ApiEngineExample. Tests
 * reach the engine through APIContext and APICallContext: routed calls, permission checks, event
 * dispatch, reload of changed configuration, the thread barrier, listings and a scheduled job.
 * After each test the session is rolled back where required and the organization, user and group
 * thread variables are cleared.
 */
package com.garlevel.mcap.core.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.mcap.core.external.apiengine.concrete.APICallContext;
import com.garlevel.mcap.core.external.apiengine.concrete.APIContext;
import com.garlevel.mcap.core.external.apiengine.concrete.APIContextBuilder;
import com.garlevel.mcap.core.external.apiengine.concrete.APIThreadBarrier;
import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.example.ApiEngineExample;
import com.garlevel.mcap.core.external.example.FriendlyGreeting;
import com.garlevel.mcap.core.external.example.Greeting;
import com.garlevel.mcap.core.external.example.GreetingFactory;
import com.garlevel.mcap.core.external.example.GreetingEventHandler;
import com.garlevel.mcap.core.external.example.GreetingSolution;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.solutionhooks.concrete.CoreEvent;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API engine joined as the example joins it: an organization's context built from the example
 * solution, from a copy of the sample configuration directory.
 */
public class ApiEngineTest {

	/**
	 * JUnit makes a new directory for each test, so file edits in one test never reach another.
	 */
	@TempDir
	Path configurationDirectory;

	private Organization organization;
	private APIContext apiContext;
	private GreetingSolution solution;
	private APIContextBuilder builder;

	@BeforeEach
	public void build() throws Exception {
		for (String file : Arrays.asList("Organization.xml", "GreetingSolution.xml")) {
			Files.copy(Paths.get("examples/config", file), configurationDirectory.resolve(file));
		}
		// Set before the organization is loaded, since Organization resolves its configuration
		// file from this property.
		System.setProperty("configfilepath", configurationDirectory.toString());
		HibernateUtil.startSession();
		organization = ApiEngineExample.loadOrganization();
		apiContext = new APIContext();
		solution = new GreetingSolution();
		// The builder is kept so tests can add configurables and listeners, or reset the context.
		builder = ApiEngineExample.buildContext(apiContext, organization, solution);
	}

	@AfterEach
	public void close() throws Exception {
		HibernateUtil.rollbackSessionIfRequired();
		// Thread variables outlive the test on the JUnit thread, so they are cleared here.
		ThreadUtils.setThreadVariable("organization", null);
		ThreadUtils.setThreadVariable("user", null);
		ThreadUtils.setThreadVariable("group", null);
	}

	private String greet(String name) throws Exception {
		CustomMessage message = new CustomMessage();
		message.setMessage(name);
		// Calls version 1.0 of Greeting under identifier friendly, method greet, with the message
		// as the only argument. The reply is read from the first returned resource.
		Resource[] result = apiContext.getAPICallContext(organization.getId()).callApi("1.0", "Greeting", "friendly", "greet", new Resource[] {message});
		return ((CustomMessage) result[0]).getMessage();
	}

	@Test
	public void callIsRoutedWithTheIdentifiersConfig() throws Exception {
		assertEquals("Hello, Ada!", greet("Ada"));
	}

	public interface Pairing extends Greeting {
		CustomMessage pair(CustomMessage first, CustomMessage second) throws Exception;
	}

	public static class FriendlyPairing extends FriendlyGreeting implements Pairing {
		@Override
		public CustomMessage pair(CustomMessage first, CustomMessage second) throws Exception {
			CustomMessage pair = new CustomMessage();
			pair.setMessage(first.getMessage() + " & " + second.getMessage());
			return pair;
		}
	}

	@Test
	public void eachParameterTakesItsOwnResource() throws Exception {
		// Registered after setup under the same organization, version and identifier as Greeting,
		// but under its own abstraction name.
		apiContext.addAbstractedFunctionality(organization.getId(), "1.0", "Pairing", "friendly", new FriendlyPairing());
		CustomMessage ada = new CustomMessage();
		ada.setMessage("Ada");
		CustomMessage bob = new CustomMessage();
		bob.setMessage("Bob");
		APICallContext callContext = apiContext.getAPICallContext(organization.getId());
		// Each element of the Resource array goes to one parameter in order, so the result joins
		// the two names as "Ada & Bob".
		assertEquals("Ada & Bob", ((CustomMessage) callContext.callApi("1.0", "Pairing", "friendly", "pair", new Resource[] {ada, bob})[0]).getMessage());
	}

	@Test
	public void restrictedCallNeedsAPermittedUserOrGroup() throws Exception {
		Configuration configuration = organization.getConfiguration();
		// Rewrites the configuration text in memory only, so the entry naming
		// Greeting|default|greet now names the friendly call this test makes.
		configuration.setConfigurationXmlText(configuration.getConfigurationXmlText().replace("Greeting|default|greet", "Greeting|friendly|greet"));
		User user = new User();
		user.setUserName("bob");
		Group group = new Group();
		group.setGroupName("guests");
		// The call is checked against the user and group bound to the thread.
		ThreadUtils.setThreadVariable("user", user);
		ThreadUtils.setThreadVariable("group", group);
		// With user bob and group guests the call is refused. Only the user name then changes, to
		// alice, and the next call passes.
		assertEquals("not allowed permissions to make call", assertThrows(Exception.class, () -> greet("Ada")).getMessage());
		user.setUserName("alice");
		assertEquals("Hello, Ada!", greet("Ada"));
	}

	@Test
	public void callApiRefusesWhatIsNotRegistered() throws Exception {
		APICallContext callContext = apiContext.getAPICallContext(organization.getId());
		Resource[] none = new Resource[0];
		// An unknown method and an unknown identifier both end as a missing method. A null
		// abstraction name, version or method name fails earlier with its own message, and a bare
		// APICallContext has nothing registered.
		assertEquals("method is null", assertThrows(Exception.class, () -> callContext.callApi("1.0", "Greeting", "friendly", "wave", none)).getMessage());
		assertEquals("method is null", assertThrows(Exception.class, () -> callContext.callApi("1.0", "Greeting", "stern", "greet", none)).getMessage());
		assertEquals("abstractionName cannot be null", assertThrows(Exception.class, () -> callContext.callApi("1.0", null, "friendly", "greet", none)).getMessage());
		assertEquals("Solution version cannot be null", assertThrows(Exception.class, () -> callContext.callApi(null, "Greeting", "friendly", "greet", none)).getMessage());
		assertEquals("methodName cannot be null", assertThrows(Exception.class, () -> callContext.callApi("1.0", "Greeting", "friendly", null, none)).getMessage());
		assertEquals("abstractedFunctionalities is null.. something wrong with the setup",
				assertThrows(Exception.class, () -> new APICallContext().callApi("1.0", "Greeting", "friendly", "greet", none)).getMessage());
	}

	@Test
	public void eventsReachTheMatchingHandlersOnly() throws Exception {
		apiContext.invokeSolutionEventHandler(organization.getId(), "1.0", "friendly", new CoreEvent());
		apiContext.invokeSolutionEventHandler(organization.getId(), "1.0", "stern", new CoreEvent());
		apiContext.invokeSolutionEventHandler(organization.getId(), "2.0", "friendly", new CoreEvent());
		// Of the three events, only the one for version 1.0 and identifier friendly reaches the
		// solution's handler.
		assertEquals(1, solution.handler.deliveredEvents.size());

		// This handler has a null identifier and is added through the builder. It receives an
		// event sent for identifier stern, so null matches any identifier.
		GreetingEventHandler anyIdentifier = new GreetingEventHandler() {
			@Override
			public String getIdentifier() {
				return null;
			}
		};
		builder.addSolutionEventListeners(new ArrayList<>(Arrays.asList(anyIdentifier)));
		apiContext.invokeSolutionEventHandler(organization.getId(), "1.0", "stern", new CoreEvent());
		assertEquals(1, anyIdentifier.deliveredEvents.size());

		// An organization id with no context throws, and a null id is refused with its own
		// message.
		assertThrows(Exception.class, () -> apiContext.invokeSolutionEventHandler(organization.getId() + 1, "1.0", "friendly", new CoreEvent()));
		assertEquals("organizationId cannot be null", assertThrows(Exception.class, () -> apiContext.invokeSolutionEventHandler(null, "1.0", "friendly", new CoreEvent())).getMessage());
	}

	@Test
	public void changedSolutionConfigurationIsReloaded() throws Exception {
		// The setup session is committed before the file changes, and a new one is opened for the
		// reload.
		HibernateUtil.commitSession();
		Path solutionXml = configurationDirectory.resolve("GreetingSolution.xml");
		Files.write(solutionXml, new String(Files.readAllBytes(solutionXml), StandardCharsets.UTF_8).replace("Hello", "Welcome").getBytes(StandardCharsets.UTF_8));
		HibernateUtil.startSession();
		apiContext.reloadChangedConfiguration(Arrays.asList(solution));
		assertEquals("Welcome, Ada!", greet("Ada"));
		assertEquals("no organizations are loaded yet in the apiContext",
				assertThrows(Exception.class, () -> new APIContext().reloadChangedConfiguration(null)).getMessage());
	}

	/**
	 * Reports its configuration as saveable but does nothing on save, delete or search, so the
	 * test sees only what the reload does to the Configuration it holds.
	 */
	public static class StoredGreetingFactory extends GreetingFactory implements Saveable {
		private Long id;

		@Override
		public boolean isConfigurationSaveable() throws Exception {
			return true;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public void setId(Long id) {
			this.id = id;
		}

		@Override
		public void saveOrUpdate() throws Exception {
		}

		@Override
		public void delete() throws Exception {
		}

		@Override
		public <T extends Saveable> List<T> search() throws Exception {
			return null;
		}

		@Override
		public <T extends Saveable> T searchByNaturalKeys() throws Exception {
			return null;
		}

		@Override
		public Long getVersion() {
			return null;
		}

		@Override
		public void encryptObject() throws Exception {
		}

		@Override
		public void decryptObject() throws Exception {
		}
	}

	@Test
	public void reloadReplacesAStoredConfiguration() throws Exception {
		StoredGreetingFactory factory = new StoredGreetingFactory();
		// The configuration is loaded and persisted, then set along with the checksum of the file
		// as it is now, so the later edit counts as a change.
		Configuration stale = factory.loadConfigurationFromXML();
		stale.saveOrUpdate();
		factory.setConfiguration(stale);
		factory.setConfigurationCheckSum(factory.generateCheckSumForXML());
		builder.addConfigurables(new ArrayList<>(Arrays.asList(factory)));
		HibernateUtil.commitSession();
		Path solutionXml = configurationDirectory.resolve("GreetingSolution.xml");
		Files.write(solutionXml, new String(Files.readAllBytes(solutionXml), StandardCharsets.UTF_8).replace("Hello", "Welcome").getBytes(StandardCharsets.UTF_8));
		HibernateUtil.startSession();
		// With null passed, the factory added through the builder is still expected to be
		// reloaded.
		apiContext.reloadChangedConfiguration(null);
		HibernateUtil.commitSession();
		HibernateUtil.startSession();
		// In a fresh session the old Configuration is gone from the store, and the factory holds a
		// stored one with the new text.
		assertNull(HibernateUtil.get(stale));
		assertTrue(HibernateUtil.get(factory.getConfiguration()).getConfigurationXmlText().contains("Welcome"));
	}

	@Test
	public void barrierHoldsCallsUntilRemoved() throws Exception {
		// A thread that tries to enter while the barrier is on is held. It gets 300 ms to block
		// before the check that it has not entered.
		APIThreadBarrier.putBarrierOn();
		AtomicBoolean entered = new AtomicBoolean();
		Thread caller = new Thread(() -> {
			try {
				APIThreadBarrier.enterBarrier();
				entered.set(true);
				APIThreadBarrier.leaveBarrier();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		caller.start();
		Thread.sleep(300L);
		assertFalse(entered.get());
		// Removing the barrier lets the thread through, and join waits at most 5 s.
		APIThreadBarrier.removeBarrier();
		caller.join(5000L);
		assertTrue(entered.get());

		// Here the main thread is inside, so a thread putting the barrier on is expected to wait
		// until the main thread leaves. After 1.5 s it is still alive.
		APIThreadBarrier.enterBarrier();
		Thread barrier = new Thread(() -> {
			try {
				APIThreadBarrier.putBarrierOn();
				APIThreadBarrier.removeBarrier();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		barrier.start();
		barrier.join(1500L);
		assertTrue(barrier.isAlive());
		APIThreadBarrier.leaveBarrier();
		barrier.join(5000L);
		assertFalse(barrier.isAlive());
	}

	@Test
	public void listingsAndResetFollowTheContext() throws Exception {
		// Concrete entries read version/abstraction/identifier/class name and are listed for the
		// organization id given as a string.
		assertEquals(organization, apiContext.listAllOrganizations()[0]);
		assertTrue(Arrays.asList(apiContext.listAllConcrete(String.valueOf(organization.getId())))
				.contains("1.0/Greeting/friendly/com.garlevel.mcap.core.external.example.FriendlyGreeting"));
		// Reset keeps the loaded organization but drops what was registered, so the same call now
		// fails.
		builder.reset();
		assertEquals(organization, apiContext.listAllOrganizations()[0]);
		assertThrows(Exception.class, () -> greet("Ada"));
	}

	@Test
	public void scheduledJobRunsInItsOwnSession() throws Exception {
		CustomMessage example = new CustomMessage();
		// The message, with its % signs, serves as the search example for the row the job writes.
		example.setMessage("job run with %Hello%");
		// Polls up to 50 times, 100 ms apart, for about 5 s in all. Each round ends and reopens
		// the test's session, so every search runs in a new session.
		for (int i = 0; i < 50 && example.search().isEmpty(); i++) {
			HibernateUtil.commitSession();
			Thread.sleep(100L);
			HibernateUtil.startSession();
		}
		assertFalse(example.search().isEmpty());
	}
}
