/*
 * Serves the "Assistant" service, dispatching requests for comments, urgency notices and messages
 * to an AssistantStore and wrapping each outcome in a ServiceResponse. handleRequest matches the
 * service string to one private handler. Each handler follows the same steps: it calls
 * request.getWFUser, reads and checks its parameters (404 when they are missing), opens a
 * connection, makes one store call, and puts the result under "info", "infos" or "count". Whether
 * the handler closes the connection in its finally block depends on EngineUtil.isGetConnByRequest.
 * Any Exception along the way, including a failed number parse, becomes a 412 response that
 * carries the exception; unknown service names get 402.
 */
package com.gallarel.engine.service.assistant;

import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.assistant.AssistantDAO;
import com.gallarel.engine.foundation.assistant.AssistantStore;
import com.gallarel.engine.foundation.domain.MessageInfoVO;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.instance.assistant.UrgencyTargetType;

/**
 * Declares no instance fields of its own; each handler fetches the store and a connection inside
 * the call and keeps nothing between requests, so the handlers share only the static logger.
 */
public class AssistantMgrBean extends MFServiceBean {
	/**
	 * Logs under the fixed category "MatrixLogic" rather than the class name, so logging
	 * configuration for that category decides what these handlers emit.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Constant name reported for this bean; handleRequest never compares against it, it routes
	 * only on the per-request service string.
	 */
	public String getName() {
		return "Assistant";
	}

	/**
	 * Routes by exact, case-sensitive equals on request.getService(), first match wins, to exactly
	 * one private handler. Nothing here catches exceptions, so a null service name throws
	 * NullPointerException at the first comparison instead of producing a response.
	 */
	public ServiceResponse handleRequest(ServiceRequest request) {

		String service = request.getService();

		if (service.equals("CreateCommentInfo")) {
			return createCommentInfo(request);
		} else if (service.equals("CreateUrgencyInfo")) {
			return createUrgencyInfo(request);
		} else if (service.equals("CreateMessageInfo")) {
			return createMessageInfo(request);
		} else if (service.equals("UpdateCommentInfo")) {
			return updateCommentInfo(request);
		} else if (service.equals("UpdateMessageReadedFlag")) {
			return updateMessageReadedFlag(request);
		} else if (service.equals("UpdateUrgencyInfo")) {
			return updateUrgencyInfo(request);
		} else if (service.equals("GetCommentInfo")) {
			return getCommentInfo(request);
		} else if (service.equals("GetMessageInfo")) {
			return getMessageInfo(request);
		} else if (service.equals("GetUrgencyInfo")) {
			return getUrgencyInfo(request);
		} else if (service.equals("DeleteCommentInfo")) {
			return deleteCommentInfo(request);
		} else if (service.equals("DeleteMessageInfo")) {
			return deleteMessageInfo(request);
		} else if (service.equals("DeleteUrgencyInfo")) {
			return deleteUrgencyInfo(request);
		} else if (service.equals("QueryCommentInfos")) {
			return queryCommentInfos(request);
		} else if (service.equals("QueryCommentInfosAndCount")) {
			return queryCommentInfosAndCounts(request);
		} else if (service.equals("QueryMessageInfos")) {
			return queryMessageInfos(request);
		} else if (service.equals("QueryMessageInfosAndCount")) {
			return queryMessageInfosAndCounts(request);
		} else if (service.equals("QueryUrgencyInfos")) {
			return queryUrgencyInfos(request);
		} else if (service.equals("QueryUrgencyInfosAndCount")) {
			return queryUrgencyInfosAndCounts(request);
		} else if (service.equals("GetMessageInfoCount")) {
			return getMessageInfoCount(request);
		} else if (service.equals("GetHisCommentInfo")) {
			return getHistoryCommentInfo(request);
		} else if (service.equals("GetHisUrgencyInfo")) {
			return getHistoryUrgencyInfo(request);
		} else if (service.equals("QueryHistoryCommentInfosAndCount")) {
			return queryHistoryCommentInfosAndCounts(request);
		} else if (service.equals("QueryHisUrgencyInfosAndCount")) {
			return queryHistoryUrgencyInfosAndCounts(request);
		}
		// Reached only when no name matched; the message is the localized invalid-service text
		// with the received name appended, e.g. "<text>: QueryFoo", so the log or caller sees
		// which name was rejected.
		return new ServiceResponse(402,
				MFMessage.getInstance().get("Common.InvalidService") + ": "
						+ service);
	}

