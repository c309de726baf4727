/*
 * Command-line batch utility that runs one of four exclusive modes chosen by parse: list import
 * bridges, describe one bridge (optionally writing an options template), load relationships
 * produced by a bridge, or delete the objects owned by a model loaded earlier. Loading and
 * cleaning both convert the bridge input through MIUtil and profile the result into per-profile
 * XML files. A load then runs each profile through an XSL stylesheet into relationship models,
 * which LoadREST posts in batches over REST, and adds lineage and reference relationships read
 * from the profile DOM. Per-profile entity maps, the delayed lineage and reference lists, the set
 * of touched resources and the owning object are instance state shared by these steps. All
 * profiles must be processed before the delayed passes, the equivalent relationships and the
 * owning-object merge run. Credentials must be set before execute, because local services read
 * them from a static field that execute clears when it ends.
 */
package com.ralnoro.metaexchange.batch.relationships;

import MITI.sf.client.axis.gen.BridgeParameterValue;
import MITI.sf.client.axis.gen.BridgeType;
import MITI.sf.client.axis.gen.GetBridgeInformationResponse;
import MITI.sf.client.axis.gen.GetBridgeInformationResponseBridgeParameter;
import MITI.sf.client.axis.gen.GetBridgeInformationResponseBridgeParameterPossibleValue;
import MITI.sf.client.axis.gen.MimbErrorResponse;

import com.ralnoro.batch.localsvc.LocalServicesDeployment;
import com.ralnoro.batch.localsvc.LocalServicesDeploymentDelegate;
import com.ralnoro.metaexchange.batch.MetaexchangeBatchUtility;
import com.ralnoro.metaexchange.batch.util.BridgeInfo;
import com.ralnoro.metaexchange.batch.util.MIRProfileLineageDemo;
import com.ralnoro.metaexchange.batch.util.MIUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.IdentityInfo;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.security.ConnectionProfile;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.common.client.PathIdentifier;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.content.framework.client.ContentException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.navigation.client.NavigationNode;
import com.ralnoro.svcs.content.objecttype.client.ObjectType;
import com.ralnoro.svcs.content.relationship.batch.ContentBatchUtil;
import com.ralnoro.svcs.content.relationship.client.ExternalResource;
import com.ralnoro.svcs.content.relationship.client.Relationship;
import com.ralnoro.svcs.content.relationship.client.RelationshipException;
import com.ralnoro.svcs.content.relationship.client.RelationshipModel;
import com.ralnoro.svcs.content.relationship.client.RelationshipService;
import com.ralnoro.svcs.content.relationship.client.Resource;
import com.ralnoro.svcs.content.relationship.client.idmapping.ExternalIdentity;
import com.ralnoro.svcs.content.relationship.client.idmapping.IdMappingService;
import com.ralnoro.text.Message;
import com.ralnoro.util.SasPasswordString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trace.AbstractTraceListener;
import net.sf.saxon.trace.XSLTTraceListener;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The fields below hold the parsed options and the state of one load; the maps and delayed lists
 * are only ever added to, so a second run on the same instance would still see the first run's
 * entries.
 */
public class ImportBridgeRelationshipLoader extends MetaexchangeBatchUtility {

   public static final boolean DEV_MOD = true;
   
   // Option names
   public static final String OPTION_BRIDGE_LIST="bridgeList";
   public static final String OPTION_BRIDGE_INFO="bridgeInfo";
   public static final String OPTION_LOAD_RELATIONSHIPS="loadRelationships";
   public static final String OPTION_BRIDGE_DIR="bridgeDirectory";
   public static final String OPTION_BRIDGE_ID="bridgeIdentifier";
   public static final String OPTION_BRIDGE_OPTIONS="bridgeOptions";
   public static final String OPTION_OUTPUT_FILE="outputFile";
   public static final String OPTION_EQUIVALENT="equivalentRelationships";
   public static final String OPTION_CLEAN = "clean";
   public static final String OPTION_BRIDGE_PROFILE = "bridgeProfile";
   public static final String OPTION_BRIDGE_PASSWORD = "bridgePassword";
   public static final String OPTION_DELETE_ON_MERGE = "deleteOnMerge";

   private RelationshipService relationshipService;
   private IdMappingService idMappingService;
   private MIUtil miUtil;
   
   /**
    * Object type name mapped to its numeric type id as text, read lazily from the object-type
    * mapping file; lookups go through getObjectType, which turns an unknown name into "-1".
    */
   private Map<String,String> objectTypesMap = null;
   /**
    * Association path mapped to its import flag and relationship type, filled lazily by
    * initializeAssociations and consulted for every Lnk path, including delayed ones.
    */
   private Map<String, Association> assocMap = null;
   /**
    * External id mapped to the identity of every resource posted or linked during this run. The
    * first REST batch in loadUsingREST creates it, and compareAndSetOwningObject compares it with
    * the identities already owned by the root object.
    */
   private Map<String, ExternalIdentity> allResources = null;
   /**
    * Per profile index (the profile file name before its first dot), each entity's mId attribute
    * mapped to its id, numeric type and name; used for lineage lookups, for the fallback lookup in
    * getResource and by combineProfiles.
    */
   private Map<String, Map<String, Map<String,String>>> mmProfileMaps = new HashMap<>();
   /**
    * The same per-profile entity entries, keyed instead by each entity's resolved id (its id
    * attribute, or name plus mType when that is empty); used for reference lookups.
    */
   private Map<String, Map<String, Map<String,String>>> mmProfileMapsRefs = new HashMap<>();
   /**
    * Destination MIR id mapped to source MIR id for lineage whose ends did not resolve in their
    * own profile; a later delay for the same destination replaces the earlier source.
    */
   private Map<String, String> delayedLineage = new HashMap<>();
   /**
    * Unresolved references as subject id, association path and object id, resolved after all
    * profiles are loaded.
    */
   private List<String[]> delayedReferences = new ArrayList<>();
   /**
    * Entity entries of the two equivalence-candidate object types, keyed by name or by
    * schema-qualified name; filled only when an equivalent-relationships file was named.
    */
   private Map<String, Map<String, String>> equivMap = new HashMap<>();
   

   /**
    * Prefix of the generated file name used when the output option names a directory.
    */
   private static final String DEFAULT_FILE_NAME = "BridgeRelationshipLoader_";
   /**
    * Namespace passed with every id-mapping call, so the owned-identity lookups, deletions and the
    * owning-object merge all work within the same set of identities.
    */
   private static final String RELATIONSHIP_SERVICE_NAMESPACE = "RELSVC";
   /**
    * Root object that owns every loaded resource, taken from the first entity of the owning
    * profile, either by setupEntityMaps during a load or by doClean.
    */
   private ObjectIdentity owningObject = null;
   
   static String indent="  ";
   static String fileSep = File.separator;
   /**
    * Directory holding the profile files; loadRelationships sets it and setOwningProfile reads it,
    * so it must be set before doClean or setupEntityMaps runs.
    */
   File exportDirProfile;
   /**
    * File name of the profile whose first entity is the owner, such as 0.xml, model.xml or
    * main.xml; chosen once by setOwningProfile and kept for the rest of the run.
    */
   String owningProfile = null;

	
	private LocalServicesDeploymentDelegate localServices;
	/**
	 * Static credentials set by setCredential and read by intializeLocalServices to build the
	 * connection profile; execute sets them back to null in its finally block.
	 */
	private static PasswordAuthentication pwAuth;

	private String bridgeId = null;
	private String bridgeDir = null;
	private String bridgeOptions = null;
	private boolean bridgeList = false;
	private boolean bridgeInfo = false;
	private boolean loadRelationships = false;
	private boolean clean = false;
	/**
	 * Path of the optional equivalent-relationships file; a non-null value also turns on
	 * collection of candidates into equivMap.
	 */
	private String equivalentRelationships = null;
	/**
	 * Profile name handed to the profiling step.
	 */
	private String profile = null;
	private String outputFileName;
	private File outputFile;
	/**
	 * When true, a load first deletes identities owned by the root that this run did not post or
	 * link.
	 */
	private boolean deleteOnMerge = false;

	/**
	 * Destination of the list and info output, either standard output or a file opened by
	 * initializeStreamResult.
	 */
	private StreamResult streamResult;
	/**
	 * Bridge parameter name mapped to password, built by parseBridgePasswords and put over the
	 * options file values by getOptionsFromInput.
	 */
	private Map<String, String> bridgePasswords = null;


