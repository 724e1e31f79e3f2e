/*
 * Declares an audit-trail store that adds nothing to AbstractAuditTrailStore.
 */
package com.gallarel.engine.foundation.audittrail;

public class OracleAuditTrailStore extends AbstractAuditTrailStore {
}
