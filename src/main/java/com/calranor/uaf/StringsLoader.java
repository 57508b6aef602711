/*
 * Loads an XML file into a DOM and looks up text by the name attribute of its <string> elements.
 * The constructor parses the file and keeps the list of those elements; any parse or read failure
 * leaves the list null, which getString reports as "Error loading ".
 */
package com.calranor.uaf;

import android.util.Log;

import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StringsLoader {
	
	private NodeList strings = null;
	
	public StringsLoader(String file) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document doc;
		FileReader reader = null;
		
		try {
			db = dbf.newDocumentBuilder();
			InputSource isr = new InputSource();
			// FileReader decodes with the platform default charset.
			reader = new FileReader(file);
			isr.setCharacterStream(reader);
			doc = db.parse(isr);
		} catch (ParserConfigurationException e) {
			Log.e("StringsLoader Error: ", e.getMessage());
			return;
		} catch (SAXException e) {
			Log.e("StringsLoader Error: ", e.getMessage());
			return;
		} catch (IOException e) {
			Log.e("StringsLoader Error: ", e.getMessage());
			return;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.e("StringsLoader Error: ", e.getMessage());
			}
		}
		
		// Reached only after a successful parse; every failure returns earlier with strings still
		// null.
		strings = doc.getElementsByTagName("string");
	}
	
	/**
	 * Scans linearly and returns the first child's value from the first element whose name matches
	 * and has children; a matching element with no children is passed over, so a later duplicate
	 * can match.
	 */
	public String getString(String id) {
		Node node;
		Node att;
		
		if (strings == null) {
			return "Error loading " ;
		}
		
		for (int i = 0; i < strings.getLength(); ++i) {
			node = strings.item(i);
			
			att = node.getAttributes().getNamedItem("name");
			if (att != null && att.getNodeValue().equals(id)) {
				if (node.getChildNodes().getLength() > 0) {
					return node.getChildNodes().item(0).getNodeValue();
				}
			}
		}
		
		return "Error loading ";
	}

}
