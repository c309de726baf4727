package com.ralnoro.metaexchange.batch.util;

import MITI.sf.client.axis.gen.BridgeParameterValue;
import MITI.sf.client.axis.gen.GetBridgeInformationResponseBridgeParameter;
import MITI.sf.client.axis.gen.GetBridgeInformationResponseBridgeParameterPossibleValue;

import com.ralnoro.svcs.content.framework.client.IdentifiableBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
*
* Wraps the GetBridgeInformationResponseBridgeParameter class and provides some access to
* its objects
*
*/
public class BridgeParameter extends IdentifiableBase implements Serializable {
 private static final long serialVersionUID = 1L;
 private String identifier;

 private String displayName;

 private String description;

 private String defaultValue;

 private String type;

 private boolean mandatory;

 private List<String> historicalValues;

 private List<OptionInfo> possibleValues;

 private List<String> fileExtensions;

 public BridgeParameter(
     GetBridgeInformationResponseBridgeParameter param) {

   // Every value is read once here, and the three lists are always created. Lists with no matching
   // values are therefore empty rather than null.
   this.identifier = param.getBridgeParameterIdentifier();
   this.displayName = param.getDisplayName();
   this.description = param.getDescription();
   this.mandatory = param.isMandatory();
   // The response must provide a type and a default value. If either is null, construction throws
   // a NullPointerException.
   this.type = param.getType().toString();

   this.defaultValue = param.getDefaultValue().get_value();

   this.possibleValues = new ArrayList<OptionInfo>();
   this.fileExtensions = new ArrayList<String>();
   this.historicalValues = new ArrayList<String>();

   // Type names must match exactly, including case. Only ENUMERATION fills possibleValues and only
   // FILE fills fileExtensions; any other type leaves both lists empty.
   if (this.type.equals("ENUMERATION")) {
     GetBridgeInformationResponseBridgeParameterPossibleValue[] possibles =
         param.getPossibleValue();

     // For ENUMERATION the possible value array must not be null. Each entry becomes an OptionInfo
     // built from its value and identifier, kept in response order.
     for (int i = 0; i < possibles.length; i++) {
       GetBridgeInformationResponseBridgeParameterPossibleValue value =
           possibles[i];
       OptionInfo opInfo = new OptionInfo(value.get_value(), value.getIdentifier());
       this.possibleValues.add(opInfo);
     }

   } else if (this.type.equals("FILE")) {
     String[] extensions = param.getFileExtension();

     // For FILE the extension array must not be null. Extensions are added in response order.
     for (int i = 0; i < extensions.length; i++) {
       this.fileExtensions.add(extensions[i]);
     }
   }

   BridgeParameterValue[] histValues = param.getHistoricalValue();

   // Get historical values if they exist
   if (histValues != null && histValues.length > 0) {
     for (int i = 0; i < histValues.length; i++) {
       BridgeParameterValue option = histValues[i];

       this.historicalValues.add(option.get_value());
     }
   }

 }

 /**
  * Gets identifier of the bridge parameter
  *
  * @return identifier of the bridge capability
  */
 public String getIdentifier() {
   return identifier;
 }

 /**
  * Set identifier of the bridge parameter
  * 
  */
 public void setIdentifier(String identifier) {
   this.identifier = identifier;
 }

 /**
  * Gets the display name of the bridge parameter
  *
  * @return a String text value indicating the display name of the bridge parameter
  */
 public String getDisplayName() {
   return displayName;
 }

 /**
  * Sets the display name of the bridge parameter
  *
  */
 public void setDisplayName(String displayName) {
   this.displayName = displayName;
 }

 /**
  * Gets the description definition such the description of the bridge parameter
  *
  * @return a String value of the description of the bridge parameter
  */
 public String getDescription() {
   return description;
 }

 /**
  * Gets the default value of the parameter
  *
  * @return the default value of the bridge parameter
  */
 public String getDefaultValue() {

   return defaultValue;
 }

 /**
  * Gets the parameter type of the bridge parameter
  *
  * @return a value of the bridge parameter type as a string
  */
 public String getType() {
   return type;
 }

 /**
  * Gets the mandatory value of the bridge parameter
  *
  * @return true if the bridge parameter is mandatory
  */
 public boolean isMandatory() {
   return mandatory;
 }

 /**
  * Gets historical values of the bridge parameter
  *
  * @return the list of historical values of the bridge parameter
  */
 public List<String> getHistoricalValues() {
   // This returns the internal list itself, so a caller that changes it changes this parameter.
   return historicalValues;
 }

 /**
  * Gets possible values of the bridge parameter
  *
  * @param param the bridge parameter to get possible values
  *
  * @return the list of possible values of the bridge parameter
  */
 public List<OptionInfo> getPossibleValues(
     GetBridgeInformationResponseBridgeParameter param) {

   return possibleValues;
 }

 /**
  * Gets file extensions that restricts what kind of files we expect
  *
  * @return the file extensions that restricts what kind of files we expect
  */
 public List<String> getFileExtensions() {
   return fileExtensions;
 }
}
