package com.gallarel.engine.foundation.audittrail;

/**
 * <p.Title: SybaseAuditTrailStore </p>
 * <p>Description: audittrail 读取工具类 </p>
 */
public class SybaseAuditTrailStore extends PointBaseAuditTrailStore{

}
