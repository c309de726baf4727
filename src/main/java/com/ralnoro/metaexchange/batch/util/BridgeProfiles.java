package com.ralnoro.metaexchange.batch.util;

import MITI.MIRException;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.impl.MIRProfiler;

/**
 * Finds the MIR profile that the bridge library names after a bridge.
 */
public class BridgeProfiles {

	/**
	 * @param bridgeId the bridge identifier, which is also the name of its profile
	 * @param useDefault when no profile has that name: true gives the default profile 0, false an error
	 * @return the id of the bridge's root profile
	 * @throws MIRException when no profile has that name and useDefault is false
	 */
	public static int getRootProfileIDFromBridgeID(String bridgeId, boolean useDefault) throws MIRException {
		MIRProfile profile = MIRProfiler.getProfile(bridgeId);
		if (profile != null) {
			return profile.getProfileId();
		}
		if (useDefault) {
			return 0;
		}
		throw new MIRException("No profile is named after the bridge " + bridgeId);
	}
}
