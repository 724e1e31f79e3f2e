package com.gallarel.template.storage.xml;

/**
 * Thrown when an XML element is required.
 *
 *
 */
public class ElementRequiredException
   extends XPDLXMLException
{
   /**
    * Passes a null message, so the element name is only reachable through getElementName.
    */
   public ElementRequiredException(String elementName)
   {
      this(elementName,null);
   }
   
   /** 
    * @param elementName The name of the element that is required
    * @param message The detail message. The detail message is saved for 
    *        later retrieval by the Throwable.getMessage() method. 
    */
   public ElementRequiredException(String elementName, String message)
   {
      super(message);
      this.elementName = elementName;
   }
   
   /**
    * Get the element name that is required.
    */
   public String getElementName()
   {
      return elementName;
   }
   
   private String elementName;
}
