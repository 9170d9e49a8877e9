/*
 * Contract that checks a client's id, username and password.
 */
package com.ai.ipu.push.server.auth;

public interface IAuthenticator {

	boolean checkValid(String clientId, String username, String password);
}
