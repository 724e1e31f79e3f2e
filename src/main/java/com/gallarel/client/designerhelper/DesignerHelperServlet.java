/*
 * Answers the workflow designer's HTTP requests, picking one branch by the "Command" parameter and
 * writing plain text, Base64 text, HTML or serializer output to the response. doGet forwards to
 * the synchronized doPost, which stores the request and response in fields and calls doService;
 * the helpers read those same fields. Most branches get an execution service from
 * getAvailableService, call identity, template, calendar or statistics services, or a DAO store on
 * a DBHelper connection, write the result and log off. Package branches parse an XPDL body and
 * save it through the template service or in one JDBC transaction. Condition branches rewrite an
 * expression and evaluate it with a Jython interpreter.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.BasicDataType;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.template.MFTemplateService;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.processtmpl.IProcessTmplStore;
import com.gallarel.engine.foundation.processtmpl.ProcessTmplDAO;
import com.gallarel.engine.foundation.rule.IRuleStore;
import com.gallarel.engine.foundation.rule.RuleDAO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.test.TestInfo;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.engine.statistics.util.StatisticsSerializer;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.extention.DBHelper;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.storage.db.PackageTemplateStore;
import com.gallarel.template.storage.db.StoreFactory;
import com.gallarel.template.storage.xml.BasicXPDLParser;
import com.gallarel.template.storage.xml.BasicXPDLSerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * One servlet instance serves every request, so the per-request state lives in fields that only
 * one request at a time may use.
 */
public class DesignerHelperServlet extends HttpServlet {
	private static final long serialVersionUID = -2727329456457430645L;

	/**
	 * MIME Base64 decoder used by getParamBytes; this decoder skips characters outside the Base64
	 * alphabet, such as line breaks, instead of failing on them.
	 */
	Base64.Decoder decoder;

	/**
	 * MIME Base64 encoder for the send helpers and the error replies; it breaks output into
	 * 76-character lines, so a 100-byte payload becomes 136 characters: a 76-character line, CRLF,
	 * then 60 characters.
	 */
	Base64.Encoder encoder;

	/**
	 * Request of the call in progress; doPost sets it before doService runs, and getParamString,
	 * getParamBytes and getAvailableService all read it.
	 */
	HttpServletRequest req;

	/**
	 * Response of the call in progress, written by every branch of doService and by its final
	 * error handler.
	 */
	HttpServletResponse res;

	/**
	 * Target of the send and sendLine helpers, which return without writing while it is null; init
	 * and destroy both set it to null.
	 */
	PrintWriter pWriter;

	/**
	 * Builds the Base64 codec once per servlet instance and clears the request-scoped fields.
	 */
	public void init(ServletConfig config) throws ServletException {
		decoder = Base64.getMimeDecoder();
		encoder = Base64.getMimeEncoder();
		req = null;
		res = null;
		pWriter = null;
	}

