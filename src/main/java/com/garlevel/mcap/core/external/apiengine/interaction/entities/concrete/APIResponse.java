package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.Compressable;
import com.garlevel.mcap.core.external.basic.interfaces.Encryptable;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.logging.concrete.LogEntry;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.CompressionUtils;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Server generates this object in response to
 * {@link com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest}
 * 
 */
public class APIResponse extends Resource implements Saveable,Compressable,Encryptable{

	public final static String MODE_SYNCHRONOUS_RESPONSE="MODE_SYNCHRONOUS_RESPONSE";
	public final static String MODE_ASYNCHRONOUS_RESPONSE="MODE_ASYNCHRONOUS_RESPONSE"; //whenever this mode is used, do not have to specify synchronous response
	public final static String MODE_ASYNCHRONOUS_MULTIPARTS_RESPONSE="MODE_ASYNCHRONOUS_MULTIPARTS_RESPONSE"; //whenever this mode is used, do not have to specify synchronous response
	
	public final static String RESPONSE_CREATED="RESPONSE_CREATED";
	public final static String RESPONSE_BROKEN="RESPONSE_BROKEN";
	public final static String RESPONSE_COMPLETED="RESPONSE_COMPLETED";
	
	public static final String SR_REPEAT_PART_FOR_ASYNC_BY_PART_REQUEST="SR_REPEAT_PART_FOR_ASYNC_BY_PART_REQUEST"; 
	public static final String SR_MULTI_PART_REQUEST_SUCCESSFULLY_RECEIVED="SR_MULTI_PART_REQUEST_SUCCESSFULLY_RECEIVED";
	
	private APIRequest correspondingRequest; //could be null if this response is generated from server
	
	private String mode=MODE_SYNCHRONOUS_RESPONSE; //either of MODE_SYNCHRONOUS_RESPONSE,MODE_ASYNCHRONOUS_RESPONSE,MODE_ASYNCHRONOUS_MULTIPARTS_RESPONSE

	private Set<Resource> packedResources=new LinkedHashSet<Resource>(); //packing resources as requested while sending response
	private Set<LogEntry> logs=new LinkedHashSet<LogEntry>(); //only populated on client-side for insertion onto the server database
	
	private Long responseTimeStamp; //whenever this response was received on the client side or sent on server side
	private Long createdTimeStamp=System.currentTimeMillis(); //whenever this response was created
	private String responseState=RESPONSE_CREATED; //RESPONSE_CREATED,RESPONSE_BROKEN,RESPONSE_COMPLETED
	
	private Device targetDevice;
	private User targetUser;
	private Group targetGroup;
	private Role targetRole;
	private Organization organization;
	
	private String clientGivenId; //can be used by client for its own mapping purposes
	private String serverRequestType;
	
	private Boolean compressed=false;
	private Boolean encrypted=false;
	
	private Boolean geoFenceBreachDetected=false; //server sets it currently
	
	private Integer currentPage;
	private String listSessionHandler;
	
	
	//multi-part attributes; some of them would not have any meaningful value, so set them only when a predecessor value has already been set
	private Integer partNumber; //null means no multi-part
	private Integer totalNumberOfParts; //null means no multi-part
	private Integer totalBytesInThisPart;
	private Integer byteArrayBeginIndex;
	private Integer byteArrayEndIndex;
	private Integer totalNumberOfBytes;
	private String correlationId; //used to map a part to the correct response object
	
	private String customMessage;
	
