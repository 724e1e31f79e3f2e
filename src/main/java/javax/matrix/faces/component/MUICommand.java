package javax.matrix.faces.component;

import com.gallarel.form.model.action.FormEvent;

/**
 * A command component (button, link) of the form platform: the form event it fires.
 */
public class MUICommand extends MUIComponent {
	protected FormEvent formEvent;

	public FormEvent getFormEvent() {
		return formEvent;
	}
}
