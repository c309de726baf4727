package com.ralnoro.metaexchange.batch.util;

import MITI.bridges.mimb.MIRModelBridges;
import MITI.sf.client.axis.gen.BridgeType;
import MITI.sf.client.axis.gen.DirectionType;
import MITI.sf.client.axis.gen.GetBridgeInformationResponse;
import MITI.sf.client.axis.gen.GetBridgeListResponse;
import MITI.sf.client.axis.gen.LogType;
import MITI.sf.client.axis.gen.MessageType;
import MITI.sf.client.axis.gen.MimbErrorResponse;
import MITI.sf.client.axis.gen.ValidationLevelType;
import MITI.sf.client.mimb.LocalMimbDriver;
import MITI.sf.client.mimb.MimbDriver;
import MITI.util.config.MimbConfiguration;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.text.Message;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The MIUtil class initializes the MIMB driver for use in Web Services.
 * 
 * 
 */
public class MIUtil {
	/**
	 * The minimum supported MIMB version, given as major, minor and patch
	 * numbers.
	 */
	protected static int mitiVersionMajor = 11;

	protected static int mitiVersionMinor = 1;

	protected static int mitiVersionPatch = 0;

	/**
	 * This is relative, so it is resolved against the working directory when the driver is first
	 * created.
	 */
	protected String _homeDirectory = "..\\";

	/**
	 * The driver is static and shared by every MIUtil instance. Calling set_homeDirectory on one
	 * instance replaces it for all of them.
	 */
	protected static MimbDriver _driver = null;

	protected Logger logger;

	protected MIRSetinitUtil setinitUtil;

	public MIUtil(UserContextInterface userContext, Logger logger) {
		this.setinitUtil = new MIRSetinitUtil(userContext);
		this.logger = logger;
	}

