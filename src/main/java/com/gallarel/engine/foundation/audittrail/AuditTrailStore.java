/*
 * Declares the database-specific operations for writing and reading audit trail records, and every
 * call takes a JDBC Connection supplied by the caller. Lookups by process, activity, audit id,
 * activity instance or work item return lists, while the paged variants take a start offset and a
 * count and return a Page.
 */
package com.gallarel.engine.foundation.audittrail;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.AuditTrailVO;

import java.util.List;

public interface AuditTrailStore {

    public void createAuditTrail(AuditTrailVO audit, java.sql.Connection conn) throws MFFoundationException;
	public List getAuditsOfProcess(String piid,java.sql.Connection conn) throws MFFoundationException;
	public List getAuditsOfActivity(String aiid,java.sql.Connection conn) throws MFFoundationException;
	public List queryAudits(String filter, String sortFilter,java.sql.Connection conn) throws MFFoundationException;
	/**
	 * start is an offset and count a page size; in DB2AuditTrailStore these select rows start+1
	 * through start+count.
	 */
	public Page getAuditsOfProcess(String piid, int start, int count,java.sql.Connection conn) throws MFFoundationException;
	public Page getAuditsOfActivity(String aiid, int start, int count,java.sql.Connection conn) throws MFFoundationException;
	public Page queryAudits(String filter, String sortFilter, int start,int count,java.sql.Connection conn) throws MFFoundationException;
    public AuditTrailVO getAuditById(String auditId,java.sql.Connection conn) throws MFFoundationException;
	public List getAuditsOfProcessByActInsId(String activityInstanceId, java.sql.Connection conn) throws MFFoundationException;
	public List getAuditsOfProcessByWIID(String workItemId, java.sql.Connection conn) throws MFFoundationException;
}
