/*
 * Builds a Configuration tree from an XML document as a SAX content handler, matching element
 * names case-insensitively against a fixed set. Each recognised start tag creates a fresh
 * ConfigurationNode held in a field of its own, and for some elements copies every XML attribute
 * into it. The matching end tag then attaches that node to its parent's node, so a child is filed
 * when it closes and its parent must have opened before it. The parent is fixed per element name,
 * except for Key and AsyncMultiPartRequest, which go by stackValue, the name of the last opened
 * element that set it. After parsing, getConfiguration returns the root Configuration.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationAttribute;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in fields rather than a stack, so each node field refers to the node most
 * recently opened under its element name.
 */
public class CloudXMLHandler extends DefaultHandler {

    /**
     * Null until a CloudConfig element starts; receives its root node only when that element ends.
     */
    private Configuration cloudConfiguration;
    /**
     * One slot per element name. Repeated siblings work because each element is attached at its
     * end before the next one of that name replaces the slot; two Call elements in one
     * CallRestrictions both become its children. An element nested inside another of the same name
     * overwrites the outer node before the outer one is attached.
     */
    private ConfigurationNode cloudConfigConfigurationNode, logLevelConfigurationNode, proxyConfigurationConfigurationNode, schedulerConfigurationConfigurationNode, keyConfigurationNode, apiConfigurationConfigurationNode,
            paginationConfigurationNode, asyncMultiPartRequestConfigurationNode, callRestrictionsConfigurationNode, callConfigurationNode, permissionsConfigurationNode, permissionConfigurationNode,
            unionConfigurationNode, allowedUsersConfigurationNode, userReferenceConfigurationNode, allowedGroupsConfigurationNode, groupReferenceConfigurationNode,
            intersectionConfigurationNode, allowedRolesConfigurationNode, roleReferenceConfigurationNode, allowedDevicesConfigurationNode, deviceReferenceConfigurationNode;
    /**
     * Scratch reference; each loop iteration makes a new object, so attributes already added to a
     * node are not altered by later ones.
     */
    private ConfigurationAttribute configurationAttribute;
    /**
     * stackValue is set when LogLevel, ProxyConfiguration, SchedulerConfiguration,
     * APIConfiguration, Pagination, Call, Union or Intersection opens and is not restored on
     * close, so it names the latest such element opened. tagValue gathers character data since the
     * most recent start tag.
     */
    private String stackValue, tagValue;

