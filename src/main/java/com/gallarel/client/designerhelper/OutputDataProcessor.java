/*
 * Base class whose subclasses inherit the OrganizationConstants names without qualifying them.
 */
package com.gallarel.client.designerhelper;

public class OutputDataProcessor implements OrganizationConstants {

}
