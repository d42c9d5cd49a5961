/*
 * Models one API call as a persistable resource that carries its endpoint string, caller context,
 * packed resources and transport flags, and moves it between the data store, the file system and
 * byte streams. mergeRequest reconciles an incoming request with stored users, devices and
 * resources, and calls mergePackedResources as its last step. saveOrUpdate first detaches the
 * packed resources that are not persistent entities, from both the request and its response. It
 * then writes streamed payloads to files when the organization configuration asks for it, saves
 * the rest, and puts the detached items back in a finally block. The JSON byte form from getStream
 * feeds the paired compress and encrypt methods, whose interim variants let the two transforms be
 * undone in either order.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.Compressable;
import com.garlevel.mcap.core.external.basic.interfaces.Encryptable;
import com.garlevel.mcap.core.external.basic.interfaces.GeoFenceable;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.location.concrete.GeoFence;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.location.concrete.GeoZoneRestriction;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.resources.concrete.StreamedResource;
import com.garlevel.mcap.core.external.utils.CompressionUtils;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/** 
 * Request of an api call: the endpoint details, the caller context (user, device, group, role, organization),
 * the packed resources and the multipart, pagination, compression and encryption settings.
 */
public class APIRequest extends Resource implements Saveable,Compressable,Encryptable,GeoFenceable,Comparable<APIRequest>
{
    /**
     * Values for mode. saveOrUpdate compares mode case-insensitively with
     * MODE_ASYNCHRONOUS_MULTIPARTS to decide whether streamed parts are filed under correlationId
     * or under clientGivenId.
     */
    public static final String MODE_SYNCHRONOUS = "MODE_SYNCHRONOUS";
    public static final String MODE_ASYNCHRONOUS = "MODE_ASYNCHRONOUS";
    public static final String MODE_ASYNCHRONOUS_MULTIPARTS = "MODE_ASYNCHRONOUS_MULTIPARTS";
    
    /**
     * Values for requestState. A new instance starts at REQUEST_CREATED through the field
     * initializer.
     */
    public static final String REQUEST_CREATED = "REQUEST_CREATED";
    public static final String REQUEST_RESPONSE_RECEIVED = "REQUEST_RESPONSE_RECEIVED";
    public static final String REQUEST_ROUTED_AS_SYNCHRONOUS = "REQUEST_ROUTED_AS_SYNCHRONOUS";
    public static final String REQUEST_RESPONSE_BROKEN = "REQUEST_RESPONSE_BROKEN";
    public static final String REQUEST_RESPONSE_DEFERRED = "REQUEST_RESPONSE_DEFERRED";
    public static final String REQUEST_COMPLETED = "REQUEST_COMPLETED";
    
    public static final String CR_REPEAT_PART_FOR_ASYNC_BY_PART_RESPONSE = "CR_REPEAT_PART_FOR_ASYNC_BY_PART_RESPONSE";
    public static final String CR_MULTI_PART_RESPONSE_SUCCESSFULLY_RECEIVED = "CR_MULTI_PART_RESPONSE_SUCCESSFULLY_RECEIVED";
    
    /**
     * Read back by the get...FromEndPointDetails methods, which split on the pipe character and
     * pick a field by its position.
     */
    private String apiEndPointDetails;//organizationId|solutionVersion|abstractionName|identifier|methodName 
    
    private APIResponse apiResponse;//response of this request
    
    private String mode;//the mode the request was submitted in
    /**
     * Starts as an empty LinkedHashSet, so iteration follows insertion order and a resource equal
     * to one already present is not added twice. The order matters for getUserFromRequest,
     * getDeviceFromRequest and retrievePackedResourcesArray.
     */
    private Set<Resource> packedResources=new LinkedHashSet<Resource>();
    private String responseFieldLimiting;
    private Long hitTimeStamp;//hit time stamp of the request 
    /**
     * Can also be set from a level name through setDebugLevel(String), which maps names to these
     * constants.
     */
    private Integer debugLevel=LogMe.LOG_LEVEL_OFF;//one of the LogMe levels, from all to off
    
    private String requestState=REQUEST_CREATED ;//status of request at any point in time .
    private Device device;//device the request made from.
    private User user;//user context within which a request is made .
    
    private Group group;//group context within which a request is made.
    private Role role;//role context within which a request is made
    private Organization organization;//organization context within which a request is made 
    private GeoLocation geoLocation;//geolocation of the request client when made. 
    private String clientGivenId;//id given by the client to the request
    
    private String clientRequestType;
    
    private Boolean logsNeededInResponse=false;//whether logs are required in response payload
    private Boolean compressOutput=false;//whether output stream is compressed
    private Boolean encryptOutput=false;//whether output stream is encrypted
    private Boolean compressInput=false;//whether input stream is compressed
    private Boolean encryptInput=false;//whether input stream is encrypted
    
    private Boolean pagination=false;
    private Integer recordsPerPage;
    private String requestedPageNumber;
    private String listSession;
    
    /**
     * Used by compareTo to order parts and in the file name of a streamed part, so it should be
     * set before either is used.
     */
    private Integer partNumber;//part number of the request when it is broken into parts
                                    
    private Integer totalNumberOfParts;//total number of parts the request is broken into
    private Integer totalBytesInThisPart;//equal to the written byte counter in this part
    private Integer byteArrayBeginIndex;//equal to byte number begins at in total resource bytes
    private Integer byteArrayEndIndex;//equal to total bytes present in the byte array
    private Integer totalNumberOfBytes;//equal to totalByteNumber of bytes .
    
    /**
     * Names the per-request directory and file for streamed parts in multipart mode, and is one of
     * the five fields used by equals and hashCode.
     */
    private String correlationId;
    private Boolean underProcess=false;
    //end of members OF APIRequest
    
    public APIRequest()
    {

    }
    public String getApiEndPointDetails()
    {
        return apiEndPointDetails;
    }
    
    public void setApiEndPointDetails(String apiEndPointDetails)
    {
        this.apiEndPointDetails=apiEndPointDetails;
    }
    
    public APIResponse getApiResponse()
    {
        return apiResponse;
    }
    
    public void setApiResponse(APIResponse apiResponse)
    {
        this.apiResponse=apiResponse;
    }
    
