/*
 * Converts JSONable objects to JSON text and fills objects back from it by handing the real work
 * to JSONHelper, while keeping shared state in thread variables through ThreadUtils. Before
 * converting, the outermost toJSON call on a thread saves a Saveable that already has an id
 * through HibernateUtil and swaps it for a deep-deproxied copy. Nested calls made from inside
 * JSONHelper reuse the thread's cache maps. Only a call with no JSONHelper frame on the stack
 * clears them in its finally block. fromJSON follows the same pattern with its own map, after
 * stripping control characters from the input, and sanitizeJSON strips script elements from text.
 * The main and test methods build sample requests and run them through these conversions.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIResponse;
import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.PasswordProtectedKey;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.JSONable;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.location.concrete.GeoFence;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.location.concrete.GeoZoneRestriction;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.resources.concrete.ExceptionResource;
import com.garlevel.mcap.core.external.resources.concrete.StreamedResource;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.MappingNotFoundException;

/**
 * Utility methods to convert the Java objects to JSON strings and vice versa. This class
 * is compatible with Hibernate (which may download lazy objects from hierarchy
 * from Database, typically through proxy objects).
 */
public class JSONUtils 
{
	/**
	 * Gets the JSON version of java object passed as an argument
	 * @throws Exception
	 */
	public static String toJSON(JSONable input) throws Exception
	{		
		// The null check comes before any thread variable is touched, so a null input leaves no
		// state to clean up.
		if (input == null)
		{
			throw new Exception("object cannot be null");
		}
		
		//Saving the object so that there we avoid issues with conversion of Hibernate proxy objects to JSON string
		String sessionSet = (String) ThreadUtils.getThreadVariable("sessionSet");
		// Only a call that finds no "sessionSet" marker does the save and deproxy step; calls
		// nested inside JSONHelper see "true" and convert the input as given.
		if(sessionSet == null || sessionSet.isEmpty())
		{
			try
			{
				// The marker is set before the save, so every later toJSON call on this thread
				// skips this block until the outermost call clears the marker in its finally
				// block.
				ThreadUtils.setThreadVariable("sessionSet", "true");
				
				// A Saveable whose id is null has never been stored, so it is converted as it is,
				// without being saved or deproxied.
				if (input instanceof Saveable && ((Saveable) input).getId() != null)
				{
					HibernateUtil.saveOrUpdate((Saveable) input);
					// From here on the method works on the deproxied object rather than on the
					// argument the caller passed in.
					input = (JSONable) HibernateUtil.deepDeproxy(input);
				}
			}
			catch (Throwable e) 
			{
				// Every Throwable from the save or deproxy step is absorbed and conversion goes on
				// with the input as it then stands; only a MappingNotFoundException gets an
				// info-level log line.
				if(e instanceof MappingNotFoundException)
				{
					LogMe.logMe(LogMe.LOG_LEVEL_INFO, "Exception is fired because Mapping for a class is not found in Hibernate. We need to ignore this because we may be " 
								+ "testing individual classes and hibernate may or may not be needed under this context");
				}				
			}
		}
		
		String toReturn = null;	

		try
		{
			// If the clients specify which attributes (of the object being converted to JSON) are to be included and which ones are to be excluded
			Set<String> mandatoryAttributes = new HashSet<String>();
			// The attribute lists are copied into new sets, so a null list from the input becomes
			// an empty set and JSONHelper always receives three non-null sets.
			Set<String> includedAttributes = new HashSet<String>();
			Set<String> excludedAttributes = new HashSet<String>();

			if(input.getMandatoryAttributes() != null)
			{
				mandatoryAttributes.addAll(input.getMandatoryAttributes());
			}

			if(input.getIncludedAttributes() != null)
			{
				includedAttributes.addAll(input.getIncludedAttributes());
			}

			if(input.getExcludedAttributes() != null)
			{
				excludedAttributes.addAll(input.getExcludedAttributes());
			}

			//Set caching context for JSON Object identification
			Map jsonedObjectIndentificationCache = (Map) ThreadUtils.getThreadVariable("jsonedObjectIndentificationCache");

			// A map left on the thread by an outer call is reused, so nested conversions share one
			// identification cache for the whole object graph; only the outermost call creates it.
			if(jsonedObjectIndentificationCache == null)
			{
				jsonedObjectIndentificationCache = new HashMap<>();
			}

			// Storing the map makes it visible to JSONHelper and to any toJSON calls it makes back
			// into this class.
			ThreadUtils.setThreadVariable("jsonedObjectIndentificationCache", jsonedObjectIndentificationCache);

			toReturn = JSONHelper.toJSON(input, mandatoryAttributes, includedAttributes, excludedAttributes, "");
		}
		catch(Exception e)
		{
			 // On a conversion failure the trace is printed and the exception passed on to the
			 // caller.
			 e.printStackTrace();
			// The exception is rethrown unchanged, and the finally block below still runs before
			// it reaches the caller.
			throw e;
		}
		finally
		{
			//If JSONHelper is not on call stack anymore,
			//Remove caching context for JSON Object identification
			if(!isJSONHelperOnCallStack())
			{
				// By this point the JSONHelper.toJSON call made above has returned, so a
				// JSONHelper frame on the stack means this call was itself made from JSONHelper.
				// In that case the outer call's state is left in place. All three variables are
				// cleared even when conversion threw.
				ThreadUtils.setThreadVariable("processedObjectsTracker", null);
				ThreadUtils.setThreadVariable("jsonedObjectIndentificationCache", null);
				ThreadUtils.setThreadVariable("sessionSet", null);
			}
		}

		return toReturn;
	}
	