	/**
	 * Check the SETINIT file to make sure the user has a license for the
	 * specified bridge
	 * 
	 * @param direction
	 *            : IMPORT or EXPORT
	 * @param bridgeId
	 *            : the identifier of the bridge
	 * @return
	 * @throws MetadataBridgeException
	 */
	public final boolean checkLicense(String direction, String bridgeId)
			throws MetadataBridgeException {
		Vector<BridgeType> bridgesList = getBridgeList(direction);

		for (int i = 0; i < bridgesList.size(); i++) {
			BridgeType mbridge = bridgesList.get(i);

			// Identifiers are compared without regard to case. The licensed bridge list is rebuilt
			// on every call.
			if (mbridge.getBridgeIdentifier().equalsIgnoreCase(bridgeId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the list of all bridges that the user has a license for
	 * 
	 * @param direction
	 *            : IMPORT or EXPORT
	 * @return
	 * @throws MetadataBridgeException
	 */
	public final Vector<BridgeType> getBridgeList(String direction)
			throws MetadataBridgeException {
		checkDriver();
		logger.debug(RB.getStringResource("MIUtil.GetBridgeList.txt"));

		Vector<BridgeType> bridges = new Vector<BridgeType>();

		try {
			List<SetinitVerifierInterface> verifiers = setinitUtil
					.setVerifier(direction);

			// With no verifiers, the driver is not queried and the version is not checked.
			if (verifiers.isEmpty()) {
				return bridges; // empty list
			}

			logger.debug(RB.getStringResource("MIUtil.VerifyLicense.txt"));
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// When the installed MIMB is older than the minimum, an empty list is returned, so
			// checkLicense reports every bridge as unlicensed.
			if (!checkVersion(logger)) {
				return bridges;
			}

			GetBridgeListResponse replyBridgeList = null;
			// The match is case-sensitive, and any direction other than "IMPORT" is treated as
			// EXPORT.
			if (direction.equals("IMPORT"))
				replyBridgeList = _driver.getBridgeList(DirectionType.IMPORT);
			else
				replyBridgeList = _driver.getBridgeList(DirectionType.EXPORT);

			if ((replyBridgeList == null)
					|| (replyBridgeList.getBridge().length == 0)) {
				return bridges;
			}

			// open the SAS_MIR2.xml file and retrieve the prodid attribute
			// from this file.
			String sasBridgeFile = "com/ralnoro/metaexchange/batch/util/res/SAS_MIR2.xml";
			ClassLoader cl = MIUtil.class.getClassLoader();
			InputStream sasBridgeList = cl.getResourceAsStream(sasBridgeFile);

			Document sasBridgeDoc = builder.parse(sasBridgeList);
			Element sasBridgeDocRoot = sasBridgeDoc.getDocumentElement();
			NodeList sasBridgeNodes = sasBridgeDocRoot
					.getElementsByTagName(direction);
			// Only the first element named after the direction is searched, so direction must
			// match an element name in SAS_MIR2.xml exactly.
			Element dirBridgeList = (Element) sasBridgeNodes.item(0);

			String savedBridgeName = "";

			// The bridge identifier from the bridge list is looked up as an
			// element in the file SAS_MIR2.xml, which contains the product id.
			// If the identifier starts with the saved bridge name followed by
			// "Import." or "Export.", the saved bridge name is looked up
			// instead. Otherwise the identifier becomes the new saved bridge
			// name and its nodelist is retrieved.
			for (int bridgelib = 0; bridgelib < replyBridgeList.getBridge().length; bridgelib++) {
				NodeList thisSasBridgeNodeList = null;
				BridgeType bridge = replyBridgeList.getBridge()[bridgelib];
				String bridgeName = bridge.getBridgeIdentifier();

				// Identifiers are grouped by prefix, so the order of the reply matters: after
				// "Foo", an identifier such as "FooImport.Bar" reuses the "Foo" element. A variant
				// listed before its base identifier becomes a saved name itself.
				if (bridgeName.startsWith(savedBridgeName + "Import.")
						|| bridgeName.startsWith(savedBridgeName + "Export.")) {
					thisSasBridgeNodeList = dirBridgeList
							.getElementsByTagName(savedBridgeName);
				} else {
					savedBridgeName = bridgeName;
					thisSasBridgeNodeList = dirBridgeList
							.getElementsByTagName(bridgeName);
				}

				// get the prodid attribute value of this bridge
				// this will be used to verify that the user has a license for
				// this bridge. This element should be in the
				// SAS_MIR2.xml file when the bridge is licensed.
				String prodId = "0";

				if (thisSasBridgeNodeList.getLength() > 0) {
					Element thisSasBridgeNode = (Element) thisSasBridgeNodeList
							.item(0);
					prodId = thisSasBridgeNode.getAttribute("prodid");
				}

				if (!prodId.equals("0")) {
					if (this.setinitUtil.isLicensed(prodId, verifiers)) {
						// if the user is licensed for this component, then add
						// to return bridges vector
						bridges.addElement(bridge);
					}
				}
			}
			// if we got here and no source or target components are appropriate
			// for the user, log a message.
			if (bridges.size() == 0) {
				logger.debug(RB.getStringResource("MIUtil.NoneLicensed.txt"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bridges;
	}

	private void checkDriver() throws MetadataBridgeException {
		try {
			// The driver is created lazily on first use. The home directory is stored in canonical
			// form before it is passed to the driver.
			if (_driver == null) {
				File file = new File(_homeDirectory);

				this._homeDirectory = file.getCanonicalPath();

				_driver = new LocalMimbDriver(_homeDirectory,
						"SAS Web Services (temporary)");
			}

		} catch (Exception e) {
			// The failure message names the home directory that was tried.
			throw new MetadataBridgeException(Message.format(
					RB.getResources(), "MIUtil.DriverFailed.fmt.txt",
					_homeDirectory), e);
		}
	}

	/**
	 * Gets the bridge information for this specific bridge identifier
	 * 
	 * @param identifier
	 *            : The identifier of the bridge
	 * @param direction
	 *            : IMPORT or EXPORT
	 * @return GetBridgeInformationResponse
	 * @throws Exception
	 */
	public final GetBridgeInformationResponse getBridgeInfo(String identifier,
			String direction) throws Exception {
		checkDriver();

		GetBridgeInformationResponse bridgeInfo = null;

		try {
			if (direction.equals("IMPORT")) // Get bridge information for source
											// bridge
				bridgeInfo = _driver.getBridgeInfo(identifier,
						DirectionType.IMPORT);
			else
				// Get bridge information for target bridge
				bridgeInfo = _driver.getBridgeInfo(identifier,
						DirectionType.EXPORT);
		} catch (Exception e) {
			throw e;
		}

		return bridgeInfo;
	}

	/**
	 * Executes the chain conversion
	 * 
	 * @param importTool
	 *            : The identifier of the source bridge
	 * @param importValueMap
	 *            : key: Parameter Identifier , value : Parameter Value for all
	 *            other parameters
	 * @param exportBridgeIdentifier
	 *            : The identifier of the target bridge
	 * @param exportValueMap
	 *            : key: Parameter Identifier , value : Parameter Value for all
	 *            other parameters
	 * @param isImport
	 *            : not used
	 * @return boolean
	 * @throws RemoteException
	 * @throws IOException
	 * @throws SAXException
	 * @throws MetadataBridgeException
	 */
	public final boolean convert(String importTool,
			LinkedHashMap importValueMap, String exportBridgeIdentifier,
			LinkedHashMap exportValueMap, boolean isImport)
			throws RemoteException, IOException, SAXException,
			MetadataBridgeException {
		checkDriver();

		boolean result = false;
		// Run the import/export, reporting progress through MIMBLog
		try {
			// Only MimbErrorResponse is handled here, and it makes the method return false. Any
			// other exception from the driver reaches the caller.
			result = _driver.executeImportExport(importTool, null,
					importValueMap, exportBridgeIdentifier, null,
					exportValueMap, ValidationLevelType.BASIC, new MIMBLog(
							logger), 6);

		} catch (MimbErrorResponse me) {
			String errCode = me.getErrorCode();
			System.err.println("MIMB execution failed: " + errCode);
			// Each message in the error log is logged as a warning in the form "code text".
			LogType l = me.getLog();
			if (l != null) {
				MessageType[] messages = l.getMessage();
				for (int i = 0; i < messages.length; i++) {
					MessageType message = messages[i];
					logger.warn(message.getCode() + " " + message.get_value());
				}
			}
		}

		return result;

	}

	/**
	 * @discard Validate the parameter values for the selected bridges
	 * @param node
	 *            :
	 * @param parameterValue
	 * @return
	 */
	public static boolean checkValue(Element node, String parameterValue) {
		boolean goodValue = false;

		// Encoding parameter is a special case, so it is accepted unchecked

		if (node.getAttribute("bridgeParameterIdentifier").equals("Encoding")) {
			goodValue = true;
		} else if (node.getAttribute("type").equals("ENUMERATED")) {
			NodeList values = node.getElementsByTagName("PossibleValue");

			for (int r = 0; r < values.getLength() && !goodValue; r++) {
				String nodeValueStr = new String("");
				Node nodeValue = values.item(r);
				if (nodeValue != null) {
					nodeValue.normalize();
					nodeValueStr = ((Element) nodeValue)
							.getAttribute("identifier");
				}

				if (nodeValueStr.equals(parameterValue)) {
					goodValue = true;
					parameterValue = ((Element) nodeValue)
							.getAttribute("identifier");
				}
			}

		} else if (node.getAttribute("type").equals("BOOLEAN")) {
			if (parameterValue.equalsIgnoreCase("true")
					|| parameterValue.equalsIgnoreCase("false")) {
				goodValue = true;
			}
		} else {
			goodValue = true;
		}
		return goodValue;
	}

	/**
	 * @discard Gets the default value for each parameter for the bridge that was
	 *          selected
	 * @param node
	 * @return default value
	 */
	public static String getDefaultValue(Element node) {

		// The result is empty when none of the three elements has non-blank text.
		String defaultVal = new String("");

		NodeList historicalValues = node
				.getElementsByTagName("HistoricalValue");

		String savedValue = new String("");
		Node nodeSavedValue = node.getElementsByTagName("SavedValue").item(0);
		if (nodeSavedValue != null) {
			nodeSavedValue.normalize();
			Text textSavedValue = (Text) nodeSavedValue.getFirstChild();
			if (textSavedValue != null) {
				savedValue = textSavedValue.getData();
			}

		}

		String defaultValue = new String("");
		Node nodeDefaultValue = node.getElementsByTagName("DefaultValue")
				.item(0);
		if (nodeDefaultValue != null) {
			nodeDefaultValue.normalize();
			Text textDefaultValue = (Text) nodeDefaultValue.getFirstChild();
			if (textDefaultValue != null) {
				defaultValue = textDefaultValue.getData();
			}
		}

		if (defaultValue != null && !defaultValue.trim().equals("")) {
			defaultVal = defaultValue;
		}

		if (savedValue != null && !savedValue.trim().equals("")) {
			defaultVal = savedValue;
		}

		// Precedence runs from lowest to highest: DefaultValue, then SavedValue, then the last
		// non-blank HistoricalValue. For example, Default "A", Saved "B" and Historical "C", ""
		// gives "C". Blank means empty after trimming. A chosen value is returned untrimmed.
		for (int t = 0; t < historicalValues.getLength(); t++) {
			String historicalValue = new String("");
			Node nodeHistoricalValue = historicalValues.item(t);
			if (nodeHistoricalValue != null) {
				nodeHistoricalValue.normalize();
				Text textHistoricalValue = (Text) nodeHistoricalValue
						.getFirstChild();

				if (textHistoricalValue != null)
					historicalValue = textHistoricalValue.getData();
			}

			if (historicalValue != null && !historicalValue.trim().equals("")) {
				defaultVal = historicalValue;
			}
		}

		return defaultVal;
	}

	/**
	 * Creates a list of all possible values for the specified parameter
	 * 
	 * @param node
	 * @return List of possible values in OptionInfo Objects
	 */
	public static List<OptionInfo> getPossibleValues(Element node) {

		List<OptionInfo> possibleValues = new ArrayList<OptionInfo>();
		OptionInfo choices;

		if (node.getAttribute("type").equals("ENUMERATED")) {
			NodeList values = node.getElementsByTagName("PossibleValue");

			for (int q = 0; q < values.getLength(); q++) {
				String paramDisplay = new String("");
				String paramId = new String("");
				Element valuenode = (Element) values.item(q);
				if (valuenode != null) {
					valuenode.normalize();

					// this node will have a value such as
					// <PossibleValue identifier="Auto">Auto</PossibleValue>.
					// This is where you get the text in the node or the
					// identifier attribute value.
					paramDisplay = ((Text) valuenode.getFirstChild()).getData();
					paramId = valuenode.getAttribute("identifier");
				}

				choices = new OptionInfo(paramDisplay, paramId);
				possibleValues.add(choices);
			}
		} else if (node.getAttribute("type").equals("BOOLEAN")) {
			// The displayed labels are fixed, while the values come from resources.
			OptionInfo trueChoice = new OptionInfo("True",
					RB.getStringResource("MIUtil.BooleanTrueValue.txt"));
			OptionInfo falseChoice = new OptionInfo("False",
					RB.getStringResource("MIUtil.BooleanFalseValue.txt"));
			possibleValues.add(trueChoice);
			possibleValues.add(falseChoice);

		} else {
			// For other types, the non-blank historical values are offered in document order. Each
			// one is both the display text and the value, and duplicates are kept.
			NodeList historicalValues = node
					.getElementsByTagName("HistoricalValue");

			for (int t = 0; t < historicalValues.getLength(); t++) {
				String historicalValue = new String("");
				Node nodeHistoricalValue = historicalValues.item(t);
				if (nodeHistoricalValue != null) {
					nodeHistoricalValue.normalize();
					Text textHistoricalValue = (Text) nodeHistoricalValue
							.getFirstChild();
					if (textHistoricalValue != null)
						historicalValue = textHistoricalValue.getData();
				}

				if (historicalValue != null
						&& !historicalValue.trim().equals("")) {
					choices = new OptionInfo(historicalValue, historicalValue);
					possibleValues.add(choices);
				}
			}

		}

		return possibleValues;
	}

	/**
	 * This method determines whether the a parameter value should be displayed
	 * as a password field or text field
	 * 
	 * @param node
	 * @return
	 */
	public static boolean isPasswordField(Element node) {
		return node.getAttribute("type").equals("PASSWORD");
	}

	// Just check the first 3 digits of the version (not the build number)
	public static boolean checkVersion(Logger logger) {
		boolean good = true;
		String mimbVersion = "";

		try {
			// Finds the jar that holds MIRModelBridges and reads its Miti-Version manifest
			// attribute. If the class is not loaded from a jar, the version stays empty.
			URL clsUrl = MIRModelBridges.class.getResource("/"
					+ MIRModelBridges.class.getName().replace('.', '/')
					+ ".class");
			if (clsUrl == null)
				return false;

			URLConnection conn = clsUrl.openConnection();

			if (conn instanceof JarURLConnection) {
				JarFile jarFile = ((JarURLConnection) conn).getJarFile();
				Manifest manifest = jarFile.getManifest();
				Attributes attributes = manifest.getMainAttributes();

				mimbVersion = attributes.getValue("Miti-Version");
			}

		} catch (IOException e) {
			return false;
		}

		String minVersion = Integer.toString(mitiVersionMajor) + "."
				+ Integer.toString(mitiVersionMinor) + "."
				+ Integer.toString(mitiVersionPatch);
		int end = mimbVersion.length() < 6 ? 5 : 6;

		if (!mimbVersion.startsWith(minVersion)) {
			String version = mimbVersion.substring(0, end);
			String[] versionParts = version.split("\\.");

			// A version that does not split into exactly three numbers is rejected.
			if (versionParts.length == 3) {
				int major = Integer.parseInt(versionParts[0]);

				if (major > mitiVersionMajor)
					return true;

				if (major == mitiVersionMajor) {
					int minor = Integer.parseInt(versionParts[1]);

					if (minor > mitiVersionMinor)
						return true;

					if (minor == mitiVersionMinor) {
						int patch = Integer.parseInt(versionParts[2]);

						if (patch >= mitiVersionPatch)
							return true;

						good = false;
					} else
						good = false;
				} else
					good = false;
			} else
				good = false;
		}

		// The warning shows the minimum version and the truncated version that was found.
		if (!good) {
			logger.warn(Message.format(RB.getResources(),
					"MIUtil.Version.Information.fmt.txt", minVersion,
					mimbVersion.substring(0, end)));
			return false;
		}
		return true;
	}

	public void set_homeDirectory(String _homeDirectory)
			throws MetadataBridgeException {
		File file = new File(_homeDirectory);
		String path;

		try {
			// If the path cannot be canonicalized, a warning is logged and nothing changes: the
			// old home and driver stay in place and no exception is thrown.
			path = file.getCanonicalPath();
		} catch (IOException e1) {
			logger.warn(Message.format(RB.getResources(),
					"MIUtil.SASMetadataBridgeDirectory.fmt.txt", _homeDirectory));
			return;
		}

		if (!file.exists()) {
			logger.warn(Message.format(RB.getResources(),
					"MIUtil.SASMetadataBridgeDirectoryNotFound.fmt.txt", path));
			throw new MetadataBridgeException(Message.format(
					RB.getResources(),
					"MIUtil.SASMetadataBridgeDirectoryNotFound.fmt.txt", path));
		}

		// The path is kept as given, not in canonical form. The canonical form is only used for
		// messages.
		this._homeDirectory = _homeDirectory;

		MimbConfiguration.setMimbHome(_homeDirectory);

		logger.debug(Message.format(RB.getResources(),
				"MIUtil.SASMetadataBridgeDirectory.fmt.txt", path));

		// A new driver always replaces the shared one, even when one already exists.
		_driver = new LocalMimbDriver(_homeDirectory,
				"SAS Web Services (temporary)");
	}

	public final String get_homeDirectory() {
		return _homeDirectory;
	}
}
