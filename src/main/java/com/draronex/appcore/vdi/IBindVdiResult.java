/*
 * Callback through which BoschVdiManager delivers each bind outcome.
 */
package com.draronex.appcore.vdi;

public interface IBindVdiResult
{
	void onBindVdiResult(BindResult result);
}