	/**
	 * Captures the current thread's stack trace and returns true at the first frame whose class
	 * name contains "JSONHelper" anywhere. Because it is a substring match, inner or other classes
	 * with that text in their names also count. The trace is captured on every call.
	 */
	private static boolean isJSONHelperOnCallStack() throws Exception
	{
		boolean toReturn = false;
		
		//Check if JSONUtils is invoked by JSONHelper.
		//If JSONHelper is on the call stack, don't do any cleanup
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		
		for(StackTraceElement element : elements)
		{
			if(element.getClassName().indexOf("JSONHelper") >= 0) 
			{
				toReturn = true;
				break;
			}
		}
	
		return toReturn;
	}
	
	/**
	 * Populates the given object from a JSON string produced by the bi-directional JSON Framework.
	 * That means the object contains references of all its child objects and referring
	 * parent objects.
	 * 
	 * @throws Exception
	 */
	public static void fromJSON(String jsonString, JSONable objectToPopulate) throws Exception
	{
		// As in toJSON, a map already on the thread is reused, so fromJSON calls nested inside
		// JSONHelper share one processed-objects map.
		HashMap<String, Map<String, Object>> processedObjectsMap = (HashMap<String, Map<String, Object>>) ThreadUtils.getThreadVariable("processedObjectsMap");

		if(processedObjectsMap == null)
		{
			processedObjectsMap = new HashMap<String, Map<String, Object>>();
		}

		ThreadUtils.setThreadVariable("processedObjectsMap",processedObjectsMap);

		try
		{
			//Remove unwanted control characters from JSON string
			jsonString = removeControlCharactersFromJSON(jsonString);
			
			// The target object is filled in place, and the method returns nothing.
			JSONHelper.fromJSON(jsonString, objectToPopulate);
		}
		finally
		{
			// Cleared even when parsing throws, so the next top-level call on this thread starts
			// with an empty map.
			if(!isJSONHelperOnCallStack())
			{
				ThreadUtils.setThreadVariable("processedObjectsMap", null);
			}
		}
	}
	
