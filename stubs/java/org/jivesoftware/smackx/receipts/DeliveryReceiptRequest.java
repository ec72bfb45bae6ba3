/* Stand-in for Smack's XEP-0184 receipt request (in no served Smack). */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {
	public static final String ELEMENT = "request";

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return DeliveryReceipt.NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
	}

	public static class Provider implements PacketExtensionProvider {
		/**
		 * Unlike Smack, whose providers must return with the parser on the element's closing tag,
		 * this stub reads nothing and leaves the parser where it was.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new DeliveryReceiptRequest();
		}
	}
}