	public APIResponse()
	{
		try
		{
			// Keeps the log entries, the originating request, the organization and the target user
			// out of the attributes the base resource handles when it serializes this object; the
			// constructor swallows any failure, so a response can come out with only part of this
			// list applied.
			this.addToExcludedAttributes("logs");
			this.addToExcludedAttributes("correspondingRequest");
			this.addToExcludedAttributes("organization");
			this.addToExcludedAttributes("targetUser");
		}catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * @return the correspondingRequest
	 */
	public APIRequest getCorrespondingRequest() {
		return correspondingRequest;
	}

	/**
	 * @param correspondingRequest the correspondingRequest to set
	 */
	public void setCorrespondingRequest(APIRequest correspondingRequest) {
		this.correspondingRequest = correspondingRequest;
	}

	/**
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public Set<Resource> getPackedResources() {
		return packedResources;
	}

	public void setPackedResources(Set<Resource> packedResources) {
		this.packedResources = packedResources;
	}

	public Set<LogEntry> getLogs() {
		return logs;
	}

	public void setLogs(Set<LogEntry> logs) {
		this.logs = logs;
	}

	/**
	 * @return the responseTimeStamp
	 */
	public Long getResponseTimeStamp() {
		return responseTimeStamp;
	}

	/**
	 * @param responseTimeStamp the responseTimeStamp to set
	 */
	public void setResponseTimeStamp(Long responseTimeStamp) {
		this.responseTimeStamp = responseTimeStamp;
	}

	/**
	 * @return the createdTimeStamp
	 */
	public Long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	/**
	 * @param createdTimeStamp the createdTimeStamp to set
	 */
	public void setCreatedTimeStamp(Long createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	/**
	 * @return the responseState
	 */
	public String getResponseState() {
		return responseState;
	}

	/**
	 * @param responseState the responseState to set
	 */
	public void setResponseState(String responseState) {
		this.responseState = responseState;
	}

	/**
	 * @return the targetDevice
	 */
	public Device getTargetDevice() {
		return targetDevice;
	}

	/**
	 * @param targetDevice the targetDevice to set
	 */
	public void setTargetDevice(Device targetDevice) {
		this.targetDevice = targetDevice;
	}

	/**
	 * @return the targetUser
	 */
	public User getTargetUser() {
		return targetUser;
	}

	/**
	 * @param targetUser the targetUser to set
	 */
	public void setTargetUser(User targetUser) {
		this.targetUser = targetUser;
	}

	/**
	 * @return the targetGroup
	 */
	public Group getTargetGroup() {
		return targetGroup;
	}

	/**
	 * @param targetGroup the targetGroup to set
	 */
	public void setTargetGroup(Group targetGroup) {
		this.targetGroup = targetGroup;
	}

	/**
	 * @return the targetRole
	 */
	public Role getTargetRole() {
		return targetRole;
	}

	/**
	 * @param targetRole the targetRole to set
	 */
	public void setTargetRole(Role targetRole) {
		this.targetRole = targetRole;
	}

	/**
	 * @return the organization
	 */
	public Organization getOrganization() {
		return organization;
	}

	/**
	 * @param organization the organization to set
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * @return the clientGivenId
	 */
	public String getClientGivenId() {
		return clientGivenId;
	}

	/**
	 * @param clientGivenId the clientGivenId to set
	 */
	public void setClientGivenId(String clientGivenId) {
		this.clientGivenId = clientGivenId;
	}

	/**
	 * @return the serverRequestType
	 */
	public String getServerRequestType() {
		return serverRequestType;
	}

	/**
	 * @param serverRequestType the serverRequestType to set
	 */
	public void setServerRequestType(String serverRequestType) {
		this.serverRequestType = serverRequestType;
	}

	/**
	 * @return the compressed
	 */
	public Boolean getCompressed() {
		return compressed;
	}

	/**
	 * @param compressed the compressed to set
	 */
	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * @return the encrypted
	 */
	public Boolean getEncrypted() {
		return encrypted;
	}

	/**
	 * @param encrypted the encrypted to set
	 */
	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return the geoFenceBreachDetected
	 */
	public Boolean getGeoFenceBreachDetected() {
		return geoFenceBreachDetected;
	}

	/**
	 * @param geoFenceBreachDetected the geoFenceBreachDetected to set
	 */
	public void setGeoFenceBreachDetected(Boolean geoFenceBreachDetected) {
		this.geoFenceBreachDetected = geoFenceBreachDetected;
	}

	/**
	 * @return the currentPage
	 */
	public Integer getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param currentPage the currentPage to set
	 */
	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @return the listSessionHandler
	 */
	public String getListSessionHandler() {
		return listSessionHandler;
	}

	/**
	 * @param listSessionHandler the listSessionHandler to set
	 */
	public void setListSessionHandler(String listSessionHandler) {
		this.listSessionHandler = listSessionHandler;
	}

	/**
	 * @return the partNumber
	 */
	public Integer getPartNumber() {
		return partNumber;
	}

	/**
	 * @param partNumber the partNumber to set
	 */
	public void setPartNumber(Integer partNumber) {
		this.partNumber = partNumber;
	}

	/**
	 * @return the totalNumberOfParts
	 */
	public Integer getTotalNumberOfParts() {
		return totalNumberOfParts;
	}

	/**
	 * @param totalNumberOfParts the totalNumberOfParts to set
	 */
	public void setTotalNumberOfParts(Integer totalNumberOfParts) {
		this.totalNumberOfParts = totalNumberOfParts;
	}

	/**
	 * @return the totalBytesInThisPart
	 */
	public Integer getTotalBytesInThisPart() {
		return totalBytesInThisPart;
	}

	/**
	 * @param totalBytesInThisPart the totalBytesInThisPart to set
	 */
	public void setTotalBytesInThisPart(Integer totalBytesInThisPart) {
		this.totalBytesInThisPart = totalBytesInThisPart;
	}

	/**
	 * @return the byteArrayBeginIndex
	 */
	public Integer getByteArrayBeginIndex() {
		return byteArrayBeginIndex;
	}

	/**
	 * @param byteArrayBeginIndex the byteArrayBeginIndex to set
	 */
	public void setByteArrayBeginIndex(Integer byteArrayBeginIndex) {
		this.byteArrayBeginIndex = byteArrayBeginIndex;
	}

	/**
	 * @return the byteArrayEndIndex
	 */
	public Integer getByteArrayEndIndex() {
		return byteArrayEndIndex;
	}

	/**
	 * @param byteArrayEndIndex the byteArrayEndIndex to set
	 */
	public void setByteArrayEndIndex(Integer byteArrayEndIndex) {
		this.byteArrayEndIndex = byteArrayEndIndex;
	}

	/**
	 * @return the totalNumberOfBytes
	 */
	public Integer getTotalNumberOfBytes() {
		return totalNumberOfBytes;
	}

	/**
	 * @param totalNumberOfBytes the totalNumberOfBytes to set
	 */
	public void setTotalNumberOfBytes(Integer totalNumberOfBytes) {
		this.totalNumberOfBytes = totalNumberOfBytes;
	}


	/**
	 * @return the correlationId
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * @param correlationId the correlationId to set
	 */
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	@Override
	public List<APIResponse> search() throws Exception {
		return HibernateUtil.search(this);		
	}

	@Override
	public APIResponse searchByNaturalKeys() throws Exception {			
		//have to decide what natural key is for response
		return null;
	}

	/**
	 * Saves this response without the packed resources that are not managed saveables; those are put back into the packed resources after saving
	 */
	@Override
	public void saveOrUpdate() throws Exception {
		// Hibernate stores this response only with packed resources it already manages. Anything
		// else is lifted out of the set for the save and added back afterwards.
		ArrayList<Resource> nonSaveables=null;
		try
		{
			if(this.getPackedResources()!=null)
			{
				nonSaveables=new ArrayList<Resource>();
				for(Resource res:packedResources)
				{
					// A resource stays in the set during the save only if it is a Saveable, is
					// managed by Hibernate and is not in criteria state; everything else is
					// treated as non-saveable.
					if(res instanceof Saveable)
					{
						if(HibernateUtil.isObjectManagedByHibernate(res))
						{
							if(!HibernateUtil.isResourceInCriteriaState(res))
							{
								continue;
							}
						}
					}
					
					nonSaveables.add(res);					
				}
				
				// Removal and re-adding go through a LinkedHashSet, so the re-added resources move
				// to the end and the original iteration order is not kept.
				packedResources.removeAll(nonSaveables);
			}
			
			HibernateUtil.saveOrUpdate(this);
		}catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Also reached when the save throws, so the removed resources are never lost from
			// this response.
			if(nonSaveables!=null)
			{
				packedResources.addAll(nonSaveables);
			}
		}
	}
	
	public void removeResources(List<Resource> resourcesToRemove) throws Exception
	{
		try
		{
			// Any failure is logged and rethrown as a plain Exception with a fixed message, so the
			// original exception is not passed on as the cause.
			packedResources.removeAll(resourcesToRemove);
		}catch(Exception e)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw new Exception("error while removing resources from packed resource");
		}catch(Throwable t)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
			throw new Exception("error while removing resources from packed resource");
		}
	}
	
	public void insertResources(List<Resource> resourcesToInsert) throws Exception
	{
		try
		{
			// Duplicates are dropped by the set according to each resource's equals.
			packedResources.addAll(resourcesToInsert);
		}catch(Exception e)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw new Exception("error while inserting resources into packed resource");
		}catch(Throwable t)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
			throw new Exception("error while inserting resources into packed resource");
		}
	}
	
	
	/**
	 * Uses the same filter as saveOrUpdate but leaves the packed resources unchanged; returns null
	 * when the set is null and an empty list when nothing qualifies.
	 */
	public List<Resource> getNonSaveables() throws Exception
	{
		ArrayList<Resource> nonSaveables=null;
		
		try
		{
			if(this.getPackedResources()!=null)
			{
				nonSaveables=new ArrayList<Resource>();
				for(Resource res:packedResources)
				{
					if(res instanceof Saveable)
					{
						if(HibernateUtil.isObjectManagedByHibernate(res))
						{
							if(!HibernateUtil.isResourceInCriteriaState(res))
							{
								continue;
							}
						}
					}
					
					nonSaveables.add(res);					
				}
			}
			
			return nonSaveables;
			
		}catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	

	@Override
	public void delete() throws Exception {
		//need to write a recursive delete from a resource point
		HibernateUtil.delete(this);		
	}

	@Override
	public void encryptObject() throws Exception {
		// Encrypts each target that is present and every Saveable packed resource in place. The
		// fields of this response and any non-Saveable resources stay as they are.
		if(getTargetUser()!=null)
			(getTargetUser()).encryptObject();
		
		if(getTargetDevice()!=null)
			(getTargetDevice()).encryptObject();
		
		if(getTargetRole()!=null)
			(getTargetRole()).encryptObject();
		
		if(getTargetGroup()!=null)
			(getTargetGroup()).encryptObject();
		
		if(getOrganization()!=null)
			getOrganization().encryptObject();
		
		if(getPackedResources()!=null)
		{
			for(Resource res:getPackedResources())
			{
				if(res instanceof Saveable)
				(((Saveable) res)).encryptObject();
			}
		}
	}

	@Override
	public void decryptObject() throws Exception {
		// Must mirror encryptObject, so that the same objects are decrypted that were encrypted.
		if(getTargetUser()!=null)
			(getTargetUser()).decryptObject();
		
		if(getTargetDevice()!=null)
			(getTargetDevice()).decryptObject();
		
		if(getTargetRole()!=null)
			(getTargetRole()).decryptObject();
		
		if(getTargetGroup()!=null)
			(getTargetGroup()).decryptObject();
		
		if(getOrganization()!=null)
			getOrganization().decryptObject();
		
		if(getPackedResources()!=null)
		{
			for(Resource res:getPackedResources())
			{
				if(res instanceof Saveable)
				(((Saveable) res)).decryptObject();
			}
		}
	}

	@Override
	public byte[] getStream() throws Exception {
		// Both this method and consumeStream use the platform default charset, so the two ends
		// must share it or non-ASCII text will not survive the round trip.
		String json=this.toJson();
		
		/**
		 * make sure it converts to byte properly
		 */
		return json.getBytes();
	}

	@Override
	public void consumeStream(byte[] stream) throws Exception {
		
		/**
		 * make sure it has been converted to string properly
		 */
		String json=new String(stream);
		this.fromJson(json);		
	}

	@Override
	public byte[] encrypt() throws Exception {
		byte[] stream=getStream();
		// The payload goes through a String because EncryptionUtils works on text; the ciphertext
		// bytes again use the default charset.
		byte[] encryptedStream=EncryptionUtils.encrypt(new String(stream)).getBytes();
		
		return encryptedStream;
	}
	
	@Override
	public byte[] encrypt(Compressable compressable) throws Exception { //encrypts the compressed form of the given object
		byte[] stream=compressable.compress();
		byte[] encryptedStream=EncryptionUtils.encrypt(new String(stream, StandardCharsets.ISO_8859_1)).getBytes();
		
		return encryptedStream;
	}
	
	@Override
	public void decrypt(byte[] encryptedStream) throws Exception {
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes();		
		consumeStream(stream);
	}

	@Override
	public void decryptToInterim(byte[] encryptedStream) throws Exception {
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes(StandardCharsets.ISO_8859_1);		
		// Keeps the decrypted bytes unparsed until a later step reads the interim form.
		setInterimStreamableForm(stream);		
	}

	@Override
	public void decryptFromInterim () throws Exception {
		// Expects the interim form to hold ciphertext, for example as stored by an earlier step;
		// the form is not cleared afterwards.
		byte[] encryptedStream=getInterimStreamableForm();
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes();		
		consumeStream(stream);		
	}
	
	@Override
	public byte[] compress() throws Exception {
		byte[] stream=getStream();
		return CompressionUtils.compress(stream);
	}
	
	@Override
	public byte[] compress(Encryptable encryptableObject) throws Exception { //compresses the encrypted form of the given object
		byte[] encryptedStream=encryptableObject.encrypt();
		return CompressionUtils.compress(encryptedStream);
	}
	
	@Override
	public void decompress(byte[] stream) throws Exception {
		byte[] dataDecompressed=CompressionUtils.decompress(stream);
		consumeStream(dataDecompressed);
	}
	
	
	@Override
	public void decompressToInterim(byte[] stream) throws Exception {
		byte[] dataDecompressed=CompressionUtils.decompress(stream);
		setInterimStreamableForm(dataDecompressed);
	}
	
	@Override
	public void decompressFromInterim() throws Exception {
		byte[] stream=getInterimStreamableForm();
		byte[] dataDecompressed=CompressionUtils.decompress(stream);
		consumeStream(dataDecompressed);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((clientGivenId == null) ? 0 : clientGivenId.hashCode());
		result = prime * result
				+ ((correlationId == null) ? 0 : correlationId.hashCode());
		result = prime * result
				+ ((createdTimeStamp == null) ? 0 : createdTimeStamp.hashCode());
		result = prime
				* result
				+ ((responseTimeStamp == null) ? 0 : responseTimeStamp
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Must compare the same four fields as hashCode so the two stay consistent.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		APIResponse other = (APIResponse) obj;
		if (clientGivenId == null) {
			if (other.clientGivenId != null)
				return false;
		} else if (!clientGivenId.equals(other.clientGivenId))
			return false;
		if (correlationId == null) {
			if (other.correlationId != null)
				return false;
		} else if (!correlationId.equals(other.correlationId))
			return false;
		if (createdTimeStamp == null) {
			if (other.createdTimeStamp != null)
				return false;
		} else if (!createdTimeStamp.equals(other.createdTimeStamp))
			return false;
		if (responseTimeStamp == null) {
			if (other.responseTimeStamp != null)
				return false;
		} else if (!responseTimeStamp.equals(other.responseTimeStamp))
			return false;
		return true;
	}

	public void placePackedResourcesArray(Resource[] resourceArray) throws Exception {
		// A null array leaves the current packed resources untouched, while a non-null array
		// replaces them; an empty array clears them.
		if(getPackedResources()==null)
			{
				packedResources=new LinkedHashSet<Resource>();
			}
		
		if(resourceArray!=null)
		{
			getPackedResources().clear();
			for(Resource resource:resourceArray)
			{
				getPackedResources().add(resource);
			}			
		}
	}
	
	public void addToPackedResources(Resource resource)
	{
		if(getPackedResources()==null)
		{
			packedResources=new LinkedHashSet<Resource>();
		}
		
		(getPackedResources()).add(resource);
	}
	
	public User getUserFromResponse() throws Exception
	{
		// An explicitly set target user wins; otherwise the first User found in packed-resource
		// order is returned, or null if there is none.
		if(getTargetUser()!=null)
			return (getTargetUser());
			
		if(packedResources!=null)
		{
			for (Iterator iterator = getPackedResources().iterator(); iterator
					.hasNext();) {
				Resource resource  = (Resource) iterator.next();
				
				if(resource instanceof User)
				{
					return (User) resource;
				}
			}
		}
		
		return null;
	}
	
	public Device getDeviceFromResponse() throws Exception
	{
		// An explicitly set target device wins; otherwise the first Device found in
		// packed-resource order is returned, or null if there is none.
		if(getTargetDevice()!=null)
			return (getTargetDevice());
		
		if(packedResources!=null)
		{
			for (Iterator iterator = getPackedResources().iterator(); iterator
					.hasNext();) {
				Resource resource  = (Resource) iterator.next();
				
				if(resource instanceof Device)
				{
					return (Device) resource;
				}
			}
		}
		
		return null;
	}

	/**
	 * @return the customMessage
	 */
	public String getCustomMessage() {
		return customMessage;
	}

	/**
	 * @param customMessage the customMessage to set
	 */
	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}
}
