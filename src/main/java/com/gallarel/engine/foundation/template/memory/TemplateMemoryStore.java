package com.gallarel.engine.foundation.template.memory;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store data about Template in memory to accelerate retrieval performance.
 */
public interface TemplateMemoryStore
{

    /**
     * obtain the newest process template from database, and update the memory cache of process.
     */
    public WorkflowProcess getLatestProcessTempl(String strProcessName, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * obtain the specific version process template from memory cache or database.
     */
    public WorkflowProcess getProcessTempl(String strProcessName, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * Get the data Name map of the process, the key is the version.
     * 
     * @param processName
     * @param conn
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public Map getProcessDataNameMap(String processName, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * obtain the activity template from memory cache or database.
     */
    public Activity getActivityTempl(String strProcessName, String strActivityName, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * obtain the activity template from memory cache or database.
     */
    public Activity getActivityTempl(String strWorkStepId, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * cleanup the memory cache of the specific process. cleanup the memory cache of the specific version process template
     */
    public void cleanUpMemoryPackage(String strPackageName) throws MFFoundationException;

    /**
     * get Transition template from memory cache or database by transition id;
     */
    public Transition getTransitionTmplById(String strTransitionId, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * get Transition template from memory cache or database by source and destination Activity name. added for supporting
     * the jpdl format.
     * 
     * @param strProcessName
     * @param strFromWorkStep
     * @param strToWorkStep
     * @param conn
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public Transition getTransitionTmplById(String strProcessName, String strFromWorkStep,
            String strToWorkStep, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * get all outgoing Transition template from memory cache or database by Activity name. added for supporting the jpdl
     * format.
     * 
     * @param strProcessName
     * @param strFromWorkStep
     * @param conn
     * @throws TemplateNotExist
     * @throws MFFoundationException
     */
    public List getTransitionTmplByFrom(String strProcessName, String strFromWorkStep, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * get DataStruct from memory cache or database by struct name.
     */
    public DataStruct getDataStruct(String strPackageId, String strStructName, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * populate DataStruct from memory cache or database by struct name.
     */
    public void getProcessDataStruct(String strProcessId, String strVersionId,
            DataStruct dataStruct, Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * obtain specific Activity's inContainer from memory cache or database.
     */
    public BasicReadOnlyContainer getInContainer(String strProcessName, String strActivityName,
            Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * obtain specific Activity's outContainer from memory cache or database.
     */
    public BasicReadWriteContainer getOutContainer(String strProcessName,
            String strActivityName, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * get actual parameter from memory cache or database and resolve it.
     */
    public HashMap getActualParameterMap(String processName, String strActivityName,
            String strProcessId, int multiplyIndex, int iteration, String strActualPara,
            Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * get participant name from memory cache or database and resolve it.
     */
    public String getParticipantName(String processName, String strActivityName, int actorType,
            Connection conn) throws TemplateNotExist, MFFoundationException;

    /**
     * get the default value map of input container of activity from memory cache or database.
     */
    public HashMap getInDefaultValueMap(String strProcessName, String strActivityName,
            String strVersionId, String strExtendedScope, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * get the default value map of output container of activity from memory cache or database.
     */
    public HashMap getOutDefaultValueMap(String strProcessName, String strActivityName,
            String strVersionId, String strExtendedScope, Connection conn)
            throws TemplateNotExist, MFFoundationException;

    /**
     * get the default value map of input container of process from memory cache or database.
     */
    public HashMap getInDefaultValueMapOfProcess(String strProcessName, String strVersionId,
            String strExtendedScope, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * get the default value map of output container of process from memory cache or database.
     */
    public HashMap getOutDefaultValueMapOfProcess(String strProcessName, String strVersionId,
            String strExtendedScope, Connection conn) throws TemplateNotExist,
            MFFoundationException;

    /**
     * obtain all transitions of the process.
     * 
     * @param strProcessName,
     * @param conn
     * @return Map object, key:strProcessName which is the name of the process, value: List object which
     *         contains the all transitions, each element of Lise is the Transition object.
     */
    public Map getProcessTransitions(String strProcessName, Connection conn);

    /**
     * obtain all Swimlanes/Partitions of the process.
     * 
     * @param strProcessName
     * @param strProcessVersion
     * @param sqlConn
     * @throws SQLException
     */
    public List getSwimlines(String strProcessName, String strProcessVersion, Connection sqlConn)
            throws SQLException;

}
