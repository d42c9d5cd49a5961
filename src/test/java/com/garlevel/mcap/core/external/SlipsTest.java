/*
 * Checks specific behaviours on ordinary input across several classes. The classes covered are the
 * SAX configuration handlers, JSON conversion of decimals, collection numbers and control
 * characters, LogMe's log4j output, geofence distances, permission checks against configuration
 * XML, reading configuration from streams, and encryption of binary data. Each test builds its own
 * input. Some tests bind an organization or a thread logger, and AfterEach clears both thread
 * variables after every test.
 */
package com.garlevel.mcap.core.external;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIResponse;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.Command;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;
import com.garlevel.mcap.core.external.location.concrete.GeoFence;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.location.concrete.GeoZoneRestriction;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.resources.concrete.StreamedResource;
import com.garlevel.mcap.core.external.utils.CloudXMLHandler;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.ThreadUtils;
import com.garlevel.mcap.core.external.utils.XMLHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Plain slips on ordinary input, one test per mend, grouped by class.
 */
public class SlipsTest {

	@AfterEach
	public void unbind() throws Exception {
		ThreadUtils.setThreadVariable("organization", null);
		ThreadUtils.setThreadVariable("logMe", null);
	}

	private static void parse(String xml, DefaultHandler handler) throws Exception {
		// The XML is encoded as UTF-8 and passed to a default SAX parser. The handler builds a
		// Configuration from the parse events.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
	}

	private static ConfigurationNode child(ConfigurationNode node, String name) {
		// Returns the first direct child with that name, or null. A missing node then fails the
		// test with a NullPointerException at the call site.
		return node.getChildConfigurationItems().stream().filter(c -> name.equals(c.getConfigNodeName())).findFirst().orElse(null);
	}

	@Test
	public void xmlHandlerKeepsEachElementsWholeText() throws Exception {
		XMLHandler handler = new XMLHandler();
		parse("<Root><Url>http://x?a=1&amp;b=2</Url><Empty></Empty></Root>", handler);
		ConfigurationNode root = handler.getConfiguration().getConfiguratioNode();
		assertEquals("http://x?a=1&b=2", child(root, "Url").getTextWithinNode());
		assertEquals("", child(root, "Empty").getTextWithinNode());
	}

	@Test
	public void cloudXmlHandlerKeepsTextAndAttachesAsyncMultiPartRequest() throws Exception {
		CloudXMLHandler handler = new CloudXMLHandler();
		// The same entity split is checked for CloudXMLHandler. A self-closing
		// AsyncMultiPartRequest with an attribute must still be attached under APIConfiguration.
		parse("<CloudConfig><LogLevel>de&amp;bug</LogLevel><APIConfiguration><AsyncMultiPartRequest size=\"10\"/></APIConfiguration></CloudConfig>", handler);
		ConfigurationNode root = handler.getConfiguration().getConfiguratioNode();
		assertEquals("de&bug", child(root, "LogLevel").getTextWithinNode());
		assertTrue(child(child(root, "APIConfiguration"), "AsyncMultiPartRequest") != null);
	}

	/**
	 * A list of Long exercises numbers inside collections. The list equality check calls
	 * Long.equals, so values read back as another numeric type would fail it.
	 */
	public static class Numbers extends Resource {
		private List<Long> values;

		public List<Long> getValues() {
			return values;
		}

		public void setValues(List<Long> values) {
			this.values = values;
		}
	}

	@Test
	public void jsonKeepsDecimalsNumbersInCollectionsAndLineBreaks() throws Exception {
		GeoLocation geoLocation = new GeoLocation();
		geoLocation.setLatitude(28.6139391);
		GeoLocation geoLocationCopy = new GeoLocation();
		// All seven decimal places must survive the round trip.
		geoLocationCopy.fromJson(geoLocation.toJson());
		assertEquals(28.6139391, geoLocationCopy.getLatitude());
		// The same latitude written as a JSON string must also be read into the double field.
		geoLocationCopy.fromJson(geoLocation.toJson().replace("28.6139391", "\"28.6139391\""));
		assertEquals(28.6139391, geoLocationCopy.getLatitude());

		Numbers numbers = new Numbers();
		numbers.setValues(new ArrayList<>(Arrays.asList(123456789L, 7L)));
		Numbers numbersCopy = new Numbers();
		numbersCopy.fromJson(numbers.toJson());
		assertEquals(Arrays.asList(123456789L, 7L), numbersCopy.getValues());

		Command command = new Command();
		// A newline, a carriage return and a tab inside a string value must come back unchanged.
		command.setScript("echo a\necho b\r\n\techo c");
		Command commandCopy = new Command();
		commandCopy.fromJson(command.toJson());
		assertEquals("echo a\necho b\r\n\techo c", commandCopy.getScript());
	}

