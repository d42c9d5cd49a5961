/*
 * Runs save, load, search, merge and delete through HibernateUtil. Each test runs inside a session
 * that BeforeEach opens after binding the sample organization, which encrypted fields need.
 * AfterEach rolls back whatever is still uncommitted. reopen commits and starts a new session, so
 * checks made after it read what was actually written rather than objects held by the old session.
 * errorPaths shows the order the library needs: searching after commitSession, or saving with no
 * session on the thread, throws.
 */
package com.garlevel.mcap.core.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIResponse;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIScopesAsyncModeDataSession;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APISession;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APISessionAttribute;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.Command;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.DeviceQueue;
import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.basic.entities.concrete.DataNode;
import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.PasswordProtectedKey;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationAttribute;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;
import com.garlevel.mcap.core.external.jobhook.AbstractJob;
import com.garlevel.mcap.core.external.location.concrete.GeoFence;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.location.concrete.GeoZoneRestriction;
import com.garlevel.mcap.core.external.logging.concrete.LogEntry;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.resources.concrete.ExceptionResource;
import com.garlevel.mcap.core.external.resources.concrete.MultiPart;
import com.garlevel.mcap.core.external.resources.concrete.Part;
import com.garlevel.mcap.core.external.resources.concrete.StreamedResource;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The persistence jobs against the H2 stand-in, each inside HibernateUtil.startSession and
 * commitSession as the library expects.
 */
public class PersistenceTest {

	@BeforeEach
	public void open() throws Exception {
		// The organization is bound before the session starts, because encrypted lookups and the
		// configuration tests need its key and settings.
		EntitiesTest.bindSampleOrganization();
		HibernateUtil.startSession();
	}

	@AfterEach
	public void close() throws Exception {
		// Tests that called reopen still leave a session open. Rolling it back discards their
		// uncommitted rows. Only the thread binding of the organization is cleared here.
		HibernateUtil.rollbackSessionIfRequired();
		ThreadUtils.setThreadVariable("organization", null);
	}

	/**
	 * Commits everything saved so far and opens a new session, so the next reads come from stored
	 * rows.
	 */
	private static void reopen() throws Exception {
		HibernateUtil.commitSession();
		HibernateUtil.startSession();
	}

	@Test
	public void everyEntitySavesAndLoadsBack() throws Exception {
		// One instance of each persisted type. StreamedResource gets a two-byte stream that
		// includes a value above 0x7f.
		List<Saveable> entities = Arrays.asList(new APIRequest(), new APIResponse(), new APISession(), new Command(),
				new DeviceQueue(), new CustomMessage(), new Device(), new PasswordProtectedKey(), new Role(), new User(),
				new Group(), new Organization(), new Configuration(), new ConfigurationNode(), new ConfigurationAttribute(),
				new GeoFence(), new GeoZoneRestriction(), new GeoLocation(), new LogEntry("text"), new ExceptionResource(),
				new MultiPart(), new Part(), new StreamedResource(new byte[] {(byte) 0x89, 1}));
		for (Saveable entity : entities) {
			entity.saveOrUpdate();
		}
		reopen();
		for (Saveable entity : entities) {
			// saveOrUpdate must have assigned an id. The class name is the failure message, so a
			// failure shows which type broke.
			assertNotNull(entity.getId(), entity.getClass().getName());
			Saveable loaded = HibernateUtil.get(entity);
			// Comparing classes catches a subtype that was loaded back as a different class.
			assertEquals(entity.getClass(), loaded.getClass());
			loaded.delete();
		}
		reopen();
		for (Saveable entity : entities) {
			// The deletes were committed by the second reopen, so every lookup must now return
			// null.
			assertNull(HibernateUtil.get(entity), entity.getClass().getName());
		}
	}

	/**
	 * Two calls with the same udid give equal udid and thirdPartyToken values. This lets a fresh
	 * instance stand in for a stored device when the tests search by natural keys or merge.
	 */
	private static Device device(String udid) {
		Device device = new Device();
		device.setUdid(udid);
		device.setThirdPartyToken("token-" + udid);
		return device;
	}

