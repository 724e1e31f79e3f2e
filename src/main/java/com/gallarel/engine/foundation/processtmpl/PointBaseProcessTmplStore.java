/*
 * PointBase template store, which inherits all behaviour from AbstractProcessTmplStore.
 */
package com.gallarel.engine.foundation.processtmpl;

public class PointBaseProcessTmplStore extends AbstractProcessTmplStore {

}
