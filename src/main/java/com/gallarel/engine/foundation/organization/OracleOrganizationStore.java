package com.gallarel.engine.foundation.organization;

/**
 * 
 * oracle实现类
 *
 */
public class OracleOrganizationStore extends AbstractOrganizationStore { 
}
