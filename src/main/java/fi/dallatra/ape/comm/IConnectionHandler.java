/*
 * A single-method callback for the end of a login attempt, giving the outcome as a flag and an
 * error key.
 */
package fi.dallatra.ape.comm;

/**
 * Told how a login ended. errorMsg is null on success, else one of apecomm_auth,
 * apecomm_unknownhost, apecomm_socketerr, apecomm_conntimeout, apecomm_unknown. Called on
 * ApeComm's own thread.
 */
public interface IConnectionHandler {
	void connectionEvent(boolean success, String errorMsg);
}
