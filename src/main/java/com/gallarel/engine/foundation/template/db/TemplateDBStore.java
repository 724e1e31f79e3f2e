package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract interface TemplateDBStore
{

    /**
     * 通过流程模板唯一标识获取流程
     * 
     * @param processTid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract WorkflowProcess getProcessTempl(String processTid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 通过流程模板的ID获得最近的流程ID
     * 
     * @param processDid
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract String getLatestPTIDByPDID(String processDid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 由流程模板标识和活动标识查询活动节点
     * 
     * @param processTid
     * @param activityDid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract Activity getActivityTempl(String processTid, String activityDid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 由传递的参数查询活动节点
     * 
     * @param activityTid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract Activity getActivityTempl(String activityTid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 根据当前活动节点和模板查询转移对象
     * 
     * @param processTid
     * @param fromActivityDid
     * @param toActivityDid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract Transition getTransitionTmpl(String processTid, String fromActivityDid, String toActivityDid, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * 由传递的唯一标识参数查询转移
     * 
     * @param transitionTid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract Transition getTransitionTmpl(String transitionTid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 由当前活动节点查询转移
     * 
     * @param processTid
     * @param fromActivityDid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract List getTransitionTmplByFromId(String processTid, String fromActivityDid, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * 由参数包模板查询包模板对象
     * 
     * @param pkgTid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract com.gallarel.template.object.Package getPackage(String pkgTid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 由流程模板标识参数查询模板对象
     * 
     * @param processDid
     * @param user
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract ProcessTemplate getProcessTemplateById(String processDid, MFUser user, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 查询列表的流程模板
     * 
     * @param user
     * @param sessionId
     * @param filter
     * @param sortFilter
     * @param isGetTask
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List queryProcessTemplates(MFUser user, String sessionId, String filter, String sortFilter, boolean isGetTask, Connection conn)
            throws MFFoundationException;

    /**
     * 查询分页的流程模板
     * 
     * @param user
     * @param sessionId
     * @param filter
     * @param sortFilter
     * @param start
     * @param count
     * @param isModel
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract Page queryProcessTemplates(MFUser user, String sessionId, String filter, String sortFilter, int start, int count, boolean isModel,
            Connection conn) throws MFFoundationException;

    /**
     * 通过唯一标识查询流程模板是否存在
     * 
     * @param processTid
     * @param conn
     * @return
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public abstract boolean isProcessTemplExist(String processTid, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * 获得转移对象
     * 
     * @param processTid
     * @param transitions
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void getProcessTransitions(String processTid, HashMap transitions, Connection conn) throws MFFoundationException;

    /**
     * 由活动节点和流程获得转移对象
     * 
     * @param processTid
     * @param activityDid
     * @param transitions
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void getActivitySetTransitions(String processTid, String activityDid, HashMap transitions, Connection conn) throws MFFoundationException;

    /**
     * 由流程获得不同类型的活动
     * 
     * @param processTid
     * @param actType
     * @param isDefaultActType
     * @param activities
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void getActivityTmpls(String processTid, int actType, boolean isDefaultActType, HashMap activities, Connection conn)
            throws MFFoundationException;

    /**
     * 由流程获得的活动对象
     * 
     * @param processTID
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List getActivityTmplsOfProcess(String processTID, Connection conn) throws MFFoundationException;

    /**
     * 由Process的流程模板的标识找到相对应的Activity活动
     * 
     * @param processDid
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List getActivityTmplsOfPDID(String processDid, Connection conn) throws MFFoundationException;

    /**
     * 获取流程包
     * 
     * @param user
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List getAvailablePackages(MFUser user, Connection conn) throws MFFoundationException;

    /**
     * 发布包模板
     * 
     * @param pkgDid
     * @param pkgTid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void releasePackageModel(String pkgDid, String pkgTid, Connection conn) throws MFFoundationException;

    /**
     * 签出包模板
     * 
     * @param pkgDid
     * @param pkgTid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void checkOutPkgModel(String pkgDid, String pkgTid, Connection conn) throws MFFoundationException;

    /**
     * 由模板标识删除包
     * 
     * @param processDid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void deletePackageByPdid(String processDid, Connection conn) throws MFFoundationException;

    /**
     * 由唯一标识删除流程包模板
     * 
     * @param processTid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void deletePackageByPtid(String processTid, Connection conn) throws MFFoundationException;

    /**
     * 获取可用的Business包
     * 
     * @param user
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List getAvailableBusinessPackages(MFUser user, Connection conn) throws MFFoundationException;

    /**
     * 查看是否是没有被用过的流程模板包的唯一标识
     * 
     * @param processTID
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract boolean isUnUsedPkgTmplByPtid(String processTID, Connection conn) throws MFFoundationException;

    /**
     * 查看流程模板包是否是未使用的模板
     * 
     * @param processDidsSet
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract boolean isUnUsedPkgTmplOfPDIDs(Set processDidsSet, Connection conn) throws MFFoundationException;

    /**
     * 查看是否是未被使用过的包模板标识
     * 
     * @param processDID
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract boolean isUnUsedPkgTmplOfPDID(String processDID, Connection conn) throws MFFoundationException;
    
    public abstract List queryPackages(MFUser user, String filter, String sortFilter,
    	    boolean isGetTask, Connection conn) throws MFFoundationException;

    /**
     * 获得分页的Package模型
     * 
     * @param filter
     * @param sortFilter
     * @param start
     * @param count
     * @param isModel
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract Page queryPkgTemplates(String filter, String sortFilter, int start, int count, boolean isModel, Connection conn)
            throws MFFoundationException;

    /**
     * 流程过程包标识更改为PUBLISHED状态
     * 
     * @param pkgTid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void changePkgToReleased(String pkgDid, String pkgTid, Connection conn) throws MFFoundationException;

    /**
     * 获得分页的Catalog目录
     * 
     * @param filter
     * @param orderFilter
     * @param start
     * @param count
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract Page queryProcessCatalogs(String filter, String orderFilter, int start, int count, Connection conn) throws MFFoundationException;

    /**
     * 查询目录
     * 
     * @param filter
     * @param orderFilter
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List queryProcessCatalogs(String filter, String orderFilter, Connection conn) throws MFFoundationException;

    /**
     * 纠正已经Published的Package为未发布状态
     * 
     * @param pkgDid
     * @param pkgTid
     * @param conn
     * @throws MFFoundationException
     */
    public abstract void cancelPublishedPackageModel(String pkgDid, String pkgTid, Connection conn) throws MFFoundationException;

    /**
     * 获得同一包模板标识下的包唯一标识
     * 
     * @param pkgDid
     * @param conn
     * @return
     * @throws SQLException
     */
    public abstract List getPkgTIDsOfSamePDID(String pkgDid, Connection conn) throws SQLException;

    /**
     * 由流程摸板ID和活动ID查询权限设置的泳道角色信息
     * 
     * @param processTid
     * @param activitydid
     * @param authItems
     * @param conn
     * @throws SQLException
     */
    public abstract void getSwimlines(String processTid, String activitydid, List authItems, Connection conn) throws SQLException;

    /**
     * 获得模型的权限设置
     * 
     * @param tableType
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public abstract List getAuthItems(int tableType, Connection conn) throws MFFoundationException;

}
