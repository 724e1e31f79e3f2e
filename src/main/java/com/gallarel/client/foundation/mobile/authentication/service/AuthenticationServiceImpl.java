/*
 * Spring service bean implementing AuthenticationService, transactional at class level, with no
 * members.
 */
package com.gallarel.client.foundation.mobile.authentication.service;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuthenticationServiceImpl implements AuthenticationService
{
	
	
}
