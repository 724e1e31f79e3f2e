/*
 * Declares saving, deleting, listing and name lookup for file records held as SDO data objects.
 */
package com.gallarel.client.foundation.problem.service;

import commonj.sdo.DataObject;

import java.util.List;

public interface FileOperatorService {
	void saveFile(DataObject fileObj);

	int deleteFile(String uuid);

	List<DataObject> findAllFileByIds(String uuid, String fileFlag);

	String queryFileNameById(String fileId);// 根据文件主键id去获得文件名
}
