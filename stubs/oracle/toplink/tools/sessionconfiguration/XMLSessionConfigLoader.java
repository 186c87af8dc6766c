// Stand-in for the object-relational mapper's sessions file loader. It reads the plain form of a
// sessions file (a file path, else a resource of the class loader):
//   <sessions>
//     <session>
//       <name>NAME</name>
//       <event-listener-classes><event-listener-class>CLASS</event-listener-class></event-listener-classes>
//       <external-transaction-controller-class>CLASS</external-transaction-controller-class>  (optional)
//       <login><datasource>JNDI NAME</datasource></login>
//     </session>
//   </sessions>
// and builds the named server session: its login connects through a JNDIConnector to the data
// source named, and the listener classes are created with their no-argument constructor.
package oracle.toplink.tools.sessionconfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.toplink.exceptions.TopLinkException;
import oracle.toplink.jndi.JNDIConnector;
import oracle.toplink.sessions.DatasourceLogin;
import oracle.toplink.sessions.ExternalTransactionController;
import oracle.toplink.sessions.SessionEventAdapter;
import oracle.toplink.threetier.ServerSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLSessionConfigLoader {

	private String fileName;

	public XMLSessionConfigLoader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The session of that name in the file; classes are loaded with the given class loader.
	 */
	public ServerSession load(String sessionName, ClassLoader loader) {
		Document document;
		try {
			InputStream in;
			if (new File(fileName).isFile()) {
				in = new FileInputStream(fileName);
			} else {
				in = loader.getResourceAsStream(fileName);
			}
			if (in == null) {
				throw new TopLinkException("Sessions file " + fileName + " not found");
			}
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (TopLinkException e) {
			throw e;
		} catch (Exception e) {
			throw new TopLinkException("Cannot read sessions file " + fileName + ": " + e.getMessage(), e);
		}
		NodeList sessions = document.getElementsByTagName("session");
		for (int i = 0; i < sessions.getLength(); i++) {
			Element session = (Element)sessions.item(i);
			if (sessionName.equals(getText(session, "name"))) {
				return build(session, sessionName, loader);
			}
		}
		throw new TopLinkException("No session " + sessionName + " in sessions file " + fileName);
	}

	private ServerSession build(Element element, String sessionName, ClassLoader loader) {
		String dataSource = getText(element, "datasource");
		DatasourceLogin login = new DatasourceLogin(dataSource == null ? null : new JNDIConnector(null, dataSource));
		ServerSession session = new ServerSession(sessionName, login);
		try {
			NodeList listeners = element.getElementsByTagName("event-listener-class");
			for (int i = 0; i < listeners.getLength(); i++) {
				String name = listeners.item(i).getTextContent().trim();
				session.addEventListener((SessionEventAdapter)Class.forName(name, true, loader).newInstance());
			}
			String controller = getText(element, "external-transaction-controller-class");
			if (controller != null) {
				session.setExternalTransactionController(
					(ExternalTransactionController)Class.forName(controller, true, loader).newInstance());
			}
		} catch (Exception e) {
			throw new TopLinkException("Sessions file " + fileName + ", session " + sessionName + ": " + e, e);
		}
		return session;
	}

	private static String getText(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