	@Test
	public void entitiesAreFoundByExampleByNaturalKeysAndByEncryptedKeys() throws Exception {
		Role role = new Role();
		role.setRoleName("reviewer-by-example");
		role.saveOrUpdate();
		Device device = device("udid-enc");
		device.setDeviceName("phone");
		// The device is encrypted before it is saved, so the stored columns hold ciphertext.
		device.encryptObject();
		device.saveOrUpdate();
		reopen();

		Role example = new Role();
		// % acts as a wildcard in example searches. "reviewer-by-%" matches the stored
		// "reviewer-by-example", and no other stored role, so the count is 1.
		example.setRoleName("reviewer-by-%");
		assertEquals(1, example.search().size());
		assertEquals(role.getId(), role.searchByNaturalKeys().getId());
		assertEquals(role.getId(), HibernateUtil.merge(role).getId());
		assertEquals("reviewer-by-example", HibernateUtil.load(role).getRoleName());

		Device lookup = device("udid-enc");
		// The lookup device must be encrypted too. The stored udid is ciphertext, and encryption
		// gives the same result each time, so the search compares ciphertext with ciphertext.
		lookup.encryptObject();
		Device found = lookup.searchByNaturalKeys();
		assertEquals(device.getId(), found.getId());
		// The found row comes back encrypted, so it has to be decrypted before deviceName can be
		// read.
		found.decryptObject();
		assertEquals("phone", found.getDeviceName());
	}

