package fr.allano.vvmandroid.ui.hubappli;

import android.content.Context;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handle parsing of appli xml. Contains all information parsed and choices of
 * action based on returned Xml.
 */
public class HubAppliXMLObject {

	/** Serveur error Xml balise label. */
	private static String XML_BALISE_ERROR = "error";
	/** BASE Xml balise element. */
	private static String XML_BALISE_BASE = "base";
	/** Corresponding group name. */
	private static String XMLGROUPNAME = "bytel";
	/** Agent Xml balise. */
	private static String XML_BALISE_AGENT = "agent";
	/** Serveur url Xml balise. */
	private static String XML_BALISE_SERVERURL = "server_url";
	/** Applications Xml balise. */
	private static String XML_BALISE_APPLICATIONS = "applications";
	/** Application Xml balise. */
	private static String XML_BALISE_APPLICATION = "application";
	/** Group Xml balise. */
	private static String XML_BALISE_GROUP = "group";
	/** Application Url Xml balise element. */
	public static String XML_BALISE_URL = "url";
	/** Application Icon Url Xml balise element. */
	public static String XML_BALISE_URLICON = "url_icon";
	/** Application Name Xml balise element. */
	public static String XML_BALISE_NAME = "name";
	/** Application package Xml balise element. */
	public static String XML_BALISE_PACKAGE = "package";
	/** Application Version Xml balise element. */
	public static String XML_BALISE_VERSION = "version";

	/** Tag. */
	private static String TAG = Application.getApplicationTag() + "-"
			+ HubAppliXMLObject.class.getName();

	/** String ressource Id to display on error. */
	private int errorStringId = 0;
	/** String ressource Id to display on warn. */
	private int warnStringId = 0;
	/** Url of the serveur. */
	private String serveurUrl = null;
	/** List of applications not installed that should be displayed. */
	private List<ByTelAppli> applisToGet = null;
	/** List of applications installed that should be displayed. */
	private List<ByTelAppli> applisInstalled = null;
	/** Xml Document. */
	private Document xmlEntryDoc;
	/** Context. */
	private Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param strError
	 *            string resource id.
	 * @param strWarn
	 *            string resource id.
	 */
	public HubAppliXMLObject(int strError, int strWarn) {
		errorStringId = strError;
		warnStringId = strWarn;
		xmlEntryDoc = null;
		mContext = Application.getContext();
	}