	/**
	 * Deletes every line feed, backspace, form feed, carriage return and tab character, one
	 * replace pass per character. For example, "{\"a\":1,\r\n\"b\":2}" becomes
	 * "{\"a\":1,\"b\":2}". A null json fails at the first replace call with a
	 * NullPointerException.
	 */
	private static String removeControlCharactersFromJSON(String json) throws Exception
	{
		// Remove unwanted control characters from JSON string

		char ctrlLineFeed = 0x000A;
		String text = Character.toString(ctrlLineFeed);
		json = json.replace(text, "");

		char ctrlBackSpace = 0x0008;
		text = Character.toString(ctrlBackSpace);
		json = json.replace(text, "");

		char ctrlFormFeed = 0x000c;
		text = Character.toString(ctrlFormFeed);
		json = json.replace(text, "");

		char ctrlCarriageReturn = 0x000d;
		text = Character.toString(ctrlCarriageReturn);
		json = json.replace(text, "");

		char ctrlTab = 0x0009;
		text = Character.toString(ctrlTab);
		json = json.replace(text, "");
		
		return json;
	}
	
	/**
	 * Removes script elements, written raw or as &lt;...&gt; entities, in any letter case. For
	 * example "x<script>y</script>z" becomes "xz". A null input throws.
	 */
	public static String sanitizeJSON(String json) throws Exception
	{
		if(json == null)
		{
			throw new Exception("input json cannot be null");
		}
		
		// The reluctant .*? stops each match at the nearest closing "script>". With DOTALL, "."
		// also matches a line break, so an element that spans lines is removed; the removal is
		// repeated until nothing changes, so no script is put together from the pieces left.
		String unwantedPattern1 = "(?s)<[sS][cC][rR][iI][pP][tT].*?[sS][cC][rR][iI][pP][tT]>";
		String unwantedPattern2 = "(?s)&[lL][tT];[sS][cC][rR][iI][pP][tT].*?[sS][cC][rR][iI][pP][tT]&[gG][tT];";
		String toReturn = json;
		String previous = null;
		// Because previous starts as null, the first pass always runs. For example,
		// "<scr<script></script>ipt>x</script>" becomes "<script>x</script>" after the first pass,
		// "" after the second, and the third pass, which changes nothing, ends the loop.
		while(!toReturn.equals(previous))
		{
			previous = toReturn;
			toReturn = toReturn.replaceAll(unwantedPattern1, "");
			// The entity form is removed after the raw form in the same pass, and a match of
			// either form can expose the other, which the next pass then catches.
			toReturn = toReturn.replaceAll(unwantedPattern2, "");
		}
		
		return toReturn;
	}
	
	/**
	 * Runs test3. On failure it prints the stack trace and then the exception as JSON through
	 * ExceptionResource, and any error while producing that JSON is ignored.
	 */
	public static void main(String[] args) 
	{
		try
		{
			test3();
		}
		catch(Exception e)
		{
			e.printStackTrace();

			ExceptionResource er = new ExceptionResource(e);

			try
			{
				System.out.println(er.toJson());
			} 
			catch (Exception e1) 
			{
				
			}
		}
	}

	/**
	 * Builds a request with a device, two groups and a streamed resource holding three bytes,
	 * prints its JSON, then reads that JSON into a second request and prints the result to
	 * compare.
	 */
	public static void test1() throws Exception
	{
		APIRequest request = new APIRequest();
		request.setDebugLevel(1);

		Device device = new Device();
		request.setDevice(device);

		Group group1 = new Group();
		group1.setGroupName("group1");
		
		Group group2 = new Group();
		group2.setGroupName("group2");
		
		StreamedResource streamResource = new StreamedResource();
		byte[] bytes = new byte[] {3,55,100};
		streamResource.setStream(bytes);
		
		request.setPackedResources(new HashSet<Resource>());
		request.getPackedResources().add(group1);
		request.getPackedResources().add(group2);
		request.getPackedResources().add(streamResource);

		System.out.println("1 => \n" + request.toJson());
		
		System.out.println(Set.class.isAssignableFrom(HashSet.class));
		
		APIRequest request2 = new APIRequest();
		// This is a round trip: the second request is filled only from the first one's JSON, so
		// differences between the two printouts show fields that do not survive conversion.
		request2.fromJson(request.toJson());
		System.out.println("2 => \n" + request2.toJson());
		
		int i = 0;
		int j = 10;
		int k = j/i;
		
	}
	
