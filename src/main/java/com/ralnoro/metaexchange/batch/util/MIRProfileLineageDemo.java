package com.ralnoro.metaexchange.batch.util;

import MITI.MIRException;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.apache.logging.log4j.Logger;

/**
 *
 * Class used by lineage jobs to profile the models.
 *
 *
 */
public class MIRProfileLineageDemo {
	
	
	/**
	 * @param profileDir
	 * @param MIRinput
	 * @param outputDir
	 * @param modeloutput
	 * @param log
	 * @param profile
	 * @throws MIRException
	 * @throws FileNotFoundException
	 */
	public static void profileSDK(File profileDir, String MIRinput, String outputDir, String modeloutput, Logger log, String profile) throws MIRException, FileNotFoundException {
		
		if(log.isDebugEnabled()) {
			MIRLogger.setGlobalLevel(6);
		} else {
			MIRLogger.setGlobalLevel(6);
		}
		
		ProfilerSDK sdk = new ProfilerSDK(log);

		sdk.setUseNewProfiler(true);
		

		
		// When no profile is given, the root profile id is 0.
		if(null == profile) {
			
			sdk.setRootProfileId(0);
			
		} else {
		
	   		try {
	   			
	   			log.info("Getting root profile for " + profile);
	   			
	   			final int profileId = BridgeProfiles.getRootProfileIDFromBridgeID(profile, false);
	   			
	   			log.info("Setting root profile " + profileId);
	   			
	   			sdk.setRootProfileId(profileId);
	   			
			} catch(Exception e) {
				// The profiler's default root profile is kept, and the reason is logged.
				log.warn(e.getMessage());
			}

	   		// This check runs after the lookup, so a profile starting with MIRMetaInt always ends
	   		// with root id 0, whatever the lookup returned.
	   		if(profile.startsWith("MIRMetaInt")) {
				sdk.setRootProfileId(0);

	   		}
		}

		try {
			
			File modelFileOrDirectory = new File(MIRinput);
			File runtimeOutputFileOrDirectory = new File(outputDir);

			// Process the model file or directory into the runtime output.
			
			sdk.processModel(modelFileOrDirectory, runtimeOutputFileOrDirectory);
			
			// The model contents are printed only when an output path is given. PrintStream
			// creates or truncates that file.
			if(null!= modeloutput) {
				//Print out the contents of the model
			
				int profileID = 192;
				try (PrintStream modelOutputStream = new PrintStream(modeloutput)) {
					sdk.processProfile(profileID , modelOutputStream);
				}
			}

		} finally {
			// Closing in finally releases the SDK even when processing throws.
			sdk.close();
		}
	}

}