	/**
	 * Stores one CommentInfo from parameter "info". Returns 200 with no return data on success,
	 * 404 when info is absent or incomplete, and 412 when anything inside the try throws,
	 * including the store call.
	 */
	private ServiceResponse createCommentInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create comment info been called");

		try {
			// The returned user is discarded. Because the call sits inside the try, an Exception
			// from it ends in the 412 branch before any input is read.
			request.getWFUser();
			// The cast runs before the null check, so a non-null object of another type throws
			// ClassCastException and yields 412, not 404; only a truly absent or null "info" gives
			// 404.
			CommentInfo info = (CommentInfo) request.getInputParameterObj("info");
			if (info == null) {
				log.error(" missing or invalid comment info");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// piid, userId and userName must all be non-empty as judged by
			// CommonUtil.isNullOrEmpty; the record id is not required at creation, unlike
			// updateCommentInfo.
			if (CommonUtil.isNullOrEmpty(info.getPiid())
					|| CommonUtil.isNullOrEmpty(info.getUserId())
					|| CommonUtil.isNullOrEmpty(info.getUserName())) {
				log.error(" invalid urgency info, please check the value of piid,userId,userName");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// Built before the store call but returned only if that call completes normally; a
			// store exception skips the return and reaches the outer catch after the finally has
			// run.
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				// The same connection is passed to the store, so the write happens on the
				// connection this method obtained and, depending on isGetConnByRequest, closes.
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				assistStore.createCommentInfo(info, conn);
			} finally {
				// When isGetConnByRequest reports true, this method leaves the connection open;
				// otherwise it closes it here, whether the store call returned or threw. Every
				// handler below repeats this rule.
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						// A failed close is only logged. If the store call threw, that original
						// exception still propagates to the catch; if it succeeded, the 200
						// response is still returned.
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("create comment info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			// The 412 response carries the caught exception as its third argument alongside the
			// localized internal-error text.
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Stores one message. Unlike the comment and urgency creators, only userId is checked; every
	 * other field of the value object goes to the store unvalidated.
	 */
	private ServiceResponse createMessageInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create message info been called");

		try {
			request.getWFUser();
			// The parameter must be the engine-side MessageInfoVO, while getMessageInfo hands back
			// the API MessageInfo type, so create and read use different classes for the same
			// record.
			MessageInfoVO info = (MessageInfoVO) request.getInputParameterObj("info");
			if (info == null) {
				log.error(" missing or invalid message info");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			if (CommonUtil.isNullOrEmpty(info.getUserId())) {
				log.error(" invalid urgency info, please check the value of userId");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// Only a non-empty userId has been guaranteed by this point; any further
				// constraints on the message are left to createMessageInfo in the store.
				assistStore.createMessageInfo(info, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("create comment info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Same flow as createCommentInfo, with the record id also required; the filled-in CommentInfo
	 * is passed whole to the store's updateCommentInfo.
	 */
	private ServiceResponse updateCommentInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update comment info been called");

		try {
			request.getWFUser();
			CommentInfo info = (CommentInfo) request.getInputParameterObj("info");
			if (info == null) {
				log.error(" missing or invalid comment info");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// Four fields are required here, one more than at creation: id together with piid,
			// userId and userName. Any one empty gives 404 before a connection is opened.
			if (CommonUtil.isNullOrEmpty(info.getId())
					|| CommonUtil.isNullOrEmpty(info.getPiid())
					|| CommonUtil.isNullOrEmpty(info.getUserId())
					|| CommonUtil.isNullOrEmpty(info.getUserName())) {
				log.error(" invalid urgency info, please check the value of piid,userId,userName");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// Runs on the same connection that the finally block may close, so the update must
				// finish inside this try.
				assistStore.updateCommentInfo(info, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("update comment info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Looks up one comment by the string parameter "id" and returns it under "info". Only
	 * emptiness is checked; an id of the wrong form reaches the store and is handled there.
	 */
	private ServiceResponse getCommentInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get comment info been called");

		try {
			request.getWFUser();
			String id = request.getInputParameterStr("id");
			// Checked before getConnection, so a missing id returns 404 without touching the
			// database.
			if (CommonUtil.isNullOrEmpty(id)) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				CommentInfo info = assistStore.getCommentInfoById(id, conn);
				// The store's result is placed in the response as returned; this method makes no
				// not-found check of its own.
				response.setReturnData("info", info);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get comment info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Same as getCommentInfo except that it reads through the store's getHistoryCommentInfoById.
	 * The result is still a CommentInfo under the same "info" key, so callers pick live or history
	 * data only by the service name.
	 */
	private ServiceResponse getHistoryCommentInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get comment history info been called");

		try {
			request.getWFUser();
			String id = request.getInputParameterStr("id");
			if (CommonUtil.isNullOrEmpty(id)) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// The history lookup uses the same connection handling as the live lookup; only
				// the store method differs.
				CommentInfo info = assistStore.getHistoryCommentInfoById(id,
						conn);
				response.setReturnData("info", info);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get comment history info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Reads one message by "id" through getMessageInfoById and returns the API MessageInfo type
	 * under "info", not the MessageInfoVO that createMessageInfo accepts.
	 */
	private ServiceResponse getMessageInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get message info been called");

		try {
			request.getWFUser();
			String id = request.getInputParameterStr("id");
			if (CommonUtil.isNullOrEmpty(id)) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// Like the other single-record reads, the result is passed on as the store returns
				// it.
				MessageInfo info = assistStore.getMessageInfoById(id,
						conn);
				response.setReturnData("info", info);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get comment history info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Counts messages matching the optional "filter" string. No parameter is required, so a
	 * request without a filter still reaches the store with null.
	 */
	private ServiceResponse getMessageInfoCount(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get message info count been called");

		try {
			request.getWFUser();
			String filter = request.getInputParameterStr("filter");
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// The filter text goes to getMessageInfosCount unchanged; this method neither
				// parses nor validates it.
				int count = assistStore.getMessageInfosCount(filter, conn);
				// The count is returned under "count", a key no other handler here uses.
				response.setReturnData("count", count);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get message info count error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Deletes the comments whose ids are listed in "ids" with a single store call. Only a null
	 * list is rejected, so an empty list still reaches deleteCommentInfos and the method returns
	 * 200.
	 */
	private ServiceResponse deleteCommentInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete comment info been called");

		try {
			request.getWFUser();
			// Raw List cast: the element types are not checked here, so any mismatch surfaces in
			// the store and becomes 412.
			List ids = (List) request.getInputParameterObj("ids");
			if (ids == null) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				assistStore.deleteCommentInfos(ids, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("delete comment infos error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Same flow as deleteCommentInfo for messages: one deleteMessageInfos call with the whole
	 * "ids" list; a null list gives 404, an empty one passes.
	 */
	private ServiceResponse deleteMessageInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete message info been called");

		try {
			request.getWFUser();
			List ids = (List) request.getInputParameterObj("ids");
			if (ids == null) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// Handing the whole list to the store in one call leaves it to the store how the
				// ids are applied; this method only reports overall success or failure.
				assistStore.deleteMessageInfos(ids, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("delete message infos error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}
	
	/**
	 * Marks the messages listed in "ids" as read through one updateMessageReadedFlag call. As with
	 * the deletes, only a null list gives 404.
	 */
	private ServiceResponse updateMessageReadedFlag(ServiceRequest request) {
		if (log.isDebugEnabled())
			log
					.debug(" update the readed flag to true of message infos been called");

		try {
			request.getWFUser();
			// The ids are used as received; duplicates or unknown ids are not filtered here.
			List ids = (List) request.getInputParameterObj("ids");
			if (ids == null) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				assistStore.updateMessageReadedFlag(ids, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("update the readed flag to true of message infos error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Reads one urgency notice by "id" and returns it under "info"; the checks match
	 * getCommentInfo.
	 */
	private ServiceResponse getUrgencyInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get urgency info been called");

		try {
			request.getWFUser();
			String id = request.getInputParameterStr("id");
			if (CommonUtil.isNullOrEmpty(id)) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				UrgencyInfo info = assistStore.getUrgencyInfoById(id, conn);
				response.setReturnData("info", info);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get urgency info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * History counterpart of getUrgencyInfo. It reads through getHistoryUrgencyInfoById and
	 * returns the same UrgencyInfo type under "info".
	 */
	private ServiceResponse getHistoryUrgencyInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get urgency history info been called");

		try {
			request.getWFUser();
			String id = request.getInputParameterStr("id");
			if (CommonUtil.isNullOrEmpty(id)) {
				log.error(" missing or invalid id");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				UrgencyInfo info = assistStore.getHistoryUrgencyInfoById(id,
						conn);
				response.setReturnData("info", info);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("get urgency history info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Deletes urgency notices by the "ids" list in one deleteUrgencyInfos call. A null list gives
	 * 404; an empty list goes through and returns 200.
	 */
	private ServiceResponse deleteUrgencyInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete urgency info been called");

		try {
			request.getWFUser();
			List ids = (List) request.getInputParameterObj("ids");
			if (ids == null) {
				log.error(" missing or invalid ids");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				assistStore.deleteUrgencyInfos(ids, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("delete urgency infos error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Validates an UrgencyInfo in two stages before storing it: first the required fields, then a
	 * rule that depends on the target type.
	 */
	private ServiceResponse createUrgencyInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create urgency info been called");

		try {
			request.getWFUser();
			UrgencyInfo info = (UrgencyInfo) request.getInputParameterObj("info");
			if (info == null) {
				log.error(" missing or invalid urgency info");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// piid, userId, userName and targetType are required. Testing targetType for null here
			// is what keeps getTargetType().getValue() in the next check from throwing
			// NullPointerException.
			if (CommonUtil.isNullOrEmpty(info.getPiid())
					|| CommonUtil.isNullOrEmpty(info.getUserId())
					|| CommonUtil.isNullOrEmpty(info.getUserName())
					|| info.getTargetType() == null) {
				log.error(" invalid urgency info, please check the value of piid,userId,userName,targetType");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// An aiid is required only when the target type's value equals ACTIVITY_TYPE; for any
			// other target type an empty aiid is accepted. Example: an activity target with aiid
			// "" gives 404, while the same notice with a non-empty aiid is stored.
			if (info.getTargetType().getValue() == UrgencyTargetType.ACTIVITY_TYPE
					&& CommonUtil.isNullOrEmpty(info.getAiid())) {
				log.error("the aiid is needed for the activity type");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// Reached only after both validation stages pass, so the store always receives a
				// notice with a non-null targetType.
				assistStore.createUrgencyInfo(info, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("create urgency info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Same two-stage validation as createUrgencyInfo, with id also required, then one
	 * updateUrgencyInfo call on the store.
	 */
	private ServiceResponse updateUrgencyInfo(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update urgency info been called");

		try {
			request.getWFUser();
			UrgencyInfo info = (UrgencyInfo) request.getInputParameterObj("info");
			if (info == null) {
				log.error(" missing or invalid urgency info");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// An empty id fails here together with the other required fields, before the
			// activity-type rule below is evaluated.
			if (CommonUtil.isNullOrEmpty(info.getId())
					|| CommonUtil.isNullOrEmpty(info.getPiid())
					|| CommonUtil.isNullOrEmpty(info.getUserId())
					|| CommonUtil.isNullOrEmpty(info.getUserName())
					|| info.getTargetType() == null) {
				log.error(" invalid urgency info, please check the value of piid,userId,userName,targetType");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			// Applies the same aiid rule on update, so changing a notice to an activity target
			// without an aiid is refused with 404.
			if (info.getTargetType().getValue() == UrgencyTargetType.ACTIVITY_TYPE
					&& CommonUtil.isNullOrEmpty(info.getAiid())) {
				log.error("the aiid is needed for the activity type");
				return new ServiceResponse(
						404, MFMessage
								.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(
					200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				assistStore.updateUrgencyInfo(info, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("update urgency info error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Returns one Page of comments. "start" and "count" are required, and "filter" and
	 * "orderFilter" are optional strings passed to the store.
	 */
	private ServiceResponse queryCommentInfosAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query comment infos and  count");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				// The connection is obtained before start and count are checked, so the early 404
				// returns below still pass through the finally block, which closes it unless
				// isGetConnByRequest is true.
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				// Only absence is tested: a "start" of "" or "x" passes this check and then fails
				// to parse below.
				if (startStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance()
									.get("Common.MissingStartNumber"));

				// new Integer(String) parses decimal text, so "20" gives 20, while "abc" or ""
				// throws NumberFormatException, which the outer catch turns into 412 rather than
				// 404. Negative values are not rejected here.
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				// With start "20" and count "10" the store receives 20 and 10; how start maps to
				// rows is decided inside queryCommentInfos, not here.
				count = new Integer(countStr).intValue();

				// Both strings may be null and are forwarded without checks; their syntax is
				// interpreted only by the store.
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				Page auditInfos = assistStore.queryCommentInfos(filter,orderFilter, start,
						count, conn);
				// The Page goes under "infos", the key the unpaged queries use for their List, so
				// the value's type depends on which service name was called.
				response.setReturnData("infos", auditInfos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			// The exception is not passed to log.error on this path; its stack trace reaches the
			// log through TraceHelper on the next line.
			log.error("query comment infos and count error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}
	
	/**
	 * Paged message query with the same start/count parsing, error codes and connection handling
	 * as queryCommentInfosAndCounts; only the store method, queryMessageInfos with paging
	 * arguments, differs.
	 */
	private ServiceResponse queryMessageInfosAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query message infos and  count");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance()
									.get("Common.MissingStartNumber"));

				// As in the comment query, non-numeric start text ends in 412 through
				// NumberFormatException, not 404.
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				count = new Integer(countStr).intValue();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// The five-argument queryMessageInfos is the paged overload; the three-argument
				// one used by queryMessageInfos below returns an unpaged List.
				Page auditInfos = assistStore.queryMessageInfos(filter,orderFilter, start,
						count, conn);
				response.setReturnData("infos", auditInfos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query comment infos and count error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Paged query over comment history through queryHistoryCommentInfos, with the same parameter
	 * rules as the live paged comment query.
	 */
	private ServiceResponse queryHistoryCommentInfosAndCounts(
			ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query comment history infos and  count");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance()
									.get("Common.MissingStartNumber"));

				// Start is parsed only after the null check; a missing start returns 404 before
				// count is read.
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				count = new Integer(countStr).intValue();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				Page auditInfos = assistStore.queryHistoryCommentInfos(filter,orderFilter,
						start, count, conn);
				response.setReturnData("infos", auditInfos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query comment infos and count error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Unpaged variant: returns every comment the store yields for filter and orderFilter as a List
	 * under "infos". No start or count is read, so no size limit is applied here.
	 */
	private ServiceResponse queryCommentInfos(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query comment infos ");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// The three-argument queryCommentInfos is the unpaged overload of the method used
				// by the paged handler.
				List infos = assistStore
						.queryCommentInfos(filter, orderFilter, conn);
				response.setReturnData("infos", infos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query comment infos error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}
	
	/**
	 * Unpaged message query, parallel to queryCommentInfos: a List under "infos", with optional
	 * filter and orderFilter and no paging.
	 */
	private ServiceResponse queryMessageInfos(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query message infos ");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				List infos = assistStore
						.queryMessageInfos(filter, orderFilter, conn);
				response.setReturnData("infos", infos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query comment infos error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Paged urgency query through queryUrgencyInfos, with the same required start and count and
	 * the same 404 and 412 outcomes as the other paged handlers.
	 */
	private ServiceResponse queryUrgencyInfosAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query urgency infos and  count");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance()
									.get("Common.MissingStartNumber"));

				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				// Count is parsed like start; for example "0" parses to 0 and is forwarded, since
				// no range check exists here.
				count = new Integer(countStr).intValue();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				Page auditInfos = assistStore.queryUrgencyInfos(filter,orderFilter, start,
						count, conn);
				response.setReturnData("infos", auditInfos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query urgency infos and count error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Paged query over urgency history through queryHistoryUrgencyInfos; the checks and the
	 * response key match the live urgency query.
	 */
	private ServiceResponse queryHistoryUrgencyInfosAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query urgency history infos and  count");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance()
									.get("Common.MissingStartNumber"));

				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				count = new Integer(countStr).intValue();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				// History and live paged queries take identical arguments, so a caller switches
				// between them only by service name.
				Page auditInfos = assistStore.queryHistoryUrgencyInfos(filter,orderFilter,
						start, count, conn);
				response.setReturnData("infos", auditInfos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query urgency history infos and count error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}

	/**
	 * Unpaged urgency query: a List under "infos" for the optional filter and orderFilter, with no
	 * start or count and no size limit applied here.
	 */
	private ServiceResponse queryUrgencyInfos(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" query urgency infos ");

		try {
			request.getWFUser();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AssistantStore assistStore = AssistantDAO.getAssistantStore();
				List infos = assistStore
						.queryUrgencyInfos(filter, orderFilter, conn);
				// As in the other unpaged queries, the List is stored under "infos" without
				// inspection or trimming.
				response.setReturnData("infos", infos);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException ex) {
						log.fatal("unable to close connection", ex);
					}
				}

			}
			return response;
		} catch (Exception ex) {
			log.error("query urgency infos error");
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), ex);
		}
	}
}