	@Test
	public void logMeWithALevelLogsToTheConfiguredCategory() throws Exception {
		new LogMe();
		List<String> received = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				received.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender goes on the "NEMF" logger and is removed in finally, so later tests log
		// without it.
		Logger.getLogger("NEMF").addAppender(appender);
		try {
			// A LogMe created with a DEBUG level logs an INFO message. endsWith allows for any
			// prefix added to the message text.
			new LogMe(LogMe.LOG_LEVEL_DEBUG).log(LogMe.LOG_LEVEL_INFO, "leveled message");
		} finally {
			Logger.getLogger("NEMF").removeAppender(appender);
		}
		assertTrue(received.stream().anyMatch(message -> message.endsWith("leveled message")));
	}

	@Test
	public void inMemoryLoggingKeepsEachMessage() throws Exception {
		LogMe logMe = new LogMe();
		// The logger is bound to the thread so that the static LogMe.logMe call uses it. AfterEach
		// clears the "logMe" thread variable again.
		LogMe.setThreadLogger(logMe);
		logMe.enableInMemoryLogging();
		LogMe.logMe(LogMe.LOG_LEVEL_INFO, "kept in memory");
		assertTrue(LogMe.getLogEntriesOnThread().stream().anyMatch(entry -> entry.getLogText().endsWith("kept in memory")));
	}

