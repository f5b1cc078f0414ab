/*
 * Runs the startup sequence of the server before and after the framework starter, with every file
 * path built from the server.home system property. First it checks the Java version. It then
 * checks for the pg_trgm extension unless the bundled database is in use. If a migration marker
 * file is present, it checks the build number and re-encrypts the server.xml keystore password.
 * Next it copies a dated or evaluation license aside and seeds logs/WEB-INF from custom. After
 * Starter.main it validates all security XMLs against an XSD, starts the dependent servers and
 * registers a shutdown hook that stops them. Several checks end the JVM with System.exit(0).
 */
package com.adventnet.me.servicedesk.start;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Begins the process of starting the necessary services (SDP).
 *
 */
public class SDPStarter {

    /**
     * Shared by the startup checks and by the shutdown hook thread.
     */
    private static Logger logger = Logger.getLogger("SDPStarter");
    private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";
    
    /**
     * The order matters: the version, extension and migration checks can stop the JVM before
     * Starter.main runs. Schema validation runs only after the framework has started.
     */
    public static void main(final String[] args) throws Exception {
        checkJREVersion();
		// isBundledPG returns false when customer-config.xml cannot be read or has no
		// StartDBServer entry, so in those cases the pg_trgm check runs. An exception from that
		// check propagates out of main and aborts startup.
		if(!isBundledPG()){
			checkPgTrgmExtensionPresent();
        }
		// Does nothing unless dbMigrationFileBackup.txt exists in server.home.
		isDbmigration();
        logger.log(Level.INFO, "========================================================");
        logger.log(Level.INFO, "SDP Server Server Going to Start");
        logger.log(Level.INFO, "========================================================");
        String serverHome = System.getProperty("server.home");
        String expiredXml = serverHome+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
        String expiredLicense = serverHome+File.separator+"licenses"+File.separator+"expiredlicense";
        // The license is read only when lib/AdventNetLicense.xml exists.
        if(new File(expiredXml).exists())
        {
            InputFileParser parse = new InputFileParser(expiredXml);
            DataClass parseData = parse.getDataClass();
            CMDClass cmd = new CMDClass();
            // Only the first user listed in the license file decides whether the license is
            // copied.
            String userName = (String)cmd.getUserList(expiredXml).elementAt(0);
            User user = parseData.getUserObject(userName);
            String date = user.getExpiryDate();
            String licenseType = user.getLicenseType();
            // A license is kept aside when it carries any expiry date or when its type is
            // Evaluation, compared without regard to case.
            if(date != null || "Evaluation".equalsIgnoreCase(licenseType)) {
                File expiredDir = new File(expiredLicense);
                if(!expiredDir.exists())
                {
                    expiredDir.mkdir();
                }
                // The file name is appended only after the directory check, so mkdir acts on the
                // licenses/expiredlicense folder itself.
                expiredLicense=expiredLicense+File.separator+"ExpiredLicense.xml";
                copyFile(new File(expiredXml),new File(expiredLicense));
            }
        }


        try {
            logger.log(Level.INFO, "Copying WEBINF from SDPStarter");
            File logsWebinf = new File(serverHome + File.separator + "logs" + File.separator + "WEB-INF");
            File customWebinf = new File(serverHome + File.separator + "custom" + File.separator + "logs_webinf");
   
            // Copies only when logs/WEB-INF is absent and the custom source exists, so later
            // starts keep the existing logs/WEB-INF even if the custom files change.
            if (!logsWebinf.exists() && customWebinf.exists()) {
                logsWebinf.mkdir();
                copyFile(new File(customWebinf, "web.xml"), new File(logsWebinf, "web.xml"));
                copyFile(new File(customWebinf, "pagenotfound.html"), new File(logsWebinf, "pagenotfound.html"));
                File securitylogsWebinf = new File(logsWebinf, "security");
                File securitycustomWebinf = new File(customWebinf, "security");
                securitylogsWebinf.mkdir();
                copyFile(new File(securitycustomWebinf, "security-logs.xml"), new File(securitylogsWebinf, "security-logs.xml"));
            }
        } catch(Exception e) {
            // A failure here is logged and startup continues.
            logger.log(Level.SEVERE,"Error in moving WEB-INF folder to logs");
            e.printStackTrace();
        }
        Starter.main(args);
        schemaValidateSecurityXmls();        
        logger.log(Level.INFO, "========================================================");
        logger.log(Level.INFO, " SDP Server Start Invoked ");        
        logger.log(Level.INFO, "========================================================");
        final SDPStartupUtil sdpStartupUtil = new SDPStartupUtil();
        final PortCheckerUtil portChecker = new PortCheckerUtil();

        // The shutdown hook is registered only after the dependent servers have been started.
        sdpStartupUtil.startDependentServers();
        addShutdownHook();
    }
    
