package com.gallarel.engine.service.processtmpl;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.pkg.PkgTemplateKeyInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessTmplMgrBean extends MFServiceBean {
	private final static Log log = LogFactory.getLog("MatrixLogic");

	private ServiceResponse queryPackagesPage(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query package page been called");
		}
		try {
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				request.getWFUser();
				final String filter = request.getInputParameterStr("filter");
				final String orderFilter = request.getInputParameterStr("orderFilter");

				int start = 0;
				final String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr);
				}
				int count = 0;
				final String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr);
				}
				final TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				Page page = templateStore.queryPkgTemplates(filter, orderFilter, start, count, false, conn);
				List pkgList = page.getDataList();
				ArrayList userIds = new ArrayList();
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				Iterator iter = pkgList.iterator();
				while(iter.hasNext()){
					PkgTemplateKeyInfo pkgKeyInfo = (PkgTemplateKeyInfo)iter.next();
					if(pkgKeyInfo.getOwner() != null)
						userIds.add(pkgKeyInfo.getOwner());
					if(pkgKeyInfo.getSubmitor() != null)
						userIds.add(pkgKeyInfo.getSubmitor());
				}
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
				iter = pkgList.iterator();
				while(iter.hasNext()){
					PkgTemplateKeyInfoVO pkgKeyInfo = (PkgTemplateKeyInfoVO)iter.next();
					if(pkgKeyInfo.getOwner()!=null){
	          String ownerName = (String)userIdNameMap.get(pkgKeyInfo.getOwner());
	          pkgKeyInfo.setOwnerName(ownerName);
					}
					if(pkgKeyInfo.getSubmitor()!=null){
	          String submitorName = (String)userIdNameMap.get(pkgKeyInfo.getSubmitor());
	          pkgKeyInfo.setSubmitorName(submitorName);    
					}
				}
       ((BasicPage)page).setDataList(pkgList);
				response.setReturnData("page", page);
			} catch (final Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get("Common.FailedDBOperation"),
						te);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (final SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (final Exception e) {
			log.error("query package page error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}
	
	private ServiceResponse queryProcessCatalogsPage(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process catalogs page been called");
		}
		try {
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				request.getWFUser();
				final String filter = request.getInputParameterStr("filter");
				final String orderFilter = request.getInputParameterStr("orderFilter");

				int start = 0;
				final String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr);
				}
				int count = 0;
				final String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr);
				}
				final TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				Page page = templateStore.queryProcessCatalogs(filter, orderFilter, start, count, conn);
				response.setReturnData("page", page);
			} catch (final Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get("Common.FailedDBOperation"),
						te);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (final SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (final Exception e) {
			log.error("query process catalogs page error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}

	public ServiceResponse releasePackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("release package model");
		}
		Connection conn = null;
		try {
			final MFUser user = request.getWFUser();
			final String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			templateStore.releasePackageModel(user.getUserId(), pkgTID, conn);

			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("release package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	public ServiceResponse cancelPublishedPackageModel(
			final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("cancel published package model");
		}
		Connection conn = null;
		try {
			final MFUser user = request.getWFUser();
			final String pkgTID = request.getInputParameterStr("ptid");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateMemoryStore queryStore = TemplateDAO
					.getTemplateQueryStore();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			queryStore.cleanUpMemoryPackage(pkgTID);
			templateStore.cancelPublishedPackageModel(user.getUserId(), pkgTID,
					conn);
			final ProcessInstanceStore processStore = ProcessInstanceDAO
					.getProcessInstanceStore();
			// delete process instances
			processStore.deleteProcessInsByPtid(pkgTID, conn);
			if (MFSystemProperties.getInstance().isEventEnable()) {
				// delete scheduled jobs of this package
				final SchedulerFactory schedFact = new StdSchedulerFactory();
				final Scheduler sched = schedFact.getScheduler();
				final String jobName = new StringBuilder(pkgTID).append("-%")
						.toString();
				sched.deleteJob(jobName, "%");
			}

			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("release package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	public ServiceResponse cleanupPackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("cleanup the memory of package model");
		}
		Connection conn = null;
		try {
			request.getWFUser();
			final String pkgDID = request.getInputParameterStr("pkgDID");
			if (pkgDID == null || pkgDID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			final List ptids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);

			final TemplateMemoryStore queryStore = TemplateDAO
					.getTemplateQueryStore();
			Iterator iter = ptids.iterator();
			while (iter.hasNext()) {
				final String ptid = (String) iter.next();
				queryStore.cleanUpMemoryPackage(ptid);
			}
			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("clean up package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	public ServiceResponse deletePackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("delete package model");
		}
		Connection conn = null;
		try {
			request.getWFUser();
			final String pkgTID = request.getInputParameterStr("ptid");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ProcessTmpl.InvalidProcessTmplId"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			boolean isUnUsedPkgTmpl = true;
			// only in run mode 2 is the template checked for use before deleting
			if(2 == MFSystemProperties.getInstance().getRunModeType().getValue()){
				isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplByPtid(pkgTID, conn);
			}
			if(isUnUsedPkgTmpl){
				templateStore.deletePackageByPtid(pkgTID, conn);
				final ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				// delete process instances
				processStore.deleteProcessInsByPtid(pkgTID, conn);
				if (MFSystemProperties.getInstance().isEventEnable()) {
					// delete scheduled jobs of this package
					final SchedulerFactory schedFact = new StdSchedulerFactory();
					final Scheduler sched = schedFact.getScheduler();
					final String jobName = new StringBuilder(pkgTID)
							.append("-%").toString();
					sched.deleteJob(jobName, "%");
				}				
				final ServiceResponse response = new ServiceResponse(200);
				return response;	
			}else
				return new ServiceResponse(516, MFMessage.getInstance().get("ProcessTmpl.Used_Pkg_Template"));
		} catch (final Exception e) {
			log.error("delete package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

}
