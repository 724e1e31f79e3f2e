/*
 * Checked foundation exception carrying only a message. Its constructor is package-private, so
 * only code in this package can create it.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.engine.foundation.MFFoundationException;

public class TargetUserExistException extends MFFoundationException
{

	TargetUserExistException(String message)
	{
		super(message);
	}

}
