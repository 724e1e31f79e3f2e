/*
 * DB2 template store, which ProcessTmplDAO loads by class name for the DB2 type.
 */
package com.gallarel.engine.foundation.processtmpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DB2ProcessTmplStore extends AbstractProcessTmplStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");

}