    public String getMode()
    {
        return mode;
    }
    public void setMode(String mode)
    {
        this.mode=mode;
    }
    public Set<Resource> getPackedResources()
    {
        return packedResources;
    }
    public void setPackedResources(Set<Resource> packedResources)
    {
        this.packedResources=packedResources;
    }
    public String getResponseFieldLimiting()
    {
        return responseFieldLimiting;
    }
    public void setResponseFieldLimiting(String responseFieldLimiting)
    {
        this.responseFieldLimiting=responseFieldLimiting;
    }
    
    public Long getHitTimeStamp()
    {
        return hitTimeStamp;
    }
    
    public void setHitTimeStamp(Long hitTimeStamp)
    {
        this.hitTimeStamp=hitTimeStamp;
    }
    public Integer getDebugLevel()
    {
        return debugLevel;
    }
    
    public void setDebugLevel(Integer debugLevel)
    {
        this.debugLevel=debugLevel;
    }
    public String getRequestState()
    {
        return this.requestState;
    }
    public void setRequestState(String requestState)
    {
        this.requestState=requestState;
    }
    
    public Device getDevice()
    {
        return device;
    }
    
    public void setDevice(Device device)
    {
        this.device=device;
    }
    
    public User getUser()
    {
        return user;
    }
    
    public void setUser(User user)
    {
        this.user=user;
    }
    
    
    public Group getGroup()
    {
        return group;
    }
    
    public void setGroup(Group group)
    {
        this.group=group;
    }
    
    public Role getRole()
    {
        return role;
    }
    
    public void setRole(Role role)
    {
        this.role=role;
    }
    
    public Organization getOrganization()
    {
        return organization;
    }
    
    public void setOrganization(Organization organization)
    {
        this.organization=organization;
    }
    
    public GeoLocation getGeoLocation()
    {
        return geoLocation;
    }
    
    public void setGeoLocation(GeoLocation geoLocation)
    {
        this.geoLocation=geoLocation;
    }
    
    public String getClientGivenId()
    {
        return clientGivenId;
    }
    public void setClientGivenId(String clientGivenId)
    {
        this.clientGivenId=clientGivenId;
    }
    public String getClientRequestType()
    {
        return clientRequestType;
    }
    public void setClientRequestType(String clientRequestType)
    {
        this.clientRequestType=clientRequestType;
    }
    public Boolean getLogsNeededInResponse()
    {
        return logsNeededInResponse;
    }
    
    public void setLogsNeededInResponse(Boolean logsNeededInResponse)
    {
        this.logsNeededInResponse=logsNeededInResponse;
    }
    public Boolean getCompressOutput()
    {
        return compressOutput;
    }
    
    public void setCompressOutput(Boolean compressOutput)
    {
        this.compressOutput=compressOutput;
    }
    
    public Boolean getEncryptOutput()
    {
        return encryptOutput;
    }
    
    public void setEncryptOutput(Boolean encryptOutput)
    {
        this.encryptOutput=encryptOutput;
    }
    
    public Boolean getCompressInput()
    {
        return compressInput;
    }
    
    public void setCompressInput(Boolean compressInput)
    {
        this.compressInput=compressInput;
    }
    
    public Boolean getEncryptInput()
    {
        return encryptInput;
    }
    
    public void setEncryptInput(Boolean encryptInput)
    {
        this.encryptInput=encryptInput;
    }   
    
    public Boolean getPagination()
    {
		return pagination;
	}
    
	public void setPagination(Boolean pagination)
	{
		this.pagination = pagination;
	}
	
	public Integer getRecordsPerPage()
	{
		return recordsPerPage;
	}
	
	public void setRecordsPerPage(Integer recordsPerPage) 
	{
		this.recordsPerPage = recordsPerPage;
	}
	
	public String getRequestedPageNumber()
	{
		return requestedPageNumber;
	}
	
	public void setRequestedPageNumber(String requestedPageNumber) 
	{
		this.requestedPageNumber = requestedPageNumber;
	}
   
    public String getListSession() 
    {
		return listSession;
	}
	public void setListSession(String listSession) 
	{
		this.listSession = listSession;
	}
	
	public Integer getPartNumber()
    {
        return partNumber;
    }
    
    public void setPartNumber(Integer partNumber)
    {
        this.partNumber=partNumber;
    }
    
    public Integer getTotalNumberOfParts()
    {
        return totalNumberOfParts;
    }
    
    public void setTotalNumberOfParts(Integer totalNumberOfParts)
    {
        this.totalNumberOfParts=totalNumberOfParts;
    }
    public Integer getTotalBytesInThisPart()
    {
        return totalBytesInThisPart;
    }
    
    public void setTotalBytesInThisPart(Integer totalBytesInThisPart)
    {
        this.totalBytesInThisPart=totalBytesInThisPart;
    }
    public Integer getByteArrayBeginIndex()
    {
        return byteArrayBeginIndex;
    }
    
    public void setByteArrayBeginIndex(Integer byteArrayBeginIndex)
    {
        this.byteArrayBeginIndex=byteArrayBeginIndex;
    }
    
    public Integer getByteArrayEndIndex()
    {
        return byteArrayEndIndex;
    }
    
    public void setByteArrayEndIndex(Integer byteArrayEndIndex)
    {
        this.byteArrayEndIndex=byteArrayEndIndex;
    }
    public Integer getTotalNumberOfBytes()
    {
        return totalNumberOfBytes;
    }
    
    public void setTotalNumberOfBytes(Integer totalNumberOfBytes)
    {
        this.totalNumberOfBytes=totalNumberOfBytes;
    }
    
