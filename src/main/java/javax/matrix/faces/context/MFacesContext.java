package javax.matrix.faces.context;

import com.gallarel.extention.SessionContextHolder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

import com.opensymphony.xwork2.ActionContext;

/**
 * The form platform's faces context: the current request (from SessionContextHolder), its response
 * (from the running Struts 2 action) and the servlet context. getCurrentInstance() is null when no
 * request is bound to the thread.
 */
public class MFacesContext {

	private final ExternalContext externalContext;

	private MFacesContext(HttpServletRequest request) {
		this.externalContext = new ExternalContext(request);
	}

	public static MFacesContext getCurrentInstance() {
		HttpServletRequest request = SessionContextHolder.getRequest();
		return request == null ? null : new MFacesContext(request);
	}

	public ExternalContext getExternalContext() {
		return externalContext;
	}

	public static class ExternalContext {
		private final HttpServletRequest request;

		ExternalContext(HttpServletRequest request) {
			this.request = request;
		}

		public Object getRequest() {
			return request;
		}

		/** the response of the Struts 2 action that runs on this thread, null outside one */
		public Object getResponse() {
			return ActionContext.getContext() == null ? null : ServletActionContext.getResponse();
		}

		/** the ServletContext */
		public Object getContext() {
			return request.getServletContext();
		}

		/** each request parameter's first value by its name */
		public Map getRequestParameterMap() {
			Map map = new HashMap();
			for (Object o : request.getParameterMap().entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				String[] values = (String[]) entry.getValue();
				map.put(entry.getKey(), values == null || values.length == 0 ? null : values[0]);
			}
			return map;
		}
	}
}
