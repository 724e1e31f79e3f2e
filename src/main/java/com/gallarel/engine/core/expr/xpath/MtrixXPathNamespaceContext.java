package com.gallarel.engine.core.expr.xpath;

import com.gallarel.engine.core.expr.INamespaceContext;
import org.jaxen.NamespaceContext;

/**
 * Namespace context for the Jaxen lib. Namespace prefixes will be
 * delegated to our namespace context.
 */
public class MtrixXPathNamespaceContext implements NamespaceContext {

	/** namespace context we delegate resolution to */
	private INamespaceContext mNamespaceContext;

	/**
	 * Default Constructor
	 */
	public MtrixXPathNamespaceContext() {
		super();
	}
	
	/**
	 * @see org.jaxen.NamespaceContext#translateNamespacePrefixToUri(java.lang.String)
	 */
	public String translateNamespacePrefixToUri(String aPrefix) {
		// The delegate is null until setNamespaceContext is called, so resolving a prefix before
		// then throws NullPointerException.
		return getNamespaceContext().resolvePrefixToNamespace(aPrefix);
	}

	/**
	 * @return Returns the namespaceContext.
	 */
	protected INamespaceContext getNamespaceContext() {
		return mNamespaceContext;
	}

	/**
	 * @param aNamespaceContext The namespaceContext to set.
	 */
	protected void setNamespaceContext(INamespaceContext aNamespaceContext) {
		mNamespaceContext = aNamespaceContext;
	}

}
