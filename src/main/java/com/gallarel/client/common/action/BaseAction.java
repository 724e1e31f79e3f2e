/*
 * Base class for Struts2 actions that work on form-designer models kept in the HTTP session: the
 * tree, composite, subcomponent, component and form models, plus the execution service. The
 * servlet request and response arrive through the ServletRequestAware and ServletResponseAware
 * callbacks. Some helpers reach the session through that request and others through
 * ActionContext's session map. The request-based helpers throw NullPointerException until
 * setServletRequest or setRequest has run. Component lookups fall back in a fixed order:
 * subcomponent, then composite, then plain component model.
 */
package com.gallarel.client.common.action;

import com.gallarel.api.MFExecutionService;
import com.gallarel.form.designer.action.ActionConstants;
import com.gallarel.form.model.action.FormEvent;
import com.gallarel.form.model.component.composite.Tree;
import com.gallarel.form.model.form.FormModel;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.matrix.faces.component.MUICommand;
import javax.matrix.faces.component.MUIComponent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Registered as a Spring controller with prototype scope, so each bean lookup yields a new
 * instance with its own request and response fields.
 */
@Controller("foundation_baseAction")
@Scope("prototype")
@SuppressWarnings( { "unchecked", "serial" })
public class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {
    protected HttpServletResponse response;
    protected HttpServletRequest request;

    public BaseAction() {

    }

    // Appends " and " with a space on each side, so callers building a condition string can chain
    // terms without handling whitespace.
    public void appendAndStr(StringBuffer sbuf) {
        sbuf.append(" and ");
    }

    // Returns the Tree stored in the session under COMPONENT_MODEL. On the first call it creates a
    // tree with id and name CurTree and stores it, so later calls in the same session get that
    // same instance. If the key already holds a component that is not a Tree, the cast throws
    // ClassCastException.
    public Tree getTreeComponentTest() {
        Tree treeComp = null;
        Map<String, Object> curSession = ActionContext.getContext().getSession();
        boolean isContainITree = curSession.containsKey(ActionConstants.COMPONENT_MODEL);
        if (isContainITree) {
            treeComp = (Tree) curSession.get(ActionConstants.COMPONENT_MODEL);
        } else {
            treeComp = new Tree();
            treeComp.setId("CurTree");
            treeComp.setName("CurTree");
            curSession.put(ActionConstants.COMPONENT_MODEL, treeComp);
        }
        return treeComp;
    }

    // A subcomponent matching the request's component type wins, then the composite model, then
    // the plain component model. The result is null when none of the three session attributes is
    // set.
    public MUIComponent getMUIComponent() {
        MUIComponent muiComponent = null;

        // subcomponent loaded model
        muiComponent = getSubComponent();

        if (muiComponent != null) {
            return muiComponent;
        }

        // composite loaded model
        MUIComponent compositeComponent = (MUIComponent) getModelFromSession(ActionConstants.COMPOSITE_MODEL);
        if (compositeComponent != null) {
            return compositeComponent;
        }

        // loaded model
        muiComponent = (MUIComponent) getModelFromSession(ActionConstants.COMPONENT_MODEL);
        return muiComponent;
    }

    // Looks up the entry keyed by getKey() in the session map stored under SUBCOMPONENT_MODEL;
    // returns null if either the map or the entry is absent.
    protected MUIComponent getSubComponent() {
        Object obj = getModelFromSession(ActionConstants.SUBCOMPONENT_MODEL);

        if (obj != null) {
            Map subComMap = (Map) obj;
            String subItemKey = getKey();
            Object subItemObj = subComMap.get(subItemKey);
            if (subItemObj != null) {
                return (MUIComponent) subItemObj;
            }
        }
        return null;
    }

    // Maps popupSelectInfo to popupSelectDialog first, so both types share one entry. When the
    // parameter is missing, String.valueOf turns it into the text "null" before the suffix is
    // appended.
    protected String getKey() {
        String componentType = getRequest().getParameter(ActionConstants.COMPONENT_TYPE);

        if ("popupSelectInfo".equals(componentType)) {
            componentType = "popupSelectDialog";
        }

        String subItemKey = new StringBuilder(String.valueOf(componentType)).append(ActionConstants.SUBCOMPONETN_SUFFIX).toString();

        return subItemKey;
    }

    // Unlike getMUIComponent, this uses ActionContext's session and a different key. When a
    // composite model and a subcomponent map both exist, it returns the map entry named by the
    // component model's tag name plus "_component" (tag grid gives grid_component), which may be
    // null. With a composite but no map it returns the composite itself; without a composite it
    // returns the component model.
    public MUIComponent getEventComponent() {
        MUIComponent muiComponent = null;
        Map<String, Object> curSession = ActionContext.getContext().getSession();
        // composite loaded model
        MUIComponent compositeComponent = (MUIComponent) curSession.get(ActionConstants.COMPOSITE_MODEL);

        if (compositeComponent != null) {
            Map map = (Map) curSession.get(ActionConstants.SUBCOMPONENT_MODEL);
            if (map != null) {
                MUIComponent component = (MUIComponent) curSession.get(ActionConstants.COMPONENT_MODEL);

                return (MUIComponent) map.get(new StringBuilder(String.valueOf(component.getTagName())).append("_component").toString());
            } else {
                return compositeComponent;
            }
        }

        // loaded model
        muiComponent = (MUIComponent) curSession.get(ActionConstants.COMPONENT_MODEL);

        return muiComponent;
    }

