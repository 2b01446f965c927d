/*
 * A single-method callback that gets one file uid per call.
 */
package fi.dallatra.ape.comm;

/**
 * Gets the internal file name (uid) of an XML file that the server sent. Called on ApeComm's
 * reader thread.
 */
public interface IXmlFileHandler {
	void handle(String uid);
}
