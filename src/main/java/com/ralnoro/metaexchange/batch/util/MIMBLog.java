package com.ralnoro.metaexchange.batch.util;

import MITI.sf.client.axis.Log;
import MITI.sf.client.axis.gen.LogType;
import MITI.sf.client.axis.gen.MessageLevel;
import MITI.sf.client.axis.gen.MessageType;

import org.apache.logging.log4j.Logger;

/**
 * MIMBLog class extended from Log class and is used to write the messages of a MIMB log
 * to a logger
 *
 */
public class MIMBLog extends Log {
  /**
   * Logger for MIMBLog class.
   */
  protected Logger logger;

  /**
   * Create a MIMBLog
   *
   * @param logger a logger for MIMBLog
   */
  public MIMBLog(final Logger logger) {
    this.logger = logger;
  }

  /**
   * Process a MIMB log
   *
   * @param logElement a MIMB Log element
   */
  public void printMimbLog(LogType logElement) {
    // A log element with no message array writes nothing.
    if (logElement.getMessage() != null) {
      for (int i = 0; i < logElement.getMessage().length; i++) {
        MessageType message = logElement.getMessage(i);
        // DEBUG messages are written only when debug is enabled. Every other level goes to info
        // whatever its own severity, as type, code and text in brackets.
        if (message.getType().equals(MessageLevel.DEBUG)) {
          if (logger.isDebugEnabled()){
        	  logger.debug(" [" + message.getType().getValue() + " " + message.getCode() + "] " + message.get_value());
            
          }
        } else {
          logger.info(" [" + message.getType().getValue() + " " + message.getCode() + "] " + message.get_value());
        }
		
        // A non-empty stack trace is logged at error level on its own line. This happens even for
        // a debug message whose line was skipped.
        if (message.getStackTrace() != null && message.getStackTrace().length() > 0){
			logger.error(message.getStackTrace());
		}
      }
    }
  }
}
