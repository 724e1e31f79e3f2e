package com.gallarel.api.template;

import com.gallarel.api.MFException;
import com.gallarel.api.diagram.BlockTmplDiagram;
import com.gallarel.api.diagram.ProcessTmplDiagram;
import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.template.object.WorkflowPackage;

import java.util.List;
import java.util.Set;

/**
 * Template service for workflow packages. Two kinds of ID appear, and both are plain Strings, so
 * the compiler will not catch a swap. The package definition ID (pkgDefId) is used to check out,
 * release, clean up, cancel publication and fetch the latest version. The template ID (pkgTmplId)
 * is used by deletePkgTemplateByTID and the activity list queries. Each list query has a paged
 * overload taking currentPage and pageSize and returning Page. The List forms are raw, and their
 * element type is given only in the doc. getActivityTmplsByPTID leaves out activities inside
 * sub-processes. setTransactionStatus and setSessionId throw nothing, unlike every other method.
 */
public interface MFTemplateService {

	/**
	 * Check out指定的流程包定义ID对应的模板印迹数据
	 * @param pkgDefId 流程包定义ID
	 * @throws MFException
	 */
	public void checkOutPkgTemplate(String pkgDefId) throws MFException;

	/**
	 * 保存模板印迹数据到数据库
	 * @param pkg 流程包动态类
	 * @throws MFException
	 */
	public String checkInPkgTemplate(WorkflowPackage pkg) throws MFException;

	/**
	 * 发布指定的流程包定义
	 * @param pkgDefId 流程包的定义ID
	 * @throws MFException
	 */
	public void releasePkgTemplate(String pkgDefId) throws MFException;

	/**
	 * 删除指定的流程包的定义
	 * @param pkgTmplId 流程包模板的ID
	 * @throws MFException
	 */
	public void deletePkgTemplateByTID(String pkgTmplId) throws MFException;

	/**
	 * 删除已经发布的流程模板
	 * @param pkgDefId 流程包定义ID
	 * @throws MFException
	 */
	public void cleanupPkgTemplate(String pkgDefId) throws MFException;

	/**
	 * 根据流程包的定义ID，清除重复的流程包数据
	 * @param pkgDefId 流程包定义ID
	 * @throws MFException
	 */
	public void deletePkgTemplatesOfSameDID(String pkgDefId)throws MFException;

	/**
	 * 取消指定流程包定义的发布状态
	 * @param pkgDefId
	 * @throws MFException
	 */
	public void cancelPublishedStatus(String pkgDefId)throws MFException;

	/**
	 * 根据流程包的定义ID集合，清除重复的流程包数据
	 * @param pkgTmplIDs
	 * @throws MFException
	 */
	public void deletePkgTemplatesOfSameDIDs(Set pkgTmplIDs)throws MFException;

	/**
	 * 通过流程包模板的ID获得流程包的模板数据
	 * @param pkgDefId 流程包的定义ID
	 * @return 流程包动态类
	 * @throws MFException
	 */
	public WorkflowPackage getPkgTemplate(String pkgDefId)throws MFException;

	/**
	 * 通过流程分类组成ID的集合
	 * @param currentActId 当前活动ID，createPackage的时候可以设置为null
	 * @param paction 目标的Action类型
	 * @return ProcessCatalog的集合
	 * @throws MFException
	 */
	public List queryProcessCatalogs(String currentActId, String paction) throws MFException;

	/**
	 * 通过流程分类组成ID的集合
	 * @param currentActId 当前活动ID
	 * @param paction 目标的Action类型
	 * @param currentPage 现在的页数
	 * @param pageSize 每页的大小
	 * @return 分页类
	 * @throws MFException
	 */
	public Page queryProcessCatalogs(String currentActId, String paction, int currentPage, int pageSize)
		throws MFException;


	/**
	 * 根据选定的分类ID，查找归属于该分类的已经发布了的流程包定义的模板数据
	 * @param catalogId 分类的ID
	 * @param paction 目标的Action类型
	 * @return ProcessTemplate的集合
	 * @throws MFException
	 */
	public List queryPkgTemplates(String catalogId, String paction)throws MFException;