	/**
	 * GET requests take exactly the same path as POST, so every command can also be sent as query
	 * parameters.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
		doPost(request, response);
	}

	/**
	 * Synchronized because req and res are instance fields: two requests running at the same time
	 * would overwrite each other's request and response before doService and its helpers read
	 * them.
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
		req = request;
		res = response;
		doService();
	}

	/**
	 * Runs the branch named by "Command"; a request without that parameter is treated as
	 * UploadPackage, so a bare POST whose body is XPDL uploads a package.
	 */
	protected void doService() {
		// Read with getParameter, not getParamString, so the command name is not URL-decoded a
		// second time.
		String command = req.getParameter("Command"); //$NON-NLS-1$
		if (command == null) {
			command = "UploadPackage"; //$NON-NLS-1$
		}
		try {

			// Restores the session named by MatrixSessionId and logs it off; nothing is written to
			// the response.
			if ("LogOff".equals(command)) { //$NON-NLS-1$
				String sessionId = getParamString("MatrixSessionId"); //$NON-NLS-1$
				MFExecutionService service = MFExecutionAgent.getExecutionService();
				service.restoreLogon(sessionId);
				service.logoff();
				return;
			} else if ("GetSubDepInfos".equals(command)) { //$NON-NLS-1$
				// Each identity branch signs on through getAvailableService, serializes the lists
				// it fetched to the output stream, and logs off afterward.
				MFExecutionService service = getAvailableService();
				String depId = getParamString(""); //$NON-NLS-1$
				List subDeps = service.getIdentityService().getSubDepInfosOfDep(depId);
				OrganizationSerializer serializer = new OrganizationSerializer();
				serializer.serializeSubDeps(subDeps, res.getOutputStream());
				service.logoff();
				return;
			} else if ("GetSubDepAndUserInfos".equals(command)) { //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				String depId = getParamString(""); //$NON-NLS-1$
				List subDeps = service.getIdentityService().getSubDepInfosOfDep(depId);
				List subUsers = service.getIdentityService().getSubUserInfosOfDep(depId);
				OrganizationSerializer serializer = new OrganizationSerializer();
				serializer.serializeSubDepAndUsers(subDeps, subUsers, res.getOutputStream());
				service.logoff();
				return;
			} else if ("GetSubRoleInfos".equals(command)) { //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				String catalogDid = getParamString("catalogId"); //$NON-NLS-1$
				List subCatalogs = service.getIdentityService().getSubRoleCatalogInfosOfRoleCatalog(catalogDid);
				List subRoles = service.getIdentityService().getSubRoleInfosOfRoleCatalog(catalogDid);
				OrganizationSerializer serializer = new OrganizationSerializer();
				serializer.serializeSubCatalogAndRoles(subCatalogs, subRoles, res.getOutputStream());
				service.logoff();
				return;
			} else if ("GetAllRoleInfos".equals(command)) { //$NON-NLS-1$
				// All three query arguments are null, and the roles are passed with no catalog
				// list.
				MFExecutionService service = getAvailableService();
				List roles = service.getIdentityService().queryRoleInfos(null, null, null);
				OrganizationSerializer serializer = new OrganizationSerializer();
				serializer.serializeSubCatalogAndRoles(null, roles, res.getOutputStream());
				service.logoff();
				return;
			} else if ("GetSubProcessInfos".equals(command)) { //$NON-NLS-1$
				// Reads the session parameter without using it; this branch does not sign on and
				// goes to the template store over its own connection.
				getParamString("MatrixSessionId"); //$NON-NLS-1$
				String processTID = getParamString("processTID"); //$NON-NLS-1$
				String typeStr = getParamString("type"); //$NON-NLS-1$
				// Parsed before the inner try, so a missing or non-numeric type throws here and
				// reaches the outer catch, which replies with the Base64 text of "False".
				int type = Integer.valueOf(typeStr).intValue();
				Connection conn = null;
				IProcessTmplStore processTmplStore = ProcessTmplDAO.getIProcessTmplStore();
				try {
					DBHelper.initConnection();
					conn = DBHelper.getConnection();
					List processes = processTmplStore.getAllSubInfos(processTID, type, conn);
					OrganizationSerializer serializer = new OrganizationSerializer();
					serializer.serializeProcesses(processes, res.getOutputStream());
				} catch(Exception ee) {
					ee.printStackTrace();
				} finally {
					// The connection is closed in finally whether the query succeeded or failed;
					// an error while closing is ignored.
					if(conn != null) {
						try {
							conn.close();
						} catch(Exception ee) {
						}
					}
				}
				return;
			} else if ("GetProcessRuleInfos".equals(command)) { //$NON-NLS-1$
				getParamString("MatrixSessionId"); //$NON-NLS-1$
				String processDID = getParamString("processDID"); //$NON-NLS-1$
				Connection conn = null;
				IRuleStore ruleStore = RuleDAO.getIRuleStore();
				try {
					DBHelper.initConnection();
					conn = DBHelper.getConnection();
					// Backslashes are doubled and single quotes doubled before the id is placed
					// inside quotes; for processDID a'b the filter reads M_PROCESS_ID='a''b' AND
					// M_TYPE= followed by Rule.EXPRESSION.
					String filter = new StringBuilder(" M_PROCESS_ID='").append(StringUtils.replace(StringUtils.replace(processDID, "\\", "\\\\"), "'", "''")).append("' AND M_TYPE=").append(Rule.EXPRESSION).append(" ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					List rules = ruleStore.queryRules(filter, null, conn);
					OrganizationSerializer serializer = new OrganizationSerializer();
					serializer.serializeRules(rules, res.getOutputStream());
				} catch(Exception ee) {
					ee.printStackTrace();
				} finally {
					if(conn != null) {
						try {
							conn.close();
						} catch(Exception ee) {
						}
					}
				}
				return;
			} else if ("GetProcessTmplInfos".equals(command)) { //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				String processDID = getParamString("processDID"); //$NON-NLS-1$
				// The processDID parameter is matched against PACKAGE_DID with the same escaping,
				// limited to rows where IS_TEMPLATE=0.
				String filter = new StringBuilder(" (IS_TEMPLATE=0 AND PACKAGE_DID='").append(StringUtils.replace(StringUtils.replace(processDID, "\\", "\\\\"), "'", "''")).append("') ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
				List processTmpls = service.getTemplateService().queryPkgTemplates(filter, null);
				OrganizationSerializer serializer = new OrganizationSerializer();
				serializer.serializeProcessTmpls(processTmpls, res.getOutputStream());
				service.logoff();
				return;
			} else if ("DeletePackage".equals(command)) { //$NON-NLS-1$
				// Success writes no body; failure writes the Base64 text of "usedalready" when the
				// engine reports the package template as in use, otherwise of "error".
				String pkgTid = getParamString("PackageTid"); //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				String errorInfo = null;
				try {
					service.getTemplateService().deletePkgTemplateByTID(pkgTid);
				} catch(MFException e) {
					if(e.getErrorCode() == MFException.WF_USED_PKG_TEMPLATE) {
						errorInfo = "usedalready"; //$NON-NLS-1$
					} else {
						errorInfo = "error"; //$NON-NLS-1$
					}
				} catch(Exception ee) {
					errorInfo = "error"; //$NON-NLS-1$
				}
				if(errorInfo != null) {
					// getBytes uses the platform charset, which gives the same bytes for these
					// ASCII words on common charsets.
					res.getWriter().write(encoder.encodeToString(errorInfo.getBytes()));
					res.flushBuffer();
				}
				service.logoff();
				return;
			} else if ("ReleasePackage".equals(command)) { //$NON-NLS-1$
				String pkgTid = getParamString("PackageTid"); //$NON-NLS-1$
				try {
					MFExecutionService service = getAvailableService();
					service.getTemplateService().releasePkgTemplate(pkgTid);
					service.logoff();
					res.getWriter().write("true"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
				} catch(Exception e) {
					res.getWriter().write("false"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
				}
				return;
			} else if ("CheckOutPackage".equals(command)) { //$NON-NLS-1$
				String pkgTID = getParamString("PackageTid"); //$NON-NLS-1$
				try {
					MFExecutionService service = getAvailableService();
					service.getTemplateService().checkOutPkgTemplate(pkgTID);
					service.logoff();
					res.getWriter().write("true"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
				} catch(Exception e) {
					res.getWriter().write("false"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
				}
				return;
			} else if ("GetPackage".equals(command)) { //$NON-NLS-1$
				// Returns the package as XPDL; when PackageTid is blank, the template id is taken
				// from the process instance named by piid.
				String pkgTID = getParamString("PackageTid"); //$NON-NLS-1$
				String piid = getParamString("piid"); //$NON-NLS-1$
				try {
					MFExecutionService service = getAvailableService();
					if(pkgTID == null || pkgTID.trim().length() == 0) {
						ProcessInstance procIns = service.getProcessInsById(piid);
						pkgTID = procIns.getPtid();
					}
					WorkflowPackage flowPkg = service.getTemplateService().getPkgTemplate(pkgTID);
					// The TID is set on the fetched package object, so the serialized package
					// carries the id it was requested by.
					flowPkg.setPkgTID(pkgTID);
					// Both lists are semicolon-terminated activity ids, e.g. "A1;A2;", built only
					// when piid is given; otherwise both stay empty.
					StringBuffer comletedAdids = new StringBuffer();
					StringBuffer curAdids = new StringBuffer(); // activities not yet completed
					if(piid != null && piid.trim().length() > 0) {
						List actInses = service.getActivityInsesByProcInsId(piid);
						for(Iterator iter = actInses.iterator(); iter.hasNext();) {
							ActivityInstance actIns = (ActivityInstance) iter.next();
							// An activity counts as completed only with status _COMPLETED; every
							// other status goes to the current list.
							if(actIns.getStatus().getValue() == ActivityInsStatus._COMPLETED) {
								comletedAdids.append(actIns.getAdid());
								comletedAdids.append(";"); //$NON-NLS-1$
							} else {
								curAdids.append(actIns.getAdid());
								curAdids.append(";"); //$NON-NLS-1$
							}
						}
					}
					BasicXPDLSerializer serializer = new BasicXPDLSerializer();
					serializer.serialize(flowPkg, res.getOutputStream(), comletedAdids.toString(), curAdids.toString());
				} catch(Exception e) {
					e.printStackTrace();

				}
				return;
			} else if ("GetBusinessCalendars".equals(command)) { //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				List calendars = service.getCalendarService().getBusinessCalendars();
				// Logs off before serializing because the calendar list has already been fetched.
				service.logoff();
				CalendarsSerializer serializer = new CalendarsSerializer();
				serializer.serialize(calendars, res.getOutputStream());
				return;
			} else if ("GetAuthItems".equals(command)) { //$NON-NLS-1$
				String type = getParamString("type"); //$NON-NLS-1$
				Connection conn = null;
				try {
					DBHelper.initConnection();
					conn = DBHelper.getConnection();
					TemplateDBStore tmplStore = TemplateDAO.getTemplateStore();
					// Integer.valueOf is inside the try here, so a bad type is only printed and
					// the body stays empty.
					List items = tmplStore.getAuthItems(Integer.valueOf(type), conn);
					AuthInfosSerializer serializer = new AuthInfosSerializer();
					serializer.serialize(items, res.getOutputStream());
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(conn != null) {
						try {
							conn.close();
						} catch(Exception e) {
						}
					}
				}
				return;
			} else if ("UploadPackage".equals(command)) { //$NON-NLS-1$
				// Saves a package from the XPDL body as "under revision" and replies with its new
				// template id, or "false" on any failure.
				BasicXPDLParser parser = new BasicXPDLParser();
				WorkflowPackage flowPkg;
				try {
					MFExecutionService service = getAvailableService();
					flowPkg = parser.parse(req.getInputStream());
					// a package without a TID is new and gets a creation date
					if(CommonUtil.isNullOrEmpty(flowPkg.getPkgTID())) {
						// Only a package that arrives without a TID gets a creation date, so
						// re-uploading an existing package keeps its date.
						flowPkg.getPackageHeader().setCreated(new Date());
					}
					// The revision status is set on the header, as text and as a type code, so all
					// three agree.
					flowPkg.getRedefinableHeader().setPublicationStatus(PublicationStatus.UNDER_REVISION);
					flowPkg.setPublicationStatus(PublicationStatus.UNDER_REVISION.toString());
					flowPkg.setStatus(PublicationStatus.UNDER_REVISION_TYPE);
					String isModel = getParamString("isModel"); //$NON-NLS-1$
					// Any isModel value other than "true" (case ignored), including a missing one,
					// clears the business-template flag.
					if("true".equalsIgnoreCase(isModel)) { //$NON-NLS-1$
						flowPkg.setIsBusinessTmplFlag(true);
					} else {
						flowPkg.setIsBusinessTmplFlag(false);
					}
					flowPkg.setOwner(service.getMFUser().getUserId());

					String isRuntime = getParamString("isRuntime"); //$NON-NLS-1$
					String mode = getParamString("mode"); //$NON-NLS-1$
					String newPkgTID = null;
					// Runtime upload clears the package TID and the first process's TIDs so the
					// store gives the saved copy new ids; only that first process is cleared.
					if("true".equalsIgnoreCase(isRuntime)) { //$NON-NLS-1$
						String oldPtid = flowPkg.getPkgTID();
						flowPkg.setPkgTID(null);
						Collection processes = flowPkg.getWorkflowProcesses().values();
						if(processes != null) {
							// An empty process map makes next() throw NoSuchElementException,
							// which the outer try turns into the reply "false".
							WorkflowProcess process = (WorkflowProcess) processes.iterator().next();
							process.setPackageTID(null);
							process.setPTID(null);

							Connection conn = null;
							try {
								DBHelper.initConnection();
								conn = DBHelper.getConnection();
								// Auto-commit is off so that deleting the old package and
								// uploading the new one commit together or roll back together.
								conn.setAutoCommit(false);
								PackageTemplateStore store = StoreFactory.getTemplateStore();
								boolean isCustom = false;
								// Only the exact, case-sensitive mode value "custom" makes the
								// store save a custom template.
								if("custom".equals(mode)) { //$NON-NLS-1$
									isCustom = true;
								}
								if(oldPtid != null && oldPtid.trim().length() > 0) {
									// In runtime upload, any non-blank old TID is deleted before
									// the new upload, without checking its prefix.
									TemplateDAO.getTemplateStore().deletePackageByPtid(oldPtid, conn);
								}
								newPkgTID = store.uploadTemplate(isCustom, flowPkg, service.getMFUser().getUserId(), conn);
								conn.commit();
							} catch(Exception e) {
								// If the connection was never obtained, the failing rollback is
								// swallowed, and the original exception is rethrown to the reply
								// handler.
								try {
									conn.rollback();
								} catch(Exception ee) {
								}
								e.printStackTrace();
								throw e;
							} finally {
								if(conn != null) {
									try {
										conn.close();
									} catch(Exception e) {
									}
								}
							}
						}
					} else {
						// Without isRuntime, the old template is deleted through the template
						// service and the package is checked in through it; these are two separate
						// calls.
						String oldPtid = flowPkg.getPkgTID();
						if(oldPtid != null && oldPtid.trim().length() > 0) {
							service.getTemplateService().deletePkgTemplateByTID(oldPtid);
						}
						newPkgTID = service.getTemplateService().checkInPkgTemplate(flowPkg);
					}

					res.getWriter().write(newPkgTID);
					res.getWriter().flush();
					res.getWriter().close();
				} catch(Exception e) {
					e.printStackTrace();
					res.getWriter().write("false"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
				}
				return;
			} else if ("CheckInPackage".equals(command)) { //$NON-NLS-1$
				// Same flow as UploadPackage, except that the package is marked RELEASED and gets
				// no creation date.
				BasicXPDLParser parser = new BasicXPDLParser();
				WorkflowPackage flowPkg;
				try {
					flowPkg = parser.parse(req.getInputStream());
					String isModel = getParamString("isModel"); //$NON-NLS-1$
					if("true".equalsIgnoreCase(isModel)) { //$NON-NLS-1$
						flowPkg.setIsBusinessTmplFlag(true);
					} else {
						flowPkg.setIsBusinessTmplFlag(false);
					}
					// set publication status as official
					flowPkg.getRedefinableHeader().setPublicationStatus(PublicationStatus.RELEASED);
					flowPkg.setPublicationStatus(PublicationStatus.RELEASED.toString());
					flowPkg.setStatus(PublicationStatus.RELEASED_TYPE);
					MFExecutionService service = getAvailableService();
					flowPkg.setOwner(service.getMFUser().getUserId());
					String isRuntime = getParamString("isRuntime"); //$NON-NLS-1$
					String mode = getParamString("mode"); //$NON-NLS-1$
					String newPkgTID = null;
					String oldPtid = flowPkg.getPkgTID();
					if("true".equalsIgnoreCase(isRuntime)) { //$NON-NLS-1$
						flowPkg.setPkgTID(null);
						Collection processes = flowPkg.getWorkflowProcesses().values();
						if(processes != null) {
							WorkflowProcess process = (WorkflowProcess) processes.iterator().next();
							process.setPackageTID(null);
							process.setPTID(null);
							Connection conn = null;
							try {
								DBHelper.initConnection();
								conn = DBHelper.getConnection();
								conn.setAutoCommit(false);
								PackageTemplateStore store = StoreFactory.getTemplateStore();
								boolean isCustom = false;
								if("custom".equals(mode)) { //$NON-NLS-1$
									isCustom = true;
								}
								// In runtime check-in, only an old TID starting with "c_" is
								// deleted; any other old package is kept next to the new one.
								if(oldPtid != null && oldPtid.trim().length() > 0 && oldPtid.startsWith("c_")) { //$NON-NLS-1$
									TemplateDAO.getTemplateStore().deletePackageByPtid(oldPtid, conn);
								}
								newPkgTID = store.uploadTemplate(isCustom, flowPkg, service.getMFUser().getUserId(), conn);
								conn.commit();
							} catch(Exception e) {
								try {
									conn.rollback();
								} catch(Exception ee) {
								}
								e.printStackTrace();
								throw e;
							} finally {
								if(conn != null) {
									try {
										conn.close();
									} catch(Exception e) {
									}
								}
							}
						}
					} else {
						// Non-runtime check-in saves through the template service and deletes no
						// old package.
						newPkgTID = service.getTemplateService().checkInPkgTemplate(flowPkg);
					}
					res.getWriter().write(newPkgTID);
					res.getWriter().flush();
					res.getWriter().close();
				} catch(Exception e) {
					e.printStackTrace();
					res.getWriter().write("false"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
					e.printStackTrace();
				}
				return;
			} else if ("CheckInCustomPackage".equals(command)) { //$NON-NLS-1$
				// Saves the body as a custom template and, when piid is given, moves that process
				// instance onto it; the reply is the new process template id or "false".
				BasicXPDLParser parser = new BasicXPDLParser();
				WorkflowPackage flowPkg;
				try {
					flowPkg = parser.parse(req.getInputStream());
					// set publication status as official
					flowPkg.getRedefinableHeader().setPublicationStatus(PublicationStatus.RELEASED);
					flowPkg.setPublicationStatus(PublicationStatus.RELEASED.toString());
					flowPkg.setStatus(PublicationStatus.RELEASED_TYPE);
					MFExecutionService service = getAvailableService();
					flowPkg.setOwner(service.getMFUser().getUserId());

					String piid = getParamString("piid"); //$NON-NLS-1$
					String oldPkgTid = getParamString("ptid"); //$NON-NLS-1$

					flowPkg.setPkgTID(null);
					Collection processes = flowPkg.getWorkflowProcesses().values();
					String newPtid = null;
					if(processes != null) {
						WorkflowProcess process = (WorkflowProcess) processes.iterator().next();
						process.setPackageTID(null);
						process.setPTID(null);

						// the custom process is valid only until one second ago
						((BasicProcessHeader) process.getProcessHeader()).setValidTo(new Date(System.currentTimeMillis() - 1000));
						Connection conn = null;
						try {
							DBHelper.initConnection();
							conn = DBHelper.getConnection();
							conn.setAutoCommit(false);
							PackageTemplateStore store = StoreFactory.getTemplateStore();
							// The first argument is always true here, so mode is not consulted.
							newPtid = store.uploadTemplate(true, flowPkg, service.getMFUser().getUserId(), conn);

							if(piid != null && piid.trim().length() > 0) {
								ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
								TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
								// The migration reads the instance's current template, looks up
								// the package of the new template, and maps old activity ids to
								// new ones; then it upgrades the process instance, its activity
								// instances and its tasks in that order, all on the same
								// transaction.
								ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
								String oldPtid = processIns.getPtid();
								WorkflowProcess newProcess = templateStore.getProcessTempl(newPtid, conn);
								String newPkgTid = newProcess.getPackageTID();
								Map actIdsMapping = processStore.getActIdMapping(oldPtid, newPtid, conn);
								processStore.upgradeProcessInstancesOfPI(piid, oldPtid, newPtid, oldPkgTid, newPkgTid, conn);
								processStore.upgradeActivityInstancesOfPI(piid, newPtid, actIdsMapping, conn);
								processStore.upgradeTasksOfPI(piid, newPtid, actIdsMapping, conn);
							}
							// delete the old package
							if(oldPkgTid.startsWith("c_")) { //$NON-NLS-1$
								TemplateDAO.getTemplateStore().deletePackageByPtid(oldPkgTid, conn);
							}
							conn.commit();
						} catch(Exception e) {
							try {
								conn.rollback();
							} catch(Exception ee) {
							}
							e.printStackTrace();
							throw e;
						} finally {
							if(conn != null) {
								try {
									conn.close();
								} catch(Exception e) {
								}
							}
						}
					}

					res.getWriter().write(newPtid);
					res.getWriter().flush();
					res.getWriter().close();
				} catch(Exception e) {
					res.getWriter().write("false"); //$NON-NLS-1$
					res.getWriter().flush();
					res.getWriter().close();
					e.printStackTrace();
				}
				return;
			} else if ("Evaluate".equals(command)) { //$NON-NLS-1$
				// Replies with "actId=result", where result is the evaluated condition, or false
				// when evaluation fails; a null actId prints as "null".
				String actId = getParamString(""); //$NON-NLS-1$
				ConditionParser parser = new ConditionParser();
				DataStruct input = parser.parse(req.getInputStream());
				String expression = parser.getXPression();
				Boolean result = true;
				// Empty, "true" and "false" expressions (case ignored) are decided without the
				// interpreter.
				if(CommonUtil.isNullOrEmpty(expression)) {
					result = true;
				} else if("true".equalsIgnoreCase(expression)) { //$NON-NLS-1$
					result = true;
				} else if("false".equalsIgnoreCase(expression)) { //$NON-NLS-1$
					result = false;
				} else {
					try {
						// Placeholders are found one at a time; for "x ${v} y", startIndex is 2,
						// the "}" is 3 characters into the substring, so endIndex becomes 5 and
						// variableName is "v".
						int startIndex = expression.indexOf("${"); //$NON-NLS-1$
						int endIndex = 0;
						if(startIndex >= 0) {
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}
						}
						String variableName = null;
						// If a "${" has no closing "}", endIndex is -1 and the loop stops, leaving
						// that text for the interpreter.
						while(startIndex >= 0 && endIndex >= 0) {
							variableName = expression.substring(startIndex + 2, endIndex);
							String value = "1"; //$NON-NLS-1$
							if(value == null) {
								value = ""; //$NON-NLS-1$
							}
							// Replaces every copy of the placeholder at once, then searches again
							// from the start; "${a} + ${a} > ${b}" becomes "1 + 1 > 1" in two
							// passes.
							expression = StringUtils.replace(expression, new StringBuilder("${").append(variableName).append("}").toString(), value); //$NON-NLS-1$ //$NON-NLS-2$

							startIndex = expression.indexOf("${"); //$NON-NLS-1$
							if(startIndex < 0) {
								break;
							}
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}

						}
						PythonInterpreter interpreter = new PythonInterpreter();
						Map workflowData = input.getMemberElement();
						// Each member of the parsed data is bound in Jython under its own key, so
						// the expression can use those names directly.
						for(Iterator iter = workflowData.keySet().iterator(); iter.hasNext();) {
							String key = iter.next().toString();
							int type = input.getType(key);
							Object value = input.getAsActualType(key);
							if(type == BasicDataType._BOOLEAN_TYPE) {
								interpreter.set(key, new Boolean(false));
							} else {
								interpreter.set(key, value);
							}
						}
						PyObject pyResult = interpreter.eval(expression);
						// A non-boolean result or any interpreter error is printed and treated as
						// false.
						result = (Boolean) pyResult.__tojava__(Boolean.class);
					} catch(Exception e) {
						e.printStackTrace();
						result = false;
					}
				}

				String returnStr = new StringBuilder(String.valueOf(actId)).append("=").append(result).toString(); //$NON-NLS-1$

				res.getWriter().print(returnStr);
				res.getWriter().flush();
				res.getWriter().close();
				return;
			} else if ("CheckCondition".equals(command)) { //$NON-NLS-1$
				// Only checks that the expression evaluates; the reply is empty when it does and
				// "error" when it does not.
				ConditionParser parser = new ConditionParser();
				DataStruct input = parser.parse(req.getInputStream());
				String expression = parser.getXPression();
				if(!CommonUtil.isNullOrEmpty(expression) && !"true".equalsIgnoreCase(expression) && !"false".equalsIgnoreCase(expression)) { //$NON-NLS-1$ //$NON-NLS-2$
					try {
						PythonInterpreter interpreter = new PythonInterpreter();
						int startIndex = expression.indexOf("${"); //$NON-NLS-1$
						int endIndex = 0;
						if(startIndex >= 0) {
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}
						}
						String variableName = null;
						while(startIndex >= 0 && endIndex >= 0) {
							variableName = expression.substring(startIndex + 2, endIndex);
							String value = "1"; //$NON-NLS-1$
							// A dot cannot appear in a Python name, so "${a.b}" becomes the
							// variable a_b, which is bound to the string "1" before the
							// placeholder is replaced by that name.
							String pythonName = StringUtils.replace(variableName, ".", "_"); //$NON-NLS-1$ //$NON-NLS-2$
							interpreter.set(pythonName, value);
							expression = StringUtils.replace(expression, new StringBuilder("${").append(variableName).append("}").toString(), pythonName); //$NON-NLS-1$ //$NON-NLS-2$
							startIndex = expression.indexOf("${"); //$NON-NLS-1$
							if(startIndex < 0) {
								break;
							}
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}
						}
						Map workflowData = input.getMemberElement();
						for(Iterator iter = workflowData.keySet().iterator(); iter.hasNext();) {
							String key = iter.next().toString();
							int type = input.getType(key);
							Object value = input.getAsActualType(key);
							if(type == BasicDataType._BOOLEAN_TYPE) {
								interpreter.set(key, new Boolean(false));
							} else {
								interpreter.set(key, value);
							}
						}
						// All remaining dots become underscores, and true and false written after
						// a space or after "==" become 1 and 0; "a.b==true" ends up as "a_b==1 ".
						expression = StringUtils.replace(expression, ".", "_"); //$NON-NLS-1$ //$NON-NLS-2$
						expression = StringUtils.replace(expression, " true", " 1 "); //$NON-NLS-1$ //$NON-NLS-2$
						expression = StringUtils.replace(expression, "==true", "==1 "); //$NON-NLS-1$ //$NON-NLS-2$
						expression = StringUtils.replace(expression, " false", " 0 "); //$NON-NLS-1$ //$NON-NLS-2$
						expression = StringUtils.replace(expression, "==false", "==0 "); //$NON-NLS-1$ //$NON-NLS-2$
						PyObject pyResult = interpreter.eval(expression);
						// fails when the expression does not yield a boolean
						((Boolean) pyResult.__tojava__(Boolean.class)).booleanValue();
					} catch(Exception e) {
						res.getWriter().print("error"); //$NON-NLS-1$
						res.getWriter().flush();
						res.getWriter().close();
						return;
					}
				}
				res.getWriter().print(""); //$NON-NLS-1$
				res.getWriter().flush();
				res.getWriter().close();
				return;
			} else if ("CheckRule".equals(command)) { //$NON-NLS-1$
				// Checks a rule expression with the same empty or "error" reply as CheckCondition,
				// but also prints the failure.
				ConditionParser parser = new ConditionParser();
				DataStruct input = parser.parse(req.getInputStream());
				String expression = parser.getXPression();
				if(!CommonUtil.isNullOrEmpty(expression) && !"true".equalsIgnoreCase(expression) && !"false".equalsIgnoreCase(expression)) { //$NON-NLS-1$ //$NON-NLS-2$
					try {
						int startIndex = expression.indexOf("${"); //$NON-NLS-1$
						int endIndex = 0;
						if(startIndex >= 0) {
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}
						}
						String variableName = null;
						while(startIndex >= 0 && endIndex >= 0) {
							variableName = expression.substring(startIndex + 2, endIndex);
							// Placeholders are replaced by the literal 1, as in Evaluate.
							String value = "1"; //$NON-NLS-1$
							if(value == null) {
								value = ""; //$NON-NLS-1$
							}

							expression = StringUtils.replace(expression, new StringBuilder("${").append(variableName).append("}").toString(), value); //$NON-NLS-1$ //$NON-NLS-2$
							startIndex = expression.indexOf("${"); //$NON-NLS-1$
							if(startIndex < 0) {
								break;
							}
							endIndex = expression.substring(startIndex).indexOf("}"); //$NON-NLS-1$
							if(endIndex > 0) {
								endIndex = endIndex + startIndex;
							}
						}

						PythonInterpreter interpreter = new PythonInterpreter();
						// Each data key wrapped in the marker characters is replaced in the
						// expression by its position, 1, 2, 3 and so on in map iteration order,
						// and its value is bound under that number.
						int i = 1;
						Map workflowData = input.getMemberElement();
						for(Iterator iter = workflowData.keySet().iterator(); iter.hasNext();) {
							String key = iter.next().toString();
							String key2 = new StringBuilder("\ufffd\ufffd").append(key).append("\ufffd\ufffd").toString(); //$NON-NLS-1$ //$NON-NLS-2$
							String key3 = new StringBuilder("").append(i).toString(); //$NON-NLS-1$
							expression = CommonUtil.replace(expression, key2, key3);
							i++;
							int type = input.getType(key);
							Object value = input.getAsActualType(key);
							if(type == BasicDataType._BOOLEAN_TYPE) {
								interpreter.set(key3, new Boolean(false));
							} else {
								interpreter.set(key3, value);
							}
						}
						if(expression.indexOf("") > 0) { //$NON-NLS-1$
							expression = CommonUtil.replace(expression, "", " and "); //$NON-NLS-1$
						}
						if(expression.indexOf("") > 0) { //$NON-NLS-1$
							expression = CommonUtil.replace(expression, "", ""); //$NON-NLS-1$
						}
						if(expression.indexOf("") > 0) { //$NON-NLS-1$
							expression = CommonUtil.replace(expression, "", " ! "); //$NON-NLS-1$
						}
						PyObject pyResult = interpreter.eval(expression);
						// fails when the expression does not yield a boolean
						((Boolean) pyResult.__tojava__(Boolean.class)).booleanValue();
					} catch(Exception e) {
						e.printStackTrace();
						res.getWriter().print("error"); //$NON-NLS-1$
						res.getWriter().flush();
						res.getWriter().close();
						return;
					}
				}
				res.getWriter().print(""); //$NON-NLS-1$
				res.getWriter().flush();
				res.getWriter().close();
				return;
			} else if ("CheckModule".equals(command)) { //$NON-NLS-1$
				// Replies "true" or "false" depending on whether TestInfo accepts the module name.
				String module = getParamString("module"); //$NON-NLS-1$
				boolean b = TestInfo.isValidModule(module);
				String returnStr = new StringBuilder(String.valueOf(b)).toString();
				res.getWriter().print(returnStr);
				res.getWriter().flush();
				res.getWriter().close();
				return;
			} else if ("GetStepInfos".equals(command)) { //$NON-NLS-1$
				// Reads piid with getParameter, so unlike getParamString it is not URL-decoded a
				// second time.
				String piid = req.getParameter("piid"); //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				StepInfo stepInfo = service.getProcessInsStepInfo(piid);
				service.logoff();
				StepInfoSerializer serializer = new StepInfoSerializer();
				serializer.serializeStepInfos(piid, stepInfo.getPtid(), stepInfo.getSubStepInfos(), res.getOutputStream());
				return;
			} else if ("GetProcessVersion".equals(command)) { //$NON-NLS-1$
				// The first matching package template's version is returned, or an empty body when
				// none matches.
				String ptid = req.getParameter("ptid"); //$NON-NLS-1$
				MFExecutionService service = getAvailableService();
				MFTemplateService templService = service.getTemplateService();
				// Same quote and backslash escaping as the other filters, applied to ptid in a
				// PACKAGE_TID match.
				List processes = templService.queryPkgTemplates(new StringBuilder(" PACKAGE_TID='").append(StringUtils.replace(StringUtils.replace(ptid, "\\", "\\\\"), "'", "''")).append("'").toString(), null); //$NON-NLS-1$ //$NON-NLS-2$
				String version = ""; //$NON-NLS-1$
				if(processes != null && processes.size() > 0) {
					PkgTemplateKeyInfoVO pkg = (PkgTemplateKeyInfoVO) processes.get(0);
					version = pkg.getVersion();
				}
				service.logoff();
				res.getWriter().print(version);
				res.getWriter().flush();
				res.getWriter().close();
				return;
			} else if ("GetTmplExAttribute".equals(command)) {
				String pdid = req.getParameter("pdid");
				try {
					// Any failure is ignored without output, and this branch does not sign on.
					TmplExAttributeDomain.getInstance().serialize(pdid, res.getOutputStream());
				} catch(Exception e) {
				}
				return;
			} else if ("loadMatrixChart".equals(command)) {
				// Computes a statistics diagram for the signed-on user and writes it with
				// StatisticsSerializer; there is no explicit return, and the branch is last in its
				// chain, so control simply leaves the if-chain.
				String diagramId = req.getParameter("diagramId");
				String conditions = req.getParameter("diagramConditions");
				String type = req.getParameter("diagramType");
				String index = req.getParameter("diagramIndex");

				MFExecutionService service = getAvailableService();
				MFUser user = service.getMFUser();

				int dimensionIndex = 0;
				if(index != null && index.trim().length() > 0) {
					// A missing or blank index means dimension 0; a non-numeric one throws
					// NumberFormatException and gets the outer "False" reply.
					dimensionIndex = Integer.parseInt(index);
				}

				StatisticsManager statsMgr = (StatisticsManager) SpringAdapter.getBean("matrixStatistic");
				// Starts as an empty set so that an absent conditions parameter still passes a
				// non-null set to the calculation.
				LinkedHashSet<Expression> conditionSet = new LinkedHashSet<Expression>();
				if(conditions != null && conditions.trim().length() > 0) {
					// The conditions are URL-decoded as UTF-8 before parsing, and the decoded text
					// is what the serializer receives.
					conditions = URLDecoder.decode(conditions, "UTF-8");
					conditionSet = statsMgr.switchConditionsToExpression(conditions);
				}

				Map resultMap = statsMgr.calculateStatisticsDiagramResult(user, diagramId, dimensionIndex, conditionSet);
				StatisticsDiagram diagram = statsMgr.getStatisticsDiagram(diagramId);

				StatisticsSerializer serializer = new StatisticsSerializer();
				serializer.serializeStatistics(resultMap, diagram, dimensionIndex, type, conditions, res.getOutputStream());
				service.logoff();
			} else if ("resizeMatrixChart".equals(command)) {
				// Builds an HTML page that embeds the chart object and passes it, through
				// FlashVars, the session, server address and chart settings it needs to load the
				// diagram again.
				String diagramId = req.getParameter("diagramId");
				String conditions = req.getParameter("diagramConditions");
				String type = req.getParameter("diagramType");
				String index = req.getParameter("diagramIndex");
				String diagramUrl = req.getParameter("diagramUrl");
				String diagramWinTitle = req.getParameter("diagramWinTitle");
				String chartId = UUID.randomUUID().toString();
				// Hyphens of the random UUID become underscores, so the chart id holds only
				// letters, digits and underscores.
				chartId = chartId.replaceAll("-", "_");
				String contextPath = StringUtils.removeStart(req.getContextPath(), "/");
				String url = req.getRequestURL().toString();
				// host part of the request URL, which may come without a port
				int hostStart = url.indexOf("//") + 2;
				int hostEnd = url.indexOf("/", hostStart);
				if(hostEnd < 0) {
					hostEnd = url.length();
				}
				int portStart = url.indexOf(":", hostStart);
				if(portStart >= 0 && portStart < hostEnd) {
					hostEnd = portStart;
				}
				String serverIp = url.substring(hostStart, hostEnd);
				// The port comes from the request instead of the URL, so it is filled in even when
				// the URL shows none.
				int serverPort = req.getServerPort();

				MFExecutionService service = getAvailableService();
				StringBuffer flashVars = new StringBuffer();
				flashVars.append("sessionId=");
				// The session id of the service just signed on is passed, so the page can reuse
				// that session.
				flashVars.append(service.getSessionId());
				flashVars.append("&serverPort=");
				flashVars.append(serverPort);
				flashVars.append("&serverIp=");
				flashVars.append(serverIp);
				flashVars.append("&contextPath=");
				flashVars.append(contextPath);
				flashVars.append("&chartId=");
				flashVars.append(chartId);
				flashVars.append("&diagramId=");
				flashVars.append(diagramId);
				flashVars.append("&isResizeView=true");
				flashVars.append("&resizeabled=false");
				// Optional settings are appended only when non-blank; values go in as received and
				// the whole string is HTML-escaped once when the page is built.
				if(conditions != null && conditions.trim().length() > 0) {
					flashVars.append("&diagramConditions=");
					flashVars.append(conditions);
				}
				if(type != null && type.trim().length() > 0) {
					flashVars.append("&diagramType=");
					flashVars.append(type);
				}
				if(index != null && index.trim().length() > 0) {
					flashVars.append("&diagramIndex=");
					flashVars.append(index);
				}

				if(diagramWinTitle != null && diagramWinTitle.trim().length() > 0) {
					// A given title is URL-decoded as UTF-8; it is HTML-escaped when placed in the
					// title element.
					diagramWinTitle = URLDecoder.decode(diagramWinTitle, "UTF-8");
				} else {
					diagramWinTitle = "";
				}

				StringBuffer resultsb = new StringBuffer();
				resultsb.append(" <html><head>");
				resultsb.append(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
				resultsb.append(new StringBuilder(" <title>").append(StringEscapeUtils.escapeHtml(diagramWinTitle)).append("</title></head>").toString());
				resultsb.append(" <body style=\"margin:0px;\">");
				resultsb.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"");
				resultsb.append(new StringBuilder("").append(chartId).append("\"").toString());
				resultsb.append(" width=\"100%\"");
				resultsb.append(" height=\"100%\"");
				resultsb.append(" codebase=\"http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab\">");
				resultsb.append(new StringBuilder(" <param name=\"movie\" value=\"")
						.append(StringEscapeUtils.escapeHtml(diagramUrl)).append("").toString());
				resultsb.append(" <param name=\"quality\" value=\"high\" />");
				resultsb.append(" <param name=\"bgcolor\" value=\"#869ca7\" />");
				resultsb.append(" <param name=\"allowScriptAccess\" value=\"sameDomain\" />");
				resultsb.append(new StringBuilder(" <param name=\"FlashVars\" value=\"").append(StringEscapeUtils.escapeHtml(flashVars.toString())).append("").toString());
				resultsb.append("</object>");
				resultsb.append(" </body></html>");

				// The page goes to the writer as one string; the service is logged off after it is
				// written.
				res.getWriter().write(resultsb.toString());
				service.logoff();
			}
		} catch(Exception e) {
			// Catches whatever a branch did not handle, including sign-on failures, and writes the
			// Base64 text of "False", which is "RmFsc2U=", followed by a line break.
			e.printStackTrace();
			String returnResult = "False"; //$NON-NLS-1$
			try {
				res.getWriter().println(encoder.encodeToString(returnResult.getBytes()));
				res.getWriter().flush();
			} catch(IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Drops the request, response and writer references when the container retires the servlet.
	 */
	public void destroy() {
		req = null;
		res = null;
		pWriter = null;
	}

	/**
	 * Returns the parameter URL-decoded as UTF-8 on top of the container's own decoding: "a%2Bb+c"
	 * becomes "a+b c"; a missing parameter gives null.
	 */
	protected String getParamString(String name) {
		String paramValue = req.getParameter(name);
		if(paramValue == null)
			return null;
		try {
			// A malformed "%" sequence makes decode throw IllegalArgumentException, which this
			// method does not catch; UTF-8 is a charset every Java runtime must support.
			return java.net.URLDecoder.decode(paramValue, "UTF-8"); //$NON-NLS-1$
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes a MIME Base64 parameter to raw bytes; an invalid value prints the message and
	 * returns null, just as a missing parameter does.
	 */
	protected byte[] getParamBytes(String name) {
		String paramValue = req.getParameter(name);
		if(paramValue == null)
			return null;
		try {
			return decoder.decode(paramValue);
		} catch(IllegalArgumentException e) {
			System.out.println("Decode Error :" + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Base64-encodes the text's platform-charset bytes and ends the line with the writer's line
	 * separator.
	 */
	protected void sendLine(String text) {
		if(pWriter == null)
			return;
		pWriter.println(encoder.encodeToString(text.getBytes()));
	}

	/**
	 * Same as the text form, for bytes already encoded by the caller.
	 */
	protected void sendLine(byte[] bytes) {
		if(pWriter == null)
			return;
		pWriter.println(encoder.encodeToString(bytes));
	}

	/**
	 * Writes the Base64 text without a line break, so the next send continues on the same line.
	 */
	protected void send(String text) {
		if(pWriter == null)
			return;
		pWriter.print(encoder.encodeToString(text.getBytes()));
	}

	protected void send(byte[] bytes) {
		if(pWriter == null)
			return;
		pWriter.print(encoder.encodeToString(bytes));
	}

	/**
	 * Signs on by MatrixUserId when it is non-blank, otherwise restores the MatrixSessionId
	 * session, trimmed; the user id wins when both are given, and the caller is responsible for
	 * logging off.
	 */
	protected MFExecutionService getAvailableService() {
		String mUserId = getParamString("MatrixUserId"); //$NON-NLS-1$
		String sessionId = getParamString("MatrixSessionId"); //$NON-NLS-1$
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		if(mUserId != null && mUserId.trim().length() > 0) {
			service.signon(mUserId, null, null, null);
		} else if(sessionId != null && sessionId.trim().length() > 0) {
			service.restoreLogon(sessionId.trim());
		} else {
			// With neither parameter present, the MFException reaches doService's outer catch,
			// which replies with the Base64 "False".
			throw new MFException(MFException.WF_ERROR_LOGON_FAILED);
		}
		return service;
	}

	/**
	 * Logs off only when the request signed on by user id, so a session restored from
	 * MatrixSessionId stays open.
	 */
	private void logoff(MFExecutionService service) {
		String mUserId = getParamString("MatrixUserId"); //$NON-NLS-1$
		if(mUserId != null && mUserId.trim().length() > 0) {
			service.logoff();
		}
	}

	/**
	 * Flushes pending helper output; does nothing while pWriter is null.
	 */
	protected void sendEnd() {
		if(pWriter == null)
			return;
		pWriter.flush();
	}
}