    /**
     * For ProxyConfiguration, Key, Pagination, AsyncMultiPartRequest, Call, Permission and the
     * four Reference elements, every attribute is copied as a name and value pair in index order.
     * The names are distinct even ignoring case, so at most one branch runs per call; an unknown
     * element only resets tagValue.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // text of the element is collected across characters() calls
        tagValue = "";
        // Each CloudConfig start begins a new Configuration and root node, and elements opened
        // afterwards attach to this root.
        if (qName.equalsIgnoreCase("CloudConfig")) {
            cloudConfiguration = new Configuration();
            (cloudConfigConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("LogLevel")) {
            (logLevelConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("ProxyConfiguration")) {
            (proxyConfigurationConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                proxyConfigurationConfigurationNode.addToAttributes(configurationAttribute);
            }
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("SchedulerConfiguration")) {
            (schedulerConfigurationConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("Key")) {
            (keyConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                keyConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("APIConfiguration")) {
            (apiConfigurationConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("Pagination")) {
            (paginationConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                paginationConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        // AsyncMultiPartRequest leaves stackValue alone, so at its end it is filed under the
        // APIConfiguration or Call it sits in.
        if (qName.equalsIgnoreCase("AsyncMultiPartRequest")) {
            (asyncMultiPartRequestConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                asyncMultiPartRequestConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        // CallRestrictions, Permissions and the Allowed groupings leave stackValue as it was, so a
        // Key or AsyncMultiPartRequest inside them is judged by the enclosing element that last
        // set it.
        if (qName.equalsIgnoreCase("CallRestrictions")) {
            (callRestrictionsConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        // Setting stackValue here lets a nested AsyncMultiPartRequest attach to this Call, until a
        // Union or Intersection opened inside the Call changes it again.
        if (qName.equalsIgnoreCase("Call")) {
            (callConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                callConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("Permissions")) {
            (permissionsConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("Permission")) {
            (permissionConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                permissionConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("Union")) {
            (unionConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("AllowedUsers")) {
            (allowedUsersConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("UserReference")) {
            (userReferenceConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                userReferenceConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("AllowedGroups")) {
            (allowedGroupsConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("GroupReference")) {
            (groupReferenceConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                groupReferenceConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("Intersection")) {
            (intersectionConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            stackValue = qName;
        }
        if (qName.equalsIgnoreCase("AllowedRoles")) {
            (allowedRolesConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("RoleReference")) {
            (roleReferenceConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                roleReferenceConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
        if (qName.equalsIgnoreCase("AllowedDevices")) {
            (allowedDevicesConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
        }
        if (qName.equalsIgnoreCase("DeviceReference")) {
            (deviceReferenceConfigurationNode = new ConfigurationNode()).setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                (configurationAttribute = new ConfigurationAttribute()).setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                deviceReferenceConfigurationNode.addToAttributes(configurationAttribute);
            }
        }
    }

    /**
     * No state is reset here, so fields left from an earlier parse stay until the new document
     * overwrites them.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Each parent is reached through its field, so it must have opened earlier; otherwise the
     * field is null and the call throws NullPointerException, for example a Call with no
     * CallRestrictions opened before it fails when the Call closes.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The root node is linked only now, so until CloudConfig closes this handler has set no
        // node on the Configuration.
        if (qName.equalsIgnoreCase("CloudConfig")) cloudConfiguration.setConfiguratioNode(cloudConfigConfigurationNode);
        if (qName.equalsIgnoreCase("LogLevel")) {
            // tagValue holds all the text since LogLevel opened.
            logLevelConfigurationNode.setTextWithinNode(tagValue);
            cloudConfigConfigurationNode.addToChildConfigurationItems(logLevelConfigurationNode);
        }
        // ProxyConfiguration, SchedulerConfiguration, APIConfiguration and Pagination all go
        // straight under the root, wherever they appear in the document.
        if (qName.equalsIgnoreCase("ProxyConfiguration")) cloudConfigConfigurationNode.addToChildConfigurationItems(proxyConfigurationConfigurationNode);
        if (qName.equalsIgnoreCase("SchedulerConfiguration"))
            cloudConfigConfigurationNode.addToChildConfigurationItems(schedulerConfigurationConfigurationNode);
        if (qName.equalsIgnoreCase("APIConfiguration")) cloudConfigConfigurationNode.addToChildConfigurationItems(apiConfigurationConfigurationNode);
        if (qName.equalsIgnoreCase("Pagination")) cloudConfigConfigurationNode.addToChildConfigurationItems(paginationConfigurationNode);
        // Key's text is the character data since its own start tag. For
        // <SchedulerConfiguration><Key>x</Key></SchedulerConfiguration> stackValue is
        // SchedulerConfiguration, so a node with text x goes under the scheduler node; if
        // stackValue names anything else, such as APIConfiguration, the Key is not attached, and
        // if nothing has set it yet, stackValue is null and this throws NullPointerException.
        if (qName.equalsIgnoreCase("Key")) {
            keyConfigurationNode.setTextWithinNode(tagValue);
            if (stackValue.equalsIgnoreCase("ProxyConfiguration")) proxyConfigurationConfigurationNode.addToChildConfigurationItems(keyConfigurationNode);
            if (stackValue.equalsIgnoreCase("SchedulerConfiguration")) schedulerConfigurationConfigurationNode.addToChildConfigurationItems(keyConfigurationNode);
            if (stackValue.equalsIgnoreCase("Pagination")) paginationConfigurationNode.addToChildConfigurationItems(keyConfigurationNode);
        }
        if (qName.equalsIgnoreCase("CallRestrictions")) apiConfigurationConfigurationNode.addToChildConfigurationItems(callRestrictionsConfigurationNode);
        // Call goes under the latest CallRestrictions and Permissions under the latest Call, so
        // permissions nest as Call, Permissions, Permission, then Union or Intersection.
        if (qName.equalsIgnoreCase("Call")) callRestrictionsConfigurationNode.addToChildConfigurationItems(callConfigurationNode);
        // Only the two stackValue cases attach the node: under Pagination or
        // SchedulerConfiguration, or after a Union or Intersection has opened inside a Call,
        // stackValue names that element and the node is left unattached.
        if (qName.equalsIgnoreCase("AsyncMultiPartRequest")) {
            if (stackValue.equalsIgnoreCase("APIConfiguration"))
                apiConfigurationConfigurationNode.addToChildConfigurationItems(asyncMultiPartRequestConfigurationNode);
            if (stackValue.equalsIgnoreCase("Call")) callConfigurationNode.addToChildConfigurationItems(asyncMultiPartRequestConfigurationNode);
        }
        if (qName.equalsIgnoreCase("Permissions")) callConfigurationNode.addToChildConfigurationItems(permissionsConfigurationNode);
        if (qName.equalsIgnoreCase("Permission")) permissionsConfigurationNode.addToChildConfigurationItems(permissionConfigurationNode);
        // Union holds AllowedUsers and AllowedGroups, Intersection holds AllowedRoles and
        // AllowedDevices, and each grouping collects the Reference nodes whose attributes were
        // copied at their start.
        if (qName.equalsIgnoreCase("Union")) permissionConfigurationNode.addToChildConfigurationItems(unionConfigurationNode);
        if (qName.equalsIgnoreCase("AllowedUsers")) unionConfigurationNode.addToChildConfigurationItems(allowedUsersConfigurationNode);
        if (qName.equalsIgnoreCase("UserReference")) allowedUsersConfigurationNode.addToChildConfigurationItems(userReferenceConfigurationNode);
        if (qName.equalsIgnoreCase("AllowedGroups")) unionConfigurationNode.addToChildConfigurationItems(allowedGroupsConfigurationNode);
        if (qName.equalsIgnoreCase("GroupReference")) allowedGroupsConfigurationNode.addToChildConfigurationItems(groupReferenceConfigurationNode);
        if (qName.equalsIgnoreCase("Intersection")) permissionConfigurationNode.addToChildConfigurationItems(intersectionConfigurationNode);
        if (qName.equalsIgnoreCase("AllowedRoles")) intersectionConfigurationNode.addToChildConfigurationItems(allowedRolesConfigurationNode);
        if (qName.equalsIgnoreCase("RoleReference")) allowedRolesConfigurationNode.addToChildConfigurationItems(roleReferenceConfigurationNode);
        if (qName.equalsIgnoreCase("AllowedDevices")) intersectionConfigurationNode.addToChildConfigurationItems(allowedDevicesConfigurationNode);
        if (qName.equalsIgnoreCase("DeviceReference")) allowedDevicesConfigurationNode.addToChildConfigurationItems(deviceReferenceConfigurationNode);

    }

    /**
     * Every chunk is appended, including whitespace between tags; for <Key>ab</Key> delivered as
     * "a" then "b", tagValue becomes "ab". The null guard covers text arriving before any start
     * tag has set tagValue.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // the parser may deliver one text node in several chunks
        tagValue = (tagValue == null ? "" : tagValue) + new String(ch, start, length);
    }

    /**
     * Returns null if no CloudConfig element has started; read it after parsing ends so the root
     * node is attached.
     */
    public Configuration getConfiguration() {
        return cloudConfiguration;
    }

}
