/*
 * Sybase store that takes all its behaviour from PointBaseTemplateStore.
 */
package com.gallarel.engine.foundation.template.db;

public class SybaseTemplateStore extends PointBaseTemplateStore implements TemplateDBStore {

}
