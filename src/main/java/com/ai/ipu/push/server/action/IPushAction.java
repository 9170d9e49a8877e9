/*
 * Contract for a push action: takes request parameters as IData and returns the result.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

public interface IPushAction {

	IData doAction(IData params);
}
