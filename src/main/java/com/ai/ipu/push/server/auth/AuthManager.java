/*
 * Holds the one authenticator, a DefaultAuthenticator, that every caller of getAuthenticator
 * shares.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.push.server.auth.impl.DefaultAuthenticator;

public class AuthManager {

	private static final IAuthenticator authenticator = new DefaultAuthenticator();

	public static IAuthenticator getAuthenticator() {
		return authenticator;
	}
}
