/*
 * Empty class with no fields or methods.
 */
package com.gallarel.engine.foundation.domain;

public class ProcessTmplTreeModel{

}
