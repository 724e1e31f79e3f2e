package com.gallarel.engine.service.processtmpl;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ReadOnlyContainer;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.pkg.PkgTemplateKeyInfo;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.storage.db.PackageTemplateStore;
import com.gallarel.template.storage.db.StoreFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessTmplMgrBean extends MFServiceBean {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private void initialContainerMemberOfAdmins(List administrators,
			DataStruct processData, String userId) throws NullVariableException,
			MFException {
		ProcessAdminInfo adminInfo = null;
		Iterator iter = administrators.iterator();
		while (iter.hasNext()) {
			adminInfo = (ProcessAdminInfo) iter.next();
			int type = adminInfo.getType().getValue();
			switch (type) {
			// owner of the instance
			case 1:
				adminInfo.setUserValue(userId);
				adminInfo.setAdminType(ProcessInsAdminType.USER);
				break;
			// user given by a variable
			case 5:
				String value = EngineUtil.translateSingleVariable(adminInfo
						.getUserValue(), processData);
				if (value == null || value.trim().length() == 0) {
					throw new NullVariableException(
							"the user value '"
									+ adminInfo.getUserValue()
									+ "' using in ins administrator can not be null");
				}
				else {
					adminInfo.setUserValue(value);
					adminInfo.setAdminType(ProcessInsAdminType.USER);
				}
				break;
			// department and/or role
			case 8:
				if (adminInfo.isSetDep()
						&& adminInfo.getDepType().getValue() == 2) {
					value = EngineUtil.translateSingleVariable(adminInfo
							.getDepValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException(
								"the user value '"
										+ adminInfo.getDepValue()
										+ "' using in ins administrator can not be null");
					}
					else {
						adminInfo.setDepValue(value);
					}
				}

				if (adminInfo.isSetRole()
						&& adminInfo.getRoleType().getValue() == 2) {
					value = EngineUtil.translateSingleVariable(adminInfo
							.getRoleValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException(
								"the user value '"
										+ adminInfo.getRoleValue()
										+ "' using in ins administrator can not be null");
					}
					else {
						adminInfo.setRoleValue(value);
					}
				}

				if (adminInfo.isSetDep() && adminInfo.isSetRole()) {
					adminInfo.setAdminType(ProcessInsAdminType.DEPANDROLE);
				}
				else if (adminInfo.isSetDep()) {
					adminInfo.setAdminType(ProcessInsAdminType.DEP);
				}
				else if (adminInfo.isSetRole()) {
					adminInfo.setAdminType(ProcessInsAdminType.ROLE);
				}
			}
		}

	}

	public ReadOnlyContainer convertToCommonKey(DataStruct inputData,
			String processName) throws MFFoundationException, MFException {
		BasicReadOnlyContainer container = new BasicReadOnlyContainer();
		List members = inputData.getMemberNames();
		String memberName = null;
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			memberName = (String) iter.next();
			int type = inputData.getType(memberName);
			int index = memberName.indexOf(".");
			String commMemName = "InputData." + memberName.substring(index + 1);
			switch (type) {
			case 1:
				container.setInitialString(memberName, inputData
						.getString(memberName));
				break;
			case 2:
				container.setInitialDouble(memberName, inputData
						.getDouble(memberName));
				break;
			case 3:
				container.setInitialInt(memberName, inputData
						.getInt(memberName));
				break;
			case 4:
				container.setInitialLong(memberName, inputData
						.getLong(memberName));
				break;
			case 5:
				container.setInitialDate(commMemName, inputData
						.getDate(memberName));
				break;
			case 6:
				container.setInitialBoolean(commMemName, inputData
						.getBoolean(memberName));
				break;
			}
		}
		String procNameKey = "ProcessInfo.ProcessName";
		container.setInitialString(procNameKey, processName);
		return container;
	}

	private ServiceResponse uploadPackage(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" upload package been called");
		}

		try {

			Object pkgObj = request.getInputParameterObj("WorkflowPackage");
			if (pkgObj == null) {
				return new ServiceResponse(
						404,
						MFMessage.getInstance().get(
								"Common.InvalidInputData"));
			}

			WorkflowPackage pkg = (WorkflowPackage) pkgObj;

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				PackageTemplateStore templateStore = StoreFactory
						.getTemplateStore();
				// an existing package template is removed before it is uploaded again
				if (pkg.getPkgTID() != null && pkg.getPkgTID().trim().length() > 0) {

					TemplateDBStore store = TemplateDAO.getTemplateStore();
					store.deletePackageByPtid(pkg.getPkgTID(), conn);
				}
				else {
					PackageHeader header = pkg.getPackageHeader();
					if (header == null) {
						header = new PackageHeader();
					}
					header.setCreated(new Date());
					pkg.setPackageHeader(header);
				}
				//upload to database
				String maxNum = templateStore.uploadTemplate(pkg, user.getUserId(), conn);
				response.setReturnData("NewPkgTID", maxNum);
			}
			catch (Exception te) {
				log.fatal("Unable to upload Process Template package", te);
				TraceHelper.logErrorWithStackTrace(log, te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("upload process template error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	private ServiceResponse checkOutPackage(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" checkOut package been called");
		}
		try {

			String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404,
						MFMessage.getInstance().get(
								"ProcessTmpl.InvalidProcessTmplId"));
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				templateStore.checkOutPkgModel(user.getUserId(), pkgTID,
						conn);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("checkout package error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	private ServiceResponse getPackage(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" download package been called");
		}

		try {
			String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(
						404,
						MFMessage.getInstance().get(
								"Common.InvalidInputData"));
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				PackageTemplateStore pkgStore = StoreFactory
						.getTemplateStore();
				WorkflowPackage pkg = pkgStore.DownloadTemplate(pkgTID, conn);
				response.setReturnData("WorkflowPackage", pkg);
			}
			catch (Exception te) {
				log.fatal("Unable to upload Process Template package", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("get package error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	private ServiceResponse getReleasedPackageList(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" get available package list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();

				List pkgList = templateStore.getAvailablePackages(user, conn);
				response.setReturnData("PackageList", pkgList);
			}
			catch (Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("get released package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	private ServiceResponse queryPackageList(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" query package list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				MFUser user = request.getWFUser();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				List pkgList = templateStore.queryPackages(user, filter,
						orderFilter, false, conn);
				ArrayList userIds = new ArrayList();
				// get user name from user id
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				for (Iterator iter = pkgList.iterator(); iter.hasNext();) {
					PkgTemplateKeyInfo pkgKeyInfo = (PkgTemplateKeyInfo) iter
							.next();
					if (pkgKeyInfo.getOwner() != null) userIds
							.add(pkgKeyInfo.getOwner());
					if (pkgKeyInfo.getSubmitor() != null) userIds
							.add(pkgKeyInfo.getSubmitor());
				}

				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds,
						orgConn);
				for (Iterator itr = pkgList.iterator(); itr.hasNext();) {
					PkgTemplateKeyInfoVO pkgKeyInfo = (PkgTemplateKeyInfoVO) itr
							.next();
					if (pkgKeyInfo.getOwner() != null) {
						String ownerName = (String) userIdNameMap
								.get(pkgKeyInfo.getOwner());
						pkgKeyInfo.setOwnerName(ownerName);
					}

					if (pkgKeyInfo.getSubmitor() != null) {
						String submitorName = (String) userIdNameMap
								.get(pkgKeyInfo.getSubmitor());
						pkgKeyInfo.setSubmitorName(submitorName);
					}
				}

				response.setReturnData("PackageList", pkgList);
			}
			catch (Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) conn.close();
						if (orgConn != null) orgConn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("query package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	private ServiceResponse queryProcessCatalogs(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" query process catalogs list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				MFUser user = request.getWFUser();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				List catalogs = templateStore.queryProcessCatalogs(filter,
						orderFilter, conn);
				response.setReturnData("ProcessCatalogs", catalogs);
			}
			catch (Exception te) {
				log.fatal("Unable to query process catalogs been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) conn.close();
						if (orgConn != null) orgConn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("query package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

}
