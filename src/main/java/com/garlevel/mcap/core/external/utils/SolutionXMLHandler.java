/*
 * Builds a three-level Configuration tree from SAX events for elements named Solutions, Category
 * and SolutionInterface, matched by qualified name without regard to case; all other elements and
 * all text are ignored. Each start tag creates a node in the field for its level and copies that
 * tag's attributes into it, and each end tag attaches the finished node one level up. A
 * SolutionInterface therefore joins whichever Category started most recently, and a Category joins
 * the current Solutions node. So a Solutions start must come before any Category end, and a
 * Category start before any SolutionInterface end. The tree is read through getConfiguration after
 * parsing.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationAttribute;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;
import com.garlevel.mcap.core.external.solutionhooks.interfaces.SolutionInterface;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SolutionXMLHandler extends DefaultHandler {
    private Configuration solutionConfiguration;
    /**
     * One field per level holds the node being built; a later start tag with the same name
     * replaces it, so earlier siblings are kept only through the parent they were attached to.
     */
    private ConfigurationNode solutionConfigurationNode;
    private ConfigurationNode categoryConfigurationNode;
    private ConfigurationNode solutionInterfaceConfigurationNode;
    private ConfigurationAttribute configurationAttribute;
    public List<SolutionInterface> solutionInterfaces;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // A fresh Configuration is made for every Solutions start, so if a document has two
        // Solutions elements, getConfiguration returns only the second.
        if (qName.equalsIgnoreCase("Solutions")) {
            solutionConfiguration = new Configuration();
            solutionConfigurationNode = new ConfigurationNode();
            solutionConfigurationNode.setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                configurationAttribute = new ConfigurationAttribute();
                configurationAttribute.setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                solutionConfigurationNode.addToAttributes(configurationAttribute);
            }
        }

        // Category and SolutionInterface are not checked against their position, so one that
        // appears outside its expected parent is still attached to whatever node the field above
        // it holds.
        if (qName.equalsIgnoreCase("Category")) {
            categoryConfigurationNode = new ConfigurationNode();
            categoryConfigurationNode.setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                configurationAttribute = new ConfigurationAttribute();
                configurationAttribute.setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                categoryConfigurationNode.addToAttributes(configurationAttribute);
            }

        }

        if (qName.equalsIgnoreCase("SolutionInterface")) {
            solutionInterfaceConfigurationNode = new ConfigurationNode();
            solutionInterfaceConfigurationNode.setConfigNodeName(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                configurationAttribute = new ConfigurationAttribute();
                configurationAttribute.setAttributeName(attributes.getQName(i));
                configurationAttribute.setAttributeValue(attributes.getValue(i));
                solutionInterfaceConfigurationNode.addToAttributes(configurationAttribute);
            }
            return;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equalsIgnoreCase("Solutions")) {
            // The root node is placed into the Configuration only at this end tag, after every
            // Category and SolutionInterface beneath it has already been attached.
            solutionConfiguration.setConfiguratioNode(solutionConfigurationNode);
        }
        if (qName.equalsIgnoreCase("Category")) {
            solutionConfigurationNode.addToChildConfigurationItems(categoryConfigurationNode);
        }

        if (qName.equalsIgnoreCase("SolutionInterface")) {
            categoryConfigurationNode.addToChildConfigurationItems(solutionInterfaceConfigurationNode);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Character data is passed to the DefaultHandler and not stored, so element text never
        // reaches the tree.
        super.characters(ch, start, length);
    }

    public Configuration getConfiguration() {
        return solutionConfiguration;
    }

    public List<SolutionInterface> getSolutionInterfaces() {

        return solutionInterfaces;
    }
}
