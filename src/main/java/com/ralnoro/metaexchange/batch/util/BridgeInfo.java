package com.ralnoro.metaexchange.batch.util;

import java.io.Serializable;
import java.util.List;

/**
 *
 * BridgeInfo class is used to store all the information regarding the bridge capability
 *
 */
public class BridgeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String identifier;

  private String displayName;

  private String direction;

  private String description;

  /**
   * Attribute name of HTML description of a bridge capability
   */
  private static String descriptionAttribute = "description"; //$NON-NLS-1$

  /**
   * Bridge parameter name we look for to specify capabilities
   */
  private static String bridgeParameter = "BridgeParameter"; //$NON-NLS-1$

  /**
   * The constructor does not set this list, so it stays null until setParameters is called. It can
   * also be read and replaced directly because it is public.
   */
  public List<BridgeParameter> parameters;
  
  /**
   * IMPORT and EXPORT are the direction values. The constructor and setDirection do not check that
   * a direction is one of them.
   */
  public static String IMPORT = "IMPORT";
  public static String EXPORT = "EXPORT";

  /**
   * Create capability
   */
  public BridgeInfo(final String identifier, final String direction, final String displayName) {
    this.identifier = identifier;
    this.displayName = displayName;
    this.direction = direction;
  }

  /**
   * Gets description of the bridge capability
   *
   * @return a String text value indicating the description of the bridge capability.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets identifier of the bridge capability
   *
   * @return identifier of the bridge capability
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Gets display name of the bridge capability
   *
   * @return a String text value indicating the display name of the bridge capability.
   */
  public String getDisplayName() {
    return displayName;
  }


  /**
   * Gets the direction definition such as EXPORT or IMPORT of the bridge capability
   *
   * @return a String value of the current direction
   */
  public String getDirection() {
    return direction;
  }

  public void setDirection (String direction) {
	  this.direction = direction;
  }
  
  public void setDescription(String description) {
	  this.description = description;
  }
  
  public List<BridgeParameter> getParameters() {
	  return parameters;
  }

  public void setParameters(List<BridgeParameter> params) {
	  this.parameters = params;
  }
}
