/*
 * A stack holds the chain of open elements: each start tag attaches its new node under the node on
 * top, or makes it the root when the stack is empty, then pushes it; each end tag pops it and
 * stores its trimmed text. The stack and Configuration are created in startDocument, so that event
 * must come before any element.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationAttribute;
import com.garlevel.mcap.core.external.configuration.entities.concrete.ConfigurationNode;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

// Builds a Configuration tree of ConfigurationNodes from parsed XML
public class XMLHandler extends DefaultHandler2 {

	private Configuration configuration;
	private String textWithinNode;
	
	/**
	 * Its depth always equals the number of elements currently open.
	 */
	Stack<ConfigurationNode> stack;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		configuration = new Configuration();
		stack = new Stack<>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException, EmptyStackException {
		super.startElement(uri, localName, qName, attributes);
		textWithinNode = "";
		ConfigurationNode configurationNode = new ConfigurationNode();
		configurationNode.setConfigNodeName(qName);

		for (int i = 0; i < attributes.getLength(); i++) {
			ConfigurationAttribute configurationAttribute = new ConfigurationAttribute();
			configurationAttribute.setAttributeName(attributes.getQName(i));
			configurationAttribute.setAttributeValue(attributes.getValue(i));
			configurationNode.addToAttributes(configurationAttribute);
		}

		// An empty stack means no element is open, so this node is the document root and becomes
		// the Configuration's node.
		if (!stack.empty()) {
			ConfigurationNode parentNode = stack.peek();
			parentNode.addToChildConfigurationItems(configurationNode);
		} else {
			configuration.setConfiguratioNode(configurationNode);
		}
		stack.push(configurationNode);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException, EmptyStackException {
		super.endElement(uri, localName, qName);
		ConfigurationNode configurationNode = stack.pop();
		// The text gathered since the last start or end tag; a parent's text is lost once a child
		// opens, as in OrganizationXMLHandler.
		configurationNode.setTextWithinNode(textWithinNode.trim());
		// Resetting here gives text after a child to the parent: for <a> x <b>y</b> z</a>, b gets
		// "y" and a gets "z".
		textWithinNode = "";
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// the parser may deliver one text node in several chunks
		textWithinNode = (textWithinNode == null ? "" : textWithinNode) + new String(ch, start, length);

	}

	public Configuration getConfiguration() {
		return configuration;
	}

}
