/*
 * Read-only summary of a process package, exposed only through getters: definition and
 * latest-publish ids, name, description, version, status, author, owner and submitter ids with
 * display names, and the creation and submit timestamps as java.sql.Timestamp.
 */
package com.gallarel.api.template.pkg;

import com.gallarel.api.template.PublicationStatus;

public interface PkgTemplateKeyInfo {
	/*
	 *流程包定义ID 
	 */
	public String getPkgDid();
	/*
	 * 流程包状态 
	 */
	public PublicationStatus getPublicationStatus();
	/*
	 * 流程包描述 
	 */
	public String getDesc();
	/*
	 * 流程包归属人用户ID
	 */
	public String getOwner();
	/*
	 * 流程包归属人用户名称
	 */
	public String getOwnerName();
	/**
	 * 得到提交人用户名称
	 * @return 提交人用户名称
	 */
	public String getSubmitorName();
	/**
	 * 提交人用户ID
	 * */
	public String getSubmitor();
	/*
	 * 流程包名称
	 */
	public String getPkgName();
	/*
	 * 流程包作者用户
	 */
	public String getAuthor();
	/*
	 * 流程包最新发布ID
	 */
	public String getPkgTid();
	/*
	 * 流程包最新发布时间
	 */
	public java.sql.Timestamp getSubmitTime();
	/*
	 * 流程包建立时间 
	 */
	public java.sql.Timestamp getCreatedTime();

	/*
	 * 流程包版版本
	 */
	public String getVersion();
}
