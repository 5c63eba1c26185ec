package com.alrarix.tools.ide.bbt.target.core.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Query a RIM tablet using a specified hostname for its discovery information.
 * 
 */
public class BBTDeviceDiscovery {
	/**
	 * Created lazily; getInstance is synchronized so concurrent callers share one instance.
	 */
	private static BBTDeviceDiscovery instance;

	public static synchronized BBTDeviceDiscovery getInstance() {
		if (instance == null) {
			instance = new BBTDeviceDiscovery();
		}
		return instance;
	}

	/**
	 * Query the discovery data from the specified hostname.
	 * 
	 * @param hostname
	 *            The hostname of a RIM tablet
	 * @return The BBTDeviceDiscoveryData from the RIM tablet. <code>null</code>
	 *         returned if no data could be retrieved.
	 * @throws IOException
	 *             if the specified hostname URL is not reachable.
	 */
	public BBTDeviceDiscoveryData getData(String hostname) throws IOException {
		BBTDeviceDiscoveryData data = null;

		try {
			// Hostname is inserted verbatim, so it may carry a port such as "host:8080".
			URL discoveryEndpoint = new URL("http://" + hostname + "/cgi-bin/discovery.cgi"); //$NON-NLS-1$ //$NON-NLS-2$
			// The stream is handed to the parser and is not explicitly closed here.
			InputStream stream = discoveryEndpoint.openStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The response comes from the network; do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc = parser.parse(stream);
			Element rimTabletResponse = doc.getDocumentElement();
			// Any other root element yields null rather than an exception.
			if (rimTabletResponse != null && "RimTabletResponse".equals(rimTabletResponse.getTagName())) { //$NON-NLS-1$
				NodeList rootNodes = rimTabletResponse.getElementsByTagName("DeviceCharacteristics"); //$NON-NLS-1$
				// Zero or several DeviceCharacteristics elements are both treated as no data.
				if (rootNodes.getLength() == 1) {
					if (rootNodes.item(0) instanceof Element) {
						Element deviceCharacteristics = (Element) rootNodes.item(0);
						data = new BBTDeviceDiscoveryData();
						data.setBbPin(getProperty(deviceCharacteristics, "BbPin")); //$NON-NLS-1$
						data.setDeviceName(getProperty(deviceCharacteristics, "DeviceName")); //$NON-NLS-1$
						data.setPlatformVersion(getProperty(deviceCharacteristics, "PlatformVersion")); //$NON-NLS-1$
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// Parser setup and malformed XML are logged and reported as null; only I/O failures
			// propagate as IOException.
			BBTTargetCore.error(e);
		} catch (SAXException e) {
			BBTTargetCore.error(e);
		}
		return data;
	}

	/**
	 * Returns null unless exactly one matching descendant exists and its first child is text; an
	 * empty element gives null, not "".
	 */
	private static String getProperty(Element container, String name) {
		String value = null;
		NodeList list = container.getElementsByTagName(name);
		if (list.getLength() == 1) {
			Node node = list.item(0);
			if (node instanceof Element) {
				Element elem = (Element) node;
				Node valueNode = elem.getFirstChild();
				if (valueNode instanceof Text) {
					value = ((Text) valueNode).getData();
				}
			}
		}
		return value;
	}
}