    // form and submitForm return the copied form model's init or submit-init event, first storing
    // an empty FormEvent on the copy if none exists, so the result is never null. event returns
    // the first ActionSupport child of the event component whose event equals ajaxEventType.
    // command returns the component model's own event. formAction returns the copy's action whose
    // id equals ajaxEventType. Unknown types and scans with no match return null.
    public FormEvent getFormEvent(String eventType, String ajaxEventType) {

        if ("form".equals(eventType)) {
            FormModel model = getFormModelCopy();
            FormEvent formEvent = model.getInitEvent();
            if (formEvent == null) {
                model.setInitEvent(new FormEvent());
            }

            return model.getInitEvent();
        } else if ("submitForm".equals(eventType)) {
            FormModel model = getFormModelCopy();
            FormEvent formEvent = model.getSubmitInitEvent();
            if (formEvent == null) {
                model.setSubmitInitEvent(new FormEvent());
            }

            return model.getSubmitInitEvent();
        } else if ("event".equals(eventType)) {
            MUIComponent component = getEventComponent();
            List children = component.getChildren();
            com.gallarel.form.model.action.ActionSupport actionSupport = null;

            for (Iterator iter = children.iterator(); iter.hasNext();) {
                Object obj = iter.next();

                if (obj instanceof com.gallarel.form.model.action.ActionSupport) {
                    if (ajaxEventType.equals(((com.gallarel.form.model.action.ActionSupport) obj).getEvent())) {
                        actionSupport = (com.gallarel.form.model.action.ActionSupport) obj;

                        break;
                    }
                }
            }

            if (actionSupport == null) {
                return null;
            }

            return actionSupport.getFormEvent();
        } else if ("command".equals(eventType)) {
            Map<String, Object> curSession = ActionContext.getContext().getSession();
            MUIComponent component = (MUIComponent) curSession.get(ActionConstants.COMPONENT_MODEL);
            // The cast throws ClassCastException at runtime when the component model is not a MUICommand.
            MUICommand command = (MUICommand) component;

            return command.getFormEvent();
        } else if ("formAction".equals(eventType)) {
            FormModel model = getFormModelCopy();
            List actions = model.getActions();

            for (Iterator iter = actions.iterator(); iter.hasNext();) {
                FormEvent event = (FormEvent) iter.next();

                if (ajaxEventType.equals(event.getId())) {
                    return event;
                }
            }
        }

        return null;
    }

    // Reads FORM_MODEL; getFormModelCopy below reads the separate FORM_MODEL_COPY entry, which is
    // the one getFormEvent edits.
    public FormModel getFormModel() {
        FormModel model = null;
        Map<String, Object> curSession = ActionContext.getContext().getSession();
        model = (FormModel) curSession.get(ActionConstants.FORM_MODEL);

        return model;
    }

    public FormModel getFormModelCopy() {
        FormModel copyModel = null;
        Map<String, Object> curSession = ActionContext.getContext().getSession();
        copyModel = (FormModel) curSession.get(ActionConstants.FORM_MODEL_COPY);

        return copyModel;
    }

    // Needs the request field to be set; HttpServletRequest.getSession() creates a session if none
    // exists yet.
    protected Object getModelFromSession(String key) {
        return request.getSession().getAttribute(key);
    }

    // Stored under the fixed attribute name ExecutionService. getUserNameMapByIds depends on it
    // and throws NullPointerException if it was never set.
    protected MFExecutionService getMFExecutionService() {
        return (MFExecutionService) request.getSession().getAttribute("ExecutionService");
    }

    protected void setMFExecutionService(MFExecutionService service) {
        request.getSession().setAttribute("ExecutionService", service);
    }

    // For a grid id g, a g_GridEventType parameter equal to SORT marks the request as a sort
    // event, and g_GridEventSortAttr is returned. Otherwise the standing attribute g_msort_attr is
    // returned, or null if it is absent. For example, grid users with users_GridEventType=SORT
    // returns the users_GridEventSortAttr parameter.
    protected String getDataGridSortFilter(String dataGridId) {
        if ("SORT".equals(request.getParameter(new StringBuilder(String.valueOf(dataGridId)).append("_GridEventType").toString()))) {
            return request.getParameter(new StringBuilder(String.valueOf(dataGridId)).append("_GridEventSortAttr").toString());
        }

        String sortKey = new StringBuilder(String.valueOf(dataGridId)).append("_msort_attr").toString();
        return request.getParameter(sortKey);
    }

    // True only when the request parameter X-Requested-With equals XMLHttpRequest exactly; any
    // other value, or no parameter, gives false.
    protected boolean isAjaxRequest() {
        if ("XMLHttpRequest".equals(request.getParameter("X-Requested-With"))) {
            return true;
        } else {
            return false;
        }
    }

    public Map<String, String> getUserNameMapByIds(List userIds) {
        return this.getMFExecutionService().getIdentityService().getUserIdAndNameMap(userIds);
    }

    protected String writeAjaxEnd() {
        return "]====";
    }

    protected String writeAjaxStart() {
        return "====[";
    }

    // Static, so tree JSON can be wrapped without an action instance; it pairs with
    // getTreeJsonEnd.
    public static String getTreeJsonStart() {
        return "**<<**";
    }

    public static String getTreeJsonEnd() {
        return "**>>**";
    }

    // //////////////////////////////////////////////////////////
    // //////// getters and setters ///////////////////////////
    // //////////////////////////////////////////////////////////
    @Override
    public void setServletResponse(HttpServletResponse response) {
        // Struts callback; setResponse writes the same field, so whichever call runs later wins.
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return this.response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return this.request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
