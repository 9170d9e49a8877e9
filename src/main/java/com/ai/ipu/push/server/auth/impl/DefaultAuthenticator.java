/*
 * Accepts every client by returning true for any client id, username and password.
 */
package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.push.server.auth.IAuthenticator;

public class DefaultAuthenticator implements IAuthenticator {


	@Override
	public boolean checkValid(String clientId, String username, String password){
		return true;
	}

}
