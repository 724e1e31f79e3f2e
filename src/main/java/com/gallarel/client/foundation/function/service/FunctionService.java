/*
 * Declares the operations on function-tree nodes kept as SDO data objects: load by id, save,
 * delete, and move one place among siblings.
 */
package com.gallarel.client.foundation.function.service;

import com.gallarel.app.api.BizException;

import commonj.sdo.DataObject;

public interface FunctionService {

    public void saveFunction(DataObject function) throws BizException;

    public void deleteFunction(String functionId);

    public boolean moveDown(String functionId);

    public boolean moveUp(String functionId);

    public DataObject loadFunction(String functionId);

}