	@Test
	public void loggingWithoutItsSettingsFileStillReturns() throws Exception {
		URL[] classPath = {LogMe.class.getProtectionDomain().getCodeSource().getLocation(), Logger.class.getProtectionDomain().getCodeSource().getLocation()};
		// The loader sees only LogMe's and log4j's code locations, with the platform loader as
		// parent, so both are loaded and initialized again. Its getResource hides
		// nemf_log4j.properties.
		try (URLClassLoader withoutSettings = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL getResource(String name) {
				return "nemf_log4j.properties".equals(name) ? null : super.getResource(name);
			}
		}) {
			// The static logMe is called through reflection on the class from that loader. The
			// test passes as long as the call returns without throwing.
			Class.forName(LogMe.class.getName(), true, withoutSettings).getMethod("logMe", int.class, String.class).invoke(null, LogMe.LOG_LEVEL_INFO, "no settings");
		}
	}

	private static APIRequest requestAt(double latitude, double longitude) {
		GeoLocation geoLocation = new GeoLocation();
		geoLocation.setLatitude(latitude);
		geoLocation.setLongitude(longitude);
		APIRequest request = new APIRequest();
		request.setGeoLocation(geoLocation);
		return request;
	}

	@Test
	public void geoFenceMeasuresDistanceInKilometres() throws Exception {
		GeoZoneRestriction zone = new GeoZoneRestriction();
		zone.setLatitude(28.6139);
		zone.setLongitude(77.2090);
		zone.setRadius(2);
		zone.setRadiusUnit("kilometer");
		GeoFence geoFence = new GeoFence();
		geoFence.addToZones(zone);
		// The zone is 2 km wide. Moving 0.01 degrees of latitude north is about 1.11 km at about
		// 111 km per degree, so the request is inside.
		assertFalse(requestAt(28.6239, 77.2090).isGeoFenceBreached(geoFence));
		// Moving 0.04 degrees north is about 4.45 km, which is outside the 2 km radius.
		assertTrue(requestAt(28.6539, 77.2090).isGeoFenceBreached(geoFence));
		for (double latitude : new double[] {28.6139, 10.0, 45.5, 60.1}) {
			zone.setLatitude(latitude);
			// At the zone's own centre the distance is zero, and it must stay inside at every
			// latitude tried.
			assertFalse(requestAt(latitude, 77.2090).isGeoFenceBreached(geoFence), "at the centre " + latitude);
		}
	}

	@Test
	public void userAllowedThroughAGroupIsPermitted() throws Exception {
		Organization organization = EntitiesTest.bindSampleOrganization();
		Configuration configuration = organization.getConfiguration();
		// The XPath selects, by its name attribute, the Call element in the sample configuration
		// whose permissions this test checks.
		org.w3c.dom.Node call = configuration.searchObjectGraph("//Call[@name='Greeting|default|greet']", configuration.getConfigurationXmlText()).item(0);
		User bob = new User();
		bob.setUserName("bob");
		Group staff = new Group();
		staff.setGroupName("staff");
		Group guests = new Group();
		guests.setGroupName("guests");
		// The same user is allowed as a member of "staff" and refused as a member of "guests". The
		// role and the remaining argument are null.
		assertTrue(GenericUtils.verifyApiCallPermission(configuration, call, bob, staff, null, null, "execute"));
		assertFalse(GenericUtils.verifyApiCallPermission(configuration, call, bob, guests, null, null, "execute"));
	}

	@Test
	public void roleOnlyPermissionIsDecidedByTheRole() throws Exception {
		Configuration configuration = new Configuration();
		// The permission lists only allowed roles, inside an Intersection, and the role is
		// referenced by the search "roleName:admin".
		configuration.setConfigurationXmlText("<Call name=\"c\"><Permissions><Permission name=\"execute\"><Intersection><AllowedRoles>"
				+ "<RoleReference search=\"roleName:admin\"/></AllowedRoles></Intersection></Permission></Permissions></Call>");
		org.w3c.dom.Node call = configuration.searchObjectGraph("//Call", configuration.getConfigurationXmlText()).item(0);
		Role admin = new Role();
		admin.setRoleName("admin");
		Role guest = new Role();
		guest.setRoleName("guest");
		// The user and group are blank, so the role alone decides: "admin" matches the reference
		// and "guest" does not.
		assertTrue(GenericUtils.verifyApiCallPermission(configuration, call, new User(), new Group(), admin, null, "execute"));
		assertFalse(GenericUtils.verifyApiCallPermission(configuration, call, new User(), new Group(), guest, null, "execute"));
	}

	@Test
	public void configurationXmlIsReadWholeAndNodesKeepTheirContent() throws Exception {
		// SequenceInputStream hands out its two pieces one after the other, and a single read
		// returns bytes from one piece only. The whole document is only seen if the stream is read
		// to its end.
		InputStream inParts = new SequenceInputStream(new ByteArrayInputStream("<Config mode=\"x\">".getBytes(StandardCharsets.UTF_8)),
				new ByteArrayInputStream("<Salutation>Hi</Salutation></Config>".getBytes(StandardCharsets.UTF_8)));
		Configuration configuration = GenericUtils.getConfigurationFromInputStream(inParts);
		assertEquals("<Config mode=\"x\"><Salutation>Hi</Salutation></Config>", configuration.getConfigurationXmlText());
		org.w3c.dom.Node config = configuration.searchObjectGraph("//Config", configuration.getConfigurationXmlText()).item(0);
		// nodeToString returns the element's content without the element's own start and end tags.
		assertEquals("<Salutation>Hi</Salutation>", GenericUtils.nodeToString(config));
	}

	@Test
	public void binaryStreamsSurviveEncryption() throws Exception {
		EntitiesTest.bindSampleOrganization();
		APIRequest request = new APIRequest();
		request.setClientGivenId("compressed-then-encrypted");
		APIRequest requestCopy = new APIRequest();
		// decryptToInterim must run before decompressFromInterim, because encrypt compresses first
		// and then encrypts.
		requestCopy.decryptToInterim(request.encrypt(request));
		requestCopy.decompressFromInterim();
		assertEquals("compressed-then-encrypted", requestCopy.getClientGivenId());

		APIResponse response = new APIResponse();
		response.setClientGivenId("response");
		APIResponse responseCopy = new APIResponse();
		responseCopy.decryptToInterim(response.encrypt(response));
		responseCopy.decompressFromInterim();
		assertEquals("response", responseCopy.getClientGivenId());

		// Binary bytes including 0xff and a zero. encryptObject followed by decryptObject must
		// give back exactly these bytes.
		byte[] png = new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, (byte) 0xff, 0};
		StreamedResource streamedResource = new StreamedResource(png);
		streamedResource.encryptObject();
		streamedResource.decryptObject();
		assertArrayEquals(png, streamedResource.getStream());
	}
}
