/*
 * Service type the mobile authentication action receives by injection; it declares no operations.
 */
package com.gallarel.client.foundation.mobile.authentication.service;

public interface AuthenticationService 
{
	
}