	/**
	 * Builds one object of each kind whose organization, group, role and user sets all point at
	 * one another, giving a cyclic graph. It converts the request to JSON with toJSON and then
	 * reads the result back into the same request with fromJSON.
	 */
	public static void test2()
	{
		APIRequest testApiRequest = new APIRequest();
		APIResponse testApiResponse = null;
		Organization testOrganization = new Organization();
		Group testGroup = new Group();
		Role testRole = new Role();
		Device testDevice = new Device();
		User testUser = new User();

		// Collections - Begin -
		HashSet<Organization> testOrganizations = new HashSet<Organization>();
		HashSet<Group> testGroups = new HashSet<Group>();
		HashSet<Role> testRoles = new HashSet<Role>();
		HashSet<User> testUsers = new HashSet<User>();
		HashSet<Device> testDevices = new HashSet<Device>();

		testOrganizations.add(testOrganization);
		testGroups.add(testGroup);
		testRoles.add(testRole);
		testUsers.add(testUser);
		testDevices.add(testDevice);

		// Collections - End -

		// Initializing request properties
		String clientGivenId = "clientGivenId";
		String mode = APIRequest.MODE_ASYNCHRONOUS_MULTIPARTS;
		Set<Resource> packedResources = new HashSet<>();

		packedResources.add(testUser);
		packedResources.add(testDevice);
		packedResources.add(testRole);
		packedResources.add(testGroup);

		GeoZoneRestriction geoFenceZoneRestriction_1 = new GeoZoneRestriction();
		String zoneName_1 = "zoneName_1";
		double zoneLatitude_1 = 11.1;
		double zoneLongitude_1 = 22.2;
		double zoneRadius_1 = 2;
		String zoneRadiusUnit_1 = "kilometer";
		
		geoFenceZoneRestriction_1.setZoneName(zoneName_1);
		geoFenceZoneRestriction_1.setLatitude(zoneLatitude_1);
		geoFenceZoneRestriction_1.setLongitude(zoneLongitude_1);
		geoFenceZoneRestriction_1.setRadius(zoneRadius_1);
		geoFenceZoneRestriction_1.setRadiusUnit(zoneRadiusUnit_1);

		GeoZoneRestriction geoFenceZoneRestriction_2 = new GeoZoneRestriction();
		String zoneName_2 = "zoneName2";
		double zoneLatitude_2 = 33.3;
		double zoneLongitude_2 = 44.4;
		double zoneRadius_2 = 3;
		String zoneRadiusUnit_2 = "mile";

		geoFenceZoneRestriction_2.setZoneName(zoneName_2);
		geoFenceZoneRestriction_2.setLatitude(zoneLatitude_2);
		geoFenceZoneRestriction_2.setLongitude(zoneLongitude_2);
		geoFenceZoneRestriction_2.setRadius(zoneRadius_2);
		geoFenceZoneRestriction_2.setRadiusUnit(zoneRadiusUnit_2);

		GeoFence apiRequestGeoFence = new GeoFence();

		HashSet<GeoZoneRestriction> zoneRestrictions = new HashSet<GeoZoneRestriction>();
		zoneRestrictions.add(geoFenceZoneRestriction_1);
		zoneRestrictions.add(geoFenceZoneRestriction_2);
		apiRequestGeoFence.setZones(zoneRestrictions);

		double currentLatitude = 0;
		double currentLongitude = 1.1;

		GeoLocation apiRequestGeoLocation = new GeoLocation();
		apiRequestGeoLocation.setLatitude(currentLatitude);
		apiRequestGeoLocation.setLongitude(currentLongitude);
		

		// BaseRequest Properties - Begin -
		String apiEndPointDetails = "orgabizationId|solutionVersion|abstractionName|identifier|methodName";
		Integer debugLevel = LogMe.LOG_LEVEL_OFF;
		Boolean logsNeededInResponse = true;
		Boolean compressOutput = false;
		Boolean encryptOutput = false;
		Boolean compressInput = false;
		Boolean encryptInput = false;
		Boolean pagination = false;
		Integer  recordsPerPage = 10;
		String requestedPageNumber = "next";
		String listSession = "listSession";
		String responseFieldLimiting = "responseFieldLimiting";

		Integer partNumber = 1;

		Integer totalNumberOfParts = 10;
		Integer totalBytesInThisPart = 100;
		Integer byteArrayBeginIndex = 0;
		Integer byteArrayEndIndex = 99;
		Integer totalNumberOfBytes = 1000;

		String correlationId = "correlationId";
		String requestState =  APIRequest.REQUEST_CREATED;
		String clientRequestType = "clientRequestType";
		// BaseRequest Properties - End -

		// setting testApiRequest with testUser Data.
		testApiRequest.setClientGivenId(clientGivenId);
		testApiRequest.setMode(mode);
		testApiRequest.setPackedResources(packedResources);

		testApiRequest.setApiEndPointDetails(apiEndPointDetails);
		testApiRequest.setDebugLevel(debugLevel);
		testApiRequest.setLogsNeededInResponse(logsNeededInResponse);
		testApiRequest.setCompressOutput(compressOutput);
		testApiRequest.setEncryptOutput(encryptOutput);
		testApiRequest.setCompressInput(compressInput);
		testApiRequest.setEncryptInput(encryptInput);
		testApiRequest.setPagination(pagination);
		testApiRequest.setRecordsPerPage(recordsPerPage);
		testApiRequest.setRequestedPageNumber(requestedPageNumber);
		testApiRequest.setListSession(listSession);
		testApiRequest.setResponseFieldLimiting(responseFieldLimiting);

		testApiRequest.setPartNumber(partNumber);

		testApiRequest.setTotalNumberOfParts(totalNumberOfParts);
		testApiRequest.setTotalBytesInThisPart(totalBytesInThisPart);
		testApiRequest.setByteArrayBeginIndex(byteArrayBeginIndex);
		testApiRequest.setByteArrayEndIndex(byteArrayEndIndex);
		testApiRequest.setTotalNumberOfBytes(totalNumberOfBytes);

		testApiRequest.setCorrelationId(correlationId);
		testApiRequest.setRequestState(requestState);
		testApiRequest.setClientRequestType(clientRequestType);

		testApiRequest.setUser(testUser);
		testApiRequest.setDevice(testDevice);
		testApiRequest.setApiResponse(testApiResponse);
        testApiRequest.setGeoLocation(apiRequestGeoLocation);
		
		// Initializing DEVICE object(model)
		String deviceName = "test_device";
		String uniqueId = "unique_id";
		String deviceOS = "android_4.4.2";
		String manufacturer = "google";
		Date deviceDate = new Date();
		
		new Timestamp(deviceDate.getTime());
		new Timestamp(deviceDate.getTime());
		
		String securityToken = "security_token";
		
		testDevice.setDeviceName(deviceName);
		testDevice.setUdid(uniqueId);
		testDevice.setDeviceOS(deviceOS);
		testDevice.setManufacturer(manufacturer);
		
		// Initializing Organization - start -
		String orgName = "orgName";		
		String description = "description";
		
		Configuration configuration = null;
		
		try
		{
			// If loading the configuration fails, the stack trace is printed and the organization
			// gets a null configuration.
			configuration = testOrganization.loadConfigurationFromXML();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		testOrganization.setOrgName(orgName);
		testOrganization.setDescription(description);
		testOrganization.setConfiguration(configuration);
		testOrganization.setGroups(testGroups);
		testOrganization.setRoles(testRoles);
		testOrganization.setUsers(testUsers);
		// Initializing Organization - end -	
		
		// Initializing Group - start -
		String groupName1 = "groupName";
		Date date = new Date();
		
		testGroup.setGroupName(groupName1);
		// Group, role and user share the same single-element sets, so each of them both refers to
		// and is referred to by the others.
		testGroup.setOrganizations(testOrganizations);
		testGroup.setRoles(testRoles);
		testGroup.setUsers(testUsers);
		// Initializing Group - End -
		
		// Initializing Role -start -
		String roleName = "roleName";
		testRole.setRoleName(roleName);
		testRole.setOrganizations(testOrganizations);
		testRole.setGroups(testGroups);
		testRole.setUsers(testUsers);
		// Inititalizing Role - End -
		
		// Initializing User - Start -
		String emailId = "user@junit.org";
		String userName = "jenkins";	
		String password = "password";
		String authenticationToken = "authenticationToken";
		PasswordProtectedKey testPasswordProtectedKey = new PasswordProtectedKey();
		testPasswordProtectedKey.setKey("key");
		
		Date usedate = new Date();
		
		
		testUser.setUserName(userName);
		testUser.setEmailId(emailId);
		testUser.setPassword(password);
		testUser.setAuthenticationToken(authenticationToken);
		testUser.setOrganizations(testOrganizations);
		testUser.setGroups(testGroups);
		testUser.setRoles(testRoles);
		testUser.setDevices(testDevices);
	
		// Initializing USER - End -	
		
		String _JSONString = null; 
		
		//Convert java object to JSON string..
		try 
		{
			// If conversion fails, _JSONString stays null, and the fromJSON call below then fails
			// on the null string; that catch prints the failure.
			_JSONString = toJSON(testApiRequest);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		System.out.println("jsonString => " + _JSONString);
		
		//Rewrite the java object state from JSON string..
		try
		{
			// This repopulates the very object that was serialized, not a fresh one.
			fromJSON(_JSONString, testApiRequest);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs a fixed request JSON string at debug level and then fills a new APIRequest from it
	 * through fromJson.
	 */
	public static void test3() throws Exception
	{
		String json = "{\"className\":\"com.newgen.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest\",\"clientGivenId\":\"F4EUV\",\"id\":1,\"apiEndPointDetails\":\"1|3.0|IdentityProvider|default|authenticate\",\"solutionVersion\":\"3_1\",\"device\":{\"className\":\"com.newgen.mcap.core.external.basic.entities.concrete.Device\",\"solutionVersion\":\"3_1\",\"uniqueId\":\"911304252412527\",\"id\":\"\",\"deviceOS\":\"\",\"manufacturer\":\"\",\"userSet\":[\"java.util.HashSet\"],\"apiCall\":{},\"apiResponse\":{}},\"user\":{\"className\":\"com.newgen.mcap.core.external.basic.entities.concrete.User\",\"solutionVersion\":\"3_1\",\"authenticationToken\":\"\",\"id\":\"supervisor\",\"password\":\"PASSWORD_PLACEHOLDER\",\"userName\":\"supervisor\",\"emailId\":\"\",\"version\":{},\"passwordProtectedKey\":{},\"organizations\":[\"java.util.HashSet\"],\"groups\":[\"java.util.HashSet\"],\"roles\":[\"java.util.HashSet\"],\"devices\":[\"java.util.HashSet\"]},\"mode\":\"MODE_SYNCHRONOUS\",\"packedResources\":[\"java.util.HashSet\",{\"className\":\"com.newgen.mcap.core.external.basic.entities.concrete.User\",\"solutionVersion\":\"3_1\",\"authenticationToken\":\"\",\"id\":\"supervisor\",\"password\":\"PASSWORD_PLACEHOLDER\",\"userName\":\"supervisor\",\"emailId\":\"\",\"version\":{},\"passwordProtectedKey\":{},\"organizations\":[\"java.util.HashSet\"],\"groups\":[\"java.util.HashSet\"],\"roles\":[\"java.util.HashSet\"],\"devices\":[\"java.util.HashSet\"]}],\"logsNeededInResponse\":false,\"geoLocation\":{},\"compressOutput\":false,\"encryptOutput\":false,\"compressInput\":false,\"encryptInput\":false,\"pagination\":false,\"recordsPerPage\":-1,\"requestedPageNumber\":\"1\",\"listSession\":\"\",\"responseFieldLimiting\":\"\",\"partNumber\":1,\"totalNumberOfParts\":0,\"debugLevel\":\"debug\",\"requestState\":\"REQUEST_CREATED\"}";
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, json);
		APIRequest request = new APIRequest();
		request.fromJson(json);
	}
}