    public String getCorrelationId()
    {
        return correlationId;
    }
    public void setCorrelationId(String correlationId)
    {
        this.correlationId=correlationId;
    }
    /**
     * Query by example using this object.
     */ 
    @Override
    public List<APIRequest> search() throws Exception
    {
        return HibernateUtil.search(this);
    }
    /**
     * Always returns null, so a natural-key lookup such as the one in mergePackedResources never
     * finds a stored APIRequest and keeps the incoming object.
     */
    @Override
    public APIRequest searchByNaturalKeys() throws Exception
    {
        return null;
    }
    /*
     * save or update this object in cascading mode
     */
    @Override
    public void saveOrUpdate() throws Exception
    {
        // Each list records exactly what was removed, so the finally block can put those same
        // items back whether the save succeeds or fails.
        ArrayList<Resource> nonSaveables=null;
        ArrayList<Resource> responseNonSaveables=null;
        Set<Resource> responsePackedResources=null;
        try
        {
            /**
             * packed resources which are not against a hibernate entity instance are detached before saving.
             */
            
            String xPath = null; 
            String dataMode=null;
            if(getPackedResources()!=null)
            {
                nonSaveables=new ArrayList<Resource>();
                for(Resource resource : packedResources)
                {
                    boolean removeNow=true;
                    // A resource is detached unless it is Saveable, managed by Hibernate and not
                    // in criteria state. Any resource that is not Saveable keeps removeNow at true
                    // and is therefore always detached.
                    if(resource instanceof Saveable)//if resource is saveable
                    {
                        if(HibernateUtil.isObjectManagedByHibernate(resource))//if resource is against a hibernate entity 
                        {
                            if(HibernateUtil.isResourceInCriteriaState(resource))//if resource is Saveable & against hibernate entity but in criteria state then it also can be detached.
                            {
                                removeNow=true;
                            }
                            else//if is against hibernate entity
                            {
                                removeNow=false;//then it cannot be detached.
                            }
                        }
                       else//if resource is saveable but not against hibernate entity then it also can be detached.
                       {
                          removeNow=true;
                       }
                    }
                    if(removeNow)
                    {
                        nonSaveables.add(resource);//can be detached
                    }
                }
                // Removal happens only after the loop, because changing the set while iterating
                // over it would throw ConcurrentModificationException.
                packedResources.removeAll(nonSaveables);//detach resources that are not instances of hibernate entity.
            }
            
            // The response's packed set is filtered by the same rule, and the removal is done on
            // the response's own set object, so the response sees it too until the finally block
            // restores it.
            APIResponse response = getApiResponse();
            if(response!=null)
            {
            	if(response.getPackedResources()!=null)
            	{
	            	responseNonSaveables=new ArrayList<Resource>();
	            	responsePackedResources = response.getPackedResources();
	                for(Resource responseResource : responsePackedResources)
	                {
	                    boolean removeNow=true;
	                    if(responseResource instanceof Saveable)//if responseResource is saveable
	                    {
	                        if(HibernateUtil.isObjectManagedByHibernate(responseResource))//if responseResource is against a hibernate entity 
	                        {
	                            if(HibernateUtil.isResourceInCriteriaState(responseResource))//if responseResource is Saveable & against hibernate entity but in criteria state then it also can be detached.
	                            {
	                                removeNow=true;
	                            }
	                            else//if is against hibernate entity
	                            {
	                                removeNow=false;//then it cannot be detached.
	                            }
	                        }
	                       else//if responseResource is saveable but not against hibernate entity then it also can be detached.
	                       {
	                          removeNow=true;
	                       }
	                    }
	                    if(removeNow)
	                    {
	                        responseNonSaveables.add(responseResource);//can be detached
	                    }
	                }
                responsePackedResources.removeAll(responseNonSaveables);//detach responseResources that are not instances of hibernate entity.
            	}
            }
            Organization organization=(Organization)ThreadUtils.getThreadVariable("organization");
            Configuration configuration=organization.getConfiguration();
            xPath="./*/*/DataMode";
            dataMode=configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getTextContent().trim();
            
            
            // The loop below only sees the resources that survived detaching, that is, managed
            // entities not in criteria state. With any other data mode none of them is saved here,
            // and only this request itself is saved.
            if(getPackedResources()!=null && dataMode.equalsIgnoreCase(MobileCaptureConstants.Data_Mode))
            {
                //if there are packedResources and configuration says data mode is direct chunks on file system .
                for(Resource resource : packedResources)
                {
                	// Multipart streamed parts are filed under the correlationId directory. Other
                	// streamed resources fall to the next branch, which uses clientGivenId
                	// instead.
                	if(resource instanceof StreamedResource && getMode().equalsIgnoreCase(APIRequest.MODE_ASYNCHRONOUS_MULTIPARTS))
                	{
                		//if resource is streamed resource and instance of asynchronous multiparts
                		String fileSystemPathDirectory=null;
                		xPath="./*/*/FileSystemPathDirectory";
                        // The configured directory gets a trailing separator so that the id and
                        // the file name can be appended to it directly.
                        fileSystemPathDirectory=configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getTextContent().trim();
                        //path where resources are saved before processing.
                        if(!fileSystemPathDirectory.endsWith(File.separator))
                        {
                        	fileSystemPathDirectory=fileSystemPathDirectory+File.separator;
                        }
                        
                        StreamedResource streamedResource = (StreamedResource) resource;
                        if(streamedResource.getPath()==null)//wrting the resource to file only if not done already.
                        {
                        	//if the stream is yet to be saved on file system
                        	String fileName=correlationId+"_"+partNumber;//file name
                        	String fileExtension="stream";//file extension
                        	FileOutputStream fileOutputStream=null;
                        	byte[] streamData=null;
                        	
                        	// Example: correlationId abc and partNumber 2 give the directory
                        	// <base>/abc/ and the file abc_2.stream. A null partNumber gives
                        	// abc_null.stream through string concatenation.
                        	String baseDirectory=fileSystemPathDirectory;
                        	fileSystemPathDirectory=fileSystemPathDirectory+correlationId+File.separator;//++correlation id
                        	// The check runs before the directory is created. An id such as ../x,
                        	// which normalizes to a path outside the configured base, makes it
                        	// throw, and nothing is written.
                        	checkInsideDirectory(baseDirectory, fileSystemPathDirectory, fileName+"."+fileExtension);
                        	GenericUtils.createDirectoryIfNotExist(fileSystemPathDirectory);//seperate streams for seperate requests
                        	streamData = streamedResource.getStream();//get stream data from resource
                        	// The path assembled next assumes the file is named <name>.<extension>
                        	// inside the per-request directory, the same arguments passed here.
                        	GenericUtils.writeImageToFile(fileSystemPathDirectory, fileName, fileExtension, streamData);
                        	String filePath = fileSystemPathDirectory + fileName +"."+fileExtension;
                            streamedResource.setPath(filePath);
                            // The stream is swapped for a one-byte array only after the path is
                            // set. The saved entity keeps the file location and carries one byte
                            // instead of the full data, and its non-null path makes a later save
                            // skip the write.
                            byte[] temp=new byte[1];
                            streamedResource.setStream(temp);
                	        //stream is replaced by a one byte placeholder once written to file.
                        }
                	    //if stream is already saved on file system then no need to write again on file system.
                        HibernateUtil.saveOrUpdate(streamedResource);
                	}
                	
                	else if(resource instanceof StreamedResource)
                	{
                		// Same steps as the multipart branch, but the directory and file name come
                		// from clientGivenId. For example, clientGivenId c9 and partNumber 1 give
                		// <base>/c9/c9_1.stream.
                		String fileSystemPathDirectory=null;
                		xPath="./*/*/FileSystemPathDirectory";
                        fileSystemPathDirectory=configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getTextContent().trim();
                        //path where resources are saved before processing.
                        if(!fileSystemPathDirectory.endsWith(File.separator))
                        {
                        	fileSystemPathDirectory=fileSystemPathDirectory+File.separator;
                        }
                        
                        StreamedResource streamedResource = (StreamedResource) resource;
                        if(streamedResource.getPath()==null)//wrting the resource to file only if not done already.
                        {
                        	//if the stream is yet to be saved on file system
                        	String fileName=clientGivenId+"_"+partNumber;//file name
                        	String fileExtension="stream";//file extension
                        	FileOutputStream fileOutputStream=null;
                        	byte[] streamData=null;
                        	
                        	String baseDirectory=fileSystemPathDirectory;
                        	fileSystemPathDirectory=fileSystemPathDirectory+clientGivenId+File.separator;//++client given id
                        	checkInsideDirectory(baseDirectory, fileSystemPathDirectory, fileName+"."+fileExtension);
                        	GenericUtils.createDirectoryIfNotExist(fileSystemPathDirectory);//seperate streams for seperate requests
                        	streamData = streamedResource.getStream();//get stream data from resource
                        	GenericUtils.writeImageToFile(fileSystemPathDirectory, fileName, fileExtension, streamData);
                        	String filePath = fileSystemPathDirectory + fileName +"."+fileExtension;
                            streamedResource.setPath(filePath);
                            byte[] temp=new byte[1];
                            streamedResource.setStream(temp);
                	        //stream is replaced by a one byte placeholder once written to file.
                        }
                	    //if stream is already saved on file system then no need to write again on file system.
                        HibernateUtil.saveOrUpdate(streamedResource);
                	}
                	
                	else
                	{
                	    // Any other resource is saved through a reflective call to its public
                	    // no-argument saveOrUpdate. getMethod throws when there is no such public
                	    // method, and that failure leaves through the catch below.
                	    Method method=resource.getClass().getMethod("saveOrUpdate",null);
                	    if(method!=null)
                	    {
                	        method.invoke(resource,null);//should be called for all packed resources except streamed ones.
                	    }
                	}
                }
                
            }
            
            // The request itself is saved last, after each streamed part it still holds has been
            // given a file path and saved.
            HibernateUtil.saveOrUpdate(this);
        }
        catch(Exception e)
        {
            // The exception is printed and rethrown unchanged. The finally block still reattaches
            // the detached resources before it propagates.
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Reattachment adds back into the same sets, so after the call the request and its
            // response again hold their original members. When a set is a LinkedHashSet, the
            // re-added members now follow the ones that were kept.
            if(nonSaveables!=null)//reattaching non saveables after saving to db, or after a failed save.
            {
                packedResources.addAll(nonSaveables);
            }
            // Guarded by responsePackedResources rather than by the list, since both are assigned
            // together just before the response loop.
            if(responsePackedResources!=null)
            {
            	responsePackedResources.addAll(responseNonSaveables);
            }
        }
    }
    
