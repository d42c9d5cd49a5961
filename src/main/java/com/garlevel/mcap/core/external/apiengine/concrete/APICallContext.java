package com.garlevel.mcap.core.external.apiengine.concrete;

import com.garlevel.mcap.core.external.apiengine.abstracted.APIScopes;
import com.garlevel.mcap.core.external.basic.entities.concrete.Device;
import com.garlevel.mcap.core.external.basic.entities.concrete.Group;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.entities.concrete.Role;
import com.garlevel.mcap.core.external.basic.entities.concrete.User;
import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * all api calls will be routed via this class.
 * each call made is keyed by solution version, abstraction name and identifier along with method and parameters
 */
public class APICallContext {
	//used to keep different kinds of context level variables
	private HashMap<String, HashMap<String, Object>> apiCallContext;
	//the configurables support
	private HashMap<String, Configurable> configurables;
	//scopes used by the abstractions to store and fetch data
	private APIScopes apiScopes;
	public APICallContext() throws Exception{
		this.apiCallContext = new HashMap<String, HashMap<String, Object>>();
	}
	
	public APICallContext(APIScopes apiScopes) throws Exception {
		if(apiScopes == null) throw new Exception("apiScopes cannot be null");
		this.apiCallContext = new HashMap<String, HashMap<String, Object>>();
		this.apiScopes = apiScopes;
	}

	private Class<?> findAbstractedFunctionalityInterface(Class<?>[] interfaces) throws Exception{
		Class<?> toReturn = null;
		Class<?> baseAbstractedFunctionalityInterface = Class.forName("com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality");
		if(interfaces == null) throw new Exception("classes is null");
		for(int i = 0;i<interfaces.length;i++){
			Class<?> abstraction = interfaces[i]; 
			if(abstraction.isInterface()){
				//now check if baseAbstractedFunctionality can be assigned to this abstraction or not
				if(baseAbstractedFunctionalityInterface.isAssignableFrom(abstraction)){
					toReturn = abstraction;
					break;
				}
			} 
		}
		return toReturn;
	}
	
	/**
	 * adds an instance of am abstracted functionality
	 * @param solutionVersion :: which solution is this functionality making a part of
	 * @param abstractionName :: what is the abstraction name of this functionality
	 * @param identifier :: the name of this functionality
	 * @param concreteImplementation ::the concrete implementation
	 */
	void addAbstractedFunctionality(String solutionVersion,String abstractionName,String identifier, AbstractedFunctionality concreteImplementation) throws Exception{
		try {
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "inside method addAbstractedFunctionality");
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "solutionVersion (" + solutionVersion + ")"
					+ " abstractionName(" + abstractionName + ") identifier("
					+ identifier + ")" + " concreteImplementation ("
					+ concreteImplementation + ")");
			HashMap<String, Object> abstractedFunctionalities = apiCallContext
			.get("abstractedFunctionalities");
			if (abstractedFunctionalities == null) {
				abstractedFunctionalities = new HashMap<String, Object>();
				apiCallContext.put("abstractedFunctionalities",
						abstractedFunctionalities);
			}
			if (abstractionName == null)
				throw new Exception("abstractionName cannot be null");
			if (identifier == null)
				identifier = "default";
			if (concreteImplementation == null)
				throw new Exception("concreteImplementation cannot be null");
			if (solutionVersion == null)
				throw new Exception("Solution version cannot be null");

			String concreteRegistryString = solutionVersion + "/"
					+ abstractionName + "/" + identifier;
			// get the interfaces it implements.. there should be just one
			// that should extend abstractedFunctionality interface
			Class[] interfaces = concreteImplementation.getClass()
					.getInterfaces();
			if (interfaces == null || interfaces.length == 0)
				throw new Exception(
						"Concrete implementation is not implementing any abstractions");
			// find which interface extends the BaseAbstractedFunctionality
			Class<?> abstractedFunctionality = findAbstractedFunctionalityInterface(interfaces);
			if (abstractedFunctionality == null)
				throw new Exception("abstractedFunctionality not found");
			Method[] abstractedFunctionalMethods = abstractedFunctionality
					.getMethods();
			if (abstractedFunctionalMethods == null)
				throw new Exception(
						"no methods found in abstracted functionality :: "
								+ abstractedFunctionality.getClass().getName());
			// ok there are some methods.. register them in this call context

