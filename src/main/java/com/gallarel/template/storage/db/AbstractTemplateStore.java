package com.gallarel.template.storage.db;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.WFTmplException;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The driver for create a Workflow Template Definition in the database.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
    private static final Log log = LogFactory.getLog("MatrixLogic"); //$NON-NLS-1$
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL"); //$NON-NLS-1$

    /**
     * Returns the configured schema followed by a dot, used to prefix table names, e.g. "WF" gives
     * "WF.WF_TMPL_PACKAGE". A null or whitespace-only setting gives an empty prefix, so tables
     * resolve in the connection's default schema. A non-blank name is used untrimmed.
     */
    protected String getSchema() {

        String schemaName = MFSystemProperties.getInstance().getSchema();

        if (schemaName != null && schemaName.trim().length() > 0) {

            return schemaName + "."; //$NON-NLS-1$

        } else {

            return ""; //$NON-NLS-1$

        }
    }

    /**
     * Stores the whole package in several passes on the caller's connection. First it inserts the
     * package row, its type declarations, its processes and its applications, which generates the
     * TIDs. A second pass rewrites each DID-based reference to the TID generated for its target.
     * Participants are written last. Returns the package TID. No commit or close happens here. Any
     * exception becomes a WFTmplException naming the package, and the cause goes only to the log
     * and stack trace.
     */
    @Override
    public String uploadTemplate(boolean isCustom, WorkflowPackage pkg, String userId, Connection conn)
            throws WFTmplException {

        try {

            String pkgtid = pkg.getPkgTID();

            log.debug("UploadTemplate package name is: " + pkg.getName() + ", the pkg tid is:" + pkgtid); //$NON-NLS-1$ //$NON-NLS-2$

            // An existing package TID is reused as is, even when isCustom is set. Only a blank one
            // draws a new value from SQ_WF_TMPL_PACKAGE, and only that new value gets the custom
            // prefix, e.g. 1042 becomes "c_1042".
            if (pkgtid == null || pkgtid.trim().length() == 0) {

                pkgtid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_PACKAGE", conn); //$NON-NLS-1$

                if (isCustom) {

                    pkgtid = "c_" + pkgtid; //$NON-NLS-1$

                }
            }

            // The column list has 29 columns, and the bindings below must set exactly 29
            // parameters in the same order. Each optional section binds the same count whether
            // present or absent: package header 8, redefinable header 7, conformance 1, script 4.
            StringBuffer sqlbuf = new StringBuffer();

            sqlbuf.append("INSERT INTO  " + getSchema() + "WF_TMPL_PACKAGE("); //$NON-NLS-3$
            sqlbuf.append("PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME,PACKAGE_DESCRIPTION,IS_PH_TRUE,PH_XPDL_VERSION,PH_VENDOR,"); //$NON-NLS-1$
            sqlbuf.append("PH_CREATED,PH_DESCRIPTION,PH_DOCUMENTATION,PH_PRIORITY_UNIT,PH_COST_UNIT,IS_RH_TRUE,"); //$NON-NLS-1$
            sqlbuf.append("RH_AUTHOR,RH_VERSION,RH_CODE_PAGE,RH_COUNTRY_KEY,RH_PUB_STATUS,RH_RESPONSIBLES,CONFORMANCE_CLASS,"); //$NON-NLS-1$
            sqlbuf.append("IS_SCRIPT_TRUE,SCRIPT_TYPE,SCRIPT_VERSION,SCRIPT_GRAMMAR,PACKAGE_OWNER,PKG_SUBMIT_TIME,PKG_SUBMIT_ID, IS_TEMPLATE, STATUS )"); //$NON-NLS-1$
            sqlbuf.append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); //$NON-NLS-1$

            PreparedStatement ps = conn.prepareStatement(sqlbuf.toString());

            // Statement text goes only to the separate MatrixSQL logger, and only at debug level.
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }

            int i = 0;

            i++;
            ps.setString(i, pkgtid);
            i++;
            ps.setString(i, pkg.getId());
            i++;
            ps.setString(i, pkg.getName());
            i++;
            ps.setString(i, pkg.getDescription());

            // The TID is stored on the package before the insert runs, so the caller's object
            // carries it even if a later step throws.
            pkg.setPkgTID(pkgtid);

            // Flag 1 with the header fields, or flag 0 with all seven header columns null. The
            // created date becomes a Timestamp, or null when unset.
            if (pkg.getPackageHeader() != null) {
                //When IS_PH_TRUE is 0, make the corresponding fields null.

                i++;
                ps.setInt(i, 1);
                i++;
                ps.setString(i, pkg.getPackageHeader().getXPDLVersion());
                i++;
                ps.setString(i, pkg.getPackageHeader().getVendor());
                if (pkg.getPackageHeader().getCreated() != null) {
                    i++;
                    ps.setTimestamp(i, new Timestamp(pkg.getPackageHeader().getCreated().getTime()));
                } else {
                    i++;
                    ps.setTimestamp(i, null);
                }
                i++;
                ps.setString(i, pkg.getPackageHeader().getDescription());
                i++;
                ps.setString(i, pkg.getPackageHeader().getDocumentation());
                i++;
                ps.setString(i, pkg.getPackageHeader().getPriorityUnit());
                i++;
                ps.setString(i, pkg.getPackageHeader().getCostUnit());
            } else {
                i++;
                ps.setInt(i, 0);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setTimestamp(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
            }

            // RH_PUB_STATUS is read from the package's publication status, not from the
            // redefinable header object.
            if (pkg.getRedefinableHeader() != null) {

                i++;
                ps.setInt(i, 1);
                i++;
                ps.setString(i, pkg.getRedefinableHeader().getAuthor());
                i++;
                ps.setString(i, pkg.getRedefinableHeader().getVersion());
                i++;
                ps.setString(i, pkg.getRedefinableHeader().getCodepage());
                i++;
                ps.setString(i, pkg.getRedefinableHeader().getCountrykey());
                i++;
                ps.setString(i, pkg.getPublicationStatus());
                i++;
                ps.setString(i, pkg.getRedefinableHeader().getResponsible());
            } else {
                i++;
                ps.setInt(i, 0);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
            }

            //conformance
            if (pkg.getConformanceClass() != null) {
                i++;
                ps.setString(i, pkg.getConformanceClass().toString());
            } else {
                i++;
                ps.setString(i, null);
            }

            if (pkg.getScript() != null) {

                i++;
                ps.setInt(i, 1);
                i++;
                ps.setString(i, pkg.getScript().getType());
                i++;
                ps.setString(i, pkg.getScript().getVersion());
                i++;
                ps.setString(i, pkg.getScript().getGrammar());
            } else {
                i++;
                ps.setInt(i, 0);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
                i++;
                ps.setString(i, null);
            }

            // Submit time comes from the application server's clock at upload, not from the
            // database.
            Timestamp curTime = new Timestamp(System.currentTimeMillis());

            i++;
            ps.setString(i, pkg.getOwner());
            i++;
            ps.setTimestamp(i, curTime);
            i++;
            ps.setString(i, userId);

            // IS_TEMPLATE is 1 for a business template, otherwise 0.
            i++;
            ps.setInt(i, pkg.isBusinessTmpl() ? 1 : 0);

            i++;
            ps.setInt(i, pkg.getStatus());

            ps.executeUpdate();
            ps.close();

            /* Dealing with DataStructure Definition now */
            List dataStructSet = pkg.getTypeDeclarations();
            for (Iterator it = dataStructSet.iterator(); it.hasNext();) {
                TypeDeclaration dataStruct = (TypeDeclaration) it.next();
                createDataStruct(isCustom, dataStruct, conn, pkgtid);
            }

            // HashMap key order is unspecified, so processes are inserted in no fixed order. A
            // subflow may name a process that does not have its PTID yet, which is why references
            // are resolved in the later pass rather than during insertion.
            HashMap processMap = pkg.getWorkflowProcesses();
            Set processSet = processMap.keySet();

            WorkflowProcess process = null;
                        
            for (Iterator it = processSet.iterator(); it.hasNext();) {
                String key = (String) it.next();
                process = (WorkflowProcess) processMap.get(key);
                
                //Copy the package's redefinable header values onto the process
                int procStatus = 0;
                if (pkg.getRedefinableHeader() != null) {
                  procStatus = pkg.getRedefinableHeader().getPublicationStatus().getValue();
                  BasicRedefinableHeader rh = (BasicRedefinableHeader) process.getRedefinableHeader();
                  rh.setAuthor(pkg.getRedefinableHeader().getAuthor());
                  rh.setAuthorName(pkg.getRedefinableHeader().getAuthorName());
                  rh.setVersion(pkg.getRedefinableHeader().getVersion());
                }

                // The PTID is kept on the process so the second pass can resolve initial, start
                // and subflow references.
                String newPTID = createProcessTmpl(isCustom, pkg, process, conn, pkgtid, procStatus);
                process.setPTID(newPTID);
            }            
            /* Insert Application definition */
            List appSet = pkg.getApplications();

            Application app = null;
            String newTID = null;

            // Application TIDs are kept on each application for the tool lookups in the second
            // pass.
            for (Iterator it = appSet.iterator(); it.hasNext();) {
                app = (Application) it.next();
                newTID = createApplication(isCustom, app, conn, pkgtid);
                app.setTID(newTID);
            }
           
            /* at the third phase, update some reference ID and it's corresponding TID as well*/
            Activity act = null;
            Transition trn = null;
            String initDID = null;
            String fromDID = null;
            String toDID = null;

            // Second pass: every PTID, ATID, application TID and transition TID now exists on the
            // objects. trRelateds is rebuilt per process, so references collected for one process
            // are written only with that process.
            for (Iterator it = processSet.iterator(); it.hasNext();) {
              List trRelateds = new ArrayList();
              
                String key = (String) it.next();                
                process = (WorkflowProcess) processMap.get(key);

                // We need to update process's absolute reference ID (initial and start)              
                initDID = process.getInitialActivityDID();
                if (initDID != null && initDID.trim().length() > 0) {
                    Activity initActivity = process.getActivity(initDID);
                    String initTID = initActivity.getATID();
                    updateInitialActivityTID(process.getPTID(),initTID, conn);
                }
                initDID = process.getStartActivityDID();
                // The start activity is updated only when its DID names an activity of this
                // process.
                if (initDID != null && initDID.trim().length() > 0 && process.getActivity(initDID  ) != null) {
                    Activity startActivity = process.getActivity(initDID);
                    String startTID = startActivity.getATID();
                    updateStartActivityTID(process.getPTID(),startTID, conn);
                }
                
                List acts = process.getActivities();
                for (Iterator itx = acts.iterator(); itx.hasNext();) {
                    act = (Activity) itx.next();
                    
                    //Update the block activity reference
                    if (act.getActivityType().getValue() == 2) {
                        String blockActSetID = act.getBlockActivity().getActivitySetRef();

                        ActivitySet actSet = process.getActivitySet(blockActSetID);
                        if (actSet != null) {
                            String blockTID = actSet.getActivity(act.getBlockActivity().getInitialActivityDID()).getATID();
                            updateBlockInitialTID(act.getATID(),blockTID, conn);
                        }
                    } 
                    
                    //Update the Subflow reference
                    if (act.getActivityType().getValue() == 3 && act.getImplementationType().getValue() == 3) {
                        String subflowDID = ((SubFlow) act.getImplementation()).getDID();
                        if (subflowDID != null && subflowDID.trim().length() > 0
                                && processMap.containsKey(subflowDID)) {
                            WorkflowProcess subProc = (WorkflowProcess) processMap.get(subflowDID);
                            String subflowTID = subProc.getPTID();
                                updateSubFlowTID(act.getATID(), subflowTID, conn);
                        }
                    }
                    
                  //For Tool reference
                    if (act.getActivityType().getValue() == 3
                            && act.getImplementationType().getValue() == 2 && act.getImplementation() !=null) {
                        String toolDID = ((Tool) act.getImplementation()).getDID();
                        if (pkg.getApplication(toolDID) != null) {
                            String toolTID = pkg.getApplication(toolDID).getTID();
                                updateToolTID(act.getATID(), toolTID, conn);
                        }
                    }

                    // Each split reference whose DID names a process transition gets that
                    // transition's TID and the owning activity's ATID. References whose DID
                    // matches no transition are dropped. Rows are written only after all
                    // activities and activity sets of the process have been handled.
                    TransitionRestriction trr = act.getTransitionRestriction();
                    if (trr != null && trr.getSplit()!= null) {
                        List<TransitionReference> toTRs = trr.getSplit().getTransitionReferences();
                        for (Iterator ity = toTRs.iterator(); ity.hasNext();) {
                            TransitionReference ref = (TransitionReference) ity.next();
                            
                            if (process.getTransition(ref.getDID()) != null) {
                              Transition toTransition = (Transition) process.getTransition(ref.getDID());
                                String toTransitionTID = toTransition.getTID();
                                ref.setTID(toTransitionTID);
                                ref.setATID(act.getATID());
                                trRelateds.add(ref);
                            }
                        }
                    }
                                
                    
                }
                
                // Transition endpoints are resolved among the process's top-level activities.
                // Transitions inside activity sets are handled below against their own set.
                List trs = process.getTransitions();
                for (Iterator itt = trs.iterator(); itt.hasNext();) {
                    trn = (Transition) itt.next();
                    fromDID = trn.getFromDID();
                    toDID = trn.getToDID();
                                    
                    String fromTID = process.getActivity(fromDID).getATID();
                    String toTID = process.getActivity(toDID).getATID();         
                    updateTranstionTID(trn.getTID(), fromTID, toTID, conn);
                }
                
                /* Now it's the ActivitySet level */

                List actSets = process.getActivitySets(); // ActSet levels
                // Same reference resolution as above, for activities nested in activity sets.
                // Block targets are still looked up among the process's sets. Split references and
                // transition endpoints are looked up inside the current set.
                for (Iterator itas = actSets.iterator(); itas.hasNext();) {
                    ActivitySet actSet = (ActivitySet) itas.next();

                    if (actSet != null) {    
                        List acts1 = actSet.getActivities();
                        for (Iterator itaa = acts1.iterator(); itaa.hasNext();) {
                            // Now the Activity with DID to be TID referenced 
                            act = (Activity) itaa.next();

                            //For block activity reference
                            if (act.getActivityType().getValue() == 2) {
                                String blockActSetID = act.getBlockActivity().getActivitySetRef();
                                ActivitySet actSet1 = process.getActivitySet(blockActSetID);
                                if (actSet1 != null) {
                                    String blockTID = actSet1.getActivity(act.getBlockActivity().getInitialActivityDID()).getATID();
                                    updateBlockInitialTID(act.getATID(), blockTID, conn);
                                }
                            }

                            //For Subflow reference
                            if (act.getActivityType().getValue() == 3
                                    && act.getImplementationType().getValue() == 3) {
                                String subflowDID = ((SubFlow) act.getImplementation()).getDID();
                                if (subflowDID != null && subflowDID.trim().length() > 0
                                        && processMap.get(subflowDID) != null) {
                                  WorkflowProcess subProc = (WorkflowProcess) processMap.get(subflowDID);
                                    String subflowTID = subProc.getPTID();
                                    updateSubFlowTID(act.getATID(), subflowTID, conn);
                                }
                            }

                          //For Tool reference
                            if (act.getActivityType().getValue() == 3
                                    && act.getImplementationType().getValue() == 2) {
                                String toolDID = ((Tool) act.getImplementation()).getDID();
                                if (toolDID != null && toolDID.trim().length() > 0) {                                    
                                  String toolTID = pkg.getApplication(toolDID).getTID();
                                  updateToolTID(act.getATID(), toolTID, conn);
                                }
                            }                    
                            
                            TransitionRestriction trr = act.getTransitionRestriction();
                            if (trr != null && trr.getSplit()!= null) {
                                List<TransitionReference> toTRs = trr.getSplit().getTransitionReferences();
                                for (Iterator ity = toTRs.iterator(); ity.hasNext();) {
                                    TransitionReference ref = (TransitionReference) ity.next();
                                    
                                    Transition toTransition = (Transition) actSet.getTransition(ref.getDID());
                                    String toTransitionTID = toTransition.getTID();
                                    ref.setTID(toTransitionTID);
                                    ref.setATID(act.getATID());
                                    trRelateds.add(ref);
                                }
                            }
                            
                        }
                    }
                    
                    List<Transition> trs1 = actSet.getTransitions();
                    for (Iterator itt = trs1.iterator(); itt.hasNext();) {
                        trn = (Transition) itt.next();
                        fromDID = trn.getFromDID();
                        toDID = trn.getToDID();
                                        
                        String fromTID = actSet.getActivity(fromDID).getATID();
                        String toTID = actSet.getActivity(toDID).getATID();
                        updateTranstionTID(trn.getTID(), fromTID, toTID, conn);
                    }
                }
                // Find out all of the related transition for the given Process
                for (Iterator ita = trRelateds.iterator(); ita.hasNext();) {
                  TransitionReference ref = (TransitionReference) ita.next();
                  createTransitionRef(isCustom, ref, conn);
                }                
            }
            
            //Now create all of participants information for given package
            List parts = pkg.getParticipants();
            createParticipant(isCustom, pkgtid, parts, conn);          
            return pkgtid;
        } catch (SQLException e) {
            e.printStackTrace();
            AbstractTemplateStore.log.fatal("Unable to create template for #" + pkg.getName(), e); //$NON-NLS-1$
            throw new WFTmplException("Unable to create template for #" + pkg.getName()); //$NON-NLS-1$
       } catch (Exception p) {
            p.printStackTrace();
            AbstractTemplateStore.log.fatal("Unable to create template for #" + pkg.getName(), p); //$NON-NLS-1$
            throw new WFTmplException("Unable to create template for #" + pkg.getName()); //$NON-NLS-1$
        }
    }
    
    /**
     * Sets FROM_TID and TO_TID on the transition row with the given TID. Returns the row count, 0
     * when no row matches.
     */
    private int updateTranstionTID(String trTID, String fromTID, String toTID, Connection conn)
      throws SQLException {
        int result = 0;

        String sql = "UPDATE " + getSchema() + "WF_TMPL_TRANSITION SET FROM_TID = ?," +
           "TO_TID=? WHERE TRANSITION_TID = ?";

        log.debug("Executing SQL statement: " + sql); //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, fromTID);
        ps.setString(2, toTID);

        ps.setString(3, trTID);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }

    /**
     * Sets BLOCK_INITIAL_TID on the activity row identified by atid. Returns the updated row
     * count.
     */
    private int updateBlockInitialTID(String atid, String initATID, Connection conn)
            throws SQLException {
        int result = 0;

        String sql = "UPDATE " //$NON-NLS-1$
                + getSchema()
                + "WF_TMPL_ACTIVITY SET BLOCK_INITIAL_TID = ? WHERE ACTIVITY_TID = ?"; //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, initATID);
        ps.setString(2, atid);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }
    
    /**
     * Sets SUBFLOW_TID to the given process TID on the activity row identified by atid. Returns
     * the updated row count.
     */
    private int updateSubFlowTID(String atid, String initPID, Connection conn)
      throws SQLException {
        int result = 0;

        String sql = "UPDATE " //$NON-NLS-1$
                + getSchema()
                + "WF_TMPL_ACTIVITY SET SUBFLOW_TID = ? WHERE ACTIVITY_TID = ?"; //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, initPID);
        ps.setString(2, atid);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }
    
    /**
     * Sets TOOL_TID to the application TID on the activity row identified by atid. Returns the
     * updated row count.
     */
    private int updateToolTID(String atid, String toolTID, Connection conn)
      throws SQLException {
        int result = 0;

        log.debug("updateToolTID for #atid: " + atid + " toolTID is: " + toolTID); //$NON-NLS-1$
        String sql = "UPDATE " //$NON-NLS-1$
              + getSchema()
              + "WF_TMPL_ACTIVITY SET TOOL_TID = ? WHERE ACTIVITY_TID = ? "; //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, toolTID);
        ps.setString(2, atid);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }
    
    /**
     * Sets INITIAL_ACTIVITY_TID on the process row identified by pid. Returns the updated row
     * count.
     */
    private int updateInitialActivityTID(String pid, String newTID, Connection conn)
            throws SQLException {
        int result = 0;

        String sql = "UPDATE " //$NON-NLS-1$
                + getSchema()
                + "WF_TMPL_PROCESS SET INITIAL_ACTIVITY_TID = ? WHERE PROCESS_TID = ?"; //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, newTID);
        ps.setString(2, pid);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }

    /**
     * Sets START_ACTIVITY_TID on the process row identified by pid. Returns the updated row count.
     */
    private int updateStartActivityTID(String pid, String newTID, Connection conn)
            throws SQLException {
        int result = 0;

        String sql = "UPDATE " //$NON-NLS-1$
                + getSchema()
                + "WF_TMPL_PROCESS SET START_ACTIVITY_TID = ? WHERE PROCESS_TID = ?"; //$NON-NLS-1$

        PreparedStatement ps = conn.prepareStatement(sql);

        if (sqlLog.isDebugEnabled()) {
            sqlLog.debug(sql.toString());
        }

        ps.setString(1, newTID);
        ps.setString(2, pid);

        result = ps.executeUpdate();

        ps.close();

        return result;
    }
    
    
}