    private static void isDbmigration() {
        String serverHome = System.getProperty("server.home");
        final String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
        if (new File(dbMigrationFileBackup).exists()) {
            checkBuildCompatibility();
            restoreServerXmlFile();
        }
    }

    /**
     * Compares the number attribute of the BUILD element in conf/buildInfo.xml with the last line
     * of the migration marker file. For example, number="14000" against a last line of "14000"
     * passes. Any exception, such as a missing buildInfo.xml, is only logged, and startup goes on.
     */
    private static void checkBuildCompatibility() {
        String serverHome = System.getProperty("server.home");
        String buildNumber = null;
        try {
            buildNumber = getBuildNumber(serverHome + File.separator + "conf" + File.separator + "buildInfo.xml");
            String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
            File file = new File(dbMigrationFileBackup);
            String currentLine=null;
            String content=null;
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                // Each read overwrites content, so after the loop it holds the final line of the
                // file.
                while ((currentLine = br.readLine()) != null) {
                    content = currentLine;
                }
                br.close();
            }
            // Only the last line of the backup file is compared with the build number. An empty
            // file leaves content null, which does not match either.
            if (!buildNumber.equals(content)) {
                ConsoleOut.println("Error: The build number between sourceDB and destinationDB does not match!!!");
                logger.log(Level.SEVERE,"Error: The build number between sourceDB and destinationDB does not match!!!");
                logger.log(Level.SEVERE,"S H U T D O W N CALLED: The build number between sourceDB and destinationDB does not match!!!");
                // Exiting here skips restoreServerXmlFile, so both marker files stay on disk.
                System.exit(0);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading dbMigrationFileBackup.txt");
            e.printStackTrace();
        }
    }
    // To read build number from build Info xml file
    private static String getBuildNumber(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(fileName));
        // Reads the first BUILD element only. A missing element or attribute throws
        // NullPointerException, which the caller catches.
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
    }

    /**
     * Deletes the migration marker and FileList.txt only after the keystore password was
     * re-encrypted without error.
     */
    private static void restoreServerXmlFile() {
        String serverHome = System.getProperty("server.home");
        String dbMigrationFileBackup = serverHome + File.separator + "dbMigrationFileBackup.txt";
        String fileListPath = serverHome + File.separator + "FileList.txt";
        // Starts as true, so when the marker file is absent the markers count as handled and are
        // deleted.
        boolean encrypted = true;
        if (new File(dbMigrationFileBackup).exists()) {
            //restore the Server.xml Keystore pass
            encrypted = encryptServerKeyStorePass();
        }
        // When meinteg.local is true, or the re-encryption failed, both marker files are kept, so
        // the migration checks and the keystore re-encryption run again on the next start.
        boolean islocal = Boolean.parseBoolean(System.getProperty("meinteg.local"));
        if (!islocal && encrypted) {
            new File(dbMigrationFileBackup).delete();
            new File(fileListPath).delete();
        }
    }

    /*
     * To clean up all resources, shutting down the dependent servers.
     */
    private static void addShutdownHook() {
        // The thread body runs when the JVM shuts down, including after System.exit calls made
        // elsewhere in this class.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    // The path is built by plain concatenation, so it relies on getRootDir ending
                    // with a file separator.
                    String isAppServerStartedCheck = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"trayiconstartup.txt";
                    try{
                        if (new File(isAppServerStartedCheck).exists()) {
                            if(new File(isAppServerStartedCheck).delete()) { // contractauditService will delete this file at some point at that time should not delete it
                                logger.log(Level.FINE, "trayiconstartup.txt file deleted");
                            }
                        }else{
                            logger.log(Level.FINE, "trayiconstartup.txt not present.seems to be deleted already by contractauditservice");
                        }    
                    }catch(Exception e){
                        logger.log(Level.SEVERE,"Exception while deleting trayiconstartup.txt file",e);
                    }   
                    logger.log(Level.INFO, "Shutdown Hook invoked from Servicedesk plus ");
                    SDPStartupUtil sdpStartupUtil = new SDPStartupUtil();
                    // A new SDPStartupUtil is created here, because the instance from main is not
                    // kept.
                    sdpStartupUtil.shutdownDependentServers();

                } catch (Exception e) {
                    // The exception itself is not logged, only this message.
                    logger.log(Level.INFO, "Problem during shutting down refer logs");
                }
            }
        });
    }

    /**
     * Overwrites out with the bytes of in and returns false only when an exception is thrown. When
     * in does not exist, nothing is written and the method still returns true. Close failures in
     * finally are logged and do not change the result.
     */
    public static boolean copyFile(File in , File out)
    {
         FileInputStream input = null;
	 FileOutputStream output = null;
	 BufferedInputStream binput = null;
	 try {
	    int BUFFER = 10240;
            byte data[] = new byte[BUFFER];
            if(in.exists())
            {
                input = new FileInputStream(in);
                output = new FileOutputStream(out);
                binput = new BufferedInputStream(input, BUFFER);
                int count =0;
                // read returns -1 at end of file, and the last chunk may be short, so only count
                // bytes are written. For example, a 25000-byte file is written as 10240, 10240 and
                // 4520 bytes.
                while ((count = binput.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }
            }
 
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
	 finally {
             try {
                 if (input != null) {
                     input.close();
                 }
                 if (output != null)
                 {
                     output.close();
                 }

                 if (binput != null)
                 {
                     binput.close();
                 }
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception has occured while closing the streams :"+e);
			} 
        }
       return true;
    }

	/**
	 * Reads connection settings from conf/database_params.conf and runs the check only when the
	 * url contains "postgres". The stored password is decrypted before connecting. Driver,
	 * connection and query errors are thrown to the caller rather than caught.
	 */
	public static void checkPgTrgmExtensionPresent() throws Exception {	
		
		String homeDir = System.getProperty("server.home");
		Properties dbProps = new Properties();
		FileInputStream fileIS = new FileInputStream(new File(homeDir + File.separator + "conf"+ File.separator + "database_params.conf"));
		try {
			dbProps.load(fileIS);
		} finally {
			fileIS.close();
		}
		String url = dbProps.getProperty("url");
		if(url.contains("postgres")) {
			String driver = dbProps.getProperty("drivername");
			String username = dbProps.getProperty("username");
			String password = dbProps.getProperty("password");
			// The AES-256 implementation is installed as the CryptoUtil instance before decrypt is
			// called, and it stays installed for later CryptoUtil calls.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			password = CryptoUtil.decrypt(password);
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			Boolean isPresent = true;
			try {
				Class.forName(driver);
				conn = DriverManager.getConnection(url, username, password);
				stmt = conn.createStatement();
				String query = "select * from pg_extension where extname = 'pg_trgm';";
				rs = stmt.executeQuery(query);

				// Any row in pg_extension for pg_trgm counts as installed. No row marks it
				// missing, so the JVM exits.
				if(!rs.next()) {
					String error = "Application startup halted. Please create postgres extension pg_trgm and try again.";
					ConsoleOut.println("\n"+error+"\n");
					isPresent = false;
				} 
			}finally {
				if(rs != null) {
					try {
						rs.close();
					}catch(Exception e) {
						logger.log(Level.INFO,"Exception while closing ResultSet in checkPgTrgmExtensionPresent"+e);
					}
				}
				if(stmt != null) {
					try {
						stmt.close();
					}catch(Exception e) {
						logger.log(Level.INFO,"Exception while closing statement in checkPgTrgmExtensionPresent"+e);
					}
				}
				if(conn != null) {
					try {
						conn.close();
					}catch(Exception e) {
						logger.log(Level.INFO,"Exception while closing connection in checkPgTrgmExtensionPresent"+e);
					}
				}
				// The exit sits in finally after the closes, so the result set, statement and
				// connection are released before the JVM stops.
				if(!isPresent) {
					System.exit(0);
				}
			}	
		}
	}
    
    //Check whether booted version of postgreSql is bundled version
	public static Boolean isBundledPG(){
		// Returns on the first configuration element named StartDBServer. It is true only when
		// that element's value is exactly "true", case-sensitive. With no such element, or on a
		// parse error, the result is false.
		Boolean isBundled = false;
		try {
			String dbConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(dbConfigFile);
            NodeList configurations = doc.getElementsByTagName("configuration");
            for(int i = 0 ; i < configurations.getLength() ; i++){
            	Element element = (Element) configurations.item(i);
            	if(element.getAttribute("name").equals("StartDBServer")) {
            		if("true".equals(element.getAttribute("value"))) {
            			isBundled = true;
            		}
                	return isBundled;
            	}
            }
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in isBundledPG"+e);
		}
		return isBundled;
    }
    
    /**
     * Collects every .xml file under the six security folders and validates each against
     * conf/security-sdp.xsd with one Validator. The first failing file, or a schema load error,
     * logs the error and exits the JVM, even though the framework has already started.
     */
    private static void schemaValidateSecurityXmls(){
        
        File secXml=null;
        try{
            ArrayList<String> contextPaths=new ArrayList(8);
            String homePath=System.getProperty("server.home")+File.separator;
            String securityFolder="WEB-INF"+File.separator+"security"+File.separator;
            contextPaths.add(homePath+"webapps"+File.separator+"ROOT"+File.separator+securityFolder);
            contextPaths.add(homePath+"webapps"+File.separator+"sd"+File.separator+securityFolder);   
            contextPaths.add(homePath+"webapps"+File.separator+"mc"+File.separator+securityFolder);   
            contextPaths.add(homePath+"logs"+File.separator+securityFolder);   
            contextPaths.add(homePath+"integration"+File.separator+"resources"+File.separator+securityFolder);   
            contextPaths.add(homePath+"custom"+File.separator+securityFolder);   
            // Files are validated in the order the folder walk found them, and validation stops at
            // the first invalid file.
            ArrayList securityXMLpaths=new ArrayList(30); 
            for(String path:contextPaths){
                getAllSecurityXMLPath(new File(path),securityXMLpaths);
            }
            SchemaFactory factory =  SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new File(homePath+"conf"+File.separator+"security-sdp.xsd"));
            Validator validator = schema.newValidator();
            for(int i=0;i<securityXMLpaths.size();i++){
                secXml=new File((String)securityXMLpaths.get(i));
                validator.validate(new StreamSource(secXml));
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
            String error="";
            // secXml is still null when the failure happened before the validation loop, for
            // example while loading the schema. In that case no file name is reported.
            if(secXml!=null){
                error=error+"when processing "+secXml.getName()+" following error happened:\n";
            }
            logger.log(Level.SEVERE, error+e.getMessage());
            logger.log(Level.SEVERE,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
            ConsoleOut.println("========== SECURITY XML SCHEMA ERROR ==========");
            System.exit(0);
        }
        
        logger.log(Level.INFO,"Security xml schema validation completed");
    }
    
    /**
     * Walks folder depth-first and appends the absolute path of every file whose name ends in
     * ".xml", a case-sensitive match. Subdirectories are searched at any depth.
     */
    private static void getAllSecurityXMLPath(File folder,ArrayList securityXmls){
        
        String[] files = folder.list();
        // Missing or unreadable folders hold no security xmls
        if(files == null){
            return;
        }
        for(int i=0;i<files.length;i++){
            File f=new File(folder+File.separator+files[i]);
            if(f.isDirectory()){
                getAllSecurityXMLPath(f,securityXmls);
            }else if(f.getName().endsWith(".xml")){
                securityXmls.add(f.getAbsolutePath());
            }
        }
    }
    
    /**
     * An exact match skips all parsing. Otherwise the major number is compared first, and the
     * update number only when the majors are equal. Only older runtimes stop startup.
     */
    private static void checkJREVersion() {
        String expectedVersion = "1.8.0_352"; // Change expected version
        String existingVersion = System.getProperty("java.version");
        String errorMsg = null;
        if (!existingVersion.equals(expectedVersion)) {
            int existingMajorVersion = getMajorVersion(existingVersion);
            int existingMinorVersion = getMinorVersion(existingVersion);
            int expectedMajorVersion = getMajorVersion(expectedVersion);
            int expectedMinorVersion = getMinorVersion(expectedVersion);
            // For "1.8.0_345", the major is 8, equal to the expected 8, and the minor 345 is below
            // 352, so the JVM exits. For "11.0.2", the major 11 is above 8, so startup continues.
            if (existingMajorVersion < expectedMajorVersion || (existingMajorVersion == expectedMajorVersion && existingMinorVersion < expectedMinorVersion)) {
                errorMsg = "Application startup halted due to mismatch in java version.\nKindly restart the server or contact support.";
                ConsoleOut.println(errorMsg);
                System.exit(0); 
            }
        }
    }
    private static int getMajorVersion(String javaVersion) {
        String[] split = javaVersion.split("\\.");
        // Takes the second dot-separated field of a "1." version, so "1.8.0_352" gives 8, and the
        // first field of any other, so "17.0.15" gives 17.
        return Integer.parseInt(javaVersion.startsWith("1.") ? split[1] : split[0]);
    }
    private static int getMinorVersion(String javaVersion) {
        String[] split = javaVersion.split("\\.");
        // A version with fewer than three dot fields, such as "17", gets minor 0.
        String minorVersion = split.length > 2 ? split[2] : "0";
        // Takes the part after the underscore in the third field, so "0_352" gives 352. A third
        // field without an underscore, such as "0", is used as is, and a missing one gives 0.
        return Integer.parseInt(minorVersion.indexOf("_") > 0 ? minorVersion.split("_")[1] : minorVersion);
    }

	/**
	 * Rewrites conf/server.xml in place. For each Connector whose SSLEnabled is "true", compared
	 * without regard to case, it decrypts keystorePass with the extra key argument and encrypts it
	 * again with the CryptoUtil default. Any exception returns false, which keeps the migration
	 * marker files for the next start.
	 */
	private static boolean encryptServerKeyStorePass() {
        logger.log(Level.INFO, "This method encrypts keystore pass in server.xml file");
        try {
            String serverHome = System.getProperty("server.home");
            String fileName = serverHome + File.separator + "conf" + File.separator + "server.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // External entities with a public id, such as a DOCTYPE DTD, resolve to a bare XML
            // declaration, so parsing needs no DTD file or network fetch. Entities without a
            // public id fall back to default resolution.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            Document doc = docBuilder.parse(new FileInputStream(fileName));
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            String keystorepass = "";
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Connectors without SSLEnabled="true" keep their keystorePass unchanged.
                if (nodeList.item(i) != null) {
                    Element elem = (Element) nodeList.item(i);
                    if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                        // The value is trimmed before decrypting. Decrypt and encrypt both use the
                        // AES-256 instance installed on the line above.
                        keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim(), "MLITE_ENCRYPT_DECRYPT");
                        keystorepass = CryptoUtil.encrypt(keystorepass);
                        elem.setAttribute("keystorePass", keystorepass);
                    }
                }
            }
            // The whole document, including untouched Connectors, is written back to the same
            // server.xml path with indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(fileName);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, " Exception while encrypting keystorepass in server.xml {0}", e);
            e.printStackTrace();
            return false;
        }
    }
}
