package com.gallarel.engine.foundation.template.db;

/**
 * Template storage on KingBase: the portable paging of the PointBase store.
 */
public class KingBaseTemplateStore extends PointBaseTemplateStore implements TemplateDBStore {

}
