package javax.matrix.faces.component;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of the form platform as the session keeps it for the page's actions: its tag name
 * (such as "grid") and its child elements (action supports, nested components).
 */
public abstract class MUIComponent implements java.io.Serializable {
	protected String tagName;
	protected List children = new ArrayList();

	public String getTagName() {
		return tagName;
	}

	public List getChildren() {
		return children;
	}
}
