/*
 * Builds one self-closing XML element from a name, a namespace and a map of string attributes, and
 * can be used both as a stanza and as an extension element. Callers fill the public attributes map
 * before serializing; toXML writes the name, the xmlns and then each attribute, and toString
 * delegates to it.
 */
package com.sylerel.gamma.xmpp.extension;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

public final class ExtensionPacket extends Stanza implements ExtensionElement {
	private String elementName;
	private String namespace;
	public HashMap<String, String> attributes;

	public ExtensionPacket(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
		this.attributes = new HashMap<String,String>();
	}
	
	@Override
	public final String getElementName() {
		return elementName;
	}
	
	@Override
	public final String getNamespace() {
		return namespace;
	}
	
	@Override
	public final String toString() {
		return toXML(null).toString();
	}
	
	@Override
	public final CharSequence toXML(String enclosingNamespace) {
		StringBuilder xml = new StringBuilder();
		try {
			xml.append("<");
			xml.append(getElementName());
			xml.append(" xmlns=\"");
			xml.append(getNamespace());
			xml.append("\"");
			// Attributes come out in HashMap iteration order, so their order is not fixed. Only
			// the values are passed through escapeForXml.
			Iterator<String> itKey = attributes.keySet().iterator();
			while(itKey.hasNext()) {
				String name = itKey.next();
				xml.append(" ");
				xml.append(name);
				xml.append("=\"");
				xml.append(StringUtils.escapeForXml(attributes.get(name)));
				xml.append("\"");
			}
			xml.append("/>");
		} catch (Exception e) {
			Log.e("gamma.StreamPacket", e.getMessage());
		}
		return xml.toString();	
	}
}
