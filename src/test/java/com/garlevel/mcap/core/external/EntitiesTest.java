/*
 * Exercises the entity layer without a database: an organization is built from the XML under
 * examples/config and bound to the current thread, JSON round trips rebuild object graphs into
 * fresh instances, and encryption and compression are checked in both directions. Every test that
 * encrypts or compresses calls bindSampleOrganization first, because EncryptionUtils takes its key
 * from the organization bound to the thread. The AfterEach hook clears that binding after each
 * test. encryptionNeedsAnOrganizationOnTheThread depends on this, since it expects encryption to
 * fail when nothing is bound.
 */
package com.garlevel.mcap.core.external;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.resources.concrete.StreamedResource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.JSONUtils;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The entities written for the build, joined as the library joins them: the organization's
 * configuration, JSON conversion of a request graph, encryption and compression.
 */
public class EntitiesTest {

	/**
	 * Shared with PersistenceTest and SlipsTest so that all of them see the same configuration and
	 * data encryption key. The system property is set before loadConfigurationFromXML is called.
	 * The caller is left holding a thread binding that it must clear itself.
	 */
	static Organization bindSampleOrganization() throws Exception {
		System.setProperty("configfilepath", "examples/config");
		Organization organization = new Organization();
		organization.setOrgName("Sample Organization");
		// The organization loads its own configuration and then keeps it, so later calls such as
		// getDataEncryptionKey read from this object.
		organization.setConfiguration(organization.loadConfigurationFromXML());
		// The thread variable named "organization" is what encryption looks up. Without it,
		// EncryptionUtils.encrypt fails with "no encryption key found", as the last test shows.
		ThreadUtils.setThreadVariable("organization", organization);
		return organization;
	}

	@AfterEach
	public void unbind() throws Exception {
		// Setting the value to null undoes bindSampleOrganization, so no test sees an organization
		// or key left behind by an earlier one.
		ThreadUtils.setThreadVariable("organization", null);
	}

	@Test
	public void organizationLoadsItsConfigurationAndAnswersXPath() throws Exception {
		Organization organization = bindSampleOrganization();
		Configuration configuration = organization.getConfiguration();
		assertEquals("sample-data-encryption-key", organization.getDataEncryptionKey());
		assertEquals("Organization", configuration.getConfiguratioNode().getConfigNodeName());
		assertEquals("direct_chunksOnFileSystem", configuration.searchObjectGraph("./*/*/DataMode", configuration.getConfigurationXmlText()).item(0).getTextContent());
		// A file that has only just been loaded is expected to report no change.
		assertEquals(false, organization.checkIfConfigurationFileHasChanged());
	}

	@Test
	public void requestGraphRoundTripsThroughJson() throws Exception {
		User user = new User();
		user.setUserName("alice");
		user.setEmailId("alice@example.org");
		Device device = new Device();
		device.setUdid("udid-1");
		device.setDeviceName("phone");
		// The same Device instance can be reached twice, once through the user's devices and once
		// through the request at setDevice, so the JSON has to handle an object that repeats
		// within the graph.
		user.addToDevices(device);
		Group group = new Group();
		group.setGroupName("staff");
		Role role = new Role();
		role.setRoleName("reviewer");
		user.setGroups(new HashSet<>());
		user.getGroups().add(group);
		user.setRoles(new HashSet<>());
		user.getRoles().add(role);
		GeoLocation geoLocation = new GeoLocation();
		geoLocation.setLatitude(28.5);
		geoLocation.setLongitude(77.25);
		StreamedResource streamedResource = new StreamedResource();
		streamedResource.setStream(new byte[] {3, 55, 100});

		APIRequest request = new APIRequest();
		request.setClientGivenId("client-1");
		request.setUser(user);
		request.setDevice(device);
		request.setGeoLocation(geoLocation);
		// The set is typed as the abstract Resource but holds a Group and a StreamedResource. Each
		// element must therefore come back as its own concrete class, which the instanceof loop
		// after the round trip checks.
		request.setPackedResources(new HashSet<Resource>());
		request.getPackedResources().add(group);
		request.getPackedResources().add(streamedResource);

		APIRequest copy = new APIRequest();
		// fromJson fills an instance that already exists rather than returning a new one. The
		// assertions then compare each part of the copy against the originals through their equals
		// methods.
		copy.fromJson(request.toJson());

		assertEquals("client-1", copy.getClientGivenId());
		assertEquals(user, copy.getUser());
		assertEquals("alice@example.org", copy.getUser().getEmailId());
		assertEquals(user.getDevices(), copy.getUser().getDevices());
		assertEquals(user.getGroups(), copy.getUser().getGroups());
		assertEquals(user.getRoles(), copy.getUser().getRoles());
		assertEquals(device, copy.getDevice());
		assertEquals(geoLocation, copy.getGeoLocation());
		assertEquals(2, copy.getPackedResources().size());
		for (Resource resource : copy.getPackedResources()) {
			if (resource instanceof StreamedResource) {
				assertArrayEquals(new byte[] {3, 55, 100}, ((StreamedResource) resource).getStream());
			} else {
				assertEquals(group, resource);
			}
		}
	}

	/**
	 * A Resource subclass that combines an object array, a primitive array, a list of Object, a
	 * map and a getter that can throw. It tests the JSON edge cases that the request graph above
	 * does not reach.
	 */
	public static class Bag extends Resource {
		private String[] names;
		private int[] counts;
		private List<Object> items;
		private Map<String, String> labels;
		private String broken;

		public String[] getNames() {
			return names;
		}

		public void setNames(String[] names) {
			this.names = names;
		}

		public int[] getCounts() {
			return counts;
		}

