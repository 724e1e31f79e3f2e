/*
 * Implements the file service by handing each call straight to an injected FileOperatorDao, and
 * the class-level @Transactional runs every public method in a Spring transaction.
 */
package com.gallarel.client.foundation.problem.service;

import com.gallarel.client.foundation.problem.foundation.FileOperatorDao;

import commonj.sdo.DataObject;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件操作服务的实现类
 */
@Service
@Transactional
public class FileOperatorServiceImpl implements FileOperatorService {
	@Resource
	FileOperatorDao fileOperator;

	@Override
    public void saveFile(DataObject fileObj) {
    	fileOperator.saveFileObject(fileObj);
	}

	@Override
	public int deleteFile(String uuid) {
		int num = fileOperator.deleteFileById(uuid);
		return num;
	}

	public FileOperatorDao getFileOperator() {
		return fileOperator;
	}

	public void setFileOperator(FileOperatorDao fileOperator) {
		this.fileOperator = fileOperator;
	}

	@Override
	public List<DataObject> findAllFileByIds(String formUuid, String fileFlag) {
		return fileOperator.queryFilesByIds(formUuid, fileFlag);

	}

	@Override
	public String queryFileNameById(String fileId) {
		return fileOperator.queryFileNameById(fileId);
	}

}
