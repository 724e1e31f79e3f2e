/*
 * Inherits the PointBase store unchanged, paging roles by skipping rows in Java.
 */
package com.gallarel.engine.foundation.organization;

public class SybaseOrganizationStore extends PointBaseOrganizationStore {

}