    /** XML parsed document factory */
    private final DocumentBuilderFactory _factory = DocumentBuilderFactory.newInstance();

	
	/**
	 * Default constructor sets the log file name and calls superclass constructor.
	 */
   public ImportBridgeRelationshipLoader() {
		
		// Specify the base name for our log file.
		super("sas-metabridge-relationship-loader");

        // Log lines carry decorations and timestamps, the log file name gets a timestamp, and a
        // run does not append to an existing log file.
        setLogDecorations(true);
        setLogTimestamps(true);
		setLogFileTimestamp(true);
		setAppendToLogFile(false);
		
		//init our XML parser factory
        try {
            // Parsers made from this factory reject any document that has a DOCTYPE declaration;
            // if the parser lacks the feature, the error is only logged and construction goes on.
            _factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            logger.error(e.getMessage());
        }
        // XInclude processing and entity reference expansion are also turned off for every builder
        // made from this factory.
        _factory.setXIncludeAware(false);
        _factory.setExpandEntityReferences(false);


	}

	
	/**
	 * This is the entry point to the utility. 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
	
		ImportBridgeRelationshipLoader driver = new ImportBridgeRelationshipLoader();		
		
		driver.executeBatch(args);
	}

	/**
	 *  Performs the initialization for this utility.
	 * @throws Exception 
	 * 
	 */
	@Override
	protected void initialize() throws Exception {
         
		// Order matters here: the base setup and the REST services come first, then local
		// services, which need the credentials from setCredential, then the user check, and MIUtil
		// is built last from the same user context.
		super.initialize();
		
		//initialize the required REST services 
		initializeRESTServices();
 
        //now for rest calls
	    relationshipService = applicationContext.getBean(RelationshipService.class);
	    idMappingService = applicationContext.getBean(IdMappingService.class);
	  
	    // We need "unrestricted" user status.
		// check to determine if user is valid and unrestricted.
		LocalServicesDeployment localServices = intializeLocalServices();
		// Throws a ServiceException unless the connected user is in the Unrestricted user class,
		// so nothing after this line runs for other users.
		validateUser(localServices.getUserContext());
	    

	    miUtil = new MIUtil( localServices.getUserContext(), logger);
        // Without a bridge directory option, the canonical form of the relative path ..\\ becomes
        // the bridge directory, the same default that getBridgeDir applies.
        if (bridgeDir != null){
            miUtil.set_homeDirectory(bridgeDir);
        } else {
            // default to ../ 
                File file = new File("..\\");
                bridgeDir = file.getCanonicalPath();
                miUtil.set_homeDirectory(bridgeDir);
        }
		
        
        // Only the output location's parent is checked here: a directory is checked itself, a file
        // through its parent directory, and a bare file name with no parent passes. The file
        // itself is opened later by initializeStreamResult.
        if (outputFileName!=null){
            outputFile = new File(outputFileName);
            File parent = outputFile.isDirectory() ? 
                    outputFile : outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                throw new RelationshipException(
                        Message.format(
                        RB.getResources(),
                        "RelationshipReporterUtility.CreateFile.Error.fmt.txt",
                        parent.getAbsolutePath()));
            }
         }
   }



	/**
	 * Runs the one mode that parse allowed. initialize sits inside the try, so the finally block
	 * clears the credentials and shuts local services down even when initialization fails. The
	 * return code comes from the inherited field and is not set by this method.
	 */
	public int execute() throws Exception {
		try {
			initialize(); 
			if (this.bridgeList){
				// A null list means the bridge list could not be fetched; getBridges drops the
				// cause.
				List<BridgeInfo> bridgeList = getBridges("IMPORT");
				if (null==bridgeList){
					throw new RelationshipException(
							RB.getStringResource(
							"RelationshipReporterUtility.NoBridgeList.Error.txt"));					
				}
				printBridgeList(bridgeList);
			} else if (bridgeInfo) {
				// Null here means no bridge id was given or the bridge service answered with an
				// error response.
				GetBridgeInformationResponse info = getBridgeInfo();
				if (null==info){
					throw new RelationshipException(
							Message.format(
							RB.getResources(),
							"RelationshipReporterUtility.NoBridgeInfo.Error.fmt.txt",
							bridgeId));
				}
				printBridgeInfo(info);
			} else if (loadRelationships || clean ) {
				// Loading and cleaning share the conversion and profiling steps; the flags only
				// decide what is done with the resulting profiles.
				loadRelationships();
			}
			
		} finally{
			pwAuth = null;
			terminate();
		}
		return returnCode;
	}

	
	/**
	 * Converts the bridge input into interchange XML, profiles the result, and then either loads
	 * or cleans. The steps run in this order: option and licence checks, reading the bridge
	 * parameters, preparing the working directories, conversion, profiling, processing of the
	 * profiles, and, for a load, equivalent relationships and the owning-object merge.
	 */
	private void loadRelationships() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(RB.getStringResource("BridgeRelationshipUtility.LoadRelationships.txt"));
        }
        // Both the bridge id and the options file are required for loading and cleaning, although
        // parse accepts a command line without them.
        if (bridgeId==null){
            throw new MissingOptionException(
                    RB.getStringResource("BridgeRelationshipUtility.MissingBridgeIdOption.txt"));
        }
        if (bridgeOptions==null){
            throw new MissingOptionException(
                    RB.getStringResource("BridgeRelationshipUtility.MissingBridgeOptions.txt"));
        }
        
        // The licence check is skipped for the interchange-XML bridge id, compared ignoring case,
        // and for any bridge id that starts with SqlScript, compared with case.
        if (!miUtil.checkLicense("IMPORT", bridgeId) 
                && !bridgeId.equalsIgnoreCase("MetaIntegrationXml") 
                && !bridgeId.startsWith("SqlScript")) { 
            throw new RelationshipException(
                    Message.format(
                    RB.getResources(),
                    "BridgeRelationshipUtility.BridgeNotLicensed.fmt.txt",
                    bridgeId));
        }
        
        // Parameters from the options file in file order, with any command-line bridge passwords
        // put over them.
        LinkedHashMap<String,String> importValueMap = getOptionsFromInput();
        
        LinkedHashMap<String,String> exportValueMap = new LinkedHashMap<String,String>();

        String profileDir = miUtil.get_homeDirectory() + fileSep +"conf"+fileSep+"MIRProfiles";
        logger.info(Message.format(RB.getResources(),
                "BridgeRelationshipUtility.ProfileDirectory.fmt.txt",
                profileDir));
        
        // Working files go under relationshipLoadTemp in the current working directory; an
        // existing directory is emptied but kept.
        String exportDir = System.getProperty("user.dir") + fileSep +"relationshipLoadTemp" ;
        logger.info(Message.format(RB.getResources(),
                        "BridgeRelationshipUtility.WorkingDirectory.fmt.txt",
                        exportDir));
        File exfile = new File(exportDir);
        if (!exfile.exists()){
            exfile.mkdir();
        } else {
            cleanUpOldFiles(exfile);
        }
        
        // Profile output subdirectory; setOwningProfile and the profile loops read it through the
        // exportDirProfile field.
        exportDirProfile = new File(exportDir+fileSep + "profile");
        if (!exportDirProfile.exists()){
            exportDirProfile.mkdir();
        } 

        // The conversion's verbosity follows the utility's debug setting.
        if (isDebug()) {
            exportValueMap.put("Verboseness Level", "High");
        } else {
            exportValueMap.put("Verboseness Level", "Low");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(RB.getStringResource("BridgeRelationshipUtility.MIRExport.txt"));
        }
        
        // The transformer built here is discarded. Building it reads the stylesheet and, in debug
        // mode, opens the trace log, so a missing or broken stylesheet fails before the conversion
        // runs; doImportOfRelationships builds a fresh transformer for each profile.
        this.initializeTransformer();      
        
        GetBridgeInformationResponse bridgeInfo = miUtil.getBridgeInfo(bridgeId, "IMPORT");
        
        //mm
        if (bridgeInfo.getSpecification().isIsMultiModel()){
            // Multi-model bridges write a directory of models, so the conversion target and the
            // input to the profile step are the working directory itself. A false result from
            // convert skips profiling and processing entirely.
            exportValueMap.put("Directory", exportDir);
            if (miUtil.convert(bridgeId, importValueMap, "MetaIntegrationMultiModelXml", 
                    exportValueMap, true)){
                //profile sdk with the bridgeDir
                MIRProfileLineageDemo.profileSDK(new File(profileDir), exportDir, 
                        exportDirProfile.getAbsolutePath(), null,logger, profile);
                    if (loadRelationships){
                        this.doImportOfRelationships(exportDirProfile, true);
                    } else if (clean){
                        this.doClean(exportDirProfile, true);
                    }
            }
        } else { //xml 
            // Single-model bridges write one file, MIRelImpTmp.xml, which is overwritten on every
            // run.
            String exportFile = exportDir + fileSep + "MIRelImpTmp.xml" ;
            exportValueMap.put("File", exportFile);
            if (miUtil.convert(bridgeId, importValueMap, "MetaIntegrationXml", exportValueMap, true)){
                //profile sdk with the bridgeDir
                MIRProfileLineageDemo.profileSDK(new File(profileDir), 
                        exportFile, 
                        exportDirProfile.getAbsolutePath() , null,logger, profile);
                if (loadRelationships){
                    this.doImportOfRelationships(exportDirProfile, false);
                } else if (clean){
                    this.doClean(exportDirProfile, false);
                }
            }
        }
        // These run even when convert returned false; with nothing loaded, allResources stays null
        // and compareAndSetOwningObject does nothing.
        if (loadRelationships){
            loadEquivalentRelationships();
            compareAndSetOwningObject();
        }
    }
	
    /**
     * Deletes a single file, or the contents of a directory depth first while keeping the
     * directory passed in. A failed deletion is only logged as a warning and does not stop the
     * rest.
     */
    private void cleanUpOldFiles(File exfile) {
        if(exfile.isFile()) {
            if (!exfile.delete()){
                logger.warn(Message.format(RB.getResources(),
                        "RelationshipReporterUtility.deleteFail.err.fmt.txt",
                        exfile.toString()));                
            }
        } else if (exfile.isDirectory()) {
            File[] files = exfile.listFiles();
            for (File f:files){
                if (f.isDirectory()){
                    cleanUpOldFiles(f);
                    if (!f.delete())
                        logger.warn(Message.format(RB.getResources(),
                                "RelationshipReporterUtility.deleteFail.err.fmt.txt",
                                f.toString()));
                } else {
                    if (!f.delete())
                        logger.warn(Message.format(RB.getResources(),
                                "RelationshipReporterUtility.deleteFail.err.fmt.txt",
                                f.toString()));
                }
            }
        }
    }
    
	/**
	 * Processes each profile file in turn, then runs the delayed passes once, after every entity
	 * map exists. For each profile, the stylesheet turns it into relationship models that LoadREST
	 * posts in batches; the profile is then parsed again as a DOM to build its entity maps and to
	 * add lineage and reference relationships. Links into profiles not yet mapped are delayed, so
	 * the later passes resolve them against the full set of maps.
	 */
	private void doImportOfRelationships(File exportDirProfile, boolean isMultiModel) throws Exception{

         // Both mapping files are loaded once per instance and must be in place before entity
         // types and associations are looked up.
         initializeObjectTypes();
         initializeAssociations();
         File[] dirList = exportDirProfile.listFiles();
        if (dirList!=null){
            logger.info("Processing " + dirList.length + " profiles.");
            for (File profileFile: dirList){
                 logger.info("Processing profile: " + profileFile.getName());
                 // One scratch file in the working directory, overwritten for each profile.
                 File restoutput = new File(exportDirProfile.getParent()
                         + fileSep + "MIRelRestTmp.xml");
                 // A new transformer per profile, each of which reads the stylesheet again.
                 Transformer transformer = this.initializeTransformer();
                 try (InputStreamReader profileReader = new InputStreamReader(
                         new FileInputStream(profileFile), "UTF-8")) {
                     transformer.transform(new StreamSource(profileReader), 
                             new StreamResult(restoutput));
                 }
                 // Posting happens before this profile's entity maps are built. It also creates
                 // and fills allResources, which the lineage and reference steps below add to.
                 LoadREST load = new LoadREST();
                 load.parseFile(restoutput);
            
                 DocumentBuilder builder = _factory.newDocumentBuilder();
                 Document doc = builder.parse(profileFile);
                 // The profile index is the file name up to its first dot, e.g. 3.xml gives 3 and
                 // model.xml gives model; a name without a dot makes substring throw.
                 String profileIndex = profileFile.getName()
                         .substring(0, profileFile.getName().indexOf("."));
                 setupEntityMaps(doc, profileIndex, isMultiModel);
                 
                 loadLineageRelationships(doc, profileIndex);
                 loadReferenceRelationships(doc, profileIndex);     
            }
        	 // The delayed lists hold entries from every profile, so these passes run once after
        	 // the loop rather than once per profile.
        	 loadDelayedLineageRelationships();
        	 loadDelayedReferenceRelationships();
        	 // Only multi-model loads link the owning profile's entities to the root entities of
        	 // the other profiles.
        	 if (isMultiModel){
        	     combineProfiles();
        	 }
        	 
        } else {
            // A null listing means the profile directory is missing or could not be read.
            throw new RelationshipException(RB.getStringResource(
                    "BridgeRelationshipUtility.MissingProfiles.txt"));  
        }
	}
    
    /**
     * Deletes, through the relationship service, every resource that the id-mapping service
     * records as owned by the root entity of the owning profile. Only the owning profile is parsed
     * and the loop stops after it, so if no file matches nothing is deleted.
     */
    private void doClean(File exportDirProfile, boolean isMultiModel) throws Exception{
        initializeObjectTypes();
        setOwningProfile(isMultiModel);
        File[] dirList = exportDirProfile.listFiles();
        if (dirList != null) {
            for (File profileFile : dirList) {
                // Matched against owningProfile ignoring case, e.g. 0.xml, model.xml or main.xml.
                if (profileFile.getName().equalsIgnoreCase(owningProfile)) {
                    DocumentBuilder builder = _factory.newDocumentBuilder();
                    Document doc = builder.parse(profileFile);
                   
                    NodeList entList = doc.getElementsByTagName("Ent");
                    if (entList.getLength()>0){
                        Element ent = (Element)entList.item(0);
                        String ownId = ent.getAttribute("id");
                        // Ids longer than 255 characters are cut to their first 254, and an empty
                        // id becomes name plus mType, e.g. n=ORDERS and mType=Table give
                        // ORDERSTable, matching the owner identity that setupEntityMaps builds
                        // during a load.
                        if (ownId.length() > 255) {
                            ownId = ownId.substring(0, 254);
                        } else if (ownId.length()==0) {
                            ownId = ent.getAttribute("n") + ent.getAttribute("mType");
                        }
                        // An unknown mType yields type -1 from getObjectType.
                        owningObject = new ObjectIdentity(
                                Long.parseLong(getObjectType(ent.getAttribute("mType"))), ownId);
                    }
                    
                    if (null != owningObject) {
                        logger.info("Getting objects owned by root object " 
                                + owningObject.getObjectType() + " "+ owningObject.getId());
                        // Returns only the identities in the relationship-service namespace that
                        // are owned by this root.
                        List<ExternalIdentity> extId = 
                                idMappingService.getExternalIdentitiesByOwningObject(owningObject, RELATIONSHIP_SERVICE_NAMESPACE);
                        for (ExternalIdentity id : extId) {
                        	// Resources are addressed only by type and external id; the label is
                        	// left empty.
                        	ExternalResource res = new ExternalResource("",id.getObjectType(), id.getExternalId());
                        	try {
	                            logger.info("Deleting object " + res.getExternalId());
	                        	relationshipService.deleteResource(res);
	                        } catch (ObjectNotFoundException e){
	                        	//just keep going if the object is already gone.
	                        }
                        }                           
                    } 
                    break;
                }
           } 
        } else {
            throw new RelationshipException(RB.getStringResource(
                    "BridgeRelationshipUtility.MissingProfiles.txt"));  
        }
    
    }

	/**
	 * Builds this profile's two entity maps from its Ent elements, records the owning object when
	 * this is the owning profile, and collects equivalence candidates. Each entry holds id, type
	 * and name, and one map object is shared by both keys. The maps are stored only when the
	 * profile has at least one Ent.
	 */
	private void setupEntityMaps(Document doc, String profileIndex, boolean isMultiModel) {
		
		Map<String, Map<String, String>> entityMap = new HashMap<>();	
		Map<String, Map<String, String>> entityRefMap = new HashMap<>();
		// The owning profile is resolved on the first call; later calls keep it.
		setOwningProfile(isMultiModel);
		
		NodeList entList = doc.getElementsByTagName("Ent");
		logger.debug("Ent elements : " + entList.getLength());
        if (entList.getLength() > 0) {
            for (int i = 0; i < entList.getLength(); i++) {
                // id, mType, n
                // most Ent elements should be static model objects so this
                // is valid.
                Element ent = (Element) entList.item(i);
                Map<String, String> entMap = new HashMap<>();
                String theId = ent.getAttribute("id");
                String mType = ent.getAttribute("mType");
                // An entity without an id attribute is identified by name plus mType, the same
                // rule doClean uses.
                if (theId.equals("")){
                    theId = ent.getAttribute("n") + mType;
                }
                entMap.put("id", theId);
                // -1 marks the type as not yet chosen. Class entities whose Native Type attribute
                // is PACKAGE, in any case, take the Package type; every other entity, including a
                // Class without that attribute, uses its mType.
                String theType = "-1";
                if (mType.equals("Class")){
                    NodeList nl = ent.getChildNodes();
                    for (int j = 0; j < nl.getLength(); j++){
                        Node node = nl.item(j);
                        if (node instanceof Element 
                                && node.getNodeName().equals("Att")
                                && ((Element)node).getAttribute("n").equals("Native Type")
                                && ((Element)node).getAttribute("v").toUpperCase().equals("PACKAGE")){
                            theType = getObjectType("Package");
                            break;
                        }
                    }
                } 
                if (theType.equals("-1")){
                     theType = getObjectType(mType);
                }
                entMap.put("type", theType);
                entMap.put("name", ent.getAttribute("n"));
                // The ref map is keyed by the resolved id and the other map by the mId attribute;
                // a duplicate key replaces the earlier entity.
                entityRefMap.put(theId, entMap);
                entityMap.put(ent.getAttribute("mId"), entMap);
                // The first Ent of the owning profile is taken as the root owner, e.g. in profile
                // 0 when owningProfile is 0.xml.
                if (i == 0 &&profileIndex.equalsIgnoreCase(owningProfile.substring(0, owningProfile.indexOf(".")))){
                	String ownId = entMap.get("id");
                    // Cut to 254 characters when longer than 255, so the identity matches the one
                    // doClean computes.
                    if (ownId.length() > 255) {
                        ownId = ownId.substring(0, 254);
                    }
	                //Note, this is how we are currently setting the owning object, assuming the first entity in the main profile is our owner.
	                owningObject = new ObjectIdentity(
	                        Long.parseLong(entMap.get("type")), ownId);
                }
                
                // Candidates are collected only when an equivalent-relationships file was named.
                // Type 4022 entries are keyed by name. Type 4133 entries are keyed by the first
                // Owner Schema value, a dot and the name: schema SALES and name ORDERS give
                // SALES.ORDERS, and with no schema the key is just ORDERS and an info message is
                // logged. A later entity with the same key replaces an earlier one.
                if (null != this.equivalentRelationships) {
                    if (entMap.get("type").equals("4022")) {
                        equivMap.put(entMap.get("name"), entMap);
                    } else if (entMap.get("type").equals("4133")) {
                        String name = "";
                        // getElementsByTagName searches all descendants, so an Owner Schema Att
                        // nested deeper also counts.
                        NodeList attList = ent.getElementsByTagName("Att");
                        for (int a = 0; a < attList.getLength(); a++) {
                            Element att = (Element) attList.item(a);
                            if (att.getAttribute("n").equals("Owner Schema")) {
                                name = att.getAttribute("v") + ".";
                                break;
                            }
                        }
                        if (name.equals("")) {
                            logger.info("Unable to determine schema for "
                                    + entMap.get("name"));
                        }
                        name = name + entMap.get("name");
                        equivMap.put(name, entMap);
                    }
                }
            }
			mmProfileMapsRefs.put(profileIndex, entityRefMap);
			mmProfileMaps.put(profileIndex,entityMap);
		}
	}

	/**
	 * Merges the loaded resources under the owning object. With deleteOnMerge, each identity the
	 * root already owns whose external id is missing from this run's resources is deleted first;
	 * for example, owned ids a, b and c with loaded ids a and c delete b. All loaded identities
	 * are then assigned to the owner in one call.
	 */
	private void compareAndSetOwningObject() {
		
		if (null != owningObject && null != allResources){
			List<ExternalIdentity> extIds = 
				    idMappingService.getExternalIdentitiesByOwningObject(owningObject, RELATIONSHIP_SERVICE_NAMESPACE);
			if (deleteOnMerge 
					&& !extIds.isEmpty()
					){
				List<ExternalResource> forDelete = new ArrayList<>();
				for (ExternalIdentity id : extIds ){
					if (!allResources.containsKey(id.getExternalId()) ){
						forDelete.add( new ExternalResource("", id.getObjectType(), id.getExternalId()));
					}
				}
				if (!forDelete.isEmpty()){
				  for (ExternalResource extRes : forDelete ) {
					  // A failure deleting one resource is ignored, and the remaining deletions
					  // still run.
					  try{
					      relationshipService.deleteResource(extRes);
					  } 
					  catch (Exception e){
						  // ignore already deleted object errors
					  }      
				  }
				}
			}
			logger.info("Setting owning object for " + allResources.size() + " objects ..." + 
	        		owningObject.getObjectType() + " " + 
		            owningObject.getId());
			try {
		    	// A missing object in the id-mapping service is logged only at debug level and is
		    	// not rethrown.
		    	idMappingService.setOwningObjectIdentity(
	    	    		new ArrayList<>(allResources.values()),
		            		owningObject, 
		            		RELATIONSHIP_SERVICE_NAMESPACE);
		    } catch (ObjectNotFoundException e) {
		    	if (logger.isDebugEnabled())
		    		logger.debug("Object was not found in Id Mapping Service.");
		    }
		}
		
	}

	/**
	 * Reads Equivalent elements from the named file and adds an E relationship for each pair that
	 * resolves. A missing file, a parse failure or a file without Equivalent elements only logs a
	 * warning and returns, so the load itself still succeeds.
	 */
	private void loadEquivalentRelationships() throws ParserConfigurationException {
		
		if (null == equivalentRelationships)
			return;	
		
		File file = new File(equivalentRelationships);
		if (!file.exists()){
			logger.warn(Message.format(
					RB.getResources(),
					"BridgeRelationshipUtility.EquivFile.Missing.fmt.txt",
					equivalentRelationships));
			return;
		}
	
		Document doc = null;
		try {
			DocumentBuilder builder = _factory.newDocumentBuilder();
			doc = builder.parse(equivalentRelationships);
		} catch (SAXException e) {
			logger.warn(Message.format(
					RB.getResources(),
					"BridgeRelationshipUtility.Parse.Error.fmt.txt",
					equivalentRelationships));
			return;
		} catch (IOException e) {
			logger.warn(Message.format(
					RB.getResources(),
					"BridgeRelationshipUtility.Parse.Error.fmt.txt",
					equivalentRelationships));
			return;
		}
		if (null != doc) {
			NodeList equivList = doc.getElementsByTagName("Equivalent");
			if (equivList == null || equivList.getLength() <= 0) {
				logger.warn(Message.format(RB.getResources(),
						"BridgeRelationshipUtility.Equiv.NotFound.fmt.txt",
						equivalentRelationships));
				return;
			}
			for (int i = 0; i < equivList.getLength(); i++) {
				Resource res1 = null;
				Resource res2 = null;
				Element equiv = (Element) equivList.item(i);
				NodeList impResList = equiv
						.getElementsByTagName("ImportedResource");
				// The optional ImportedResource names an entity from this load, looked up in
				// equivMap by name or schema.name; when found, it becomes the first resource.
				if (null != impResList && impResList.getLength() > 0) {
					Element impRes = (Element) impResList.item(0);
					String name = impRes.getAttribute("name");
					Map<String, String> impEntMap = equivMap.get(name);
					if (impEntMap != null) {
						res1 = new ExternalResource(impEntMap.get("name"),
								Long.valueOf(impEntMap.get("type")),
								impEntMap.get("id"));
					} else {
						logger.warn(Message
								.format(RB
										.getStringResource("BridgeRelationshipUtility.Equiv.NamedResourceNotFound.fmt.txt"),
										name));
					}
				}
				NodeList resList = equiv.getElementsByTagName("Resource");
				// Two Resource elements are needed when no imported resource was resolved and one
				// when it was, so an unresolved ImportedResource counts as absent. With an
				// imported match, it is paired with the first Resource; otherwise the first two
				// Resources are paired.
				if ((null == res1 && resList.getLength() < 2)
						|| (null != res1 && resList.getLength() < 1)) {
					logger.warn(RB
							.getStringResource("BridgeRelationshipUtility.Equiv.MissingRequiredResources.txt"));
				} else {
					// Only the first items Resource elements are read. A resource that fails to
					// resolve, either by exception or as null, leaves an end unset, and then no
					// relationship is added.
					int items = 1;
					if (null == res1) {
						items = 2;
					}
					for (int j = 0; j < items; j++) {
						try {
							Resource res = getEquivResource((Element) resList.item(j));
							
							if (null == res1) {
								res1 = res;
							} else {
								res2 = res;
							}
						} catch (ContentException e) {
							// skip resources that cannot be resolved
						}					
					}
					// The first resource is the model subject and the second is the related end.
					if (null != res1 && null != res2) {
						Relationship rel = new Relationship(res2, "E");
						if (logger.isDebugEnabled()) {
							// The Type attribute is attached only in debug mode.
							rel.setAttribute("Type", "Equivalent");
						}
						RelationshipModel relModel = new RelationshipModel(res1);
						relModel.addRelationship(rel);
						try {
							if (logger.isDebugEnabled())
								logger.debug(RB
										.getStringResource("BridgeRelationshipUtility.Equiv.AddingRelationship.txt"));
							relationshipService.addRelationships(relModel);
						} catch (RelationshipException e) {
							logger.error(e.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * metadataPath takes precedence over objectType with objectId, and the result is null when
	 * neither form is present. A non-numeric objectType makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private Resource getEquivResource(Element res) throws ContentException{
		Resource resource = null;
		if (res.hasAttribute("metadataPath")){
			resource = getResourceByPath(ContentBatchUtil.createPathIdentifier(res.getAttribute("metadataPath")));
		} else if (res.hasAttribute("objectType") && res.hasAttribute("objectId")){
			resource = relationshipService.getResource(Long.valueOf(res.getAttribute("objectType")), res.getAttribute("objectId"));
		}
		return resource;
	}
	
	/**
	 * Resolves a path identifier to a Resource through its object type and the navigation service.
	 * An unknown type (null, or id -1) or a missing node logs a warning and returns null.
	 */
	private Resource getResourceByPath(PathIdentifier identifier) throws ContentException {
        // Look up the type of the object using the path identifier
        ObjectType type = contentBatchUtil.getObjectTypeFromPathIdentifier(identifier);
        if (type != null && type.getId() != -1) {
            // Lookup the object in the navigation service as a node and convert
            // it to a Resource
            NavigationNode node = navigationService
                    .getObjectByPath(identifier.getPath(), type.getId());
            if (node == null) {
                logger.warn(Message.format(
                        RB.getResources(),
                        "BridgeRelationshipUtility.ObjectNotFound.fmt.txt",
                        identifier.getPath()));
                return null;
            }
            // Only the id, object type and label are filled, and the label comes from the node's
            // content object name.
            Resource resource = new Resource();
            resource.setId(node.getId());
            resource.setObjectType(node.getObjectType());
            resource.setLabel(node.getContentObject().getName());
            return resource;
        } else {
            logWarning(Message.format(
                    RB.getResources(),
                    "BridgeRelationshipUtility.InvalidTypeString.fmt.txt",
                    identifier.getTypeName(), identifier.getPath()));
        }
        return null;
    }

	/**
	 * Retries each delayed lineage pair with no profile index, so getResource falls back to the
	 * profile named inside each MIR id. Unlike the first pass, the Type attribute is always set,
	 * and each end that is still missing is reported with its own warning.
	 */
	private void loadDelayedLineageRelationships() {
		logger.info("Adding delayed lineage relationships.");
		Set<String> keySet = delayedLineage.keySet();
		for (String dstMirId : keySet){
			String srcMirId = delayedLineage.get(dstMirId);
			ExternalResource dstResource = getResource(dstMirId, null, null);
			ExternalResource srcResource = getResource(srcMirId, null, null);
			if (null != dstResource && null != srcResource){
				Relationship rel = new Relationship(srcResource,  "D");
	    		rel.setAttribute("Type", "Lin - delayed");
	    		RelationshipModel relModel = new RelationshipModel(dstResource);
	    		relModel.addRelationship(rel);
	    		try{
	    		    relationshipService.addRelationships(relModel);
	    		} catch (RelationshipException e){
	    			logger.error(e.getMessage());
	    		}
	    		// Both ends are recorded so that the owning-object merge covers them.
	    		allResources.put(dstResource.getExternalId(), 
	            		new ExternalIdentity(dstResource.getObjectType(), 
	    						             dstResource.getExternalId()));
	            allResources.put(srcResource.getExternalId(),
	            		new ExternalIdentity(srcResource.getObjectType(), 
	    						             srcResource.getExternalId()));
			} 
			if (null == dstResource){
				logger.warn(Message.format(RB.getResources(),
	    				"BridgeRelationshipUtility.MatchingDestination.fmt.txt",
	    				dstMirId));		
			}
			if (null == srcResource){
				logger.warn(Message.format(RB.getResources(),
	    				"BridgeRelationshipUtility.MatchingSource.fmt.txt",
	    				srcMirId));		
			}
		}		
	}
	
	/**
	 * Second pass over references that failed in their own profile, with the relationship type
	 * and foreign-key flip of the first pass.
	 */
	private void loadDelayedReferenceRelationships() {
		logger.info("Adding delayed reference relationships.");
		for (String[] delayed : delayedReferences){
			// The stored subject and object ids are still raw, so they are cut to their MIR id
			// here; with no profile index, each lookup uses the profile named inside its id.
			ExternalResource subjResource = getResource(parseMirId(delayed[0]), null, null);
			ExternalResource srcResource = getResource(parseMirId(delayed[2]), null, null);
			// Pairs that still do not resolve are dropped without a message.
			if (null != subjResource && null != srcResource){
				if (delayed[1].equalsIgnoreCase("Key/ForeignKey/AssociatedClass")){
					ExternalResource save = subjResource;
					subjResource = srcResource;
					srcResource = save;
				}
				// An association missing from the mapping gets type A, as in the first pass. The
				// import flag needs no check, because only associations that passed it were
				// delayed.
				Association a = assocMap.get(delayed[1]);
				Relationship rel = new Relationship(srcResource, null == a ? "A" : a.getRelationshipType());
				rel.setAttribute("Type", "Ref - delayed");
				RelationshipModel relModel = new RelationshipModel(subjResource);
				relModel.addRelationship(rel);
				try{
					relationshipService.addRelationships(relModel);
				} catch (RelationshipException e){
					logger.error(e.getMessage());
				}
				allResources.put(subjResource.getExternalId(),
						new ExternalIdentity(subjResource.getObjectType(), subjResource.getExternalId()));
				allResources.put(srcResource.getExternalId(),
						new ExternalIdentity(srcResource.getObjectType(), srcResource.getExternalId()));
			}
		}
	}

	/**
	 * For each Ref with a real id, follows its Lnk elements and links the Ref's entity to every
	 * Obj below the link, or to every Ent when the link has no Obj. Pairs that do not resolve in
	 * this profile are saved raw to delayedReferences.
	 */
	private void loadReferenceRelationships(Document doc, String profileIndex) 
	        throws SAXException, IOException, ParserConfigurationException {
	    NodeList refList = doc.getElementsByTagName("Ref");
        logger.info("Reference elements : " + refList.getLength());
        if (refList.getLength() > 0) {
            for (int i = 0; i < refList.getLength(); i++) {
                Element ref = (Element) refList.item(i);                
                String subjMirId = ref.getAttribute("id");
                // An id attribute holding the literal text null marks a Ref to skip.
                if (!subjMirId.equals("null")) {
	                // Both ends use the ref map keyed by resolved id; the case of the last
	                // argument does not matter, only that it is non-null.
	                ExternalResource subjResource = getResource(
	                        parseMirId(subjMirId), profileIndex, "REF");
	                
	                //Lnk
	                NodeList lnkList = ref.getElementsByTagName("Lnk");
	                for (int l=0; l < lnkList.getLength(); l++){
	                    Element lnk = (Element)lnkList.item(l);
	                    // The path is cut after its first colon, e.g.
	                    // a:Key/ForeignKey/AssociatedClass becomes Key/ForeignKey/AssociatedClass,
	                    // and that form is the association key.
	                    String r = lnk.getAttribute("path");
	                    
	                    if (r.contains(":")) {
	                        r = r.substring(r.indexOf(":") + 1);
	                    }
	                    logger.debug("Lnk " + r);
	                    
	                    Association a = assocMap.get(r);
	                    if (null == a){
	                        //this should only happen if the bridge is using an association not in our mapping file
	                        logger.debug("association not found");
	                    }
	                    // Unmapped associations are imported with type A, and mapped ones only
	                    // when their import flag is true.
	                    if (null == a || a.isDoImport() 
	                            ) {
	                        logger.debug("Found linked items");
	                        NodeList objList = 
	                                lnk.getElementsByTagName("Obj");
	                        // Obj elements are preferred, and Ent elements are used only when the
	                        // link has no Obj at all.
	                        if (objList.getLength() == 0) {
	                            logger.debug("Obj not found");
	                            objList = 
	                                    lnk.getElementsByTagName("Ent");
	                        }
	                        for (int x=0; x < objList.getLength(); x++){
	                            Element obj = (Element)objList.item(x);
	                            String objMirId = obj.getAttribute("id");
	                            ExternalResource srcResource = getResource(
	                                    parseMirId(objMirId), profileIndex, "Ref");
	                            
	                            if (null != subjResource && null != srcResource){
	                                boolean isFlipped = false;
	                                // For the foreign-key association the direction is reversed:
	                                // the linked object becomes the subject and the Ref's entity
	                                // the related end.
	                                if (r.equalsIgnoreCase("Key/ForeignKey/AssociatedClass")){
	                                    ExternalResource save = subjResource; //flip subject/source
	                                    subjResource = srcResource;
	                                    srcResource = save;
	                                    isFlipped = true;
	                                }
	                                String relationshipType = "A";
	                                if (null != a){
	                                    relationshipType = a.getRelationshipType();
	                                } 
	                            		
	                                Relationship rel = new Relationship(srcResource, relationshipType);
	                                if (logger.isDebugEnabled()){
	                                    rel.setAttribute("Type", "Ref");
	                                    rel.setAttribute("Assoc", r);
	                                }           
	                                
	                                RelationshipModel relModel = new RelationshipModel(subjResource);
	                                relModel.addRelationship(rel);
	                                try{
	                                    relationshipService.addRelationships(relModel);
	                                } catch (RelationshipException e){
	                                    logger.error(e.getMessage());
	                                }
	                                allResources.put(subjResource.getExternalId(), 
	                                        new ExternalIdentity(subjResource.getObjectType(), 
	                                                subjResource.getExternalId()));
	                                allResources.put(srcResource.getExternalId(),
	                                        new ExternalIdentity(srcResource.getObjectType(), 
	                                                srcResource.getExternalId()));
	                                
	                                // Restores the Ref's own entity, which the swap left in
	                                // srcResource, so the next Obj under this link starts from the
	                                // original direction.
	                                if (isFlipped){
	                                    subjResource = srcResource;
	                                }
	                            } else {
	                                //compare mm id with profileIndex
	                                // save in list to resolve later in 2nd pass
	                                delayedReferences.add(new String[] {subjMirId, r, objMirId});
	                            }
	                            
	                        }
	                    }
	                }
                } 
            }
        } 
	}

    /**
     * Unknown names give -1 as text, which callers parse as a type id.
     */
    private String getObjectType(String objectTypeName) {
        String type = objectTypesMap.get(objectTypeName);  
        return type==null?Integer.toString(-1):type;
    }

    /**
     * Each Lin links its destination to the first Src below it with a D relationship, with the
     * destination as the model subject. Pairs that do not resolve in this profile are delayed,
     * keyed by destination.
     */
    private void loadLineageRelationships(Document doc, String profileIndex) 
            throws SAXException, IOException, ParserConfigurationException {
        NodeList linList = doc.getElementsByTagName("Lin");
        logger.info("Adding lineage elements : " + linList.getLength());
        if (linList.getLength() > 0) { 
            for (int i = 0; i < linList.getLength(); i++) {
                Element lin = (Element) linList.item(i);
                // MIR ids are cut after their first ], e.g. [2,15]x gives [2,15], before any
                // lookup.
                String dstMirId = parseMirId(lin.getAttribute("dstMirId")); //to
                ExternalResource dstResource = getResource(dstMirId, profileIndex, null);
                
                Element src = (Element) lin.getElementsByTagName("Src").item(0); //can only be 1
                String srcMirId = parseMirId(src.getAttribute("mirId")); //from
                ExternalResource srcResource = getResource(srcMirId, profileIndex, null);
                
                if (null != dstResource && null != srcResource){
	                	Relationship rel = new Relationship(srcResource,  "D");
                		// The Type attribute is added only in debug mode, unlike the delayed pass.
                		if (logger.isDebugEnabled()){
	                		rel.setAttribute("Type", "Lin");
                		}
                		RelationshipModel relModel = new RelationshipModel(dstResource);
                		relModel.addRelationship(rel);
                		try{
                		    relationshipService.addRelationships(relModel);
                		} catch (RelationshipException e){
                			logger.error(e.getMessage());
                		}
                		allResources.put(dstResource.getExternalId(), 
	                		new ExternalIdentity(dstResource.getObjectType(), 
		                                         dstResource.getExternalId()));
	                    allResources.put(srcResource.getExternalId(),
	                		new ExternalIdentity(srcResource.getObjectType(), 
		                		                 srcResource.getExternalId()));
                } else {
                	//compare mm id with profileIndex
                	// save in list to resolve later in 2nd pass
                	delayedLineage.put(dstMirId, srcMirId);
                }
            }
        }
    }


	/**
	 * Looks an entity up by MIR id and turns it into an ExternalResource, using the stored
	 * resource when the relationship service returns one. A null ref selects the mId maps, and any
	 * other value selects the ref maps. If the id is not in the given profile, the profile index
	 * inside the id is tried: [3,17] is looked up in profile 3's mId map. A miss there, or no map
	 * for the id at all, returns null.
	 */
	private ExternalResource getResource(String srcMirId, String profileIndex, String ref) {
		Map<String, String> srcMap = null;
		Map<String, Map<String, String>> currentMap = null;
		if (null == ref){
			currentMap = mmProfileMaps.get(profileIndex);
		} else {
			currentMap = mmProfileMapsRefs.get(profileIndex);
		}
		
		if (null != currentMap) {
			    srcMap = currentMap.get(srcMirId);
		}
        if (null == srcMap) {
            // Takes the text between the first character and the first comma as the profile index.
            String altProfileIndex = srcMirId.substring(1, srcMirId.indexOf(","));
            Map<String, Map<String, String>> altEntMap = mmProfileMaps.get(altProfileIndex); 
            if (null != altEntMap){
                   srcMap = altEntMap.get(srcMirId);
                   if (null == srcMap){
                       return null;
                   }
            }
        }
        if (null != srcMap) {
            String srcId = srcMap.get("id");
            String srcType = srcMap.get("type");
            String srcName = srcMap.get("name");
            ExternalResource srcResource = 
                    new ExternalResource(srcName,
                            Long.valueOf(srcType), 
                            srcId);
            // A RelationshipException keeps the locally built resource, and so does a stored
            // resource that is not an ExternalResource.
            try {
                Resource res = relationshipService.getResource(
                        Long.valueOf(srcType), 
                        srcId);
                if (null != res)
                    if (res instanceof ExternalResource) {
                        srcResource = (ExternalResource) res;
                    }
            } catch (RelationshipException e) {
                // just use the external resource (existing behavior)
            }
            return srcResource;
        }
        
        return null;
	}

    /**
     * Loaded once, with later calls reusing the map. The file sits in the mapping folder under the
     * bridge directory's conf folder, and backslashes in the path are turned into forward slashes.
     * Each objectType element contributes the text of its first name and first type child, and a
     * later duplicate name replaces the earlier one.
     */
    private void initializeObjectTypes() throws ParserConfigurationException,
            SAXException, IOException {
        if (null==objectTypesMap){
            objectTypesMap = new HashMap<>();
            
            DocumentBuilderFactory factory = 
                    DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            String xmlfile = getBridgeDir().replace("\\","/") 
                    + "/conf/SASMapping/MIR_ObjectTypes.xml";
            FileInputStream objTypes = new FileInputStream(xmlfile);
            Document doc = builder.parse(new InputSource(objTypes));
            objTypes.close();
            NodeList objTypeList = doc.getElementsByTagName("objectType");
            for (int i=0 ; i < objTypeList.getLength(); i++){
                Element objType = (Element)objTypeList.item(i);
                String name = 
                        objType.getElementsByTagName("name").item(0).getTextContent();
                String type = 
                        objType.getElementsByTagName("type").item(0).getTextContent();
                objectTypesMap.put(name, type);
            }
        }
    }

    /**
     * Loaded once from the associations file next to the object-type file. An import value of
     * false, in any case, turns import off; any other value leaves it on. A later duplicate name
     * replaces the earlier one.
     */
    private void initializeAssociations() throws ParserConfigurationException,
            SAXException, IOException {
        if (null==assocMap){
            assocMap = new HashMap<>();
            
            DocumentBuilderFactory factory = 
                    DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            String xmlfile = getBridgeDir().replace("\\","/") 
                    + "/conf/SASMapping/MIR_Associations.xml";
            FileInputStream associations = new FileInputStream(xmlfile);
            Document doc = builder.parse(new InputSource(associations));
            associations.close();
            NodeList assocList = doc.getElementsByTagName("association");
            for (int i=0 ; i < assocList.getLength(); i++){
                Element assoc = (Element)assocList.item(i);
                String name =  assoc.getElementsByTagName("name").item(0).getTextContent();
                String doImport =  assoc.getElementsByTagName("import").item(0).getTextContent();
                Boolean doImportBoolean = true;
                if (doImport.equalsIgnoreCase("false")){
                    doImportBoolean = false;
                }
                
                String relType =  assoc.getElementsByTagName("relType").item(0).getTextContent();
               
                Association a = new Association(name, doImportBoolean, relType);
                assocMap.put(name, a);                
            }
        }
    }

    /**
     * Keeps the text up to and including the first ], e.g. [0,42]:Column gives [0,42]; with no ],
     * the result is empty.
     */
    private String parseMirId(String attribute) {
        return attribute.substring(0,attribute.indexOf("]") + 1);
    }

    /**
     * Builds a Saxon transformer from relationships.xsl, using the copy in the bridge directory's
     * conf/xsl folder when it exists and the classpath copy otherwise. The system id is set to the
     * stylesheet's URL so that relative references inside it resolve against its location. Output
     * is UTF-8, and the stylesheet receives the bridge directory as a file URI in bridgePath and
     * the bridge id in bridgeName.
     */
    private Transformer initializeTransformer() throws 
    TransformerConfigurationException, IOException, XPathException {
        Transformer transformer = null;
        URL url = null;
        InputStream xslt = null;
        File xslFile = new File(getBridgeDir().replace("\\","/") + "/conf/xsl/relationships.xsl");
        if (xslFile.exists()){
            xslt = new FileInputStream(xslFile);
            url = xslFile.toURI().toURL();
        } else {
            String xslfile = "com/ralnoro/metaexchange/batch/util/res/relationships.xsl";
            xslt = MIUtil.class.getClassLoader().getResourceAsStream(xslfile);
            url = MIUtil.class.getClassLoader().getResource(xslfile);
        }
        logger.info("Transform url: " + url.getPath());
        TransformerFactory factory = new TransformerFactoryImpl();
        
        StreamSource sr = new StreamSource(xslt);
        sr.setSystemId(url.toExternalForm());
        transformer = factory.newTransformer(sr);
        // The stylesheet has been compiled at this point, so its stream can be closed.
        xslt.close();
        transformer.setOutputProperty("encoding", "UTF-8");
        File file = new File(getBridgeDir());
        String fileURL = file.toURI().toString();
        transformer.setParameter("bridgePath", fileURL);
        transformer.setParameter("bridgeName", bridgeId);

        // In debug mode, a trace of each transformation goes to traceLog.txt in the working
        // directory, replaced each time a transformer is built.
        if (logger.isDebugEnabled()) {
            Controller controller = (Controller) transformer;
            AbstractTraceListener traceListener = new XSLTTraceListener();
            traceListener.setOutputDestination(new PrintStream(
                    new File(System.getProperty("user.dir") + fileSep + "traceLog.txt")));
            controller.addTraceListener(traceListener);
        }
        return transformer;
    }
 
	/**
	 * Posts one batch of relationship models as UTF-8 XML and records every resource in the
	 * response. Any status other than 201 Created throws, which ends the LoadREST parse of that
	 * profile. Each resource element's externalId and objectType become an identity in
	 * allResources keyed by external id, so repeats across batches collapse into one entry.
	 */
	private void loadUsingREST(String body) throws Exception{
	    logger.debug(body);
	    logger.info("Sending new REST request...");
	    String restUrl = generateRESTUrl("/SASWIPClientAccess/rest/relsvc/relationships");
	    
	    HttpHeaders headers = new HttpHeaders();
	    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));
	    MediaType mediaType = new MediaType("application", "xml", Charset.forName("UTF-8"));
	    headers.setContentType(mediaType);
	    HttpEntity<String> requestEntity
        = new HttpEntity<>(body, headers);
	    ResponseEntity<String> response = restTemplate.exchange(restUrl, HttpMethod.POST, requestEntity, String.class, null, true);
	    if (HttpStatus.CREATED != response.getStatusCode()){
	        throw new RelationshipException(RB.getStringResource(                             "BridgeRelationshipUtility.ErrorPosting.txt"));
	    }
	    
        //Add all resources to map. Later we will compare to IDMap and delete all that are not here
        if (null == allResources)
            allResources = new HashMap<>();
        
        DocumentBuilder builder = _factory.newDocumentBuilder();
        logger.debug(response.getBody());
        Document doc = builder.parse(new InputSource(
                new ByteArrayInputStream(response.getBody().getBytes("utf-8"))));
        NodeList entList = doc.getElementsByTagName("resource");
        logger.info("Adding resource elements to all resources : " 
                                    + entList.getLength());
        if (entList.getLength() > 0) {
            for (int i = 0; i < entList.getLength(); i++) {
                Element ent = (Element) entList.item(i);
                String externalId = 
                        ent.getElementsByTagName("externalId").item(0).getTextContent();
                long objectType = Long.parseLong(
                        ent.getElementsByTagName("objectType").item(0).getTextContent());
                ExternalIdentity exid = 
                        new ExternalIdentity(objectType, externalId);
                allResources.put(externalId, exid);
            }
            logger.debug(allResources.size() + " resources added to all resources.");
        }

	}
	
	/**
	 * Reads BridgeParameter elements from the options file into a map of identifier to text
	 * content, in file order, which is the format printBridgeInfo writes as a template.
	 * Command-line passwords are then put over it, replacing file values that share an identifier.
	 * Any failure, including a missing file, is rethrown as a RelationshipException.
	 */
	private LinkedHashMap<String,String> getOptionsFromInput() throws RelationshipException {
	    LinkedHashMap<String,String> optionsMap = new LinkedHashMap<String,String>();
	    try {
	    File file = new File(bridgeOptions);
	    if (!file.exists()){
            throw new MissingOptionException(
                    RB.getStringResource("BridgeRelationshipUtility.MissingOptionsFile.txt"));  
	    }
    	DocumentBuilder db = _factory.newDocumentBuilder();
    	Document doc = db.parse(file);
    	NodeList params = doc.getElementsByTagName("BridgeParameter");
    	for (int i=0 ; i<params.getLength(); i++){
    	    Element param = (Element)params.item(i);
    	    String paramId = param.getAttribute("bridgeParameterIdentifier");
    	    String value = param.getTextContent();
    	    optionsMap.put(paramId, value);
    	}
    	    if (bridgePasswords != null) {
    	        optionsMap.putAll(bridgePasswords);
    	    }
    	} catch (Exception e){
    	    throw new RelationshipException(e);
        }
	    return optionsMap;
	}

    /**
     * Writes an ImportBridgeList document with one Bridge element per bridge, carrying its
     * identifier and display name, through an identity transformer with default output settings.
     */
    private void printBridgeList( List<BridgeInfo> bridgeList) throws RelationshipException, IOException,
    ParserConfigurationException, TransformerException {
    try {
        // A failure to open the output is reported with the output file name.
        initializeStreamResult();
    } catch (IOException e) {
        throw new RelationshipException(
                Message.format(RB.getResources(),
                        "RelationshipReporterUtility.CreateFile.Error.fmt.txt", 
                        outputFileName));
    }

    DocumentBuilder docBuilder = _factory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element rootElement = doc.createElement("ImportBridgeList");       
    doc.appendChild(rootElement);
    
    Iterator<BridgeInfo> iterator = bridgeList.iterator();
    while (iterator.hasNext()){
        BridgeInfo bridgeInfo = iterator.next();
        Element bridgeElement = doc.createElement("Bridge");
        rootElement.appendChild(bridgeElement);
        bridgeElement.setAttribute("bridgeIdentifier", bridgeInfo.getIdentifier());  
        bridgeElement.setAttribute("bridgeDisplayName", bridgeInfo.getDisplayName()); 
    }

    TransformerFactory transformerFactory =
            TransformerFactory.newInstance();
    
    Transformer transformer = transformerFactory.newTransformer();
    DOMSource source = new DOMSource(doc);

    transformer.transform(source, streamResult);
    // An output file is closed once written; standard output stays open.
    if (null != outputFile) {
        streamResult.getOutputStream().close();
    }
	}
    /**
     * Writes the full bridge description and then, when an options file path was given, writes a
     * template options file at that path. The template has one BridgeParameter per parameter, with
     * the default value as its text, in the format getOptionsFromInput reads back, so it can be
     * edited and passed to a load.
     */
    private void printBridgeInfo(GetBridgeInformationResponse bridgeInfo) throws RelationshipException  {
	    try {
	        DocumentBuilder builder = _factory.newDocumentBuilder();
	        Document infoDoc = builder.newDocument();
	        Element top = infoDoc.createElement("GetBridgeInformationResponse");
	        infoDoc.appendChild(top);
	        top.setAttribute("description", bridgeInfo.getDescription());
	        top.setAttribute("bridgeIdentifier", bridgeInfo.getBridgeIdentifier());
	        top.setAttribute("bridgeDisplayName", bridgeInfo.getBridgeDisplayName());
	        GetBridgeInformationResponseBridgeParameter[] options = bridgeInfo.getBridgeParameter();
	        for (int i=0; i<options.length; i++){
	            GetBridgeInformationResponseBridgeParameter param = options[i];
	            Element paramElement = infoDoc.createElement("bridgeParameter");
	            top.appendChild(paramElement);
	            paramElement.setAttribute("bridgeParameterIdentifier", param.getBridgeParameterIdentifier());
	            paramElement.setAttribute("type", param.getType().name());
	            paramElement.setAttribute("mandatory", Boolean.toString(param.isMandatory()));
	            paramElement.setAttribute("displayName", param.getDisplayName());
	            paramElement.setAttribute("description", param.getDescription());
	            Element defaultValue = infoDoc.createElement("DefaultValue");
	            paramElement.appendChild(defaultValue);
	            BridgeParameterValue paramDefault = param.getDefaultValue();
	            // An absent default still produces an empty DefaultValue element.
	            if (null != paramDefault) {
	                defaultValue.setTextContent(paramDefault.get_value());
	            }
	            String[] exts = param.getFileExtension();
	            if (exts!=null){
	                for (int j=0; j<exts.length; j++){
	                    Element ext = infoDoc.createElement("FileExtension");
	                    paramElement.appendChild(ext);
	                    ext.setTextContent(exts[j]);
	                }
	            }
	            GetBridgeInformationResponseBridgeParameterPossibleValue[] pvs = param.getPossibleValue();
	            if (pvs!=null){
	                for (int j=0; j<pvs.length; j++){
	                    Element pv = infoDoc.createElement("PossibleValue");
	                    paramElement.appendChild(pv);
	                    pv.setTextContent(pvs[j].get_value());
	                    pv.setAttribute("identifier", pvs[j].getIdentifier());
	                }
	            }
	            
	        }
	        // The output stream is opened here if it is not already open.
	        if (null == streamResult) {
	        	initializeStreamResult();                
	        }
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        
	        
	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	        DOMSource source = new DOMSource(infoDoc);
	          
	        OutputStream optionStream = streamResult.getOutputStream();
	        StreamResult sr = new StreamResult(optionStream);
            transformer.transform(source, sr);
            // An output file is closed once written, and a later run opens it anew.
            if (null != outputFile) {
                optionStream.close();
                streamResult = null;
            }
            
            // A file already at the options path is overwritten, and the mandatory attribute is
            // written only when it is true.
            if (null != bridgeOptions && bridgeOptions.length() > 0){
                DocumentBuilder docBuilder = _factory.newDocumentBuilder();
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("BridgeInformation");
                doc.appendChild(rootElement);
                rootElement.setAttribute("bridgeIdentifier", bridgeInfo.getBridgeIdentifier()); 
                rootElement.setAttribute("bridgeDisplayName", bridgeInfo.getBridgeDisplayName());
                GetBridgeInformationResponseBridgeParameter[] params = bridgeInfo.getBridgeParameter();
                for (int i=0; i<params.length; i++){
                    GetBridgeInformationResponseBridgeParameter param = params[i];
                    Element paramElement = doc.createElement("BridgeParameter");
                    rootElement.appendChild(paramElement);
                    paramElement.setAttribute("displayName", param.getDisplayName());
                    paramElement.setAttribute("bridgeParameterIdentifier", param.getBridgeParameterIdentifier());
                    if (param.isMandatory()){
                        paramElement.setAttribute("mandatory", "true");
                    }
                    BridgeParameterValue value = param.getDefaultValue();
                    if (null!=value){
                        paramElement.setTextContent(value.get_value());
                    }
                }

                DOMSource optionSource = new DOMSource(doc);
                File f = new File(bridgeOptions);
                StreamResult optionsr = new StreamResult(f); 
                // The same transformer is reused, so the template is also UTF-8 and indented.
                transformer.transform(optionSource, optionsr);
    
            }
	    } catch (ParserConfigurationException pce) {
	        throw new RelationshipException(pce);
	    }catch (IOException e) {
	        throw new RelationshipException(e);
	    } catch (TransformerConfigurationException e) {
	        throw new RelationshipException(e);
        } catch (TransformerException e) {
            throw new RelationshipException(e);
        }
	}

	protected void displayHelp() {
		displayHelp(
			new String[] {		
					RB.getStringResource(
						"BridgeRelationshipLoaderUtility.HelpUsage.txt")
			});
	}
	
	/**
	 * Get command line options from superclass
	 * and add any subclass specific options to it.
	 * 
	 * @return the set of command line options
	 */
	@Override
	protected Options getCommandLineOptions(boolean forHelpText){

		// Adds this utility's options to the base set. Only bridgePassword takes several values,
		// and the four mode flags and deleteOnMerge take no value.
		Options commandLineOptions = super.getCommandLineOptions(forHelpText);

		Option option =
				new Option(OPTION_BRIDGE_LIST,
						false,
						RB.getStringResource(
							"BridgeRelationshipUtility.Option.BridgeList.Desc.txt"));
		commandLineOptions.addOption(option);

		option =
		        new Option(OPTION_BRIDGE_INFO, false,
						RB.getStringResource("BridgeRelationshipUtility.Option.BridgeInfo.Desc.txt"));
		commandLineOptions.addOption(option);
		
		option =
		        new Option(OPTION_LOAD_RELATIONSHIPS, false,
						RB.getStringResource("BridgeRelationshipUtility.Option.Load.Desc.txt"));
		commandLineOptions.addOption(option);
		
		option =
		        new Option(OPTION_BRIDGE_DIR, true,
						RB.getStringResource("BridgeRelationshipUtility.Option.BridgeDir.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.BridgeDir.ArgName.txt"));
		commandLineOptions.addOption(option);		
		
		
		option =
		        new Option(OPTION_BRIDGE_ID, true,
						RB.getStringResource("BridgeRelationshipUtility.Option.BridgeId.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.BridgeId.ArgName.txt"));       
		commandLineOptions.addOption(option);
		
		option =
		        new Option(OPTION_BRIDGE_OPTIONS, true,
						RB.getStringResource("BridgeRelationshipUtility.Option.BridgeOptions.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.BridgeOptions.ArgName.txt"));		
		commandLineOptions.addOption(option);
		
		
		option =
		        new Option(OPTION_OUTPUT_FILE, true,
				RB.getStringResource("BridgeRelationshipUtility.Option.File.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.File.ArgName.txt"));		

		commandLineOptions.addOption(option);
		
		option =
		        new Option(OPTION_EQUIVALENT, true,
						RB.getStringResource("BridgeRelationshipUtility.Option.Equiv.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.Equiv.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option = 
				new Option(OPTION_BRIDGE_PROFILE, true,
						RB.getStringResource("BridgeRelationshipUtility.Option.Profile.Desc.txt"));
		option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.Profile.ArgName.txt"));
		commandLineOptions.addOption(option);
		
		option =
                new Option(OPTION_CLEAN, false,
						RB.getStringResource("BridgeRelationshipUtility.Option.Clean.Desc.txt"));
        commandLineOptions.addOption(option);

        option = new Option(OPTION_BRIDGE_PASSWORD, true,
                RB.getStringResource("BridgeRelationshipUtility.Option.BridgePassword.Desc.txt"));
        option.setArgName(RB.getStringResource("BridgeRelationshipUtility.Option.BridgePassword.ArgName.txt"));
        // Several values can follow the option; parse joins them with commas before the pairs are
        // split.
        option.setArgs(Option.UNLIMITED_VALUES);
        commandLineOptions.addOption(option);

		
		option =
                new Option(OPTION_DELETE_ON_MERGE, false,
						RB.getStringResource("BridgeRelationshipUtility.Option.DeleteOnMerge.Desc.txt"));
        commandLineOptions.addOption(option);
		
		return commandLineOptions;
	}

	/**
	 * Requires exactly one of the four mode flags. Two or more throw a ParseException that names
	 * each flag given, e.g. -bridgeList -clean, and none at all throws as well. Other options are
	 * copied into fields unchecked, and any check on them happens in the mode that uses them.
	 */
	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException {

		// Invoke parse in superclass to do most of the work
		if(!super.parse(args))
		    return false;

		bridgeList = commandLine.hasOption(OPTION_BRIDGE_LIST);
		bridgeInfo = commandLine.hasOption(OPTION_BRIDGE_INFO);
		loadRelationships = commandLine.hasOption(OPTION_LOAD_RELATIONSHIPS);
		clean = commandLine.hasOption(OPTION_CLEAN);
		deleteOnMerge = commandLine.hasOption(OPTION_DELETE_ON_MERGE);

		int optionCount = 0;
		
		if (bridgeList){
			optionCount++;
		}
		if (bridgeInfo){
			optionCount++;
		}
		if (loadRelationships){
			optionCount++;
		}
		if (clean){
			optionCount++;
		}
		if(optionCount > 1) {
	        StringBuilder sb = new StringBuilder();
	        if(bridgeList) {
	            sb.append("-").append(OPTION_BRIDGE_LIST).append(" ");
	        }
	        if(bridgeInfo) {
	            sb.append("-").append(OPTION_BRIDGE_INFO).append(" ");
	        }
	        if(loadRelationships) {
	            sb.append("-").append(OPTION_LOAD_RELATIONSHIPS).append(" ");
	        }
	        if (clean){
	        	sb.append("-").append(OPTION_CLEAN).append(" ");
	        }
	        throw new ParseException(Message.format(RB.getResources(),
		                    "BridgeRelationshipUtility.InvalidOptionsCombo.fmt.txt",
		                    sb));
		}
		if (optionCount==0){
			throw new ParseException(
					RB.getStringResource(
						"BridgeRelationshipUtility.NoOptions.txt"));
		}
		
	    if (commandLine.hasOption(OPTION_BRIDGE_PROFILE)){  
               setProfile(commandLine.getOptionValue(OPTION_BRIDGE_PROFILE));
        } 
		
		if (commandLine.hasOption(OPTION_EQUIVALENT)){  
            setEquivalentRelationships(commandLine.getOptionValue(OPTION_EQUIVALENT));
		} 
		if (commandLine.hasOption(OPTION_BRIDGE_DIR)){            
            setBridgeDir(commandLine.getOptionValue(OPTION_BRIDGE_DIR));
		} 
		if (commandLine.hasOption(OPTION_BRIDGE_ID)){            
		    setBridgeId(commandLine.getOptionValue(OPTION_BRIDGE_ID));
		} 
		if (commandLine.hasOption(OPTION_BRIDGE_OPTIONS)){            
		    setBridgeOptions(commandLine.getOptionValue(OPTION_BRIDGE_OPTIONS));
        } 
        if (commandLine.hasOption(OPTION_OUTPUT_FILE)){
            setOutputFileName(commandLine.getOptionValue(OPTION_OUTPUT_FILE)); 
        }
        // The option's values are joined with commas. An empty result is ignored. Otherwise each
        // parsed pair is added to the existing password map.
        if (commandLine.hasOption(OPTION_BRIDGE_PASSWORD)){            
            String passwords = StringUtils.join(commandLine.getOptionValues(OPTION_BRIDGE_PASSWORD), ",");
            if (StringUtils.isNotEmpty(passwords)) {
                parseBridgePasswords(passwords);
            }
        } 

		return true;
	}
	
	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	/**
	 * Applies the same default as initialize on the first call when no directory was set.
	 */
	public String getBridgeDir() throws IOException {
	  if (null==bridgeDir){
	    File file = new File("..\\");
        bridgeDir = file.getCanonicalPath();
	  }
		return bridgeDir;
	}


	public void setBridgeDir(String bridgeDir) {
		this.bridgeDir = bridgeDir;
	}

	public String getBridgeOptions() {
		return bridgeOptions;
	}

	public void setBridgeOptions(String bridgeOptions) {
		this.bridgeOptions = bridgeOptions;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public String getEquivalentRelationships() {
		return equivalentRelationships;
	}

	public void setEquivalentRelationships(String equivalentRelationships) {
		this.equivalentRelationships = equivalentRelationships;
	}

    public Map<String, String> getBridgePasswords() {
        return bridgePasswords;
    }

    public void setBridgePasswords(Map<String, String> bridgePasswords) {
        this.bridgePasswords = bridgePasswords;
    }

    /**
     * Splits on both commas and colons, so a name or password containing either cannot be given
     * here. An odd number of parts throws. Parts are then read as name and value pairs:
     * db:secret,ftp:pw gives db mapped to secret and ftp mapped to pw. A pair with an empty name
     * or value after trimming is skipped, and a supported encoded value is decoded first.
     */
    public void parseBridgePasswords(String passwords) throws ParseException {
        String[] p = passwords.split("[,:]");
        if (p.length % 2 != 0) {
            throw new ParseException(RB.getStringResource("BridgeRelationshipUtility.InvalidBridgePassword.txt"));
        }

        String k, v;

        if (bridgePasswords == null) {
            bridgePasswords = new HashMap<String, String>();
        }
        try {
            // The initializer sets j to 0 and i to 1, and each step advances both by two, so j
            // indexes names and i indexes values.
            for (int i = 0, j = i++; i < p.length; i++, j = i++) {
                k = p[j].trim();
                v = p[i].trim();
                if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)) {
                    if (SasPasswordString.isEncodedAndSupported(v)) {
                        v = SasPasswordString.decode(v);
                    }
                    bridgePasswords.put(k, v);
                }
            }
        } catch (Exception e) {
            // Any failure in the loop, including decoding, is logged and turned into a
            // ParseException.
            logger.error(e.getMessage());
            throw new ParseException(RB.getStringResource("BridgeRelationshipUtility.InvalidBridgePassword.txt"));
        }

    }

    /**
     * Returns null when the bridge list cannot be fetched, and otherwise one BridgeInfo per bridge
     * with its identifier, the given direction and its display name.
     */
    private List<BridgeInfo> getBridges(String direction) {
		List<BridgeInfo> returnList = new ArrayList<BridgeInfo>();
		Vector<BridgeType> bridgesList;
		try {
			bridgesList =  miUtil.getBridgeList(direction);
		} catch (Exception e) {
			return null;
		}

		for(int i=0; i < bridgesList.size(); i++) {
			BridgeType mbridge = bridgesList.get(i);
			String bridgeName =
				mbridge.getDisplayName().getBridgeDisplayName();
			String bridgeId = mbridge.getBridgeIdentifier();
			BridgeInfo bridgeInfo = new BridgeInfo(bridgeId, direction, bridgeName);
			returnList.add(bridgeInfo);
		}
		return returnList;
	}


	/**
	 * Null for a missing bridge id or an error response from the bridge service; any other failure
	 * becomes an unchecked exception.
	 */
	public GetBridgeInformationResponse getBridgeInfo() {
		
		if (bridgeId == null) {
			return null;
		}

		try {
			return miUtil.getBridgeInfo(bridgeId, "IMPORT");
		} catch (MimbErrorResponse ex) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void setBridgeList(boolean bridgeList) {
		this.bridgeList = bridgeList;
	}

	public void setBridgeInfo(boolean bridgeInfo) {
		this.bridgeInfo = bridgeInfo;
	}

	public void setLoadRelationships(boolean loadRelationships) {
		this.loadRelationships = loadRelationships;
	}
	
	public void setClean(boolean clean) {
		this.clean = clean;
	}
	
	
	/**
	 * Set the user credentials.
	 * This method is included because a graphical front-end may not
	 * want to use a command line option and instead set the credentials
	 * programmatically.
	 */
	@Override
	public void setCredential(String user, String password) {
		super.setCredential(user, password);
		// The credentials are also kept statically for intializeLocalServices, so this must be
		// called before execute.
		pwAuth = new PasswordAuthentication(user, password.toCharArray());
	}

	/**
	 * Initialize the services that will be used by this utility.
	 *
	 * @throws Exception
	 */
	protected final LocalServicesDeployment intializeLocalServices()
		throws Exception {

		// Returns the existing deployment after the first call. The metadata host and port come
		// from the configuration service's settings group, and a missing group or value throws.
		if (localServices != null) {

			// We've already initialized local services.
			return localServices;
		}
    	
        String metadataHost = null;
        String metadataPort = null;
        // get the host/port from the ConfigurationService settings
        ConfigurationServiceInterface configurationService = applicationContext.getBean(ConfigurationServiceInterface.class);
        Properties props = configurationService.getSettings("SAS Application Infrastructure");
        if (props != null) {
        	metadataHost = props.getProperty("Metadata.Host");
        	metadataPort = props.getProperty("Metadata.Port");
        }
		
        if( metadataHost == null || metadataPort == null ) {
            throw new ServiceException(RB.getStringResource("RelationshipLoaderUtility.MissingHostPort.txt"));
        } 
 		
	    // Credentials come from the static pwAuth field, so setCredential must already have run.
	    ConnectionProfile profile = ConnectionProfile.newProfile(
	    		metadataHost, 
	    		metadataPort,
	    		pwAuth.getUserName(),
	    		String.valueOf(pwAuth.getPassword()));

		localServices = new LocalServicesDeploymentDelegate();
		localServices.deployPlatformServices(profile,
				getApplicationNameForLogging());

		return localServices;
	}
	
	/**
	 * Passes only when the authentication server is a metadata server whose identity lists the
	 * Unrestricted user class; any other server type fails.
	 */
	private void validateUser(UserContextInterface userContext) throws ServiceException, RemoteException {
		// Validate our credentials. We need "unrestricted" user status.
		 boolean unrestricted = false;
		 ServerInterface server = userContext.getAuthServer();
		 if (server instanceof MetadataServerInterface ) {
			 // This is the usual case.
			 IdentityInfo info = ((MetadataServerInterface)server).getIdentityInfo();
			 List<String> userClass = info.getUserClass();
			 if (userClass != null && userClass.contains( "Unrestricted" )) {
				 unrestricted = true;
			 }
		 }
		 
		 if( !unrestricted ) {
			 throw new ServiceException(RB.getStringResource("RelationshipLoaderUtility.NotUnrestricted.txt"));
		 }
	}
	
	
	
	
	/**
	 * Determine a name for me in the log file.
	 * 
	 * @return a String with my name and version number
	 */
	private String getApplicationNameForLogging() {

		// Uses the specification version of this class's package, falls back to that of the
		// Message class's package, and appends (unknown) when neither has one.
		String version = this.getClass().getPackage().getSpecificationVersion();
		if (version == null) {
			version = Message.class.getPackage().getSpecificationVersion();
		}
		if (version == null) {
			return utilityName + " (unknown)";
		} else {
			return utilityName + " " + version;
		}
	}

	
	/**
	 * Uses standard output when no output file was named. A directory gets a new file named with
	 * the default prefix, the current time in milliseconds and .xml; any other path is created or
	 * overwritten.
	 */
	private void initializeStreamResult() throws IOException{
        if (outputFile==null){
            streamResult = new StreamResult(System.out);
        } else {
            OutputStream os = null;
            if (outputFile.isDirectory()) {
                String fileName = DEFAULT_FILE_NAME + System.currentTimeMillis() + ".xml";
                os = new FileOutputStream(new File(outputFile, fileName));
            } else {
                os = new FileOutputStream(outputFile);
            }
            streamResult = new StreamResult(os);
        }
	}		
	
	/**
	 * Only the local services deployment is shut down, and only when it was created.
	 */
	protected void terminate() throws Exception {
		if (null != localServices){
			localServices.terminate();
		}
	}
	
	/**
	 * One mapping entry: whether links on this association are imported and which relationship
	 * type they get.
	 */
	private class Association {
		boolean doImport = true;
		String relationshipType;
		String name;

		public Association(String name, Boolean doImport, String relType) {
			setName(name);
			setDoImport(doImport);
			setRelationshipType(relType);
		}

		public boolean isDoImport() {
			return doImport;
		}

		public void setDoImport(boolean doImport) {
			this.doImport = doImport;
		}

		public String getRelationshipType() {
			return relationshipType;
		}

		public void setRelationshipType(String relationshipType) {
			this.relationshipType = relationshipType;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	/**
	 * Runs the batch job with batch logging set up around it.
	 */
	public void executeTest() {

		// Exceptions from execute are logged rather than thrown, and completion is logged either
		// way.
		try {
			initializeBatchLogging();
			logStart();

			execute();

		} catch (Exception e) {
			logException(e);
		}
		logCompletion();
		terminateBatchLogging();
	}
	
	public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

	/**
	 * Streams the stylesheet output with StAX and re-emits its relationship models in batches of
	 * up to batchSize, each batch wrapped in a new relationshipModels element and posted through
	 * loadUsingREST.
	 */
	public class LoadREST {
		private QName modelsElement = QName.valueOf("relationshipModels");
	    // Other useful classes
	    protected XMLEventFactory eventFactory = null;
	    protected XMLInputFactory inputFactory = null;
	    protected XMLOutputFactory outputFactory = null;
	    /**
	     * Number of models per POST.
	     */
	    private int batchSize = 1000;

	        public LoadREST()
	        {
	            eventFactory = XMLEventFactory.newInstance();
	            inputFactory = XMLInputFactory.newInstance();
	            outputFactory = XMLOutputFactory.newInstance();
	        }
	        /**
	         * Only start elements, end elements and character data are copied, so comments,
	         * processing instructions and the input's own declaration are dropped. Nothing before
	         * the first model is copied, and the new wrapper replaces the root's start tag.
	         */
	        public void parseFile(File file) throws RelationshipException
	        {
	            int modelCount = 0;
	            InputStream fileStream = null;
	            XMLEventReader eventReader = null;

	            try
	            {
	                StringWriter sw = null;
	                XMLEventWriter writer = null;
	                fileStream = new FileInputStream(file);
	                eventReader = inputFactory.createXMLEventReader(fileStream,"UTF-8");
	                

	                int currentLevel = 0;
	                while (eventReader.hasNext())
	                {
	                    XMLEvent e = eventReader.nextEvent();
	                    switch (e.getEventType())
	                    {
	                        case XMLEvent.START_ELEMENT:
	                            StartElement se = e.asStartElement();
	                            // Depth 1 is a child of the document root, that is, one
	                            // relationship model; starting one with no batch open opens a new
	                            // batch.
	                            int relationshipModelLevel = 1;
	                            if(currentLevel == relationshipModelLevel)
	                            {
	                                if(modelCount == 0) 
	                                {
	                                    sw = new StringWriter();                    
	                                	writer = initializeNewBatch(sw);
	                                }
	                                modelCount ++;
	                            }
	                            if (writer != null && modelCount > 0)
	                            {
	                                writer.add(eventFactory.createStartElement(se.getName(), se.getAttributes(),se.getNamespaces()));
	                            }
	                            currentLevel++;
	                            break;
	                        case XMLEvent.END_ELEMENT:
	                            EndElement ee = e.asEndElement();
	                            // Depth is decremented first, so after a model's end tag it is
	                            // back at 1 and after the root's end tag it is 0.
	                            currentLevel--;
	                            if (modelCount > 0)
	                            {
	                                writer.add(eventFactory.createEndElement(ee.getName(), ee.getNamespaces()));    
	                            }
	                            // When a model ends and 1000 models are buffered, the batch is
	                            // closed with its own wrapper end tag and posted, and counting
	                            // restarts. When the root ends, its end tag has already been
	                            // copied into the open batch and closes the wrapper, so an open
	                            // partial batch is posted without adding another end tag; when the
	                            // last full batch was already posted, nothing is left to post. With
	                            // 2500 models this posts 1000, then 1000, then 500.
	                            if (currentLevel == 1 && modelCount >= batchSize)
	                            {
	                                flushBatch(writer, sw, true );
	                                modelCount = 0;
	                            } 
	                            else if(currentLevel == 0 && modelCount > 0){
	                                flushBatch(writer, sw, false );
	                            }
	                            
	                            break;
	                        // Character data that arrives while no batch is counting models, such
	                        // as whitespace after a full batch was posted, is dropped.
	                        case XMLEvent.CHARACTERS:
	                            if (modelCount > 0)
	                            {
	                                Characters chars = e.asCharacters();
	                                writer.add(eventFactory.createCharacters(chars.getData()));
	                            }
	                            break;
	                    }

	                }
	            }
	            catch (Exception e)
	            {
	                // Any failure, including a rejected POST, is rethrown with the file path.
	                throw new RelationshipException(
	                        Message.format(RB.getResources(), "BridgeRelationshipUtility.Parse.Error.fmt.txt",
	                            file.getAbsolutePath()),e);
	            }
	            finally
	            {
	                try
	                {
	                    if (fileStream != null)
	                        fileStream.close();
	                    if (eventReader != null)
	                        eventReader.close();
	                }
	                catch (Exception e)
	                {
	                    throw new RelationshipException(
	                            Message.format(RB.getResources(), "BridgeRelationshipUtility.Parse.Error.fmt.txt",
	                                file.getAbsolutePath()),e);
	                }
	            }

	        }
	        /**
	         * Ends the batch document, adding the wrapper's end tag only when asked, then flushes
	         * it and posts its text; the writer is closed, so the next batch gets a new one.
	         */
	        private void flushBatch(XMLEventWriter eventWriter, StringWriter sw, boolean addModelsElement) throws Exception
	        {
	            if (addModelsElement)
	                eventWriter.add(eventFactory.createEndElement(modelsElement, null));
	            eventWriter.add(eventFactory.createEndDocument());
	            eventWriter.flush();
	            eventWriter.close();
	            loadUsingREST(sw.getBuffer().toString());
	        }

			/**
			 * Each batch starts with a UTF-8 declaration and a relationshipModels start tag with
			 * no attributes or namespaces.
			 */
			private XMLEventWriter initializeNewBatch(StringWriter sw) throws XMLStreamException {
				XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(sw);
			     eventWriter.add(eventFactory.createStartDocument("UTF-8"));
			     eventWriter.add(eventFactory.createStartElement(modelsElement, null, null)); 
			     return eventWriter;
			}
	}
	
	/**
	 * Picks the owning profile once per instance. The default is 0.xml; for multi-model loads,
	 * model.xml is used if it is in the profile directory, or else main.xml if that is there.
	 */
	private void setOwningProfile(boolean isMultiModel){
		if (owningProfile != null) return;
		owningProfile = "0.xml";
		if (isMultiModel){
			File file = new File(exportDirProfile + fileSep + "model.xml");
			if (file.exists()){
				owningProfile = "model.xml";
			} else {
				file = new File(exportDirProfile + fileSep + "main.xml");
				if (file.exists()){
					owningProfile = "main.xml";
				}
			}
		}
	}
	
	private void combineProfiles() throws RelationshipException{
		
		if (owningProfile == null) {
            return;
        }
		
		Map<String, Map<String, String>> owningMap = mmProfileMaps.get(owningProfile.substring(0, owningProfile.indexOf(".")));
		if (owningMap == null) {
            return;
        }
		Iterator<String> iterator = owningMap.keySet().iterator();
		while (iterator.hasNext()) {
			String mId = iterator.next();
			Map<String, String> parentObj = owningMap.get(mId);
			Resource parentResource = relationshipService.getResource(Long.parseLong(parentObj.get("type")), parentObj.get("id"));
			if (parentResource == null){
				continue;
			}else {

				String childProfileIndex = mId.substring(mId.indexOf(",") + 1,
						mId.indexOf("]"));

				Map<String, Map<String, String>> profileMap = mmProfileMaps
						.get(childProfileIndex);
				if (profileMap == null) {
					continue;
				}

				Map<String, String> childObj = profileMap.get("["
						+ childProfileIndex + ",1]");
				if (childObj == null) {
					continue;
				}
				
				Resource childResource = relationshipService.getResource(Long.parseLong(childObj.get("type")), childObj.get("id"));
				if (childResource == null) {
					continue;
				}
				Relationship rel = new Relationship(childResource, "I");
				RelationshipModel relModel = new RelationshipModel(parentResource);
				relModel.addRelationship(rel);
				relationshipService.addRelationships(relModel);
			}
					
		}
	}
}
