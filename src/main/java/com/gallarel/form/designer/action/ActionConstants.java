package com.gallarel.form.designer.action;

/**
 * Keys under which the form designer keeps its models in the session or the request.
 */
public class ActionConstants {
	public static final String FORM_MODEL = "formModel";
	public static final String FORM_MODEL_COPY = "formModelCopy";
	public static final String COMPONENT_MODEL = "componentModel";
	public static final String COMPOSITE_MODEL = "compositeModel";
	public static final String SUBCOMPONENT_MODEL = "subComponentModel";
	/** request parameter naming the type of the component worked on */
	public static final String COMPONENT_TYPE = "componentType";
	/** appended to a component type to give the key of its sub-component */
	public static final String SUBCOMPONETN_SUFFIX = "_sub";
}
