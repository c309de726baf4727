/*
 * Finds license verifiers for setinit data and checks product licenses against them. setVerifier
 * first searches metadata through the user context's auth server for TextStore objects linked to a
 * setinit Document, and builds a verifier from each non-empty stored text. If no stored text was
 * found, it builds one from a setinit file instead. Both validateVerifier overloads reject an
 * expired setinit and log a warning when a lease falls inside the verifier's warning period.
 * isLicensed then tries the returned verifiers in order until one grants the lease.
 */
package com.ralnoro.metaexchange.batch.util;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.text.Message;
import com.ralnoro.util.setinit.LeasableProduct;
import com.ralnoro.util.setinit.ProductLease;
import com.ralnoro.util.setinit.ProductSetinitException;
import com.ralnoro.util.setinit.Setinit;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MIRSetinitUtil {
    
    /**
     * Document name matched by the metadata search built in setVerifier, together with
     * SETINIT_METADATA_TEXT_ROLE.
     */
    private final static String SETINIT_METADATA_NAME = "SAS Setinit Location"; //$NON-NLS-1$

    private final static String SETINIT_METADATA_TEXT_ROLE = "setinit"; //$NON-NLS-1$

    private final static String SETINIT_TEMPLATE = "<Templates>"  //$NON-NLS-1$
        + "  <Document Name=\"\" TextRole=\"\">" //$NON-NLS-1$
        + "    <Notes/>" //$NON-NLS-1$
        + "  </Document>" //$NON-NLS-1$
        + "  <TextStore Name=\"\" StoredText=\"\" />" //$NON-NLS-1$
        + "</Templates>"; //$NON-NLS-1$
    
    private static Logger _logger = LogManager.getLogger(MIRSetinitUtil.class);
    
    private UserContextInterface userContext;
    
    /**
     * Spring supplies the user context through this constructor; setVerifier uses it to reach the
     * auth server for the metadata search.
     */
    public MIRSetinitUtil(UserContextInterface userContext) {
        this.userContext = userContext;
    }
    
    /**
     * Returns true as soon as one verifier leases the product. A ProductSetinitException moves on
     * to the next verifier, and an empty list gives false. For example, with two verifiers where
     * the first throws and the second leases, the result is true and the loop ends after the
     * second.
     */
    public boolean isLicensed(String prodNum, List<SetinitVerifierInterface> verifiers){
        
        boolean isLicensed = false;
        LeasableProduct[] products = {new LeasableProduct(prodNum)};
        
        
        for(SetinitVerifierInterface verifier : verifiers)
        {
            try
            {
                verifier.leaseProducts(products, 1000);
                isLicensed = true;
            }
            catch (ProductSetinitException pse)
            {
                isLicensed = false;
                continue;
            }
            break;
        }
        
        return isLicensed;
    }

    
    public final List<SetinitVerifierInterface> setVerifier(String direction){
        SetinitVerifierInterface verifier;
        List<SetinitVerifierInterface> results = new ArrayList<>();
        String setinitPath=""; //$NON-NLS-1$
        String setinitText = null;
        // setinitPath is empty at this point, so the metadata search always runs first.
        if(setinitPath.length() == 0 | setinitPath.equals(""))//$NON-NLS-1$
        {
            // extract Stored text include content and template.
            try{
                String strSearch = "<XMLSelect search=\"TextStore[Objects/Document[@Name='" + MIRSetinitUtil.SETINIT_METADATA_NAME  //$NON-NLS-1$ //$NON-NLS-2$
                    + "' and @TextRole='" + MIRSetinitUtil.SETINIT_METADATA_TEXT_ROLE //$NON-NLS-1$ //$NON-NLS-2$
                    + "']]\" />"; //$NON-NLS-1$
              String strTemplate = "<Templates><TextStore storedText=\"\"/><Document><Notes/></Document></Templates>"; //$NON-NLS-1$
                String searchClause = strSearch;

              FilterInterface filter = new Filter();
                filter.setOMRTemplate(SETINIT_TEMPLATE);
                filter.setExplicitSearchString("omi", searchClause); //$NON-NLS-1$
                filter.setOMRFlags(404);
                filter.setType("Text"); //$NON-NLS-1$
  
                // Only results whose native type is TextStore are read for their StoredText
                // attribute.
                List<com.ralnoro.services.information.browse.BrowseMetadataInterface> setinitObjects = userContext.getAuthServer().browseSearch(filter);
                for(BrowseMetadataInterface setinitObject :setinitObjects)
                {
                    if("TextStore".equalsIgnoreCase(setinitObject.getNativeType())){ //$NON-NLS-1$
                        // get setinit text with attribute StoredText, it contains setinit text. 
                        setinitText = (String)setinitObject.get("StoredText"); //$NON-NLS-1$
                        
                        // An empty stored text is skipped, yet setinitText is then non-null, so
                        // the file fallback below does not run.
                        if(setinitText.length() != 0 && !setinitText.equals("")){ //$NON-NLS-1$
                            // extract setinit
                            verifier = validateVerifier(direction,setinitText);
                            results.add(verifier);
                        }
                    }
                }
            }
            catch(Exception e){
                // Any failure in the search or in building a verifier, including the expiry
                // exception from the String overload, ends the loop here. results keeps only the
                // verifiers added before the failure.
                System.out.println(e.getMessage()); 
            }     
            
            // With no path given, the default relative setinit file location is used for the
            // fallback.
            if (setinitPath.length() == 0 || setinitPath.equals(""))//$NON-NLS-1$
                setinitPath = "..\\..\\SASFoundation\\9.4\\core\\sasinst\\setinit.sss";     //$NON-NLS-1$
        }

        // fall back to the setinit file when no setinit text was found in metadata
        if (setinitText == null){
            File setinit = new File(setinitPath);
            if (!setinit.exists())
            {
                setinitPath = "..\\..\\SASFoundation\\9.4\\core\\sasinst\\setinit.sss";//$NON-NLS-1$
            }
            setinit = new File(setinitPath);
            // validateVerifier returns null when the file is missing, and that null is still added
            // to the list.
            verifier = validateVerifier(direction,setinit);
            results.add(verifier);
        }

        return results;
    }
    

        
    /**
     * Returns null without reading anything when the file is missing. The expiry exception thrown
     * inside the try is caught by the generic catch below, so this overload returns the verifier
     * it built even when it is expired.
     */
    private static SetinitVerifierInterface validateVerifier(String direction, File setinit) {
        
        SetinitVerifierInterface verifier = null;
        
        if (!setinit.exists())
        {
            // no setinit file, return without a verifier
            return verifier;
        }

        try
        {
            verifier = Setinit.getSetinitValidator(setinit.toURI().toURL());

            if (verifier.isExpired())
            {
               throw new MetadataBridgeException(RB.getStringResource("MIRSetinitUtil.sasSystemExpired.txt")); //$NONNLS-1$
               
            }

            // warn user in advance of their license expiration
            int warningPeriod = verifier.getWarningPeriod();
            // Leases a single fixed product only to learn how much lease time it has left.
            LeasableProduct[] products = {new LeasableProduct("PRODNUM000")};  //$NONNLS-1
            ProductLease[] leases = verifier.leaseProducts(products, 1000);

            for (int i = 0; i < leases.length; ++i)
            {
                long daysTilExpiration = leases[i].getLeaseExpirationDuration();
                // Warns when the remaining duration is below the warning period. With a period of
                // 30 and 10 left, the formatted expiration date is logged; with 45 left, nothing
                // is logged.
                if (warningPeriod > daysTilExpiration)
                {
                    Date expire = verifier.getProductExpirationDate(products[i]);
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.getDefault());
                    _logger.warn(Message.format(RB.getResources(), "MIRSetinitUtil.inWarningPeriod.fmt.txt", //$NONNLS-1
                            formatter.format(expire),
                            daysTilExpiration));
                    
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return verifier;
    }
    /**
     * Unlike the File overload, this one rethrows the expiry MetadataBridgeException to the
     * caller. Other failures are logged at debug level, and the verifier built so far is returned;
     * it is null if getSetinitValidator itself failed.
     */
    private static SetinitVerifierInterface validateVerifier(String direction, String setinit)throws MetadataBridgeException {
        SetinitVerifierInterface verifier = null;
        try
        {
            verifier = Setinit.getSetinitValidator(setinit);

            if (verifier.isExpired())
            {
               throw new MetadataBridgeException(RB.getStringResource("MIRSetinitUtil.sasSystemExpired.txt")); //$NONNLS-1$
            }

            // warn user in advance of their license expiration
            int warningPeriod = verifier.getWarningPeriod();
            LeasableProduct[] products = {new LeasableProduct("PRODNUM000")};  //$NONNLS-1
            ProductLease[] leases = verifier.leaseProducts(products, 1000);

            for (int i = 0; i < leases.length; ++i)
            {
                long daysTilExpiration = leases[i].getLeaseExpirationDuration();
                if (warningPeriod > daysTilExpiration)
                {
                    Date expire = verifier.getProductExpirationDate(products[i]);
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.getDefault());
                    _logger.warn(Message.format(RB.getResources(), "MIRSetinitUtil.inWarningPeriod.fmt.txt", //$NONNLS-1
                            formatter.format(expire),
                            daysTilExpiration));
                }
            }
        }
        catch (MetadataBridgeException e1){
            throw e1;
        }
        catch (Exception e)
        {
            _logger.debug("Error validating setinit; multiple may have been found. " + e.getMessage());
        }
        return verifier;
    }
    
}
