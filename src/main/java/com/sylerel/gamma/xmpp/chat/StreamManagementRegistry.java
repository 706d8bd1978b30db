package com.sylerel.gamma.xmpp.chat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sm.packet.StreamManagement;
import org.jivesoftware.smack.sm.provider.StreamManagementStreamFeatureProvider;

/**
 * Registers the XEP-0198 (urn:xmpp:sm:3) element names. Smack's TCP connection parses the
 * nonzas r, a, enabled, resumed and failed itself; only the "sm" stream feature needs a provider,
 * without which the server's offer of stream management is not recognised.
 */
public final class StreamManagementRegistry {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerProvider(String element) {
        if (StreamManagement.StreamManagementFeature.ELEMENT.equals(element)) {
            ProviderManager.addStreamFeatureProvider(element, StreamManagement.NAMESPACE,
                    (ExtensionElementProvider) new StreamManagementStreamFeatureProvider());
        }
    }
}
