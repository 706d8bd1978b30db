/*
 * Defines an IQ of type query in the interactive-messages namespace that carries a username and a
 * form id as optional child elements.
 */
package com.sylerel.gamma.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;

public final class InteractiveMessageIQ extends IQ {
	private String username = null;
	private String form = null;

	public InteractiveMessageIQ(final String name, final String formId) {
		super("query", "http://sylerel.com/xmpp/interactive-messages"); //$NON-NLS-1$ //$NON-NLS-2$
		this.username = name;
		this.form = formId;
	}

	@Override public final IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
		// Closes the opening query tag; optElement then writes each child only when its value is
		// non-null.
		xml.rightAngleBracket();
		xml.optElement("username", this.username); //$NON-NLS-1$
		xml.optElement("form", this.form); //$NON-NLS-1$
		return xml;
	}
}