    /**
     * Normalizes all three paths to absolute form and throws unless the directory lies strictly
     * below the base and the file strictly below the directory. For base /data and directory
     * /data/../etc/, the target normalizes to /etc, which does not start with /data, so the method
     * throws.
     */
    private static void checkInsideDirectory(String baseDirectory, String directory, String fileName) throws Exception
    {
        Path base=Paths.get(baseDirectory).toAbsolutePath().normalize();
        Path target=Paths.get(directory).toAbsolutePath().normalize();
        Path file=target.resolve(fileName).normalize();
        if(!target.startsWith(base) || target.equals(base) || !file.startsWith(target) || file.equals(target))
        {
            throw new Exception("stream path is outside the file system path directory");
        }
    }
    
    /**
     * Any failure, such as a null list or a null packedResources, is logged and replaced by a
     * plain Exception that does not carry the original as its cause.
     */
    public void removeResources(List<Resource> resources) throws Exception
    {
        try
        {
            packedResources.removeAll(resources);
            return;
        }
        catch(Exception e)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR,e);
            throw new Exception("error while removing resources from packed resource");
        }
        catch(Throwable ex)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
            throw new Exception("error while removing resources from packed resource");
        }
        
    }
    
    /**
     * Follows Set semantics, so resources equal to existing members are not added again. Failures
     * are logged and replaced by a plain Exception without the original cause.
     */
    public void insertResources(List<Resource> resources) throws Exception
    {
        try
        {
            packedResources.addAll(resources);
            return;
        }
        catch(Exception e)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR,e);
            throw new Exception("error while inserting resources into packed resource");
        }
        catch(Throwable ex)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
            throw new Exception("error while inserting resources into packed resource");
        }
    }
    
    /**
     * Applies the same detach rule as saveOrUpdate but leaves the set unchanged. It returns null
     * when packedResources is null, and an empty list when every resource is a managed entity
     * outside criteria state.
     */
    public List<Resource> getNonSaveables() throws Exception
    {
        ArrayList<Resource> nonSaveables=null;
        try
        {
            if(getPackedResources()!=null)
            {
                nonSaveables=new ArrayList<Resource>();
                for(Resource resource : packedResources)
                {
                    boolean removeNow=true;
                    if(resource instanceof Saveable)//if resource is saveable
                    {
                        if(HibernateUtil.isObjectManagedByHibernate(resource))//if resource is against a hibernate entity 
                        {
                            if(HibernateUtil.isResourceInCriteriaState(resource))//if resource is Saveable & against hibernate entity but in criteria state then it also can be detached.
                            {
                                removeNow=true;
                            }
                            else//if is against hibernate entity
                            {
                                removeNow=false;//then it cannot be detached.
                            }
                        }
                       else//if resource is saveable but not against hibernate entity then it also can be detached.
                       {
                          removeNow=true;
                       }
                    }
                    if(removeNow)
                    {
                        nonSaveables.add(resource);//can be detached
                    }
                }
            }
            return nonSaveables;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    @Override
    public void delete() throws Exception
    {
        HibernateUtil.delete(this);
    }
    /**
     * Cascades encryption to the user, device, role, group and organization when each is present,
     * then to every Saveable packed resource. Packed resources that are not Saveable are left as
     * they are.
     */
    @Override
    public void encryptObject() throws Exception
    {
        if(getUser()!=null)
        {
            getUser().encryptObject();
        }
        
        if(getDevice()!=null)
        {
            getDevice().encryptObject();
        }
        
        if(getRole()!=null)
        {
            getRole().encryptObject();
        }
        
        if(getGroup()!=null)
        {
            getGroup().encryptObject();
        }
       
        if(getOrganization()!=null)
        {
            getOrganization().encryptObject();
        }
        
        if(getPackedResources()!=null)
        {
            
            for(Resource resource : getPackedResources())
            {
                if(resource instanceof Saveable)
                {
                    ((Saveable)resource).encryptObject();
                }
            }
        }
    
        
    }
    
    /**
     * Mirror of encryptObject: it visits the same objects in the same order and calls
     * decryptObject on each.
     */
    @Override
    public void decryptObject() throws Exception
    {
        if(getUser()!=null)
        {
            getUser().decryptObject();
        }
        
        if(getDevice()!=null)
        {
            getDevice().decryptObject();
        }
        
        if(getRole()!=null)
        {
            getRole().decryptObject();
        }
        
        if(getGroup()!=null)
        {
            getGroup().decryptObject();
        }
       
        if(getOrganization()!=null)
        {
            getOrganization().decryptObject();
        }
        
        if(getPackedResources()!=null)
        {
            
            for(Resource resource : getPackedResources())
            {
                if(resource instanceof Saveable)
                {
                    ((Saveable)resource).decryptObject();
                }
            }
        }
    
        
    }
	/**
	 * The byte form is the JSON from toJson, encoded with the platform default charset.
	 * consumeStream decodes with the same default, so both sides must run with the same charset.
	 */
	@Override
	public byte[] getStream() throws Exception {
		String json=this.toJson();
		return json.getBytes();
	}
	@Override
	public void consumeStream(byte[] stream) throws Exception {
		String json=new String(stream);
		this.fromJson(json);
	}
	
	/**
	 * Encrypts the JSON text directly. decrypt undoes this by decrypting and passing the result to
	 * consumeStream.
	 */
	@Override
	public byte[] encrypt() throws Exception {
		byte[] stream=getStream();
		byte[] encryptedStream=EncryptionUtils.encrypt(new String(stream)).getBytes();
		return encryptedStream;
	}
	/**
	 * The compressed bytes are read as ISO-8859-1, which maps every byte value to one character.
	 * decryptToInterim uses the same charset to rebuild the exact compressed bytes, and
	 * decompressFromInterim then inflates and parses them.
	 */
	@Override
	public byte[] encrypt(Compressable compressable) throws Exception {
		byte[] stream=compressable.compress();
		byte[] encryptedStream=EncryptionUtils.encrypt(new String(stream, StandardCharsets.ISO_8859_1)).getBytes();
		return encryptedStream;
	}
	/**
	 * Expects the output of encrypt(), not of encrypt(Compressable), because the decrypted text is
	 * parsed directly as JSON with no decompression step.
	 */
	@Override
	public void decrypt(byte[] encryptedStream) throws Exception {
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes();
		this.consumeStream(stream);	
	}
	/**
	 * First half of undoing encrypt(Compressable). The decrypted text is turned back into the
	 * compressed bytes through ISO-8859-1 and stored as the interim form for
	 * decompressFromInterim.
	 */
	@Override
	public void decryptToInterim(byte[] encryptedStream) throws Exception {
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes(StandardCharsets.ISO_8859_1);
		this.setInterimStreamableForm(stream);
		
	}
	/**
	 * Second half of undoing compress(Encryptable). The interim form stored by decompressToInterim
	 * still holds encrypted text, which is decrypted here and parsed as JSON.
	 */
	@Override
	public void decryptFromInterim() throws Exception {
		byte[] encryptedStream=this.getInterimStreamableForm();
		byte[] stream=EncryptionUtils.decrypt(new String(encryptedStream)).getBytes();
		this.consumeStream(stream);
		
	}
	/**
	 * Compresses the JSON bytes. decompress reverses this and parses the result straight away.
	 */
	@Override
	public byte[] compress() throws Exception {
		byte[] stream=getStream();
		return CompressionUtils.compress(stream);
	}
	/**
	 * Encrypts first and then compresses the encrypted bytes. It is undone by decompressToInterim
	 * followed by decryptFromInterim.
	 */
	@Override
	public byte[] compress(Encryptable encryptable) throws Exception {
		byte[] encryptedStream=encryptable.encrypt();
		return CompressionUtils.compress(encryptedStream);
	}
	@Override
	public void decompress(byte[] stream) throws Exception {
		byte[] decompressedStream=CompressionUtils.decompress(stream);
		this.consumeStream(decompressedStream);
	}
	/**
	 * Stores the inflated bytes without parsing them, since for output of compress(Encryptable)
	 * they are still encrypted.
	 */
	@Override
	public void decompressToInterim(byte[] compressedStream) throws Exception 
	{
		byte[] stream=CompressionUtils.decompress(compressedStream);
		this.setInterimStreamableForm(stream);
	}
	@Override
	public void decompressFromInterim() throws Exception 
	{
		byte[] compressedStream=this.getInterimStreamableForm();
		byte[] stream=CompressionUtils.decompress(compressedStream);
		this.consumeStream(stream);	
	}
	/**
	 * Orders parts by partNumber ascending: part 3 against part 5 gives -2. Both partNumbers must
	 * be non-null, since unboxing a null Integer throws NullPointerException.
	 */
	@Override
	public int compareTo(APIRequest o)
	{
		return this.partNumber-o.getPartNumber();
	}
	/**
	 * Built from the same five fields that equals compares, so equal requests hash alike. Changing
	 * any of these fields while the request sits in a hash-based collection makes it unfindable
	 * there.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((apiEndPointDetails == null) ? 0 : apiEndPointDetails.hashCode());
		result = prime * result + ((clientGivenId == null) ? 0 : clientGivenId.hashCode());
		result = prime * result + ((correlationId == null) ? 0 : correlationId.hashCode());
		result = prime * result + ((hitTimeStamp == null) ? 0 : hitTimeStamp.hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		return result;
	}
	/**
	 * Requires the exact same runtime class, then compares apiEndPointDetails, clientGivenId,
	 * correlationId, hitTimeStamp and mode, with null equal only to null. Other fields, including
	 * partNumber, are ignored, so two parts that agree on these five fields are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		APIRequest other = (APIRequest) obj;
		if (apiEndPointDetails == null) {
			if (other.apiEndPointDetails != null)
				return false;
		} else if (!apiEndPointDetails.equals(other.apiEndPointDetails))
			return false;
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
		if (hitTimeStamp == null) {
			if (other.hitTimeStamp != null)
				return false;
		} else if (!hitTimeStamp.equals(other.hitTimeStamp))
			return false;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		return true;
	}
	/**
	 * Returns the first field as a Long: 42|1.0|orders|7|list gives 42. A non-numeric field makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public Long getOrganizatioIdFromEndPointDetails() throws Exception
	{
	    if(this.apiEndPointDetails!=null)
	    {
	        String organizationID=null;
    	    // StringTokenizer skips empty fields, so in 42||orders the second token is orders.
    	    // This shifting applies to every positional getter below.
    	    StringTokenizer tokenizer=new StringTokenizer(apiEndPointDetails,"|");
    	    if(tokenizer.countTokens()>=1)
    	    {
    	       organizationID=tokenizer.nextToken();
    	       // Tokens from StringTokenizer are never empty, so this test only fires for a field
    	       // made of blanks.
    	       if(organizationID==null||organizationID.trim().equals(""))
    	       {
    	           throw new Exception("there is no organizationId in the apiEndPointDetails");
    	       }
    	       else
    	       {
    	           return Long.parseLong(organizationID);
    	       }
    	    }
    	    else
    	    {
    	        throw new Exception("there is no organizationId in the apiEndPointDetails");
    	    }
	    }
	    else
	    {
	        throw new Exception("there is no organizationId in the apiEndPointDetails");
	    }
	}
	/**
	 * Returns the second field, 1.0 for 42|1.0|orders|7|list. Fewer than two tokens, or a null
	 * string, throws.
	 */
	public String getSolutionVersionFromEndPointDetails() throws Exception
	{
	    if(this.apiEndPointDetails!=null)
	    {
    	    String solutionVersion=null;
    	    StringTokenizer tokenizer=new StringTokenizer(apiEndPointDetails,"|");
    	    if(tokenizer.countTokens()>=2)
    	    {
    	       tokenizer.nextToken();//ignore organization id
    	       solutionVersion=tokenizer.nextToken();
    	       if(solutionVersion==null||solutionVersion.trim().equals(""))
    	       {
    	           throw new Exception("there is no solutionVersion in the apiEndPointDetails");
    	       }
    	       else
    	       {
    	           return solutionVersion;
    	       }
    	    }
    	    else
    	    {
    	        throw new Exception("there is no solutionVersion in the apiEndPointDetails");
    	    }
	    }
	    else
	    {
	        throw new Exception("there is no solutionVersion in the apiEndPointDetails");
	    }
	}
	/**
	 * Returns the third field, orders in the same example, and needs at least three tokens.
	 */
	public String getAbstractionNameFromEndPointDetails() throws Exception
	{
	    if(this.apiEndPointDetails!=null)
	    {
    	    String abstractionName=null;
    	    StringTokenizer tokenizer=new StringTokenizer(apiEndPointDetails,"|");
    	    if(tokenizer.countTokens()>=3)
    	    {
    	       tokenizer.nextToken();//ignore organization id
    	       tokenizer.nextToken();//ignore solution version
    	       abstractionName=tokenizer.nextToken();
    	       if(abstractionName==null||abstractionName.trim().equals(""))
    	       {
    	           throw new Exception("there is no abstractionName in the apiEndPointDetails");
    	       }
    	       else
    	       {
    	           return abstractionName;
    	       }
    	    }
    	    else
    	    {
    	        throw new Exception("there is no abstractionName in the apiEndPointDetails");
    	    }
	    }
	    else
	    {
	        throw new Exception("there is no abstractionName in the apiEndPointDetails");
	    }
	}
	/**
	 * Returns the fourth field, 7 in the example, as text without parsing it into a number.
	 */
	public String getIdentifierFromEndPointDetails() throws Exception
	{
	    if(this.apiEndPointDetails!=null)
	    {
    	    String identifier=null;
    	    StringTokenizer tokenizer=new StringTokenizer(apiEndPointDetails,"|");
    	    if(tokenizer.countTokens()>=4)
    	    {
    	       tokenizer.nextToken();//ignore organization id
    	       tokenizer.nextToken();//ignore solution version
    	       tokenizer.nextToken();//ignore abstractionName 
    	       identifier=tokenizer.nextToken();
    	       if(identifier==null||identifier.trim().equals(""))
    	       {
    	           throw new Exception("there is no identifier in the apiEndPointDetails");
    	       }
    	       else
    	       {
    	           return identifier;
    	       }
    	    }
    	    else
    	    {
    	        throw new Exception("there is no identifier in the apiEndPointDetails");
    	    }
	    }
	    else
	    {
	        throw new Exception("there is no identifier in the apiEndPointDetails");
	    }
	}
	/**
	 * Returns the fifth field, list in the example. Any tokens after the fifth are ignored.
	 */
	public String getMethodNameFromEndPointDetails() throws Exception
	{
	    if(this.apiEndPointDetails!=null)
	    {
    	    String methodName=null;
    	    StringTokenizer tokenizer=new StringTokenizer(apiEndPointDetails,"|");
    	    if(tokenizer.countTokens()>=5)
    	    {
    	       tokenizer.nextToken();//ignore organization id
    	       tokenizer.nextToken();//ignore solution version
    	       tokenizer.nextToken();//ignore abstractionName
    	       tokenizer.nextToken();//ignore identifier
    	       methodName=tokenizer.nextToken();
    	       if(methodName==null||methodName.trim().equals(""))
    	       {
    	           throw new Exception("there is no methodName in the apiEndPointDetails");
    	       }
    	       else
    	       {
    	           return methodName;
    	       }
    	    }
    	    else
    	    {
    	        throw new Exception("there is no methodName in the apiEndPointDetails");
    	    }
	    }
	    else
	    {
	        throw new Exception("there is no methodName in the apiEndPointDetails");
	    }
	}
	
	/**
	 * Maps a trimmed, case-sensitive level name to its LogMe constant, so " warn " is accepted but
	 * "WARN" throws. A null name resets the level to off.
	 */
	public void setDebugLevel(String debugLevel) throws Exception
	{
	    if(debugLevel!=null)
	    {
	        if(debugLevel.trim().equals("all"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_ALL;
	        }
	        else if(debugLevel.trim().equals("debug"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_DEBUG;
	        }
	        else if(debugLevel.trim().equals("info"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_INFO;
	        }
	        else if(debugLevel.trim().equals("warn"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_WARN;
	        }
	        else if(debugLevel.trim().equals("error"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_ERROR;
	        }
	        else if(debugLevel.trim().equals("fatal"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_FATAL;
	        }
	        else if(debugLevel.trim().equals("off"))
	        {
	            this.debugLevel=LogMe.LOG_LEVEL_OFF;
	        }
	        else
	        {
	            throw new Exception("unrecognized debugLevel "+debugLevel);
	        }
	    }
	    else
	    {
	        this.debugLevel=LogMe.LOG_LEVEL_OFF;
	    }
	}
	
	/**
	 * Recreates the set if setPackedResources was given null, again as a LinkedHashSet that keeps
	 * insertion order.
	 */
	public void addToPackedResources(Resource resource)
	{
		if(getPackedResources()==null)
		{
			packedResources = new LinkedHashSet<Resource>();
		}
		getPackedResources().add(resource);
	}
	/**
	 * Copies the set into an array in iteration order. It returns null rather than an empty array
	 * when the set is null or empty.
	 */
	public com.garlevel.mcap.core.external.resources.abstracted.Resource[] retrievePackedResourcesArray() throws Exception
	{
		Resource[] resourceArray = null;
		Set<Resource> packedResources = getPackedResources();
		Object[] resourceArrayObjects = null;
		if(packedResources!=null && packedResources.size()>0)
		{
			resourceArrayObjects = packedResources.toArray();
			resourceArray = new Resource[resourceArrayObjects.length];
			for(int i=0;i<resourceArray.length;i++)
			{
				resourceArray[i] = (Resource) resourceArrayObjects[i];
			}
			return resourceArray;
		}
		else
		{
			return resourceArray;
		}
	}
	
	/**
	 * Uses the spherical law of cosines with an Earth radius of 6371 km. Each zone's radius is
	 * compared directly with that distance in kilometres. A request without a location is never
	 * reported as breaching, and one with a location always breaches a fence that has no zones.
	 */
	@Override
	public boolean isGeoFenceBreached(GeoFence geoFence) throws Exception 
	{
		if(geoFence==null)
		{
			throw new Exception("supplied geoFence cannot be null");
		}
		// Starts as breached, so only a zone that contains the point can clear it.
		Boolean isGeoFenceBreached=true;
		double R = 6371;//Earth radius = 6371 Km
		GeoLocation geolocation = this.getGeoLocation();
		if(geolocation!=null)
		{
			double origLatitude = Math.toRadians(geolocation.getLatitude());
			double origLongitude = Math.toRadians(geolocation.getLongitude());
			// getZones must not return null, since its iterator is taken directly.
			Set<GeoZoneRestriction> geozoneRestriction = geoFence.getZones();
			Iterator<GeoZoneRestriction> iterator = geozoneRestriction.iterator();
			while(iterator.hasNext())
			{
				GeoZoneRestriction restrictedZone = iterator.next();
				double latitude = Math.toRadians(restrictedZone.getLatitude());
				double longitude = Math.toRadians(restrictedZone.getLongitude());
				double radius = restrictedZone.getRadius();
				
				//rounding can put the cosine just above 1 for points at the centre
				double localDistance = Math.acos(Math.min(1.0, Math.sin(origLatitude)*Math.sin(latitude) + Math.cos(origLatitude)*Math.cos(latitude)*Math.cos(longitude-origLongitude)))*R;
							
				// A point at a zone's centre gives a cosine sum of 1 and acos(1)=0, so the
				// distance 0 lies within any non-negative radius.
				if(localDistance <= radius)
				{
					isGeoFenceBreached = false;
					// The first zone that contains the point decides the result, and later zones
					// are not checked.
					break;
				}
			} 
		}
		else
		{
			isGeoFenceBreached=false;
		}
		return isGeoFenceBreached;
	}
	
	/**
	 * For each Saveable resource other than a User, a stored match found by natural keys replaces
	 * the incoming object after the incoming JSON is copied onto it. Users, resources that are not
	 * Saveable, and unmatched ones pass through unchanged. The set is rebuilt after the loop in
	 * the same order, because editing it while iterating would throw
	 * ConcurrentModificationException.
	 */
	public void mergePackedResources() throws Exception
	{
		try
		{
			if(packedResources!=null)
			{	
				ArrayList<Resource> mergedResources=new ArrayList<Resource>();
				Resource resourceInDataStore=null;
				for(Resource resource : getPackedResources())
				{
					if(resource instanceof Saveable)
					{	
						// mergeRequest reconciles a packed User, together with its devices, before
						// it calls this method, so Users are not looked up again here.
						if(!(resource instanceof User))
						{	
							resourceInDataStore=(Resource)((Saveable)resource).searchByNaturalKeys();
							if(resourceInDataStore!=null)
							{
								// Copying the incoming JSON onto the stored instance keeps the
								// stored object while taking on the incoming field values.
								resourceInDataStore.fromJson(resource.toJson());
								LogMe.logMe(LogMe.LOG_LEVEL_DEBUG,"resource in datastore = > "+resourceInDataStore.toJson());
								mergedResources.add(resourceInDataStore);
							}
							else
							{
								mergedResources.add(resource);
								LogMe.logMe(LogMe.LOG_LEVEL_DEBUG,"resource not in datastore = > "+resource.toJson());
							}
						}
						else
						{
							mergedResources.add(resource);
						}
					}
					else
					{
						mergedResources.add(resource);
						LogMe.logMe(LogMe.LOG_LEVEL_DEBUG,"resource not Saveable = > "+resource.toJson());
					}
				}
				
				getPackedResources().clear();
				getPackedResources().addAll(mergedResources);
			}
		}
		catch(Exception ex)
		{
			// Every failure, Errors included, is logged and rethrown as an Exception that carries
			// the original as its cause.
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
		catch(Error ex)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
		catch(Throwable ex)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Replaces the incoming user, the user's devices and the request device with stored
	 * counterparts, throwing when a required stored match is missing. It finishes by merging the
	 * remaining packed resources.
	 */
	public void mergeRequest() throws Exception
	{
		try
		{
			User user=null;
			Device device=null;
			boolean userInPackedResource=false;
			if(this.getUser()!=null)
			{
				user=this.getUser();
			}
			else 
			{
				// Falls back to the first User among the packed resources. The flag records where
				// the user came from, so the merged user can go back to the same place.
				user=this.getUserFromRequest();
				if(user!=null)
				{
					userInPackedResource=true;
				}
			}
			if(user!=null)
			{
				//merge devices 
				User mergedUser = null;
				// Devices are copied out first because mergedUser can be the same object as user.
				// In that case the clear below would otherwise empty the set being merged.
				Set<Device> devicesToMerge = new HashSet<Device>();
				devicesToMerge.addAll(user.getDevices());
				
				mergedUser = user.searchByNaturalKeys();
				if(mergedUser!=null)
				{
					mergedUser.fromJson(user.toJson());
					// The password is set again after the JSON copy, so the stored user ends up
					// with the incoming password whatever the JSON carried.
					mergedUser.setPassword(user.getPassword());
				}
				
				// An unknown user is accepted only when it came from the packed resources. An
				// unknown user in the user field fails with "user not authenticated".
				if(mergedUser==null && userInPackedResource)
				{
					mergedUser=user;
				}
				
				if(mergedUser==null)
				{
					throw new Exception("user not authenticated");
				}
				
				// The stored user's device set is rebuilt from scratch. Every incoming device must
				// already exist by natural keys, otherwise the whole merge fails.
				mergedUser.getDevices().clear();
				if(user.getDevices()!=null)
				{
					for(Device deviceToMerge : devicesToMerge)
					{
						Device mergedDevice=deviceToMerge.searchByNaturalKeys();
						if(mergedDevice!=null)
						{
							mergedDevice.fromJson(deviceToMerge.toJson());
						}
						else
						{
							throw new Exception("device not authenticated");
						}
						
						mergedUser.addToDevices(mergedDevice);
					}
				}
				//end merging devices 
				//re insert the merged user into request
				if(userInPackedResource==false)
				{
					// The merged user goes back to where it was found, either the user field or
					// the packed set.
					this.setUser(mergedUser);
				}
				else if(userInPackedResource==true)
				{
					// Removal then insertion swaps the incoming user for the merged one. When both
					// are the same object, the set keeps the same members, and a LinkedHashSet
					// moves that user to the end.
					this.packedResources.remove(user);
					this.packedResources.add(mergedUser);
				}				
			}
			
			// The request's own device is replaced by the stored instance as it is. Unlike the
			// user's devices, no incoming JSON is copied onto it.
			if(this.getDevice()!=null)
			{
				device=this.getDevice();
				Device mergedDevice=device.searchByNaturalKeys();
				
				if(mergedDevice==null)
				{
					throw new Exception("device not authenticated");
				}
				else
				{
					this.setDevice(mergedDevice);
				}
			}

			// Runs after the user is reinserted, so a packed User is already the merged one when
			// mergePackedResources passes it through.
			this.mergePackedResources();
		}
		catch(Exception ex)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
		catch(Error ex)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
		catch(Throwable ex)
		{
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR,ex);
			throw new Exception(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The user field takes precedence. Otherwise the first User in iteration order is returned,
	 * and null when there is none or the set is null.
	 */
	public User getUserFromRequest() throws Exception
	{
		if(this.getUser()!=null)
		{
			return this.getUser();
		}
		else if(packedResources!=null)
		{
			for(Resource resource : this.getPackedResources())
			{
				if(resource instanceof User)
				{
					return (User)resource;
				}
			}
		}
		else
		{
			return null;
		}
		return null;//needed by java . 
	}
	
	/**
	 * Same lookup as getUserFromRequest, applied to a Device: the device field first, then the
	 * first packed Device.
	 */
	public Device getDeviceFromRequest() throws Exception
	{
		if(this.getDevice()!=null)
		{
			return this.getDevice();
		}
		else if(packedResources!=null)
		{
			for(Resource resource : this.getPackedResources())
			{
				if(resource instanceof Device)
				{
					return (Device)resource;
				}
			}
		}
		else
		{
			return null;
		}
		return null;//needed by java . 
	}
	
	public Boolean getUnderProcess()
	{
		return underProcess;
	}
	
	public void setUnderProcess(Boolean underProcess)
	{
		this.underProcess = underProcess;
	}
}
