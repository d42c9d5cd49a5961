/*
 * Base type for objects that are stored or exchanged. It holds a database id and version, a fixed
 * product release string, a few transport fields, and three sets of attribute names (mandatory,
 * included and excluded) used to select attributes. The constructor seeds the excluded set with id
 * and version, and subclasses add more names the same way. JSON conversion passes the instance
 * itself to JSONUtils. The search methods run XPath over XML text or over a DOM element, or JXPath
 * over this object's own bean graph.
 */
package com.garlevel.mcap.core.external.resources.abstracted;

import com.garlevel.mcap.core.external.basic.interfaces.JSONable;
import com.garlevel.mcap.core.external.basic.interfaces.Searchable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.utils.JSONUtils;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * <PRE>
 * Abstraction of any type of resource being managed or exchanged
 * 
 * A resource carries its database identity, version information and the 
 * attribute selection metadata (mandatory, included and excluded attributes), 
 * and can be converted to and from JSON and searched with XPath expressions.
 * 
 * </PRE>
 * 
 */
public abstract class Resource implements JSONable,Searchable{
	// Internal Objects representation section
	public final static String RESOURCE_CRITERIA = "RESOURCE_CRITERIA";
	// id of database
	private Long id;
	private Long version;
	/**
	 * Fixed value with only a getter, so no caller can change it on any instance.
	 */
	final private String productRelease=MobileCaptureConstants.SOLUTION_VERSION;
	private String solutionVersion;
	private String jsonImageForResource;
	private byte[] interimStreamableForm;