	/**
	 * Constructor.
	 * 
	 * @param hubApp
	 *            HubAppliXMLObject source si null Constructor take default.
	 */
	public HubAppliXMLObject(HubAppliXMLObject hubApp) {
		// With a null source every other field keeps its default. The lists are copied, but their
		// ByTelAppli elements and the Document are shared.
		mContext = Application.getContext();
		if (hubApp != null) {
			errorStringId = hubApp.getErrorStringId();
			warnStringId = hubApp.getWarnStringId();
			serveurUrl = hubApp.getServeurUrl();
			if (hubApp.getApplisToGet() != null) {
				applisToGet = new ArrayList<ByTelAppli>(hubApp.getApplisToGet());
			}
			if (hubApp.getApplisInstalled() != null) {
				applisInstalled = new ArrayList<ByTelAppli>(
						hubApp.getApplisInstalled());
			}
			xmlEntryDoc = hubApp.getXmDocument();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param xmlEntryDoc
	 *            Xml serveur returned document.
	 * @param mContext
	 *            Current context.
	 */
	public HubAppliXMLObject(Document xmlEntryDoc, Context mContext) {
		this.xmlEntryDoc = xmlEntryDoc;
		this.mContext = mContext;
		errorStringId = 0;
		warnStringId = 0;

	}

	/**
	 * Parse the Xml document and take a choice on what to display.
	 */
	public void parseXml() {
		// The root must be the document's first child. A comment or processing instruction before
		// it makes both name checks fail.
		Node firstNode = xmlEntryDoc.getFirstChild();
		// Any missing node in the chains below throws NullPointerException. The catch turns that
		// into errorStringId, whereas a missing base, agent or server_url only sets warnStringId.
		try {
			String missingBalise = null;
			if (firstNode.getNodeName().equals(XML_BALISE_ERROR)) {
				try {
					warnStringId = R.string.hub_appli_xml_balise_error;
				} catch (DOMException e) {
					warnStringId = R.string.hub_appli_xml_parsing_error;
				}
			} else if (firstNode.getNodeName().equals(XML_BALISE_BASE)) {
				// agent must be the very first child of base. A whitespace text node before it
				// sends parsing to the missing-agent warning.
				Node agentNode = firstNode.getFirstChild();
				if (agentNode.getNodeName().equals(XML_BALISE_AGENT)) {
					NodeList serveurUrlNodes = agentNode.getChildNodes();
					Node serveurUrlNode = null;
					Node applicationsNode = null;
					for (int i = 0; i < serveurUrlNodes.getLength(); i++) {
						if (serveurUrlNodes.item(i).getNodeName()
								.equals(XML_BALISE_SERVERURL)) {
							serveurUrlNode = serveurUrlNodes.item(i);
						}
						if (serveurUrlNodes.item(i).getNodeName()
								.equals(XML_BALISE_APPLICATIONS)) {
							applicationsNode = serveurUrlNodes.item(i);
						}
						if ((applicationsNode != null)
								&& (serveurUrlNode != null))
							break;
					}
					if (serveurUrlNode != null) {
						// The URL is the first child's text. An empty server_url element has no
						// child and ends in the NullPointerException catch.
						serveurUrl = serveurUrlNode.getFirstChild()
								.getNodeValue();
						if (applicationsNode != null) {
							NodeList groupList = applicationsNode
									.getChildNodes();
							Node groupNode = null;
							// A group matches when its first child holds text equal to
							// XMLGROUPNAME. Only the first matching group is used.
							for (int i = 0; i < groupList.getLength(); i++) {
								if (groupList.item(i).getNodeName()
										.equals(XML_BALISE_GROUP)) {
									if (groupList.item(i).getFirstChild() != null) {
										if (groupList.item(i).getFirstChild()
												.getFirstChild() != null) {
											if (groupList.item(i)
													.getFirstChild()
													.getFirstChild()
													.getNodeValue() != null) {
												if (groupList.item(i)
														.getFirstChild()
														.getFirstChild()
														.getNodeValue()
														.equals(XMLGROUPNAME)) {
													groupNode = groupList
															.item(i);
													break;
												}
											}
										}
									}
								}

							}
							if (groupNode != null) {
								NodeList applicationList = groupNode
										.getChildNodes();
								// Both lists are created only when the group has children.
								// Otherwise they stay null and getApplisNumber returns -1.
								if (applicationList.getLength() > 0) {
									applisToGet = new ArrayList<ByTelAppli>();
									applisInstalled = new ArrayList<ByTelAppli>();
									for (int i = 0; i < applicationList
											.getLength(); i++) {
										// Parsing du node child de application
										if (applicationList.item(i)
												.getNodeName()
												.equals(XML_BALISE_APPLICATION)) {
											ByTelAppli tempByTelAppli = getByTelAppliFromApplicationNode(applicationList
													.item(i));
											// Application nodes that lack a required field, or
											// that describe this app itself, come back null and
											// are skipped.
											if (tempByTelAppli != null) {
												if (tempByTelAppli
														.isInstalled()) {
													applisInstalled
															.add(tempByTelAppli);
												} else {
													applisToGet
															.add(tempByTelAppli);
												}
											}
										}
									}
								} else {
									errorStringId = R.string.hub_appli_no_appli_exception_corps;
								}
							} else {
								errorStringId = R.string.hub_appli_no_appli_exception_corps;
							}
						} else {
							errorStringId = R.string.hub_appli_no_appli_exception_corps;
						}
					} else {
						missingBalise = XML_BALISE_SERVERURL;
					}
				} else {
					missingBalise = XML_BALISE_AGENT;
				}
			} else {
				missingBalise = XML_BALISE_BASE;
			}
			// A missing structural element is reported as a warning, not an error.
			if (missingBalise != null) {
				warnStringId = R.string.hub_appli_xml_parsing_error;
			}
		} catch (NullPointerException ne) {
			if (Application.DEBUG) {
				Log.i(TAG, String.format(
						"Erreur de parsing Xml Détails : %s.", ne
								.getStackTrace()[0]));
			}
			// This overrides nothing in warnStringId, so a warning and an error can both be set.
			errorStringId = R.string.hub_appli_xml_parsing_error;
		}
	}

	/**
	 * Extract attributes of a application xml node. return null if one of the
	 * attribute is not well parsed.
	 * 
	 * @param currentNode
	 *            a Node with balise <application>
	 * @return the extracted byAppli or null if error occur in extracting.
	 */
	private ByTelAppli getByTelAppliFromApplicationNode(Node currentNode) {
		if (currentNode.getNodeName().equals(XML_BALISE_APPLICATION)) {
			NodeList applicationChildNodes = currentNode.getChildNodes();
			// Needed attributes
			String tempAppliName = null;
			String tempUrl = null;
			String tempPackage = null;
			// Optional attributes
			String tempIconUrl = null;

			for (int i = 0; i < applicationChildNodes.getLength(); i++) {
				Node tempNode = applicationChildNodes.item(i);
				// Element names with no matching enum value return null and are ignored.
				EnumApplicationBalise currentEnum = EnumApplicationBalise
						.getEnumFromBaliseName(tempNode.getNodeName());
				if (currentEnum != null) {
					switch (currentEnum) {
					case XML_BALISE_NAME:
						// un node doit avoir un fils qui contient le text
						// représentant le name
						tempNode = tempNode.getFirstChild();
						if (tempNode != null) {
							tempAppliName = tempNode.getNodeValue();
							// L'application courante doit se filtrer elle-même
							if (tempAppliName.toUpperCase().equals(
									Application.getName().toUpperCase())) {
								tempAppliName = null;
							}
						}
						break;
					case XML_BALISE_PACKAGE:
						// un node doit avoir un fils qui contient le text
						// représentant le package
						tempNode = tempNode.getFirstChild();
						if (tempNode != null) {
							tempPackage = tempNode.getNodeValue();
							// L'application courante doit se filtrer elle-même
							if (tempPackage.toUpperCase().equals(
									Application.getContext().getPackageName()
											.toUpperCase())) {
								tempPackage = null;
							}
						}
						break;
					case XML_BALISE_URL:
						// on fait une concatenation des cdata de la balise
						// children avec un string buffer
						StringBuffer tempUrlBuffer = new StringBuffer();

						if ((tempNode != null)
								&& (tempNode.getChildNodes() != null)) {
							for (int j = 0; j < tempNode.getChildNodes()
									.getLength(); j++) {
								Node childNode = tempNode.getChildNodes()
										.item(j);
								if (childNode != null) {
									tempUrlBuffer.append(childNode
											.getNodeValue());
								}
							}
							if (tempUrlBuffer.length() > 0) {
								tempUrl = tempUrlBuffer.toString();
							}
						}
						break;
					case XML_BALISE_URLICON:
						// un node doit avoir un fils qui contient le text
						// représentant l'url de l'icône
						tempNode = tempNode.getFirstChild();
						if (tempNode != null) {
							tempIconUrl = tempNode.getNodeValue();
							// An empty icon URL counts as absent. The icon is optional and does
							// not reject the entry.
							if (tempIconUrl.equals("")) {
								tempIconUrl = null;
							}
						}
						break;
					case XML_BALISE_VERSION:
						// non utiliser pour le moment
						break;
					default:
						break;
					}
				}
			}

			// On vérifie que les balise niveau application sont bien print
			if ((tempAppliName != null) && (tempUrl != null)
					&& (tempPackage != null)) {
				return new ByTelAppli(tempUrl, tempIconUrl, tempAppliName,
						false, tempPackage, mContext);
			}
		}
		return null;
	}

	/**
	 * @return number of application to displayed.
	 */
	public int getApplisNumber() {
		if ((applisToGet != null) && (applisInstalled != null)) {
			return applisToGet.size() + applisInstalled.size();
		}
		// -1 means the application lists were never built, which differs from a parsed group with
		// zero applications.
		return -1;
	}

	/**
	 * @return errorStringId the errorStringId as string.
	 */
	public String getErrorString() {
		String errorString = null;
		// An id of 0 means no message, and the method then returns null.
		if (errorStringId != 0) {
			errorString = mContext.getString(errorStringId);
		}
		return errorString;
	}

	/**
	 * @return serveurUrl as string.
	 */
	public String getServeurUrl() {
		return serveurUrl;
	}

	/**
	 * @return applisToGet as List of Bytelappli.
	 */
	public List<ByTelAppli> getApplisToGet() {
		return applisToGet;
	}

	/**
	 * @return applisInstalled as List of Bytelappli.
	 */
	public List<ByTelAppli> getApplisInstalled() {
		return applisInstalled;
	}

	/**
	 * @return warnStringId as string.
	 */
	public String getWarnString() {
		String warnString = null;
		if (warnStringId != 0) {
			warnString = mContext.getString(warnStringId);
		}
		return warnString;
	}

	public int getWarnStringId() {
		return warnStringId;
	}

	public int getErrorStringId() {
		return errorStringId;
	}

	/**
	 * @param warnString
	 *            the warnStringId to set
	 */
	public void setWarnStringId(int warnString) {
		this.warnStringId = warnString;
	}

	/**
	 * @param errorString
	 *            the errorString to set
	 */
	public void setErrorStringId(int errorString) {
		this.errorStringId = errorString;
	}

	/**
	 * Update the attribute from xmlEntryDoc XML document with the new
	 * xmlEntryDoc XML document.
	 * 
	 * @param xmlEntryDoc
	 *            new Xml serveur returned document.
	 * @param mContext
	 *            Current context.
	 */
	public void updateXmlDoc(Document xmlEntryDoc, Context mContext) {
		this.xmlEntryDoc = xmlEntryDoc;
		this.mContext = mContext;
		errorStringId = 0;
		// A server URL found by an earlier parse survives the update, so a new server_url only
		// takes effect when none was set before. warnStringId is not reset here, so an earlier
		// warning remains.
		String oldServeurUrl = this.serveurUrl;
		applisToGet = null;
		applisInstalled = null;
		parseXml();
		if (oldServeurUrl != null) {
			this.serveurUrl = oldServeurUrl;
		}
	}

	/**
	 * @return the xmlEntryDoc
	 */
	public Document getXmDocument() {
		return xmlEntryDoc;
	}
}
