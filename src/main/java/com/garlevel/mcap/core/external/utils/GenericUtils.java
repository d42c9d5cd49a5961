/*
 * Static helpers for comparing values, detecting configuration changes, querying stored API
 * requests through Hibernate, hashing and random strings, checking XML-defined call permissions,
 * and reading or writing files, XML nodes and configurations. The permission path runs from
 * verifyApiCallPermission to verifyPermissions, which hands each search-reference attribute to
 * parsePermissionSearchReference and the resulting map to verifySearchReferenceMap.
 * generateSHA1Checksum hands its digest to formateChecksumToHex, and writeImageToFile calls
 * createDirectoryIfNotExist before writing. The one piece of state shared across calls is the
 * SecureRandom used by generateRandomString.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIResponse;
import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericUtils {

	/**
	 * Created once when the class loads and reused by every generateRandomString call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null on either side throws rather than returning false. Different lengths are unequal
	 * without a scan, and two empty arrays are equal. Otherwise bytes are compared index by index,
	 * stopping at the first mismatch: {1,2} against {1,3} returns false at index 1.
	 */
	public static boolean checkEquality(byte[] left, byte[] right) throws Exception {
		boolean toReturn = true;
		int counter = 0;

		if (left == null || right == null) {
			throw new Exception("invalid input");
		} else {
			if (left.length != right.length) {
				toReturn = false;
			} else {
				for (byte b : left) {
					if (b != right[counter]) {
						toReturn = false;
						break;
					}
					counter++;
				}
			}
		}

		return toReturn;
	}

	/**
	 * Latitude and longitude are compared exactly with != on whatever the getters return, with no
	 * tolerance. Null on either side throws.
	 */
	public static boolean checkEquality(GeoLocation left, GeoLocation right) throws Exception {
		boolean toReturn = true;
		if (left == null || right == null) {
			throw new Exception("invalid input");
		} else {
			if (left.getLatitude() != right.getLatitude() || left.getLongitude() != right.getLongitude()) {
				toReturn = false;
			}
		}
		return toReturn;
	}

	/**
	 * Returns true only when the stored checksum and a freshly generated one are both non-blank
	 * and differ. A blank or null value on either side throws instead of returning false. A null
	 * configurable fails with a NullPointerException at the first log call.
	 */
	public static boolean checkIfChange(Configurable configurable) throws Exception {
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG,
				"going to check change for configurable: " + configurable.getClass().getName());

		boolean result = false;

		String oldXMLCheckSum = configurable.getConfigurationCheckSum();

		if (oldXMLCheckSum != null && !oldXMLCheckSum.trim().isEmpty()) {
			String updatedCheckSum = configurable.generateCheckSumForXML();

			if (updatedCheckSum != null && !updatedCheckSum.trim().isEmpty()) {

				if (!updatedCheckSum.equals(oldXMLCheckSum)) {
					result = true;
					LogMe.logMe(LogMe.LOG_LEVEL_INFO,
							"found change for configurable: " + configurable.getClass().getName());
				}

			} else {
				throw new Exception("couldn't find check-sum for new configuration");
			}
		} else {
			throw new Exception("couldn't find check-sum for existing configuration");
		}
		return result;
	}

	/**
	 * Queries APIRequests by example. The probe fixes the request state to deferred, and a
	 * sub-criteria on packedResources matches by example against the given resource, so results
	 * are deferred requests whose packed resources resemble it. On failure the session is rolled
	 * back and the exception rethrown, and the finally block still calls commit on the same
	 * session. The raw list from Hibernate is returned unchecked as List<APIRequest>.
	 */
	public static List<APIRequest> findResourceCarrierDeferredRequests(Resource resource) throws Exception {
		Session hibernateSession = null;
		List resultList = null;

		try {

			APIRequest searchRequest = new APIRequest();
			searchRequest.setRequestState(APIRequest.REQUEST_RESPONSE_DEFERRED);
			searchRequest.getPackedResources().add(resource);

			hibernateSession = HibernateUtil.getSession();

			Criteria criteria = hibernateSession.createCriteria(searchRequest.getClass());

			criteria = criteria.add(Example.create(searchRequest));
			criteria = criteria.createCriteria("packedResources").add(Example.create(resource));

			resultList = criteria.list();
		} catch (Exception ex) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "findResourceCarrierDeferredRequests in exception>>" + ex);
			ex.printStackTrace();
			HibernateUtil.rollback(hibernateSession);
			throw ex;
		} finally {
			HibernateUtil.commit(hibernateSession);
		}
		return resultList;
	}

	/**
	 * Same query as findResourceCarrierDeferredRequests, except that the probe sets no request
	 * state, so requests in any state that pack a matching resource are returned.
	 */
	public static List<APIRequest> findResourceCarrierRequests(Resource resource) throws Exception {

		Session hibernateSession = null;
		List resultList = null;

		try {
			APIRequest searchRequest = new APIRequest();
			searchRequest.getPackedResources().add(resource);

			hibernateSession = HibernateUtil.getSession();

			Criteria criteria = hibernateSession.createCriteria(searchRequest.getClass());
			criteria = criteria.add(Example.create(searchRequest));
			criteria = criteria.createCriteria("packedResources").add(Example.create(resource));

			resultList = criteria.list();

		} catch (Exception ex) {
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "FindResourceCarrierRequests in Exception>>>" + ex);
			ex.printStackTrace();
			HibernateUtil.rollback(hibernateSession);
			throw ex;
		} finally {
			HibernateUtil.commit(hibernateSession);
		}
		return resultList;
	}

	/**
	 * Appends items in iteration order using the collection's own add rules, so a Set drops
	 * duplicates. Null arguments throw NullPointerException before anything is consumed.
	 */
	public static <T> void convertIteratorToCollection(Iterator<T> iterator, Collection<T> collection)
			throws Exception {
		if (iterator == null) {
			throw new NullPointerException("null iterator");
		}
		if (collection == null) {
			throw new NullPointerException("null collection");
		}
		while (iterator.hasNext()) {
			collection.add(iterator.next());
		}
	}

	/**
	 * Reading byte by byte to the end feeds every byte through the digest, which consumes the
	 * stream and leaves it open. SHA-1 yields 20 bytes, so the hex result is 40 characters long.
	 * Any failure is logged and null is returned.
	 */
	public static String generateSHA1Checksum(InputStream inputStream) {
		try {
			DigestInputStream dis = new DigestInputStream(inputStream, MessageDigest.getInstance("SHA1"));

			while (dis.read() != -1)
				;

			byte[] hashCode = dis.getMessageDigest().digest();

			// bytes to hex
			return formateChecksumToHex(hashCode);
		} catch (Exception ex) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "generateSHA1Checksum:Exception>>>" + ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, and negative bytes print as unsigned. For
	 * example, {0x0A, (byte)0xFF} gives "0aff".
	 */
	public static String formateChecksumToHex(byte[] hashCode) {

		java.util.Formatter formatter = new java.util.Formatter();
		for (byte b : hashCode) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Each character is drawn independently and uniformly from the 62 letters and digits. Zero
	 * gives "". A negative length skips the loop, leaves a length-0 string that does not match,
	 * and so throws.
	 */
	public static String generateRandomString(int stringLength) throws Exception {
		String toReturn = "";
		String possibleCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

		for (int i = 0; i < stringLength; i++)
			toReturn += possibleCharacters.charAt(RANDOM.nextInt(possibleCharacters.length()));

		if (toReturn.length() == stringLength)
			return toReturn;
		else
			throw new Exception("random string of desired length could not be generated " + toReturn);
	}

	/**
	 * permissionName is put into an XPath that selects Permission children of Permissions under
	 * the call node. No match means the call is unrestricted and returns true. Exactly one match
	 * is checked by verifyPermissions. Several matches throw, and any exception, including a
	 * callNode that is not an Element, is logged and yields false.
	 */
	public static boolean verifyApiCallPermission(Configuration recievedConfiguration, Node callNode, User user,
			Group group, Role role, Device device, String permissionName) {
		boolean toReturn = false;
		try {
			String xPath = "./Permissions/Permission[@name=\"" + permissionName + "\"" + "]";

			NodeList searchResult = recievedConfiguration.searchObjectGraph(xPath, (Element) callNode);
			if (searchResult.getLength() > 1) {
				throw new Exception("more than one restrictions found for call");
			} else if (searchResult.getLength() == 0) {
				toReturn = true;
			} else if (searchResult.getLength() == 1) {
				Node permissionsNode = searchResult.item(0);
				toReturn = GenericUtils.verifyPermissions(recievedConfiguration, (Element) permissionsNode, user, group,
						role, device);
			}
		} catch (Exception ex) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "verifyApiCallPermission:Exception>>>" + ex);
			ex.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * The grant rule is: allowed user OR allowed group OR (allowed role AND allowed device). Each
	 * reference is the search attribute of the first matching node; item(0) on an empty result is
	 * null, so a missing reference leaves the current result unchanged. With no role reference the
	 * result stays false and the device is never consulted. A null user, group, role or device
	 * matches any present reference, because verifySearchReferenceMap returns true for null.
	 */
	private static boolean verifyPermissions(Configuration recievedConfiguration, Element permissionsNode, User user,
			Group group, Role role, Device device) throws Exception {
		boolean toReturn = false;
		String xPath = null;
		HashMap<String, String> searchReferenceMap = null;

		// first check for user, if the search-reference verifies do not
		// check for the rest; a missing reference verifies nothing
		xPath = "./Union/AllowedUsers/UserReference/@search";
		Node userReferenceNode = recievedConfiguration.searchObjectGraph(xPath, permissionsNode).item(0);
		String userSearchReference = userReferenceNode == null ? null : userReferenceNode.getNodeValue().trim();

		if (userSearchReference != null && !userSearchReference.isEmpty()) {
			searchReferenceMap = GenericUtils.parsePermissionSearchReference(userSearchReference);
			toReturn = verifySearchReferenceMap(searchReferenceMap, user);
		}

		// The group is consulted only when the user reference was absent or did not match.
		if (toReturn == false) {
			xPath = "./Union/AllowedGroups/GroupReference/@search";
			Node groupReferenceNode = recievedConfiguration.searchObjectGraph(xPath, permissionsNode).item(0);
			String groupSearchReference = groupReferenceNode == null ? null : groupReferenceNode.getNodeValue().trim();

			if (groupSearchReference != null && !groupSearchReference.isEmpty()) {

				searchReferenceMap = GenericUtils.parsePermissionSearchReference(groupSearchReference);
				toReturn = verifySearchReferenceMap(searchReferenceMap, group);
			}
		}
		// The role is consulted only when neither the user nor the group granted access.
		if (toReturn == false) {
			xPath = "./Intersection/AllowedRoles/RoleReference/@search";
			Node roleReferenceNode = recievedConfiguration.searchObjectGraph(xPath, permissionsNode).item(0);
			String roleSearchReference = roleReferenceNode == null ? null : roleReferenceNode.getNodeValue().trim();
			if (roleSearchReference != null && !roleSearchReference.isEmpty()) {
				searchReferenceMap = GenericUtils.parsePermissionSearchReference(roleSearchReference);
				toReturn = verifySearchReferenceMap(searchReferenceMap, role);
			}

			/*
			 * Device can be null(PUBLIC),check if toReturn is true then and
			 * device is not null verify device else leave as it is
			 */
			if (toReturn) {
				xPath = "//childConfigurationItems[@configNodeName='DeviceReference']/@attributes[@attributeName='search']/attributeValue";
				xPath = "./Intersection/AllowedDevices/DeviceReference/@search";

				
				// A missing device reference keeps the role's true result. A present one must also
				// match the device, and a null device passes.
				Node deviceReferenceNode = recievedConfiguration.searchObjectGraph(xPath, permissionsNode).item(0);
				String deviceSearchReference = deviceReferenceNode == null ? null : deviceReferenceNode.getNodeValue().trim();
				if (deviceSearchReference != null && !deviceSearchReference.isEmpty()) {
					searchReferenceMap = GenericUtils.parsePermissionSearchReference(deviceSearchReference);
					toReturn = verifySearchReferenceMap(searchReferenceMap, device);
				}

			}
		}
		
		return toReturn;
	}

	/**
	 * Splits on ';' into tokens and each token on ':' into a key and a value. For example,
	 * "name:admin;id:7" gives {name=admin, id=7}. StringTokenizer skips empty tokens. A repeated
	 * key keeps its last value, a token without ':' throws ArrayIndexOutOfBoundsException, and
	 * with more than one colon only the text between the first and second colon is kept as the
	 * value.
	 */
	public static HashMap<String, String> parsePermissionSearchReference(String searchReference) {
		StringTokenizer tokenizer = new StringTokenizer(searchReference, ";");

		HashMap<String, String> searchReferenceMap = new HashMap<String, String>();
		while (tokenizer.hasMoreElements()) {
			String token = (String) tokenizer.nextElement();

			String[] searchData = token.split(":");
			searchReferenceMap.put(searchData[0], searchData[1]);
		}
		return searchReferenceMap;
	}

	/**
	 * A null resource or an empty map returns true. Each key names a public no-argument getter.
	 * The getter's result is turned into text with String.valueOf and must equal the value
	 * exactly, so a numeric id 7 matches "7" and a null result only matches "null". The first
	 * mismatch stops the scan.
	 */
	public static boolean verifySearchReferenceMap(HashMap<String, String> searchReferenceMap, Resource resource)
			throws Exception {
		boolean toReturn = true;

		if (resource != null) {
			Iterator<Map.Entry<String, String>> itr = searchReferenceMap.entrySet().iterator();

			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();

				// The key's first letter is upper-cased, so "userName" looks up getUserName. A key
				// with no such getter throws NoSuchMethodException to the caller.
				String methodName = "get" + entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1);
				Method method = resource.getClass().getMethod(methodName, null);
				String value = String.valueOf(method.invoke(resource, null));

				if (!value.equals(entry.getValue())) {
					toReturn = false;
					break;
				}
			}
		}
		return toReturn;
	}

	/**
	 * Mutates the given response in place and returns the same object. A null response throws
	 * inside the try, and the exception is printed and null returned.
	 */
	public static APIResponse removeOrganization(APIResponse response) {
		APIResponse toReturn = null;
		toReturn = response;
		try {
			toReturn.setOrganization(null);
			// a response may lack any of these, e.g. a role-only operation has no target user
			if (toReturn.getCorrespondingRequest() != null)
				toReturn.getCorrespondingRequest().setOrganization(null);
			if (toReturn.getTargetUser() != null)
				toReturn.getTargetUser().setOrganizations(null);
			if (toReturn.getTargetRole() != null)
				toReturn.getTargetRole().setOrganizations(null);
			if (toReturn.getTargetGroup() != null)
				toReturn.getTargetGroup().setOrganizations(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Reads the organization stored on the current thread under "organization". If it is absent or
	 * of another type, the exception is printed and null is returned.
	 */
	public static String getEncryptionKey() {
		String toReturn = null;
		try {
			Organization organization = (Organization) ThreadUtils.getThreadVariable("organization");
			toReturn = organization.getDataEncryptionKey();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Validation happens before any directory or file is touched. An existing file with the same
	 * name is overwritten, because FileOutputStream truncates it. Every failure, validation
	 * included, is logged and rethrown as one generic exception naming the file. The stream is
	 * closed in finally even when the write fails.
	 */
	public static void writeImageToFile(String directory, String filename, String fileExtension, byte[] stream)
			throws Exception {
		FileOutputStream fileOutputStream = null;
		try {
			if (filename == null || filename.isEmpty()) {
				throw new Exception("no file-name given");
			}
			if (fileExtension == null || fileExtension.isEmpty()) {
				throw new Exception("no file-extension given");
			}
			if (stream == null || stream.length == 0) {
				throw new Exception("no file-data provided");
			}

			createDirectoryIfNotExist(directory);
			File image = new File(directory, filename + "." + fileExtension);
			fileOutputStream = new FileOutputStream(image);
			fileOutputStream.write(stream);
			fileOutputStream.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "error=> " + ex);
			throw new Exception("couldn't create file(" + filename + "." + fileExtension + ")");
		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

	/**
	 * mkdirs also creates missing parent directories. An existing path passes, even if it is a
	 * plain file. Any failure is logged and rethrown with the directory in the message.
	 */
	public static void createDirectoryIfNotExist(String directory) throws Exception {
		if (directory == null || directory.isEmpty()) {
			throw new Exception("no directory given");
		}
		try {
			File file = new File(directory);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					throw new Exception("couldn't create directory (" + directory + ")");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "error=> " + ex);
			throw new Exception("couldn't create directory (" + directory + ")");
		}
	}

	/**
	 * Serializes the node without an XML declaration, then returns only the trimmed markup between
	 * its start tag and the first matching closing tag. For example, <a x="1"> <b/>hi </a> gives
	 * "<b/>hi". An empty element serialized as <a/> has no closing tag and yields "". A
	 * transformer failure returns "".
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		String toReturnString = "";
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();

			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
			toReturnString = sw.toString();

			String nodeName = node.getNodeName();
			// the start tag may carry attributes or namespace declarations, so it ends at its own '>'
			String nodeNameStartingTag = "<" + nodeName;
			String nodeNameEndingTag = "</" + nodeName + ">";

			int startingIndex = toReturnString.indexOf(nodeNameStartingTag);
			// indexOf finds the first closing tag, so a nested element of the same name ends the
			// cut early: "<a><a>x</a></a>" gives "<a>x".
			int endingIndex = toReturnString.indexOf(nodeNameEndingTag);

			if (startingIndex != -1 && endingIndex != -1) {
				toReturnString = toReturnString
						.substring(toReturnString.indexOf('>', startingIndex) + 1, endingIndex).trim();
			} else {
				toReturnString = "";
			}
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toReturnString;
	}

	/**
	 * The estimated size only sets the buffer's starting capacity: available() plus 100, or 30000
	 * when available() fails. The stream is consumed and left open.
	 */
	public static Configuration getConfigurationFromInputStream(InputStream inputStream) throws IOException {
		int sizeofInputStream = 0;
		try {
			sizeofInputStream = inputStream.available();
			sizeofInputStream = sizeofInputStream + 100;
		} catch (Exception e) {
			sizeofInputStream = 30000;
		}
		// available() is only an estimate and one read may return part of the data, so the
		// stream is read to its end
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(sizeofInputStream);
		inputStream.transferTo(bufferStream);
		byte[] buffer = bufferStream.toByteArray();
		// The bytes are always decoded as UTF-8, whatever encoding the XML declares, and the text
		// is trimmed before it goes into a new Configuration.
		String organizationXmlString = new String(buffer, "UTF-8");
		Configuration configuration = new Configuration();
		configuration.setConfigurationXmlText(organizationXmlString.trim());
		return configuration;
	}

}