	/**
	 * Every subclass constructor runs this first, so id and version always start out excluded. The
	 * set field initializers have already run at this point. A failure is only logged and printed,
	 * and construction still completes.
	 */
	public Resource() {
		//Exclude auto-generated attributes
		try{
			addToExcludedAttributes("id");
			addToExcludedAttributes("version");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "couldn't set id and version as excluded attributes");
			e.printStackTrace();
		}
	}

	public Long getId() {
		return this.id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public Long getVersion() {
		return this.version;
	}

	public void setVersion(final Long version) {
		this.version = version;
	}

	public String getProductRelease() {
		return this.productRelease;
	}

	public String getSolutionVersion() {
		return this.solutionVersion;
	}

	public void setSolutionVersion(final String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	public String getJsonImageForResource() {
		return this.jsonImageForResource;
	}

	public void setJsonImageForResource(final String jsonImageForResource) {
		this.jsonImageForResource = jsonImageForResource;
	}

	public byte[] getInterimStreamableForm() {
		return this.interimStreamableForm;
	}

	public void setInterimStreamableForm(final byte[] interimStreamableForm) {
		this.interimStreamableForm = interimStreamableForm;
	}

	private String	resourceState;

	public String getResourceState() {
		return this.resourceState;
	}

	/**
	 * Only null or RESOURCE_CRITERIA is accepted. Any other value, for example "ACTIVE", throws
	 * and leaves the current state unchanged, and null clears it.
	 */
	public void setResourceState(final String resourceState) throws Exception {
		if(resourceState!=null && !resourceState.equals(Resource.RESOURCE_CRITERIA)){
			throw new Exception("not valid - ResourceState");
		}
		this.resourceState = resourceState;
	}

	// Transfer section
	@Override
	public void fromJson(final String serializedJsonImage) throws Exception {
		JSONUtils.fromJSON(serializedJsonImage, this);
	}
	
	@Override
	public String toJson() throws Exception {
		return JSONUtils.toJSON(this);
	}


	// ObjectGraph Navigation section
	@Override
	public NodeList searchObjectGraph(final String xpathExpression, final String configurationXmlContentInFormOfString) throws Exception{
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		Document doc1;
		StringBuffer xmlString = null;
		Document doc2;
		// A new factory is made on each call, and external entities, external DTDs and XInclude
		// are turned off before the builder exists, so every parse below runs with these settings.
		dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs from the given content
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		dBuilder = dbFactory.newDocumentBuilder();
		doc1 = null;
		xmlString = null;
		doc2 = null;
		// First the content is tried as one complete document. Its root element and all
		// descendants are imported into an empty <xmlcontent> document, giving
		// <xmlcontent><root>…</root></xmlcontent>. importNode is required because the DOM does not
		// allow a node owned by doc1 to be appended to doc2.
		try{
			StringBuffer bufferInputString=new StringBuffer("");
			bufferInputString.append(configurationXmlContentInFormOfString.trim());
			final int startPos=bufferInputString.toString().indexOf("<?xml");
			doc1 = dBuilder.parse(new ByteArrayInputStream(bufferInputString.toString().getBytes()));
			xmlString = new StringBuffer("");
			xmlString.append("<xmlcontent>");
			xmlString.append("</xmlcontent>");
			doc2 = dBuilder.parse(new ByteArrayInputStream(xmlString.toString().getBytes()));
			Node node=doc2.importNode(doc1.getDocumentElement(), true);
			doc2.getDocumentElement().appendChild(node);
		}catch(final SAXException e){
			// content is not a single well-formed document, wrap it as it is
			xmlString = new StringBuffer("");
			// A fragment such as <a/><b/> fails the single-document parse; wrapped, it becomes
			// <xmlcontent><a/><b/></xmlcontent>. Both paths therefore share the same root, so
			// /xmlcontent/a works for either form of input. If the wrapped text still fails to
			// parse, that exception propagates.
			xmlString.append("<xmlcontent>");
			xmlString.append(configurationXmlContentInFormOfString.trim());
			xmlString.append("</xmlcontent>");
			doc2 = dBuilder.parse(new ByteArrayInputStream(xmlString.toString().getBytes()));
		}catch(final Exception e){
			throw e;
		}
		// Absolute paths must start at /xmlcontent. The result is always requested as a node set,
		// so an expression that yields a string or number makes evaluate throw.
		final XPath xPath = XPathFactory.newInstance().newXPath();
		final NodeList nodeList = (NodeList) xPath.compile(xpathExpression).evaluate(doc2, XPathConstants.NODESET);
		return nodeList;
	}

	/**
	 * No wrapping happens here, and relative expressions resolve from the given element, so a node
	 * found by the other overload can be searched further this way.
	 */
	public NodeList searchObjectGraph(final String xpathExpression, final Element rootElement) throws Exception{
		final XPath xPath = XPathFactory.newInstance().newXPath();
		final NodeList nodeList = (NodeList) xPath.compile(xpathExpression).evaluate(rootElement, XPathConstants.NODESET);
		return nodeList;
	}

	@Override
	public List<?> searchObjectGraph(final String jxpathExpression) throws Exception{
		// This overload walks this object's Java properties through JXPath rather than XML, and
		// the list holds the selected values.
		final JXPathContext jxPathContext=JXPathContext.newContext(this);
		final List<?> resultList=jxPathContext.selectNodes(jxpathExpression);
		return resultList;
	}



	// ObjectMeta MetaData Section
	// for selection of Attributes
	private Set<String>	mandatoryAttributes	= new HashSet<String>();
	private Set<String>	includedAttributes	= new HashSet<String>();
	private Set<String>	excludedAttributes	= new HashSet<String>();

	/**
	 * The getters return the live sets and the setters store the caller's set itself, so changes
	 * through either side are shared, including clearing by the reset methods. A setter may
	 * install null; the reset and addTo methods check for that case.
	 */
	@Override
	public Set<String> getMandatoryAttributes() throws Exception {
		return this.mandatoryAttributes;
	}

	@Override
	public void setMandatoryAttributes(final Set<String> mandatoryAttributes) throws Exception {
		this.mandatoryAttributes = mandatoryAttributes;
	}

	@Override
	public void resetMandatoryAttributes() throws Exception {
		if(getMandatoryAttributes()!=null){
			getMandatoryAttributes().clear();
		}
	}

	@Override
	public Set<String> getIncludedAttributes() throws Exception {
		return this.includedAttributes;
	}

	@Override
	public void setIncludedAttributes(final Set<String> includedAttributes) throws Exception {
		this.includedAttributes = includedAttributes;
	}

	@Override
	public void resetIncludedAttributes() throws Exception {
		if(getIncludedAttributes()!=null){
			getIncludedAttributes().clear();
		}
	}

	@Override
	public Set<String> getExcludedAttributes() throws Exception {
		return this.excludedAttributes;
	}

	@Override
	public void setExcludedAttributes(final Set<String> excludedAttributes) throws Exception {
		this.excludedAttributes = excludedAttributes;
	}

	@Override
	public void resetExcludedAttributes() throws Exception {
		// Clearing also drops the id and version exclusions made by the constructor.
		if(getExcludedAttributes()!=null){
			getExcludedAttributes().clear();
		}
	}

	public void addToMandatoryAttributes(final String mandatoryAttribute) throws Exception {
		if(getMandatoryAttributes()==null){
			this.mandatoryAttributes = new HashSet<>();
		}
		getMandatoryAttributes().add(mandatoryAttribute);
	}

	public void addToIncludedAttributes(final String includedAttribute) throws Exception {
		if(getIncludedAttributes()==null){
			this.includedAttributes = new HashSet<>();
		}
		getIncludedAttributes().add(includedAttribute);
	}

	public void addToExcludedAttributes(final String excludedAttribute) throws Exception {
		if(getExcludedAttributes()==null){
			this.excludedAttributes = new HashSet<>();
		}
		getExcludedAttributes().add(excludedAttribute);
	}
}