	@Test
	public void requestSaveWritesStreamsAndPutsUnmappedResourcesBack() throws Exception {
		byte[] bytes = new byte[] {(byte) 0x89, 'P', 'N', 'G'};
		StreamedResource streamedResource = new StreamedResource(bytes);
		DataNode unmapped = new DataNode();
		Group group = new Group();
		group.setGroupName("packed-group");
		APIRequest request = new APIRequest();
		request.setMode(APIRequest.MODE_SYNCHRONOUS);
		request.setClientGivenId("client-stream");
		// The path checked below is built from clientGivenId and partNumber: "client-stream" and 1
		// give target/streams/client-stream/client-stream_1.stream.
		request.setPartNumber(1);
		request.setPackedResources(new HashSet<Resource>(Arrays.asList(streamedResource, unmapped, group)));

		request.saveOrUpdate();

		// DataNode is not managed by Hibernate (see errorPaths), yet after the save it is still in
		// the packed set, next to the Group, which was saved along with the request.
		assertTrue(request.getPackedResources().contains(unmapped));
		assertNotNull(group.getId());
		File written = new File(streamedResource.getPath());
		assertEquals(new File("target/streams/client-stream/client-stream_1.stream").getAbsoluteFile(), written.getAbsoluteFile());
		// The file must hold exactly the original bytes, including the non-ASCII first byte.
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(written.toPath())));
		assertTrue(HibernateUtil.ifPresentInSession(request));
		assertTrue(HibernateUtil.ifPresentInSession(streamedResource));
	}

	@Test
	public void mergeRequestReplacesUserAndDevicesWithStoredOnes() throws Exception {
		User storedUser = new User();
		storedUser.setUserName("merge-user");
		storedUser.setEmailId("stored@example.org");
		storedUser.saveOrUpdate();
		Device storedDevice = device("merge-device");
		storedDevice.setDeviceName("stored phone");
		storedDevice.saveOrUpdate();
		// Committing here means mergeRequest has to find the user and device in the database, not
		// in the current session.
		reopen();

		User user = new User();
		user.setUserName("merge-user");
		user.addToDevices(device("merge-device"));
		APIRequest request = new APIRequest();
		request.setUser(user);
		request.setDevice(device("merge-device"));
		// mergeRequest swaps the request's user, the request's device and each device in the
		// user's set for the stored instances. The id checks below confirm each of the three
		// swaps.
		request.mergeRequest();
		assertEquals(storedUser.getId(), request.getUser().getId());
		assertEquals(storedDevice.getId(), request.getDevice().getId());
		assertEquals(storedDevice.getId(), request.getUser().getDevices().iterator().next().getId());

		APIRequest unknown = new APIRequest();
		unknown.setDevice(device("never-stored"));
		// A device that was never stored has nothing to merge with, and mergeRequest is expected
		// to throw.
		assertThrows(Exception.class, unknown::mergeRequest);
	}

	@Test
	public void deviceQueueAddsAndRemovesResponses() throws Exception {
		Organization organization = new Organization();
		organization.setOrgName("queue-org");
		organization.saveOrUpdate();
		APIResponse response = new APIResponse();
		response.setOrganization(organization);
		response.saveOrUpdate();

		DeviceQueue.addToQueue(response);
		// get(0) assumes a single DeviceQueue, the one addToQueue created or found for this
		// response.
		DeviceQueue queue = (DeviceQueue) HibernateUtil.search(DeviceQueue.class).get(0);
		assertTrue(queue.getApiResponses().contains(response));
		DeviceQueue.removeFromQueue(response);
		// Committing before reading again checks that the removal was actually stored.
		reopen();
		queue = (DeviceQueue) HibernateUtil.search(DeviceQueue.class).get(0);
		assertTrue(queue.getApiResponses().isEmpty());
		// An unsaved APIResponse that has no organization is refused.
		assertThrows(Exception.class, () -> DeviceQueue.addToQueue(new APIResponse()));
	}

	@Test
	public void sessionAttributesHoldOneValuePerKey() throws Exception {
		APISession session = new APISession();
		session.setSessionId("session-1");
		session.saveOrUpdate();
		session.setAttribute("a", 1);
		// A second value under the same key replaces the first, so one attribute remains, holding
		// 2.
		session.setAttribute("a", 2);
		assertEquals(2, session.getAttribute("a"));
		assertEquals(1, session.getSessionAttributes().size());
		// An attribute never equals an object of another type, even one that contains it.
		assertFalse(new APISessionAttribute("a", 1).equals(session));
		// An InputStream value is rejected with an exception.
		assertThrows(Exception.class, () -> session.setAttribute("b", new ByteArrayInputStream(new byte[] {1})));

		APIScopesAsyncModeDataSession scopes = new APIScopesAsyncModeDataSession(new HashMap<>(), session, new HashMap<>());
		// The scoped wrapper writes through to the session it wraps. After reopen, a session
		// loaded fresh still holds the list.
		scopes.setAttributeForSingleUser("list", new ArrayList<>(Arrays.asList("x", "y")));
		reopen();
		APISession stored = HibernateUtil.get(session);
		assertEquals(Arrays.asList("x", "y"), stored.getAttribute("list"));
		stored.removeAttribute("a");
		assertNull(stored.getAttribute("a"));
	}

	@Test
	public void carrierRequestsAndExpiredRequestsAreFound() throws Exception {
		Organization organization = new Organization();
		organization.setOrgName("carrier-org");
		Group carried = new Group();
		carried.setGroupName("carried-group");
		APIRequest request = new APIRequest();
		request.setOrganization(organization);
		request.setHitTimeStamp(100L);
		request.setRequestState(APIRequest.REQUEST_RESPONSE_DEFERRED);
		request.setPackedResources(new HashSet<Resource>(Arrays.asList(carried)));
		// HibernateUtil.saveOrUpdate is called directly. The organization was never saved on its
		// own, so it is stored along with the request.
		HibernateUtil.saveOrUpdate(request);
		APIResponse response = new APIResponse();
		response.setOrganization(organization);
		response.setResponseTimeStamp(100L);
		response.saveOrUpdate();
		reopen();

		Group example = new Group();
		example.setGroupName("carried-group");
		// The group is found as cargo of exactly one deferred request. The plain carrier search
		// finds none.
		assertEquals(1, GenericUtils.findResourceCarrierDeferredRequests(example).size());
		assertEquals(0, GenericUtils.findResourceCarrierRequests(example).size());
		// Both records are stamped 100. A cutoff of 101 selects them and a cutoff of 100 does not,
		// so only records strictly older than the cutoff are returned for deletion.
		assertEquals(1, HibernateUtil.getRequestsToDelete(new APIRequest(), 101L, organization).size());
		assertEquals(0, HibernateUtil.getRequestsToDelete(new APIRequest(), 100L, organization).size());
		assertEquals(1, HibernateUtil.getResponsesToDelete(new APIResponse(), 101L, organization).size());
	}

	@Test
	public void configurationTreeIsSavedAndReadBack() throws Exception {
		Organization organization = new Organization();
		// The configuration is loaded from the sample XML through an organization that is never
		// saved. Only the configuration tree is persisted.
		Configuration configuration = organization.loadConfigurationFromXML();
		configuration.saveOrUpdate();
		reopen();
		Configuration stored = HibernateUtil.get(configuration);
		ConfigurationNode root = stored.getConfiguratioNode();
		assertEquals("Organization", root.getConfigNodeName());
		// A child node of the root must come back with its name and its text, here the sample
		// encryption key.
		assertTrue(root.getChildConfigurationItems().stream().anyMatch(node -> "DataEncryptionKey".equals(node.getConfigNodeName())
				&& "sample-data-encryption-key".equals(node.getTextWithinNode())));
		assertEquals(configuration.getConfigurationXmlText(), stored.getConfigurationXmlText());
	}

	/**
	 * A job whose work is to save one CustomMessage holding the configuration's XML text. This
	 * lets the test below find the message by that text.
	 */
	public static class SavingJob extends AbstractJob {
		@Override
		public void executionProcess(Configuration configuration) throws Exception {
			CustomMessage message = new CustomMessage();
			message.setMessage(configuration.getConfigurationXmlText());
			message.saveOrUpdate();
		}
	}

	@Test
	public void jobRunCommitsWhatItSaved() throws Exception {
		SavingJob job = new SavingJob();
		Configuration configuration = new Configuration();
		configuration.setConfigurationXmlText("saved-by-job");
		job.setConfiguration(configuration);
		// run opens the session for executionProcess and commits it afterwards.
		job.run();
		// A new session is started before the search. Finding exactly one message shows that run
		// committed the save.
		HibernateUtil.startSession();
		CustomMessage example = new CustomMessage();
		example.setMessage("saved-by-job");
		assertEquals(1, example.search().size());
	}

	@Test
	public void errorPaths() throws Exception {
		assertFalse(HibernateUtil.isObjectManagedByHibernate(new DataNode()));
		assertTrue(HibernateUtil.isObjectManagedByHibernate(new Group()));

		// Both roles stay in the session uncommitted, which is enough for the search below to see
		// them.
		for (String name : Arrays.asList("twin-a", "twin-b")) {
			Role role = new Role();
			role.setRoleName(name);
			role.saveOrUpdate();
		}
		Role twins = new Role();
		twins.setRoleName("twin-%");
		// "twin-%" matches both roles, so a lookup that needs a single match throws.
		Exception exception = assertThrows(Exception.class, () -> HibernateUtil.getMatchingSaveable(twins));
		assertTrue(exception.getMessage().startsWith("There are more than one Saveables"));

		// Once the session is committed, searching without starting a new one fails.
		HibernateUtil.commitSession();
		assertThrows(Exception.class, () -> new Role().search());
		// With the "hibernateSession" thread variable cleared, saveOrUpdate fails with a message
		// saying no session exists.
		ThreadUtils.setThreadVariable("hibernateSession", null);
		exception = assertThrows(Exception.class, () -> new Role().saveOrUpdate());
		assertTrue(exception.getMessage().contains("no session exists"));
	}
}