		public void setCounts(int[] counts) {
			this.counts = counts;
		}

		public List<Object> getItems() {
			return items;
		}

		public void setItems(List<Object> items) {
			this.items = items;
		}

		public Map<String, String> getLabels() {
			return labels;
		}

		public void setLabels(Map<String, String> labels) {
			this.labels = labels;
		}

		/**
		 * The getter throws while names is unset. A bare Bag therefore makes toJson fail, and the
		 * test expects that failure to reach the caller.
		 */
		public String getBroken() throws Exception {
			if (names == null) {
				throw new Exception("unreadable");
			}
			return broken;
		}
	}

	@Test
	public void jsonCarriesArraysMapsAndNullsAndReportsFailures() throws Exception {
		Map<String, String> item = new HashMap<>();
		item.put("kind", "map in a list");
		Bag bag = new Bag();
		bag.setNames(new String[] {"a", "b"});
		bag.setCounts(new int[0]);
		// The list holds a map and a null. After the round trip only the map is expected, so null
		// list entries are dropped.
		bag.setItems(new ArrayList<>(Arrays.asList(item, null)));
		bag.setLabels(new HashMap<>());
		// A map entry with a null value has to keep its key through the round trip, unlike the
		// null list entry above.
		bag.getLabels().put("empty", null);
		Bag copy = new Bag();
		copy.fromJson(bag.toJson());
		assertArrayEquals(new String[] {"a", "b"}, copy.getNames());
		assertEquals(Arrays.asList(item), copy.getItems());
		assertTrue(copy.getLabels().containsKey("empty"));

		// A new Bag has no names, so getBroken throws during serialization.
		assertThrows(Exception.class, new Bag()::toJson);

		GeoLocation geoLocation = new GeoLocation();
		// The header fields className and classReferenceId are valid, but the property "unknown"
		// matches nothing on GeoLocation, and the test expects fromJson to throw.
		assertThrows(Exception.class, () -> geoLocation.fromJson("{\"className\":\"" + GeoLocation.class.getName() + "\",\"classReferenceId\":\"1\",\"unknown\":1}"));
		APIRequest request = new APIRequest();
		// "_duplicate_reference_1" points to reference id 1, but the only object in this document
		// has id 2. The expected result is a null geoLocation rather than an exception.
		request.fromJson("{\"className\":\"" + APIRequest.class.getName() + "\",\"classReferenceId\":\"2\",\"geoLocation\":\"_duplicate_reference_1\"}");
		assertNull(request.getGeoLocation());

		String stream = "{\"className\":\"" + APIRequest.class.getName() + "\",\"classReferenceId\":\"1\",\"clientGivenId\":\"streamed\"}";
		// The value of apiResponse is a whole APIRequest document escaped into a JSON string. Both
		// objects carry classReferenceId 1, and the assertion expects the inner clientGivenId
		// "streamed" to end up on the outer request.
		request.fromJson("{\"className\":\"" + APIRequest.class.getName() + "\",\"classReferenceId\":\"1\",\"apiResponse\":\"" + stream.replace("\"", "\\\"") + "\"}");
		assertEquals("streamed", request.getClientGivenId());
	}

	@Test
	public void sanitizedJsonKeepsNoScript() throws Exception {
		// The script block spans a newline and is still removed, tags and content alike.
		assertEquals("ab", JSONUtils.sanitizeJSON("a<script>\nalert(1)</script>b"));
		// Removing the inner "<script></script>" joins "<scr" and "ipt>" into a new opening tag.
		// "ab" is only reached if removal repeats until no script block is left.
		assertEquals("ab", JSONUtils.sanitizeJSON("a<scr<script></script>ipt>alert(1)</script>b"));
		// The HTML-escaped form of a script block is removed too.
		assertEquals("ab", JSONUtils.sanitizeJSON("a&lt;script&gt;x&lt;/script&gt;b"));
	}

	@Test
	public void deviceFieldsRoundTripThroughEncryption() throws Exception {
		bindSampleOrganization();
		Device device = new Device();
		device.setUdid("udid-1");
		device.setDeviceName("phone");
		// encryptObject replaces the field values in place.
		device.encryptObject();
		assertNotEquals("udid-1", device.getUdid());
		// The stored ciphertext equals a fresh EncryptionUtils.encrypt of the same text, so with
		// the same key a value always encrypts to the same result. PersistenceTest relies on this
		// when it looks up devices by encrypted keys.
		assertEquals(EncryptionUtils.encrypt("udid-1"), device.getUdid());
		device.decryptObject();
		assertEquals("udid-1", device.getUdid());
		assertEquals("phone", device.getDeviceName());
	}

	@Test
	public void requestStreamRoundTripsThroughCompressionAndEncryption() throws Exception {
		bindSampleOrganization();
		APIRequest request = new APIRequest();
		request.setClientGivenId("client-2");

		APIRequest decompressed = new APIRequest();
		// The bytes from compress are handed to a different, empty instance, which must rebuild
		// the clientGivenId from them alone. Encryption is checked the same way below.
		decompressed.decompress(request.compress());
		assertEquals("client-2", decompressed.getClientGivenId());

		APIRequest decrypted = new APIRequest();
		decrypted.decrypt(request.encrypt());
		assertEquals("client-2", decrypted.getClientGivenId());
	}

	@Test
	public void encryptionNeedsAnOrganizationOnTheThread() throws Exception {
		// No organization is bound here, because the AfterEach hook cleared any binding, so there
		// is no key to use. Both the exception and its exact message are checked.
		Exception exception = assertThrows(Exception.class, () -> EncryptionUtils.encrypt("plain"));
		assertEquals("no encryption key found", exception.getMessage());
	}
}