			for (Method abstractedFunctionalMethod : abstractedFunctionalMethods) {
				String abstractedFunctionalMethodName = abstractedFunctionalMethod
						.getName();
				abstractedFunctionalities.put(concreteRegistryString + "/"
						+ abstractedFunctionalMethodName,
						abstractedFunctionalMethod);
			}
			// try to add the abstraction itself.. so that its easy to get it
			// when we have to call from here only
			abstractedFunctionalities.put(concreteRegistryString,
					concreteImplementation);
		} catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "AddAbstractedFunctionality in Exception>>" + e);
			e.printStackTrace();
			throw e;
		}
		finally{
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "leaving method addAbstractedFunctionality");
		}
	}

	private Method getMethod(String solutionVersion,String abstractionName,String identifier,String methodName) throws Exception{
		Method toReturn = null;
		HashMap<String, Object> abstractedFunctionalities = apiCallContext.get("abstractedFunctionalities");
		if(abstractedFunctionalities == null) throw new Exception("abstractedFunctionalities is null.. something wrong with the setup");
		if(abstractionName == null) throw new Exception("abstractionName cannot be null");
		if(identifier == null) identifier = "default";
		if(solutionVersion == null) throw new Exception("Solution version cannot be null");
		if(methodName == null) throw new Exception("methodName cannot be null");
		
		String registryString = solutionVersion + "/" + abstractionName + "/" + identifier
			 + "/" + methodName;
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "registryString => "+ registryString);
		toReturn = (Method)abstractedFunctionalities.get(registryString);
		
		return toReturn;
	}
	
	private AbstractedFunctionality getConcrete(String solutionVersion,String abstractionName,String identifier) throws Exception{
		AbstractedFunctionality toReturn = null;
		HashMap<String, Object> abstractedFunctionalities = apiCallContext.get("abstractedFunctionalities");
		if(abstractedFunctionalities == null) throw new Exception("abstractedFunctionalities is null.. something wrong with the setup");
		if(abstractionName == null) throw new Exception("abstractionName cannot be null");
		if(identifier == null) identifier = "default";
		if(solutionVersion == null) throw new Exception("Solution version cannot be null");
		
		String registryString = solutionVersion + "/" + abstractionName + "/" + identifier;
		toReturn = (AbstractedFunctionality)abstractedFunctionalities.get(registryString);
		
		return toReturn;
	}
	
	/**
	 * get the list of all supported abstracted functionalities
	 * @return String array of registry strings, each followed by the class name of the registered object
	 * @throws Exception :: anything happens we will throw 
	 */
	public String[] getAbstractedFunctionalities() throws Exception{
		String[] toReturn = null;
		
		HashMap<String, Object> abstractedFunctionalities = apiCallContext.get("abstractedFunctionalities");
		if(abstractedFunctionalities == null) return new String[0];
		Set<String> keys = abstractedFunctionalities.keySet();
		toReturn = new String[keys.size()];
		int i = 0;
		for(Object key:keys){
			String registryString = (String)key;
			Object af = abstractedFunctionalities.get(registryString);
			toReturn[i] = registryString + "/" + af.getClass().getName();
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "GetAbstractedFunctionalities toReturn["+i+"]>>>"+toReturn[i]);
			i++;
		}
		
		return toReturn;
		
	}
	
	/**
	 * issue a call to service on server
	 */
	public Resource[] callApi(String solutionVersion,String abstractionName,String identifier,String methodName,Resource[] inputParameters)throws Exception{
		Resource[] toReturn = null;
		try {
			APIThreadBarrier.enterBarrier();
			if(abstractionName == null) throw new Exception("abstractionName cannot be null");
			if(identifier == null) identifier = "default";
			if(solutionVersion == null) throw new Exception("Solution version cannot be null");
			if(methodName == null) throw new Exception("methodName cannot be null");
			//now got to fetch the abstracted functionality
			Long timeStamp = System.nanoTime();
			Method method = null;
			try{
				method = getMethod(solutionVersion,abstractionName,identifier,methodName);
			}
			finally{
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "getMethod=>" + ((System.nanoTime() - timeStamp) / 1000000L));
			}
			if(method == null) throw new Exception("method is null");
			AbstractedFunctionality concrete = getConcrete(solutionVersion,abstractionName,identifier);
			if(concrete == null) throw new Exception("concrete is null");
			
			// now check if a configurable exists for this abstracted functionality
			// if so, the matching configuration content is extracted and
			// handed over to the implementation
			Configuration configuredConfiguration = null;
			HashMap<String, Configurable> configurablesMap = getConfigurables();
				Configurable configurable = configurablesMap
							.get(solutionVersion
								+ "/" + abstractionName);
				if (configurable != null) {
					configuredConfiguration = new Configuration();
					Configuration configuration = configurable.getConfiguration();
					String xPath = "./*/*/*[@name='" + identifier+ "']/Config";
					NodeList configurationNodes = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText());
						Node configurationNode = null;
						if (configurationNodes.getLength() > 0) {
							configurationNode = configurationNodes.item(0);
						}
						String congfigXmlContent = "";
						if (configurationNode != null) {
							congfigXmlContent = GenericUtils.nodeToString(configurationNode);
						}

					configuredConfiguration.setConfigurationXmlText(congfigXmlContent.trim());

					// pass the configuration to the underlying implementation
					concrete.setConfiguration(configuredConfiguration);
				}
			
			concrete.setAPICallContext(this);
			APIScopes apiScopes = this.getApiScopes();
			Organization organization = (Organization)ThreadUtils.getThreadVariable("organization");
			User user = (User)ThreadUtils.getThreadVariable("user");
			Group group = (Group)ThreadUtils.getThreadVariable("group");
			Role role = (Role)ThreadUtils.getThreadVariable("role");
			Device device = (Device)ThreadUtils.getThreadVariable("device");
			String permissionsKey = abstractionName + "|" + identifier + "|" + methodName;
			
			// permission check: a Call of the organization's CallRestrictions named by permissionsKey
			// decides through its "execute" permission; a call with no such Call is allowed
			boolean proceed = true;
			Configuration organizationConfiguration = organization == null ? null : organization.getConfiguration();
			if(organizationConfiguration != null) {
				NodeList callNodes = organizationConfiguration.searchObjectGraph("./*/*/APIConfiguration/CallRestrictions/Call[@name=\"" + permissionsKey + "\"]", organizationConfiguration.getConfigurationXmlText());
				if(callNodes.getLength() > 0) {
					proceed = GenericUtils.verifyApiCallPermission(organizationConfiguration, callNodes.item(0), user, group, role, device, "execute");
				}
			}
			if(proceed == false) throw new Exception("not allowed permissions to make call");
			
			//ok permission done its time to make a call to the method it self
			Method concreteMethod = concrete.getClass().getMethod(method.getName(), method.getParameterTypes());
			Object[] parameters = rearrangeResourcesAsNeeded(concreteMethod, inputParameters);
			Object returnedObject = null;
			try{
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "abstractionEntryTime=>" + (System.nanoTime() / 1000000L));
				returnedObject = concreteMethod.invoke(concrete, parameters);
			}
			finally{
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "abstractionExitTime=>" + (System.nanoTime() / 1000000L));
			}
			
			if(returnedObject != null){
				//now we expect the return object to be either instance of collection or instance of resource[]
				//depending on the object here we will adapt and return the same
				if(returnedObject.getClass().isArray()){
					//its safe to cast this to resource[] directly
					return (Resource[])returnedObject;
				} else if(returnedObject instanceof Collection<?>){
					//this is collection so cast it to this and send the array
					Collection<?> resourcesCollection = (Collection<?>)returnedObject;
					return resourcesCollection.toArray(new Resource[resourcesCollection.size()]);
				} else {
					//maybe its a singular return
					//so cast the same to resource
					Resource resource = (Resource)returnedObject;
					Resource[] resources = new Resource[1];
					resources[0] = resource;
					return resources;
				}
			} 
			
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw e;
		} catch (Error e){
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			return null;
		} finally{
			APIThreadBarrier.leaveBarrier();
		}
	}
	
	private Resource[] rearrangeResourcesAsNeeded(Method method,Resource[] inputResources)throws Exception{
		ArrayList<Resource> inputList = new ArrayList<Resource>();
		Resource[] output = null;
		try {
			Class[] parameters = method.getParameterTypes();
			if (parameters == null)
				return output;
			if (inputResources == null)
				return output;
			output = new Resource[parameters.length];
			for (Resource resource : inputResources) {
				inputList.add(resource);
			}

			HashMap<String, LinkedHashSet<Resource>> parameterMap = new HashMap<String, LinkedHashSet<Resource>>();

			for (Class<?> parameter : parameters) {
				LinkedHashSet<Resource> parametersOfSameType = parameterMap
						.get(parameter.getName());
				if (parametersOfSameType == null) {
					parametersOfSameType = new LinkedHashSet<Resource>();
					parameterMap.put(parameter.getName(),
							parametersOfSameType);
				}
				for (Resource resource : inputList) {
					if (parameter.isAssignableFrom(resource.getClass())) {
						parametersOfSameType.add(resource);
						inputList.remove(resource);
						break;
					}
				}
			}

			// each parameter takes the next resource gathered for its type
			int i = 0;
			for (Class<?> parameter : parameters) {
				LinkedHashSet<Resource> parametersOfSameType = parameterMap
						.get(parameter.getName());
				if (parametersOfSameType != null && !parametersOfSameType.isEmpty()) {
					Resource resource = parametersOfSameType.iterator().next();
					parametersOfSameType.remove(resource);
					output[i] = resource;
				}
				i++;
			}
		} catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			throw e;
		}
		return output;
	}

	/**
	 * sets all the different scopes like request, session, application which all will be used by the abstractions to store or fetch data as the need may be to
	 * the calls that happen
	 * @param scopes :: instance of APIScopes implementation that is used for storage and fetching. this should be implemented at a server level
	 * @throws Exception
	 */
	public void setApiScopes(APIScopes scopes) throws Exception{
		if(scopes == null) throw new Exception("null scopes");
		this.apiScopes = scopes;
	}
	
	public APIScopes getApiScopes() {
		return apiScopes;
	}
	

	private HashMap<String, Configurable> getConfigurables() {
		return configurables;
	}

	public void setConfigurables(HashMap<String, Configurable> configurables) {
		this.configurables = configurables;
	}

    /**
     * return an instance of logme that is saved per request
     * any changes done will be logged till the request gets processed
     * @return an instance of logme created per request level
     * @throws Exception 
     */
    public LogMe getLogMe() throws Exception{
    	if(this.getApiScopes() == null) throw new Exception("logMe instance needs to be fetched from request level but apiScopes is null");
    	LogMe logMe = (LogMe)getApiScopes().getAttributeForSingleRequest("logger");
    	if(logMe == null){
    		logMe = new LogMe();
    		getApiScopes().setAttributeForSingleRequest("logger", logMe);
    	}
    	return logMe;
    }
    
    public void setLogMe(LogMe logMe) throws Exception{
    	if(logMe == null) throw new Exception("logMe cannot be null");
    	if(this.getApiScopes() == null) throw new Exception("logMe instance needs to be stored at request level but apiScopes is null");
    	getApiScopes().setAttributeForSingleRequest("logger", logMe);
    }
}