	/**
	 * 根据选定的分类ID，查找归属于该分类的已经发布了的流程包定义的模板数据
	 * @param catalogId 分类的ID
	 * @param paction 目标的Action类型
	 * @param currentPage 当前页号
	 * @param pageSize 每页中的数据条数
	 * @return 分页类
	 * @throws MFException
	 */
	public Page queryPkgTemplates(String catalogId, String paction, int currentPage, int pageSize)
		throws MFException;


	/**
	 * 根据选定的分类ID，查找归属于该分类的已经发布了的流程包定义的模板数据
	 * @param catalogId 分类的ID
	 * @param paction 目标的Action类型
	 * @return ProcessTemplate的集合
	 * @throws MFException
	 */
	public List queryProcessTemplates(String catalogId, String paction)throws MFException;


	/**
	 * 根据选定的分类ID，查找归属于该分类的已经发布了的流程包定义的模板数据
	 * @param catalogId 分类的ID
	 * @param paction 目标的Action类型
	 * @param currentPage 当前页号
	 * @param pageSize 每页中的数据条数
	 * @return 分页类
	 * @throws MFException
	 */
	public Page queryProcessTemplates(String catalogId, String paction, int currentPage, int pageSize)
	throws MFException;

	/**
	 * 根据标识获得流程包印迹版本数据
	 * @param did 流程包模板的DID
	 * @return 流程包动态类
	 * @throws MFException
	 */
	public ProcessTemplate getProcessTemplateById(String did)throws MFException;

	/**
	 * 根据流程包定义ID，获得该流程的最新的已发布或者编辑中的被执行的版本数据
	 * @param pkgDefId 流程包定义ID
	 * @return 流程包动态类
	 * @throws MFException
	 */
	public ProcessTemplate getLatestProcessTemplateByDID(String pkgDefId)
		throws MFException;

	/**
	 * 根据流程定义ID和活动ID获得该活动信息
	 * @param blockDid 流程定义ID
	 * @param did 活动ID
	 * @return 活动印迹数据
	 * @throws MFException
	 */
	public ActivityTemplate getActivityTemplateById(String blockDid,String did)
		throws MFException;

	/**
	 * 根据活动ID获得该活动信息
	 * @param did 活动印迹ID
	 * @return 活动印迹数据
	 * @throws MFException
	 */
	public ActivityTemplate getActivityTemplateByATID(String did)
			throws MFException;

	/**
	 * 根据流程包印迹版本数据标识，查询该包下面的所有活动印迹数据的集合
	 * @param pkgTmplId 流程包印迹的ID
	 * @return ActivityTemplate的集合
	 * @throws MFException
	 */
	public List getActivityTmplsByPDID(String pkgTmplId)
		throws MFException;

	/**
	 * 根据流程包印迹版本ID，查询该包下面的所有活动印迹数据的集合（不包含子流程下的活动）
	 * @param pkgTmplId 流程包印迹的ID
	 * @return ActivityTemplate的集合
	 * @throws MFException
	 */
	public List getActivityTmplsByPTID(String pkgTmplId)
			throws MFException;

	/**
	 * 获得流程活动关系图信息
	 * @param pdid 流程包模板的ID
	 * @return 流程活动关系图的信息
	 * @throws MFException
	 */
	public ProcessTmplDiagram getProcessTmplDiagram(String pdid)
	                                                    throws MFException;

	/**
	 * 获得块活动关系图信息
	 * @param btid 块活动模板的ID
	 * @return 块活动关系图的信息
	 * @throws MFException
	 */
	public BlockTmplDiagram getBlockTmplDiagram(String btid)
	                                                    throws MFException;

	/**
	 * 获得子流程活动关系图信息
	 * @param stid 子流程模板的ID
	 * @return 流程活动关系图的信息
	 * @throws MFException
	 */
	public ProcessTmplDiagram getSubflowTmplDiagram(String stid)
	                                                    throws MFException;

	/**
	 * 设置事物的状态，在MFSession内部调用
	 * @param bTransaction 事物的状态
	 */
	public void setTransactionStatus(boolean bTransaction);

	/**
	 * 设置Session的ID值，在MFSession内部调用
	 * @param sessionId Sessionid的值
	 */
	public void setSessionId(String sessionId);

}
