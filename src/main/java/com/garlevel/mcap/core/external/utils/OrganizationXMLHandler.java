/*
 * Builds a Configuration tree from an organization XML document as a SAX parser walks it.
 * startElement creates a new ConfigurationNode for each recognised tag and copies the tag's
 * attributes into it. characters gathers the element text into tagValue. endElement stores that
 * text in leaf nodes and attaches each finished node to the parent held in another field. Each tag
 * kind has one field holding its latest node, and stackValue records which container a Key belongs
 * to. Tags match case-insensitively on the qualified name, and getConfiguration yields the result
 * once the Organization end tag has been seen.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationAttribute;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrganizationXMLHandler extends DefaultHandler
{
	/**
	 * Created when the Organization start tag is seen, but it receives its root node only at the
	 * Organization end tag; it stays null if the document has no Organization element.
	 */
	private Configuration organizationConfiguration;
	/**
	 * Root of the tree: Name, AppDetails, OrgId, GeoFence, LogLevel, DataEncryptionKey,
	 * EncryptionManagement, RetentionPolicy, DeviceSyncConfig and APIConfiguration nodes are
	 * attached to it at their end tags, so any of those closing before an Organization start tag
	 * dereferences null and throws NullPointerException.
	 */
	private ConfigurationNode organizationconfigurationNode;
	/**
	 * Each node field holds only the most recent element of its name; a later element of the same
	 * name replaces the field, which is harmless because the earlier node was already attached to
	 * its parent at its own end tag.
	 */
	private ConfigurationNode nameConfigurationNode;
	private ConfigurationNode appDetailsConfigurationNode;
	private ConfigurationNode appDataConfigurationNode;
	private ConfigurationNode logLevelConfigurationNode;
	private ConfigurationNode geoFenceConfigurationNode;
	private ConfigurationNode centerConfigurationNode;
	private ConfigurationNode radiusConfigurationNode;
	private ConfigurationNode encryptionManagementConfigurationNode;
	private ConfigurationNode encryptionAlgorithmConfigurationNode;
	private ConfigurationNode encryptionKeyConfigurationNode;
	private ConfigurationNode dataEncryptionKeyConfigurationNode;
	private ConfigurationNode retentionPolicyConfigurationNode;
	private ConfigurationNode serverSideRetentionPeriodConfigurationNode;
	private ConfigurationNode clientSideRetentionPeriodConfigurationNode;
	private ConfigurationNode retentionPolicyJobFrequencyConfigurationNode;
	private ConfigurationNode deviceSyncConfigurationNode;
	private ConfigurationNode keyConfigurationNode;
	private ConfigurationNode apiConfigurationNode;
	private ConfigurationNode paginationConfigurationNode;
	private ConfigurationNode callRestrictionsConfigurationNode;
	private ConfigurationNode callConfigurationNode;
	private ConfigurationNode permissionsConfigurationNode;
	private ConfigurationNode permissionConfigurationNode;
	private ConfigurationNode unionConfigurationNode;
	private ConfigurationNode allowedUsersConfigurationNode;
	private ConfigurationNode allowedGroupsConfigurationNode;
	private ConfigurationNode allowedRolesConfigurationNode;
	private ConfigurationNode allowedDevicesConfigurationNode;
	private ConfigurationNode userReferenceConfigurationNode;
	private ConfigurationNode groupReferenceConfigurationNode;
	private ConfigurationNode roleReferenceConfigurationNode;
	private ConfigurationNode deviceReferenceConfigurationNode;
	private ConfigurationNode intersectionConfigurationNode;
	private ConfigurationNode orgIdConfigurationNode;

	/**
	 * Scratch holder reused for every attribute copy; once added to a node the object belongs to
	 * that node, and the field is simply overwritten on the next attribute.
	 */
	private ConfigurationAttribute configurationAttribute;

	/**
	 * Name of the most recently opened DeviceSyncConfig, Pagination, Union or Intersection
	 * element; it is never cleared at end tags, and endElement attaches a Key only when it equals
	 * DeviceSyncConfig or Pagination, while a null value there throws NullPointerException.
	 */
	private String stackValue;

	/**
	 * Text of the element being read; reset on every start tag, so for a leaf such as <Name> Acme
	 * </Name> it ends as " Acme " with the spaces kept, because nothing trims it.
	 */
	private String tagValue;

	/**
	 * Each if below is independent, and equalsIgnoreCase compares whole names, so "Key" does not
	 * match "DataEncryptionKey" and at most one branch runs per tag.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		// text of the element is collected across characters() calls
		tagValue = "";

		if(qName.equalsIgnoreCase("Organization"))
		{
			organizationConfiguration = new Configuration();
			organizationconfigurationNode = new ConfigurationNode();
			organizationconfigurationNode.setConfigNodeName(qName);
			// Copies every attribute in document order using its qualified name, so a prefixed
			// name keeps its prefix; an element with no attributes skips the loop and its node
			// gets none.
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				organizationconfigurationNode.addToAttributes(configurationAttribute);
			}
		}

//		<Name>
		if(qName.equalsIgnoreCase("Name"))
		{
			// Only the node name is set here; the text is filled in at the end tag from tagValue.
			nameConfigurationNode = new ConfigurationNode();
			nameConfigurationNode.setConfigNodeName(qName);
		}

//		<AppDetails>
		if(qName.equalsIgnoreCase("AppDetails"))
		{
			// Acts as a pure container: it gets no text, only the AppData children attached as
			// they close.
			appDetailsConfigurationNode = new ConfigurationNode();
			appDetailsConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("AppData"))
		{
			appDataConfigurationNode = new ConfigurationNode();
			appDataConfigurationNode.setConfigNodeName(qName);
			// Same attribute copy as for Organization, so both the attributes and, later, the text
			// of AppData end up on the node.
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				appDataConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("LogLevel"))
		{
			logLevelConfigurationNode = new ConfigurationNode();
			logLevelConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("OrgId"))
		{
			orgIdConfigurationNode = new ConfigurationNode();
			orgIdConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("GeoFence"))
		{
			geoFenceConfigurationNode = new ConfigurationNode();
			geoFenceConfigurationNode.setConfigNodeName(qName);
		}
		// Center and Radius keep only their attributes; their end tags attach them to the current
		// GeoFence without storing any text.
		if(qName.equalsIgnoreCase("Center"))
		{
			centerConfigurationNode = new ConfigurationNode();
			centerConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				centerConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("Radius"))
		{
			radiusConfigurationNode = new ConfigurationNode();
			radiusConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				radiusConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		// DataEncryptionKey is a direct child of the root node in this tree, while EncryptionKey
		// below is placed under EncryptionManagement.
		if(qName.equalsIgnoreCase("DataEncryptionKey"))
		{
			dataEncryptionKeyConfigurationNode = new ConfigurationNode();
			dataEncryptionKeyConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("EncryptionManagement"))
		{
			encryptionManagementConfigurationNode = new ConfigurationNode();
			encryptionManagementConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("EncryptionAlgorithm"))
		{
			encryptionAlgorithmConfigurationNode = new ConfigurationNode();
			encryptionAlgorithmConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("EncryptionKey"))
		{
			encryptionKeyConfigurationNode = new ConfigurationNode();
			encryptionKeyConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("RetentionPolicy"))
		{
			retentionPolicyConfigurationNode  = new ConfigurationNode();
			retentionPolicyConfigurationNode.setConfigNodeName(qName);
		}
		// The three retention period nodes carry attributes only, and each is hung on the latest
		// RetentionPolicy node when it closes.
		if(qName.equalsIgnoreCase("ServerSideRetentionPeriod"))
		{
			serverSideRetentionPeriodConfigurationNode  = new ConfigurationNode();
			serverSideRetentionPeriodConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				serverSideRetentionPeriodConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("ClientSideRetentionPeriod"))
		{
			clientSideRetentionPeriodConfigurationNode  = new ConfigurationNode();
			clientSideRetentionPeriodConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				clientSideRetentionPeriodConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("RetentionPolicyJobFrequency"))
		{
			retentionPolicyJobFrequencyConfigurationNode  = new ConfigurationNode();
			retentionPolicyJobFrequencyConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				retentionPolicyJobFrequencyConfigurationNode.addToAttributes(configurationAttribute);
			}
		}

		if(qName.equalsIgnoreCase("DeviceSyncConfig"))
		{
			deviceSyncConfigurationNode = new ConfigurationNode();
			deviceSyncConfigurationNode.setConfigNodeName(qName);
			// Records that a Key seen from now on belongs to this DeviceSyncConfig, until another
			// marked container opens.
			stackValue = qName;
		}

		// The parent of a Key is not chosen here; endElement picks it from stackValue when the Key
		// closes.
		if(qName.equalsIgnoreCase("Key"))
		{		
			keyConfigurationNode = new ConfigurationNode();
			keyConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				keyConfigurationNode.addToAttributes(configurationAttribute);
			}
		}

//		<APIConfiguration>
		if(qName.equalsIgnoreCase("APIConfiguration"))
		{
			apiConfigurationNode = new ConfigurationNode();
			apiConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("Pagination"))
		{
			paginationConfigurationNode = new ConfigurationNode();
			paginationConfigurationNode.setConfigNodeName(qName);
			// Overrides stackValue, so Keys after this point go under Pagination even once a
			// DeviceSyncConfig has been seen earlier.
			stackValue = qName;
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				paginationConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("CallRestrictions"))
		{
			callRestrictionsConfigurationNode = new ConfigurationNode();
			callRestrictionsConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("Call"))
		{
			callConfigurationNode = new ConfigurationNode();
			callConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				callConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("Permissions"))
		{
			permissionsConfigurationNode = new ConfigurationNode();
			permissionsConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("Permission"))
		{
			permissionConfigurationNode = new ConfigurationNode();
			permissionConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				permissionConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("Union"))
		{
			unionConfigurationNode = new ConfigurationNode();
			unionConfigurationNode.setConfigNodeName(qName);
			// Union also sets stackValue, which stops any later Key from being attached until a
			// DeviceSyncConfig or Pagination opens again.
			stackValue = qName;
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				unionConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("Intersection"))
		{
			intersectionConfigurationNode = new ConfigurationNode();
			intersectionConfigurationNode.setConfigNodeName(qName);
			stackValue = qName;
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				intersectionConfigurationNode.addToAttributes(configurationAttribute);
			}					
		}
		// The four Allowed* containers take no attributes; their reference children supply the
		// data.
		if(qName.equalsIgnoreCase("AllowedUsers"))
		{
			allowedUsersConfigurationNode = new ConfigurationNode();
			allowedUsersConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("AllowedGroups"))
		{
			allowedGroupsConfigurationNode = new ConfigurationNode();
			allowedGroupsConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("AllowedRoles"))
		{
			allowedRolesConfigurationNode = new ConfigurationNode();
			allowedRolesConfigurationNode.setConfigNodeName(qName);
		}
		if(qName.equalsIgnoreCase("AllowedDevices"))
		{
			allowedDevicesConfigurationNode = new ConfigurationNode();
			allowedDevicesConfigurationNode.setConfigNodeName(qName);
		}
		// Reference nodes carry only attributes; endElement does not give them any text.
		if(qName.equalsIgnoreCase("UserReference"))
		{
			userReferenceConfigurationNode = new ConfigurationNode();
			userReferenceConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				userReferenceConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("GroupReference"))
		{
			groupReferenceConfigurationNode = new ConfigurationNode();
			groupReferenceConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				groupReferenceConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("RoleReference"))
		{
			roleReferenceConfigurationNode = new ConfigurationNode();
			roleReferenceConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				roleReferenceConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
		if(qName.equalsIgnoreCase("DeviceReference"))
		{
			deviceReferenceConfigurationNode = new ConfigurationNode();
			deviceReferenceConfigurationNode.setConfigNodeName(qName);
			for(int i = 0; i < attributes.getLength(); i++)
			{
				configurationAttribute = new ConfigurationAttribute();
				configurationAttribute.setAttributeName(attributes.getQName(i));
				configurationAttribute.setAttributeValue(attributes.getValue(i));
				deviceReferenceConfigurationNode.addToAttributes(configurationAttribute);
			}
		}
	}

	/**
	 * Only delegates; no field is reset, so reusing one handler for another document keeps earlier
	 * nodes until matching start tags replace them.
	 */
	@Override
	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}

	/**
	 * Only delegates; the result is read afterwards through getConfiguration.
	 */
	@Override
	public void endDocument() throws SAXException 
	{
		super.endDocument();
	}

	/**
	 * A node is attached to its parent at its own end tag, so children appear in a parent in the
	 * order they close; for example Name then AppDetails under Organization gives the root the
	 * children Name, AppDetails.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		//		<Name>
		if(qName.equalsIgnoreCase("Name"))
		{
			// Only Name, AppData, OrgId, LogLevel, DataEncryptionKey, EncryptionAlgorithm,
			// EncryptionKey and Key receive tagValue as their text; the other nodes keep only
			// attributes and children.
			nameConfigurationNode.setTextWithinNode(tagValue);
			organizationconfigurationNode.addToChildConfigurationItems(nameConfigurationNode);
		}
		//		<AppDetails>
		if(qName.equalsIgnoreCase("AppDetails"))
		{
			// By the time AppDetails closes, each of its AppData children has already been added
			// to it at their own end tags.
			organizationconfigurationNode.addToChildConfigurationItems(appDetailsConfigurationNode);
		}
		if(qName.equalsIgnoreCase("AppData"))
		{
			appDataConfigurationNode.setTextWithinNode(tagValue);
			// The parent is the last AppDetails opened, taken from the field and not from the
			// actual nesting; an AppData closing before any AppDetails has opened throws
			// NullPointerException.
			appDetailsConfigurationNode.addToChildConfigurationItems(appDataConfigurationNode);
		}
		if(qName.equalsIgnoreCase("OrgId"))
		{
			orgIdConfigurationNode.setTextWithinNode(tagValue);
			organizationconfigurationNode.addToChildConfigurationItems(orgIdConfigurationNode);
		}
		if(qName.equalsIgnoreCase("GeoFence"))
		{
			organizationconfigurationNode.addToChildConfigurationItems(geoFenceConfigurationNode);
		}
		if(qName.equalsIgnoreCase("LogLevel"))
		{
			logLevelConfigurationNode.setTextWithinNode(tagValue);		
			organizationconfigurationNode.addToChildConfigurationItems(logLevelConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Center"))
		{
			// Attached to whichever GeoFence opened last, which is the enclosing one when the XML
			// nests as expected.
			geoFenceConfigurationNode.addToChildConfigurationItems(centerConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Radius"))
		{
			geoFenceConfigurationNode.addToChildConfigurationItems(radiusConfigurationNode);
		}
		if(qName.equalsIgnoreCase("DataEncryptionKey"))
		{
			dataEncryptionKeyConfigurationNode.setTextWithinNode(tagValue);		
			organizationconfigurationNode.addToChildConfigurationItems(dataEncryptionKeyConfigurationNode);
		}
		if(qName.equalsIgnoreCase("EncryptionManagement"))
		{
			organizationconfigurationNode.addToChildConfigurationItems(encryptionManagementConfigurationNode);
		}
		if(qName.equalsIgnoreCase("EncryptionAlgorithm"))
		{
			encryptionAlgorithmConfigurationNode.setTextWithinNode(tagValue);
			encryptionManagementConfigurationNode.addToChildConfigurationItems(encryptionAlgorithmConfigurationNode);
		}
		if(qName.equalsIgnoreCase("EncryptionKey"))
		{
			encryptionKeyConfigurationNode.setTextWithinNode(tagValue);
			encryptionManagementConfigurationNode.addToChildConfigurationItems(encryptionKeyConfigurationNode);
		}

		// The retention children are added to the RetentionPolicy node before that node closes and
		// is attached to the root, since XML nesting makes the inner end tags arrive first.
		if(qName.equalsIgnoreCase("ServerSideRetentionPeriod"))
		{
			retentionPolicyConfigurationNode.addToChildConfigurationItems(serverSideRetentionPeriodConfigurationNode);
		}
		if(qName.equalsIgnoreCase("ClientSideRetentionPeriod"))
		{
			retentionPolicyConfigurationNode.addToChildConfigurationItems(clientSideRetentionPeriodConfigurationNode);
		}
		if(qName.equalsIgnoreCase("RetentionPolicyJobFrequency"))
		{
			retentionPolicyConfigurationNode.addToChildConfigurationItems(retentionPolicyJobFrequencyConfigurationNode);
		}
		if(qName.equalsIgnoreCase("RetentionPolicy"))
		{
			organizationconfigurationNode.addToChildConfigurationItems(retentionPolicyConfigurationNode);
		}

		// The Keys gathered under this DeviceSyncConfig were attached earlier, when each Key
		// closed.
		if(qName.equalsIgnoreCase("DeviceSyncConfig"))
		{		
			organizationconfigurationNode.addToChildConfigurationItems(deviceSyncConfigurationNode);
		}

		if(qName.equalsIgnoreCase("Key"))
		{
			// The text is set before the parent check, so a Key matching neither container keeps
			// its text but stays outside the tree.
			keyConfigurationNode.setTextWithinNode(tagValue);
			// Both checks run in turn; because stackValue holds one name, at most one of them can
			// succeed.
			if(stackValue.equalsIgnoreCase("DeviceSyncConfig"))
			{
				deviceSyncConfigurationNode.addToChildConfigurationItems(keyConfigurationNode);
			}
			if(stackValue.equalsIgnoreCase("Pagination"))
			{
				paginationConfigurationNode.addToChildConfigurationItems(keyConfigurationNode);
			}
		}
		if(qName.equalsIgnoreCase("APIConfiguration"))
		{
			organizationconfigurationNode.addToChildConfigurationItems(apiConfigurationNode);
		}
		// Pagination is placed under the most recent APIConfiguration node, which must already
		// exist or this throws NullPointerException.
		if(qName.equalsIgnoreCase("Pagination"))
		{
			apiConfigurationNode.addToChildConfigurationItems(paginationConfigurationNode);
		}
		if(qName.equalsIgnoreCase("CallRestrictions"))
		{
			apiConfigurationNode.addToChildConfigurationItems(callRestrictionsConfigurationNode);
		}
		// The chain Call, Permissions, Permission and then Union or Intersection is wired by
		// field, each node going to the latest node of its expected parent type.
		if(qName.equalsIgnoreCase("Call"))
		{
			callRestrictionsConfigurationNode.addToChildConfigurationItems(callConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Permissions"))
		{
			callConfigurationNode.addToChildConfigurationItems(permissionsConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Permission"))
		{
			permissionsConfigurationNode.addToChildConfigurationItems(permissionConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Union"))
		{
			permissionConfigurationNode.addToChildConfigurationItems(unionConfigurationNode);
		}
		if(qName.equalsIgnoreCase("Intersection"))
		{
			permissionConfigurationNode.addToChildConfigurationItems(intersectionConfigurationNode);
		}
		// AllowedUsers and AllowedGroups always go to the latest Union, and AllowedRoles and
		// AllowedDevices to the latest Intersection, whatever element actually encloses them; for
		// example an AllowedUsers written inside an Intersection still lands under the last Union.
		if(qName.equalsIgnoreCase("AllowedUsers"))
		{
			unionConfigurationNode.addToChildConfigurationItems(allowedUsersConfigurationNode);
		}
		if(qName.equalsIgnoreCase("AllowedGroups"))
		{
			unionConfigurationNode.addToChildConfigurationItems(allowedGroupsConfigurationNode);
		}
		// Reference nodes likewise go to the latest container of their kind, so a UserReference
		// always joins the most recent AllowedUsers node.
		if(qName.equalsIgnoreCase("UserReference"))
		{
			allowedUsersConfigurationNode.addToChildConfigurationItems(userReferenceConfigurationNode);
		}
		if(qName.equalsIgnoreCase("GroupReference"))
		{
			allowedGroupsConfigurationNode.addToChildConfigurationItems(groupReferenceConfigurationNode);
		}
		if(qName.equalsIgnoreCase("AllowedRoles"))
		{
			intersectionConfigurationNode.addToChildConfigurationItems(allowedRolesConfigurationNode);
		}
		if(qName.equalsIgnoreCase("AllowedDevices"))
		{
			intersectionConfigurationNode.addToChildConfigurationItems(allowedDevicesConfigurationNode);
		}
		if(qName.equalsIgnoreCase("RoleReference"))
		{
			allowedRolesConfigurationNode.addToChildConfigurationItems(roleReferenceConfigurationNode);
		}
		if(qName.equalsIgnoreCase("DeviceReference"))
		{
			allowedDevicesConfigurationNode.addToChildConfigurationItems(deviceReferenceConfigurationNode);
		}
		// This is the only place the root is set on the Configuration, so until Organization
		// closes the result has no root node.
		if(qName.equalsIgnoreCase("Organization"))
		{
			organizationConfiguration.setConfiguratioNode(organizationconfigurationNode);
		}
	}

	/**
	 * The parser may call this several times for one text node, for example around entity
	 * references or buffer edges, so the chunks are appended rather than assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		super.characters(ch, start, length);
		// the parser may deliver one text node in several chunks
		tagValue = (tagValue == null ? "" : tagValue) + new String(ch, start, length);
	}

	/**
	 * Returns null until an Organization start tag is seen, and a Configuration without its root
	 * node until that element closes.
	 */
	public Configuration getConfiguration() 
	{
		return organizationConfiguration;
	}
}
