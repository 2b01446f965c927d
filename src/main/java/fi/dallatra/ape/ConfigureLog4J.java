/*
 * Sets up log4j through LogConfigurator at DEBUG level, writing to logcat and to a size-rolled
 * ape.log under AppGlobals.LogFileRoot; configureForUnitTests logs to logcat only.
 */
package fi.dallatra.ape;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Alustaa Log4J-kirjaston asetukset ja tekee login tiedostoon.
 */

public class ConfigureLog4J {
    private static boolean alreadyConfigured = false;
    
    public static void configure() {
    	// The flag is set before configuring, so a second call returns at once even if the first
    	// one threw.
    	if(alreadyConfigured) return;
    	alreadyConfigured = true;
    	
    	final LogConfigurator logConfigurator = new LogConfigurator();
        File file = new File(AppGlobals.LogFileRoot);
        file.mkdir();
        String fname = AppGlobals.LogFileRoot + File.separator + "ape.log";
        logConfigurator.setFileName(fname);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setImmediateFlush(true);
        // Each file rolls at 128 KiB, with up to 8 backups kept alongside the active file.
        logConfigurator.setMaxFileSize(1024 * 128); // 128 KiB/file
        logConfigurator.setMaxBackupSize(8);
        logConfigurator.configure();
        Logger log = Logger.getLogger("ConfigureLog4J");
        log.info("-- LogConfigurator configured successfully! --");
        log.debug("LOG PATH: " + fname);        
    }
            
    /**
     * Configure for unit tests
     */
    public static void configureForUnitTests() {
    	// Neither reads nor sets alreadyConfigured, so it reconfigures every time it is called,
    	// even after configure.
    	final LogConfigurator logConfigurator = new LogConfigurator();    	
    	logConfigurator.setFileName(AppGlobals.LogFileRoot + File.separator + "ape.log");
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(false);
        logConfigurator.configure();    	
    }
}
