/*
 * Stores workflow package templates in relational tables over JDBC and reads them back into the
 * template object model. uploadTemplate inserts the package row, its type declarations, its
 * processes and applications. Each process brings its data fields, transitions, activities, block
 * activity sets and other attached rows. A third phase then turns design-time DIDs into the
 * generated TIDs for start activities, block initials, subflows, tools, transition endpoints and
 * split references, and participants are written last. The download methods run the reverse path:
 * one package row, then processes with their nested rows, applications, data structs and
 * participants, each reader appending into lists owned by the model objects. Every method works on
 * the caller's Connection and none calls commit, rollback or close on it, so the caller owns the
 * transaction; generated TIDs are written back onto the model objects during upload and later
 * steps read them from there, so the insert order must be kept.
 */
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
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import java.sql.ResultSet;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.participant.BasicParticipant;
import java.util.Map;
import com.gallarel.template.object.Condition;
import java.util.HashSet;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Position;
import java.util.UUID;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ReceipientType;
import com.gallarel.template.object.resource.TransactionType;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.application.BasicApplication;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.resource.TimeOutPolicy;
import java.util.Date;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.process.BasicWorkflowProcess;
import com.gallarel.template.object.util.BasicDuration;
import com.gallarel.template.object.util.BasicTimeEstimation;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.ExecutionType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.InsideType;
import com.gallarel.template.object.activity.NoImplementation;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.Route;
import com.gallarel.template.object.activity.RouteType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.activity.ToolType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.participant.ParticipantType;
import com.gallarel.template.object.transition.BasicTransition;

/**
 * The driver for create a Workflow Template Definition in the database.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
    /**
     * Logger for flow and failure messages; failures are logged here at fatal level with their
     * cause before a new exception carrying only a message is thrown to the caller.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic"); //$NON-NLS-1$
    /**
     * Separate logger that receives the SQL text of each statement when its debug level is
     * enabled, so statement tracing can be turned on without enabling all flow logging.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL"); //$NON-NLS-1$

    /**
     * Builds the table-name prefix from the configured schema: a schema "WF" gives "WF." so
     * callers can write getSchema() + "WF_TMPL_PACKAGE", while a null or blank schema gives an
     * empty prefix and the table names are used unqualified.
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
     * Writes a complete package and returns its package TID, in three phases. Phase one inserts
     * the package row; phase two inserts type declarations, processes and applications, storing
     * each generated process and application TID on its model object; phase three, which needs all
     * those TIDs, updates cross-references and inserts split transition references, and
     * participants follow. Any exception is logged and rethrown as a WFTmplException that carries
     * only the package name.
     */
    @Override
    public String uploadTemplate(boolean isCustom, WorkflowPackage pkg, String userId, Connection conn)
            throws WFTmplException {

        try {

            // A TID already present on the package is reused as is; only a null or blank one leads
            // to generating a new value from the package sequence.
            String pkgtid = pkg.getPkgTID();

            log.debug("UploadTemplate package name is: " + pkg.getName() + ", the pkg tid is:" + pkgtid); //$NON-NLS-1$ //$NON-NLS-2$

            if (pkgtid == null || pkgtid.trim().length() == 0) {

                // The new TID comes from the package sequence; for a custom upload a sequence
                // value of 123 becomes "c_123", and the same prefix rule is applied to every TID
                // generated by this class.
                pkgtid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_PACKAGE", conn); //$NON-NLS-1$

                if (isCustom) {

                    pkgtid = "c_" + pkgtid; //$NON-NLS-1$

                }
            }

            // The insert names 29 columns, and the bindings below fill them in that order using a
            // hand-advanced index, so every if/else pair must bind the same number of values or
            // all later columns shift.
            StringBuffer sqlbuf = new StringBuffer();

            sqlbuf.append("INSERT INTO  " + getSchema() + "WF_TMPL_PACKAGE("); //$NON-NLS-3$
            sqlbuf.append("PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME,PACKAGE_DESCRIPTION,IS_PH_TRUE,PH_XPDL_VERSION,PH_VENDOR,"); //$NON-NLS-1$
            sqlbuf.append("PH_CREATED,PH_DESCRIPTION,PH_DOCUMENTATION,PH_PRIORITY_UNIT,PH_COST_UNIT,IS_RH_TRUE,"); //$NON-NLS-1$
            sqlbuf.append("RH_AUTHOR,RH_VERSION,RH_CODE_PAGE,RH_COUNTRY_KEY,RH_PUB_STATUS,RH_RESPONSIBLES,CONFORMANCE_CLASS,"); //$NON-NLS-1$
            sqlbuf.append("IS_SCRIPT_TRUE,SCRIPT_TYPE,SCRIPT_VERSION,SCRIPT_GRAMMAR,PACKAGE_OWNER,PKG_SUBMIT_TIME,PKG_SUBMIT_ID, IS_TEMPLATE, STATUS )"); //$NON-NLS-1$
            sqlbuf.append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); //$NON-NLS-1$

            // The try/finally makes sure this statement is closed even when a bind or the insert
            // throws.
            PreparedStatement ps = conn.prepareStatement(sqlbuf.toString());
            try {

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

            // The TID is stored on the package as soon as it is bound, so later phases and the
            // caller see the value that was actually written, including a freshly generated one.
            pkg.setPkgTID(pkgtid);

            // With a package header the flag is 1 followed by seven header fields; a missing
            // created date binds SQL NULL rather than a timestamp.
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
                // Eight values are bound here, the same count as the header branch, so the
                // redefinable header columns that follow stay aligned.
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

            // Redefinable header values are author, version, code page, country key, publication
            // status and responsibles, seven values including the flag, with seven fillers in the
            // else branch.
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
                // RH_PUB_STATUS takes the package's own publication status string, not a value
                // from the redefinable header; DownloadTemplateByName filters released packages on
                // this column.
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
                // The conformance class is stored through toString(), and a missing one leaves the
                // column NULL.
                i++;
                ps.setString(i, pkg.getConformanceClass().toString());
            } else {
                i++;
                ps.setString(i, null);
            }

            // Script data takes four values: the flag and then type, version and grammar, or flag
            // 0 with three nulls.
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

            // PKG_SUBMIT_TIME is the server clock at upload time, independent of any created date
            // in the package header.
            Timestamp curTime = new Timestamp(System.currentTimeMillis());

            i++;
            ps.setString(i, pkg.getOwner());
            i++;
            ps.setTimestamp(i, curTime);
            i++;
            // PKG_SUBMIT_ID records the uploading user passed by the caller, while PACKAGE_OWNER
            // above comes from the package object.
            ps.setString(i, userId);

            i++;
            // IS_TEMPLATE becomes 1 for business templates and 0 otherwise; DownloadTemplateByName
            // only considers rows where it is 1.
            ps.setInt(i, pkg.isBusinessTmpl() ? 1 : 0);

            i++;
            // STATUS receives the package's integer status unchanged, as the 29th and last value.
            ps.setInt(i, pkg.getStatus());

            ps.executeUpdate();
            } finally {
                ps.close();
            }

            /* Dealing with DataStructure Definition now */
            List dataStructSet = pkg.getTypeDeclarations();
            // Type declarations are written before processes; each becomes one struct row plus one
            // member row per schema element, keyed by the package TID and the struct DID.
            for (Iterator it = dataStructSet.iterator(); it.hasNext();) {
                TypeDeclaration dataStruct = (TypeDeclaration) it.next();
                createDataStruct(isCustom, dataStruct, conn, pkgtid);
            }

            // The process map is keyed by process DID, and phase three relies on that key to
            // resolve subflow references to processes of the same package.
            HashMap processMap = pkg.getWorkflowProcesses();
            Set processSet = processMap.keySet();

            WorkflowProcess process = null;
                        
            for (Iterator it = processSet.iterator(); it.hasNext();) {
                String key = (String) it.next();
                process = (WorkflowProcess) processMap.get(key);
                
                //Copy the package's redefinable header values onto the process
                int procStatus = 0;
                // When the package has a redefinable header, its publication status value becomes
                // the status passed to every process, and its author, author name and version are
                // copied onto the process header, which must then be a non-null
                // BasicRedefinableHeader. Without a package header the status passed on is 0, so
                // the process is not treated as released.
                if (pkg.getRedefinableHeader() != null) {
                  procStatus = pkg.getRedefinableHeader().getPublicationStatus().getValue();
                  BasicRedefinableHeader rh = (BasicRedefinableHeader) process.getRedefinableHeader();
                  rh.setAuthor(pkg.getRedefinableHeader().getAuthor());
                  rh.setAuthorName(pkg.getRedefinableHeader().getAuthorName());
                  rh.setVersion(pkg.getRedefinableHeader().getVersion());
                }

                // The returned TID is stored on the process; phase three uses it to update the
                // process row and as the target of subflow references.
                String newPTID = createProcessTmpl(isCustom, pkg, process, conn, pkgtid, procStatus);
                process.setPTID(newPTID);
            }            
            /* Insert Application definition */
            List appSet = pkg.getApplications();

            Application app = null;
            String newTID = null;

            // Applications are inserted after processes, so when activities are written their
            // tool's application TID is not yet known; phase three fills TOOL_TID once every
            // application carries its TID.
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

            // Phase three walks each process again, now that activities, transitions and
            // applications carry generated TIDs, and turns their DID references into TID updates.
            // trRelateds collects the split transition references found for this process and is
            // written at the end of the iteration.
            for (Iterator it = processSet.iterator(); it.hasNext();) {
              List trRelateds = new ArrayList();
              
                String key = (String) it.next();                
                process = (WorkflowProcess) processMap.get(key);

                // We need to update process's absolute reference ID (initial and start)              
                initDID = process.getInitialActivityDID();
                // The initial activity is resolved through process.getActivity; a blank DID, or
                // one that getActivity cannot find, leaves INITIAL_ACTIVITY_TID unset on the
                // process row.
                if (initDID != null && initDID.trim().length() > 0 && process.getActivity(initDID) != null) {
                    Activity initActivity = process.getActivity(initDID);
                    String initTID = initActivity.getATID();
                    updateInitialActivityTID(process.getPTID(),initTID, conn);
                }
                // The start activity is handled the same way as the initial one, reusing the same
                // local for its DID.
                initDID = process.getStartActivityDID();
                if (initDID != null && initDID.trim().length() > 0 && process.getActivity(initDID  ) != null) {
                    Activity startActivity = process.getActivity(initDID);
                    String startTID = startActivity.getATID();
                    updateStartActivityTID(process.getPTID(),startTID, conn);
                }
                
                List acts = process.getActivities();
                for (Iterator itx = acts.iterator(); itx.hasNext();) {
                    act = (Activity) itx.next();
                    
                    //Update the block activity reference
                    if (act.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
                        // The block's activity set supplies the initial inner activity, whose TID
                        // is recorded on the block's row; the initial DID must name an activity of
                        // that set for getActivity to return it.
                        String blockActSetID = act.getBlockActivity().getActivitySetRef();

                        ActivitySet actSet = process.getActivitySet(blockActSetID);
                        if (actSet != null) {
                            String blockTID = actSet.getActivity(act.getBlockActivity().getInitialActivityDID()).getATID();
                            updateBlockInitialTID(act.getATID(),blockTID, conn);
                        }
                    } 
                    
                    //Update the Subflow reference
                    if (act.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE && act.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
                        // A subflow DID is only linked when it names a process of this package; a
                        // blank DID or an external process leaves SUBFLOW_TID as it was written
                        // during insertion.
                        String subflowDID = ((SubFlow) act.getImplementation()).getDID();
                        if (subflowDID != null && subflowDID.trim().length() > 0
                                && processMap.containsKey(subflowDID)) {
                            WorkflowProcess subProc = (WorkflowProcess) processMap.get(subflowDID);
                            String subflowTID = subProc.getPTID();
                                updateSubFlowTID(act.getATID(), subflowTID, conn);
                        }
                    }
                    
                  //For Tool reference
                    if (act.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE
                            && act.getImplementationType().getValue() == ImplementationType.TOOL_TYPE && act.getImplementation() !=null) {
                        // The tool DID is matched against the package's applications, whose TIDs
                        // were assigned just before this phase; an unknown tool leaves TOOL_TID
                        // unset.
                        String toolDID = ((Tool) act.getImplementation()).getDID();
                        if (pkg.getApplication(toolDID) != null) {
                            String toolTID = pkg.getApplication(toolDID).getTID();
                                updateToolTID(act.getATID(), toolTID, conn);
                        }
                    }

                    // For a split restriction each reference whose transition exists at process
                    // level receives that transition's TID and the owning activity's TID and is
                    // queued; references to unknown transitions are skipped without error.
                    TransitionRestriction trr = act.getTransitionRestriction();
                    if (trr != null && trr.getSplit()!= null) {
                        List<TransitionReference> toTRs = trr.getSplit().getTransitionReferences();
                        for (Iterator ity = toTRs.iterator(); ity.hasNext();) {
                            TransitionReference ref = (TransitionReference) ity.next();
                            
                            if (process.getTransition(ref.getDID()) != null) {
                              Transition toTransition = process.getTransition(ref.getDID());
                                String toTransitionTID = toTransition.getTID();
                                ref.setTID(toTransitionTID);
                                ref.setATID(act.getATID());
                                trRelateds.add(ref);
                            }
                        }
                    }
                                
                    
                }
                
                // Every top-level transition gets FROM_TID and TO_TID from its endpoint
                // activities, so both endpoint DIDs must resolve through process.getActivity for
                // this update to run.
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
                // Activity sets get the same block, subflow, tool and split treatment for their
                // inner activities, followed by endpoint updates for the set's own transitions.
                for (Iterator itas = actSets.iterator(); itas.hasNext();) {
                    ActivitySet actSet = (ActivitySet) itas.next();

                    if (actSet != null) {    
                        List setActivities = actSet.getActivities();
                        for (Iterator itaa = setActivities.iterator(); itaa.hasNext();) {
                            // Now the Activity with DID to be TID referenced 
                            act = (Activity) itaa.next();

                            //For block activity reference
                            if (act.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
                                String blockActSetID = act.getBlockActivity().getActivitySetRef();
                                ActivitySet blockActSet = process.getActivitySet(blockActSetID);
                                if (blockActSet != null) {
                                    String blockTID = blockActSet.getActivity(act.getBlockActivity().getInitialActivityDID()).getATID();
                                    updateBlockInitialTID(act.getATID(), blockTID, conn);
                                }
                            }

                            //For Subflow reference
                            if (act.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE
                                    && act.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
                                String subflowDID = ((SubFlow) act.getImplementation()).getDID();
                                if (subflowDID != null && subflowDID.trim().length() > 0
                                        && processMap.get(subflowDID) != null) {
                                  WorkflowProcess subProc = (WorkflowProcess) processMap.get(subflowDID);
                                    String subflowTID = subProc.getPTID();
                                    updateSubFlowTID(act.getATID(), subflowTID, conn);
                                }
                            }

                          //For Tool reference
                            if (act.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE
                                    && act.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
                                String toolDID = ((Tool) act.getImplementation()).getDID();
                                if (toolDID != null && toolDID.trim().length() > 0) {                                    
                                  if (pkg.getApplication(toolDID) != null) {
                                  String toolTID = pkg.getApplication(toolDID).getTID();
                                  updateToolTID(act.getATID(), toolTID, conn);
                                  }
                                }
                            }                    
                            
                            TransitionRestriction trr = act.getTransitionRestriction();
                            if (trr != null && trr.getSplit()!= null) {
                                List<TransitionReference> toTRs = trr.getSplit().getTransitionReferences();
                                for (Iterator ity = toTRs.iterator(); ity.hasNext();) {
                                    TransitionReference ref = (TransitionReference) ity.next();
                                    
                                    // Inside a set, split targets are looked up among that set's
                                    // own transitions rather than the process-level ones.
                                    Transition toTransition = actSet.getTransition(ref.getDID());
                                    if (toTransition != null) {
                                    String toTransitionTID = toTransition.getTID();
                                    ref.setTID(toTransitionTID);
                                    ref.setATID(act.getATID());
                                    trRelateds.add(ref);
                                    }
                                }
                            }
                            
                        }
                    }
                    
                    // Set transitions resolve both endpoints through the set's activities, so both
                    // endpoints must be activities of the same set.
                    List<Transition> setTransitions = actSet.getTransitions();
                    for (Iterator itt = setTransitions.iterator(); itt.hasNext();) {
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
            // Participants are written last, keyed by the package TID.
            createParticipant(isCustom, pkgtid, parts, conn);          
            // This is the same TID that was stored on the package during phase one.
            return pkgtid;
        } catch (SQLException e) {
            // Both catch branches log the cause but throw a new WFTmplException without it, so the
            // cause is only available in the log and on standard error.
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
     * Sets FROM_TID and TO_TID on the transition row identified by its TID and returns the JDBC
     * update count, which is 0 when no row matches; callers ignore the count.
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
     * Records the TID of a block's initial inner activity in BLOCK_INITIAL_TID of the block's own
     * row, selected by the block's activity TID; returns the number of updated rows.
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
     * Writes the called process's TID into SUBFLOW_TID of the subflow activity; the parameter
     * named initPID carries that process TID, and the update count is returned.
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
     * Links a tool activity to its application by writing the application's TID into TOOL_TID of
     * the activity row; returns the number of updated rows.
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
     * Adds the initial activity's TID to the process row identified by process TID pid; the
     * matching DID was already written when the row was inserted.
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
     * Adds the start activity's TID to the process row identified by process TID pid, next to the
     * START_ACTIVITY_DID stored at insertion.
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
    
    

/**
 * AbstractTemplateStore is the base implementation of the package template store interface
 */
	
	/**
	 * 创建流程模板
	 */
	private String createProcessTmpl(boolean isCustom, WorkflowPackage pkg,
			WorkflowProcess process, Connection conn, String pkgtid, int status)
			throws SQLException
	{
		// Inserts one process row and everything attached to it, returning the TID used for the
		// row. The deadline comes first because its id is bound into the process row; data fields,
		// transitions, actual parameters, activities with their block sets, activity templates,
		// administrators, escalations, notifications, swimlanes, extended attributes and
		// user-defined values follow, all keyed by that TID. Any failure is rethrown as a new
		// SQLException carrying only the process name.
		try
		{
			log.debug("create new Process template: : " + process.getName()
					+ ", status is:" + status);
			
			String newProcessTid = pkg.getPkgTID();
			// create deadline object,if needed
			if (process.getDeadLineInfo() != null)
			{
				String deadLineId = createDeadlineInfo(isCustom, process
						.getDeadLineInfo(), conn);
				process.setDeadLineId(deadLineId);
			}
			
			// 如果是激活,需要将原版本的IS_ACTIVATED设置为false,然后使用最大版本号+1作为当前版本号
			int curVersion = 0;
			int isActivated = 0;
			// Only a released status assigns a version: if the rows for this process DID already
			// reach TOTAL_VERSION_NUM 3, the new row gets 4 and IS_ACTIVATED 1; any other status
			// writes version 0 and IS_ACTIVATED 0 and leaves older rows untouched.
			if (status == PublicationStatus.RELEASED_TYPE)
			{
				// The next version is read before older rows are deactivated; both calls key on
				// the process DID, so all uploads of the same DID share one version sequence.
				curVersion = getProcessTotalVersionNum(process.getId(), conn);
				
				setProcessOldVersion(process.getId(), conn);
				isActivated = 1;
			}

			// The insert names 37 columns, bound in order with a hand-advanced index; the header
			// and redefinable header branches below each bind the same number of values as their
			// alternatives.
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			sql.append(getSchema());
			sql.append("WF_TMPL_PROCESS(");
			sql.append("PROCESS_TID,PROCESS_DID,PACKAGE_TID,PROCESS_NAME,PROCESS_DESCRIPTION,IS_PH_TRUE,");
			sql.append("PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,PH_VALID_FROM,PH_VALID_TO,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_WORKING_TIME,PH_TE_DURATION,PH_DURATION_UNIT,IS_RH_TRUE,");
			sql.append("RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_DID,START_ACTIVITY_DID,");
			sql.append("INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,DESC_EXPRESSION,");
			sql.append("IS_DELETED,PUBLISH_DATE,IS_KEEP_TASKS,IS_INCLUDE_START, ");
			sql.append("IS_TEMPLATE,IS_ACTIVATED,TOTAL_VERSION_NUM,DEADLINE_ID ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			// The try/finally makes sure the process statement is closed even when a bind or the
			// insert throws.
			try {
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			i++;
			stmt.setString(i, newProcessTid);
			i++;
			stmt.setString(i, process.getId());
			i++;
			stmt.setString(i, pkgtid);
			i++;
			stmt.setString(i, process.getName());
			i++;
			stmt.setString(i, process.getDescription());
			
			// 写入ProcessHeader 数据,为空时写入默认值
			if (process.getProcessHeader() != null)
			{
				// ProcessHeader 是否为true
				i++;
				stmt.setInt(i, 1);
				// A missing created date binds SQL NULL; the valid-from and valid-to dates below
				// follow the same rule.
				if (process.getProcessHeader().getCreated() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getCreated().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				i++;
				stmt.setString(i, process.getProcessHeader().getDescription());
				
				if (process.getProcessHeader().getLimit() != null)
				{
					i++;
					stmt
							.setString(i, process.getProcessHeader().getLimit()
									.toString());
				}
				else
				{
					i++;
					stmt.setString(i, null);
				}
				
				i++;
				stmt.setInt(i, process.getProcessHeader().getPriority());
				
				if (process.getProcessHeader().getValidFrom() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getValidFrom().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				if (process.getProcessHeader().getValidTo() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getValidTo().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				// Time estimation binds a flag and three strings made by toString();
				// getProcessesTmpl rebuilds a BasicDuration from each non-blank string.
				if (process.getProcessHeader().getTimeEstimation() != null)
				{
					i++;
					stmt.setInt(i, 1);
					
					if (process.getProcessHeader().getTimeEstimation()
							.getWaitingTime() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getWaitingTime()
								.toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
					
					if (process.getProcessHeader().getTimeEstimation()
							.getWorkingTime() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getWorkingTime()
								.toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
					
					if (process.getProcessHeader().getTimeEstimation()
							.getDuration() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getDuration().toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
				}
				else
				{
					
					i++;
					stmt.setInt(i, 0);
					i++;
					stmt.setString(i, null);
					i++;
					stmt.setString(i, null);
					i++;
					stmt.setString(i, null);
				}
				
				// A missing duration unit is stored as 0; getProcessesTmpl builds a DurationUnit
				// from the stored integer whenever the header flag is set.
				if (process.getProcessHeader().getDurationUnit() != null)
				{
					i++;
					stmt.setInt(i, process.getProcessHeader().getDurationUnit()
							.getValue());
				}
				else
				{
					i++;
					stmt.setInt(i, 0);
				}
			}
			else
			{

				// Without a process header twelve fillers are bound, matching the seven header
				// values, four time-estimation values and duration unit of the other branch.
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
			}
			// The status argument is bound in both branches, so PH_PUBLICATION_STATUS carries the
			// package-derived status even when the process has no redefinable header.
			if (process.getRedefinableHeader() != null)
			{
				// RedefinableHeader 是否为true
				i++;
				stmt.setInt(i, 1);
				
				i++;
				stmt.setString(i, process.getRedefinableHeader().getAuthor());
				i++;
				stmt.setString(i, process.getRedefinableHeader().getCodepage());
				i++;
				stmt
						.setString(i, process.getRedefinableHeader()
								.getCountrykey());
				i++;
				stmt.setString(i, process.getRedefinableHeader()
						.getResponsible());
				i++;
				stmt.setInt(i, status);
				i++;
				stmt.setString(i, process.getRedefinableHeader().getVersion());
			}
			else
			{
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setInt(i, status);
				i++;
				stmt.setString(i, null);
			}
			// Only the DIDs of the initial and start activities exist at this point; their TIDs
			// are added by uploadTemplate's phase three once the activities have been inserted.
			i++;
			stmt.setString(i, process.getInitialActivityDID());
			i++;
			stmt.setString(i, process.getStartActivityDID());
			i++;
			stmt.setString(i, process.getInputStructDID());
			i++;
			stmt.setString(i, process.getOutputStructDID());
			i++;
			stmt.setString(i, process.getDescXpression());
			// IS_DELETED starts at 0 and PUBLISH_DATE is the current server time.
			i++;
			stmt.setInt(i, 0);
			i++;
			stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
			i++;
			stmt.setInt(i, process.isKeepWIsAfterComplete() ? 1: 0);
			i++;
			stmt.setInt(i, process.isIncludeStartNode() ? 1 : 0);
			i++;
			stmt.setInt(i, process.isTemplate() ? 1 : 0);
			i++;
			stmt.setInt(i, isActivated);
			i++;
			stmt.setInt(i, curVersion);
			i++;
			stmt.setString(i, process.getDeadLineId());

			stmt.executeUpdate();
			} finally {
				stmt.close();
			}

			String key = null;
			// 创建dataField数据
			List dataFieldSet = process.getDataFields();
			// Data fields are keyed by the TID of the process row just written.
			for (Iterator dataFieldIterator = dataFieldSet.iterator(); dataFieldIterator
					.hasNext();)
			{
				DataField dataField = (DataField) dataFieldIterator.next();

				createDataField(isCustom, dataField, conn, newProcessTid);
			}

			// 创建Process 的transition对象数据
			List trSet = process.getTransitions();
			for (Iterator transitionIterator = trSet.iterator(); transitionIterator
					.hasNext();)
			{
				Transition transition = (Transition) transitionIterator.next();
				// Process-level transitions are tagged with activity set DID "0", and
				// getProcessTransitions selects on ACTIVITY_SET_DID = '0', so this sentinel
				// separates them from transitions inside activity sets.
				transition
						.setActivitySetDID("0");

				// The generated transition TID is stored on the transition, because phase three
				// and split-reference resolution read it from there.
				String newTransitionTID = createTransition(isCustom,
						transition, conn, newProcessTid);
				transition.setTID(newTransitionTID);
			}

			// 创建Process对象的ActualParameter
			List actualParameters = process.getActualParameters();
			for (Iterator parameterIterator = actualParameters.iterator(); parameterIterator
					.hasNext();)
			{
				ActualParameter actualParameter = (ActualParameter) parameterIterator
						.next();

				// Process-level actual parameters are written with type "process", which puts the
				// process TID in PROCESS_TID and "0" in ACTIVITY_TID.
				createActualParameter(isCustom, actualParameter, conn,
						newProcessTid, "process");
			}

			// 创建Process对象的Activity
			List activities = process.getActivities();
			for (Iterator activityIterator = activities.iterator(); activityIterator
					.hasNext();)
			{
				// Top-level activities have their block ids cleared and the process TID set before
				// insertion, because createActivityTmpl copies these values into the activity row
				// and into assignment and multi-instance rows.
				Activity activity = (Activity) activityIterator.next();
				activity.setBTID(null);
				activity.setBDID(null);
				activity.setPTID(newProcessTid);

				// Inside type PROCESS_TYPE marks the row as top-level; getActivities filters on
				// this value together with PROCESS_TID.
				String newActivityTID = createActivityTmpl(isCustom, pkg,
						activity, conn, pkgtid,
						InsideType.PROCESS_TYPE);
				activity.setATID(newActivityTID);

				// For a block activity the activity set is looked up with the block activity's own
				// DID, so block and set are paired by sharing one id; if no set matches, nothing
				// more is written for the block.
				if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE)
				{
					ActivitySet activitySet = process.getActivitySet(activity
							.getId());
					if (activitySet != null)
					{
						// The block activity is found again through the set's id; its DID and the
						// TID it was just given become the BDID and BTID of every activity in the
						// set.
						Activity blockActivity = process.getActivity(activitySet
								.getId());
						// 构造BlockActivity的相应参数
						String blockDID = blockActivity.getId();
						String blockTID = blockActivity.getATID();

						// 创建block activity对象数据
						List setActivities = activitySet.getActivities();
						for (Iterator setActivityIterator = setActivities
								.iterator(); setActivityIterator.hasNext();)
						{
							Activity setActivity = (Activity) setActivityIterator
									.next();
							// Inner activities carry the block's DID and TID, and getActivitySets
							// later reads them back by that BLOCK_TID.
							setActivity.setBDID(blockDID);
							setActivity.setBTID(blockTID);
							setActivity.setPTID(newProcessTid);

							// Inner activities are stored with inside type BLOCK_TYPE, which keeps
							// them out of the process-level activity query.
							String newSetActivityTID = createActivityTmpl(
									isCustom, pkg, setActivity, conn, pkgtid,
									InsideType.BLOCK_TYPE);
							setActivity.setATID(newSetActivityTID);

							// A block nested inside the set recurses through constructActivitySet,
							// which writes the nested set's activities, transitions and set row.
							if (setActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE)
							{
								ActivitySet nestedActivitySet = process
										.getActivitySet(setActivity.getId());
								if (nestedActivitySet != null)
								{

									String nestedBlockDID = nestedActivitySet
											.getId();
									// The nested block's TID comes from the activity of the
									// enclosing set whose id equals the nested set's id, inserted
									// earlier in this loop.
									String nestedBlockTID = activitySet.getActivity(
											nestedActivitySet.getId())
											.getATID();

									constructActivitySet(isCustom, pkg,
											process, nestedActivitySet,
											nestedBlockDID, nestedBlockTID,
											pkgtid, newProcessTid, conn);
								}
							}

						}

						// 创建block activity set的transition数据
						List setTransitions = activitySet.getTransitions();
						for (Iterator setTransitionIterator = setTransitions
								.iterator(); setTransitionIterator.hasNext();)
						{
							Transition setTransition = (Transition) setTransitionIterator
									.next();
							// Set transitions carry the set's DID in ACTIVITY_SET_DID but are
							// still keyed by the process TID; getActivitySetTransitions reads them
							// by that pair.
							setTransition.setActivitySetDID(activitySet.getId());
							String newSetTransitionTID = createTransition(
									isCustom, setTransition, conn, newProcessTid);
							setTransition.setTID(newSetTransitionTID);
						}

						// 创建block activity set对应的泳道
						createSwimlines(isCustom, activitySet.getSwimlines(),
								conn, pkgtid, newProcessTid, activitySet.getId());

						// 创建block activity set对象数据
						createActivitySet(isCustom, activitySet, newProcessTid,
								conn);
					}
				}
			}
			// 构造TmplActivity数据
			List activityTemplates = process.getActivityTemplates();
			for (Iterator templateIterator = activityTemplates.iterator(); templateIterator
					.hasNext();)
			{
				// Activity templates get the same id preparation as top-level activities before
				// insertion.
				Activity activity = (Activity) templateIterator.next();
				activity.setBTID(null);
				activity.setBDID(null);
				activity.setPTID(newProcessTid);

				// Activity templates go to their own table; the TID returned is not stored on the
				// object, and phase three only walks process.getActivities(), so template rows
				// receive no TID updates.
				createActivityTmplTmpl(isCustom, pkg, activity, conn, pkgtid,
						InsideType.PROCESS_TYPE);
			}

			// 创建Process对应的管理员
			createProcessAdmins(isCustom, process.getAdministrators(), conn,
					pkgtid, newProcessTid);

			// 创建Process 的所有升级数据Action
			createEscalationActions(isCustom, process.getEscalationActions(),
					conn, pkgtid, newProcessTid, "0");

			// 创建Process 的所有通知数据
			createNotifyInfos(isCustom, process.getNotifyInfos(), conn, pkgtid,
					newProcessTid, "0");

			// 创建Process对应的Swimlines
			createSwimlines(isCustom, process.getSwimlines(), conn, pkgtid,
					newProcessTid, "0");

			// 创建ProcessExAtt对应的数据
			createTmplExAtts(isCustom, process.getExAttributesEle(), pkgtid,
					newProcessTid, "0", conn);

			// 创建Process模板自定义数据
			createTmplUserDefinedExValue(isCustom, newProcessTid, newProcessTid,
					"process", process.getUserDefinedExValueMap(), conn);

			// uploadTemplate stores this returned TID on the process as its PTID.
			return newProcessTid;
		}
		catch (SQLException e)
		{
			// Both catch branches replace the cause with a new SQLException naming the process;
			// the original exception is only logged, and printed to standard error for SQL errors.
			e.printStackTrace();
			log.fatal("Unable to create template for #" + process.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ process.getName());
		}
		catch (Exception ee)
		{

			log.fatal("Unable to create template for #" + process.getName(), ee);
			throw new SQLException("Unable to create process for #"
					+ process.getName());
		}
	}
	
	
	/**
	 * 将ProcessId的旧版本设置为非激活状态
	 */
	public void setProcessOldVersion(String pdid, Connection conn)
			throws SQLException
	{
		// Sets IS_ACTIVATED to 0 on every activated row for the process DID and leaves the rows
		// otherwise unchanged; createProcessTmpl calls it only for released uploads, right before
		// inserting the new row as activated.
		log.debug("set Process Old Version been called");
		PreparedStatement stmt = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE ");
			sql.append(getSchema());
			// Only rows currently flagged 1 are touched, so repeated calls for the same DID have
			// no further effect.
			sql
					.append("WF_TMPL_PROCESS SET IS_ACTIVATED = 0 WHERE IS_ACTIVATED = 1 AND PROCESS_DID = ?");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("set the process template old version been called", e);
			throw new SQLException("set the process template old version been called");
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 递归创建block activity set的数据
	 */
	private void constructActivitySet(boolean isCustom, WorkflowPackage pkg,
			WorkflowProcess process, ActivitySet activitySet, String blockDID,
			String blockTID, String pkgtid, String newProcessTid, Connection conn)
			throws SQLException
	{
		// 创建block activity对象数据
		List activities = activitySet.getActivities();
		// Recursive counterpart of the block-set handling in createProcessTmpl: every activity of
		// the set gets the enclosing block's DID and TID and is inserted as BLOCK_TYPE, nested
		// blocks recurse before this set's transitions are written, and the set row is written
		// last.
		for (Iterator activityIterator = activities.iterator(); activityIterator
				.hasNext();)
		{
			Activity activity = (Activity) activityIterator.next();
			// Block ids are assigned before insertion because createActivityTmpl copies them into
			// the row.
			activity.setBDID(blockDID);
			activity.setBTID(blockTID);
			activity.setPTID(newProcessTid);

			String newActivityTID = createActivityTmpl(isCustom, pkg,
					activity, conn, pkgtid,
					InsideType.BLOCK_TYPE);
			activity.setATID(newActivityTID);

			if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE)
			{
				ActivitySet nestedActivitySet = process.getActivitySet(activity
						.getId());
				if (nestedActivitySet != null)
				{

					String nestedBlockDID = nestedActivitySet.getId();
					// The nested block's TID is read from the activity of this set whose id equals
					// the nested set's id, the block inserted in this same loop.
					String nestedBlockTID = activitySet.getActivity(
							nestedActivitySet.getId()).getATID();

					constructActivitySet(isCustom, pkg, process, nestedActivitySet,
							nestedBlockDID, nestedBlockTID, pkgtid, newProcessTid, conn);
				}
			}

		}

		// 创建block activity set的transition数据
		List transitions = activitySet.getTransitions();
		for (Iterator transitionIterator = transitions.iterator(); transitionIterator
				.hasNext();)
		{
			Transition transition = (Transition) transitionIterator.next();
			// Transitions are tagged with this set's DID so they are read back per set rather than
			// as process-level transitions.
			transition.setActivitySetDID(activitySet.getId());
			String newTransitionTID = createTransition(isCustom, transition,
					conn, newProcessTid);
			transition.setTID(newTransitionTID);
		}

		// The set row written here is what getActivitySets enumerates when the process is
		// downloaded.
		createActivitySet(isCustom, activitySet, newProcessTid, conn);
	}
	
	/**
	 * 根据DID得到流程模板的下一个版本号(最大版本号+1)
	 */
	public int getProcessTotalVersionNum(String pdid, Connection conn)
			throws SQLException
	{
		// Returns the next version number for the DID: MAX(TOTAL_VERSION_NUM) plus one, so no rows
		// (a NULL maximum, which getInt reads as 0) gives 1 and a maximum of 3 gives 4.
		log.debug("get Process Total Version Num of process did:" + pdid);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "SELECT Max(TOTAL_VERSION_NUM) FROM  "
					+ getSchema() + "WF_TMPL_PROCESS WHERE PROCESS_DID = ?";

			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
			rs = stmt.executeQuery();
			int totalVersion = 0;
			// The aggregate without GROUP BY yields one row, so the loop reads a single value.
			while (rs.next())
			{
				totalVersion = rs.getInt(1);
			}
			
			// The increment happens here, so callers receive the version to assign rather than the
			// current maximum.
			totalVersion = totalVersion + 1;
			return totalVersion;
		}
		catch (SQLException e)
		{
			log.fatal(
					"unable to get Process Total Version Num of process did:"
							+ pdid, e);
			throw new SQLException(
					"unable to get Process Total Version Num of process did:"
							+ pdid);
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}
	
	
	/**
	 * 创建DataStruct数据
	 */
	private void createDataStruct(boolean isCustom, TypeDeclaration struct,
			Connection conn, String pkgtid) throws SQLException
	{
		// Writes the struct row, then one member row per schema element with a 1-based position,
		// so the first member gets index 1 and the second 2. The declaration's type must be a
		// SchemaType for the cast below to succeed.
		try
		{
			log.debug("create new Application: : " + struct.getName());

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			sql.append(getSchema());
			sql
					.append("WF_TMPL_DATA_STRUCT(STRUCT_DID,PACKAGE_TID,STRUCT_NAME,DESCRIPTION) VALUES(?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());

			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, struct.getId());
			stmt.setString(2, pkgtid);
			stmt.setString(3, struct.getName());
			stmt.setString(4, struct.getDescription());
			stmt.executeUpdate();
			stmt.close();
			
			// Members are read from the SchemaType held by the declaration; an empty element list
			// writes only the struct row.
			List memberList = ((SchemaType) struct.getType())
					.getSchemaElements();

			int i = 0;
			for (Iterator memberIterator = memberList.iterator(); memberIterator
					.hasNext();)
			{
				SchemaElement ele = (SchemaElement) memberIterator
						.next();
				// The pre-increment makes the first member index 1 rather than 0.
				createDataStructMember(isCustom, ele, conn, pkgtid, struct.getId(), ++i);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal(
					"Unable to create data struct for #" + struct.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ struct.getName());
		}
	}
	
	
	/**
	 * 创建Application数据
	 */
	private String createApplication(boolean isCustom, Application app,
			Connection conn, String pkgtid) throws SQLException
	{
		// Generates an application TID from its own sequence, with the "c_" prefix for custom
		// uploads, inserts the 15-column row and returns the TID; uploadTemplate stores it on the
		// application so tool activities can be linked in phase three.
		try
		{
			log.debug("create new Application: : " + app.getName());

			// Application TIDs come from their own sequence, separate from packages, processes and
			// activities.
			String newAppTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_APPLICATION", conn);
			if(isCustom)
			{
				newAppTid = "c_" + newAppTid;
			}

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			sql.append(getSchema());
			sql.append("WF_TMPL_APPLICATION(");
			sql.append("APPLICATION_TID,APPLICATION_DID,PACKAGE_TID,APPLICATION_NAME,APPLICATION_DESCRIPTION,");
			sql.append("TYPE,LOCATION,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,IS_SPECIFIED_STRUCT,");
			sql
					.append("JMS_TYPE,CONNECTION_FACTORY,JNDI,MSG_SERVER,FORM_NAME)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, newAppTid);
			stmt.setString(2, app.getId());
			stmt.setString(3, pkgtid);
			stmt.setString(4, app.getName());
			stmt.setString(5, app.getDescription());
			// The application type is dereferenced directly, so every application needs one; the
			// struct flag is stored as 1 or 0.
			stmt.setInt(6, app.getApplicationType().getValue());
			stmt.setString(7, app.getLocation());
			stmt.setString(8, app.getInputStructDID());
			stmt.setString(9, app.getOutputStructDID());
			stmt.setInt(10, app.isSpecifiedStruct()? 1 : 0);
			// A missing queue type is stored as 0, and getApplications treats 0 as "no queue
			// type", so an unset queue type stays unset after a reload.
			if (app.getQueueType() != null)
			{
				stmt.setInt(11, app.getQueueType().getValue());
			}
			else
			{
				stmt.setInt(11, 0);
			}

			stmt.setString(12, app.getConnectionFactoryName());
			stmt.setString(13, app.getQueueJndi());
			stmt.setString(14, app.getMsgServer());
			stmt.setString(15, app.getFormName());
			stmt.executeUpdate();
			stmt.close();

			return newAppTid;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to create template for #" + app.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ app.getName());
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			log.fatal("Unable to create template for #" + app.getName(), ee);
			throw new SQLException("Unable to create process for #"
					+ app.getName());
		}
	}
	



  /**
   * Inserts one participant row per list entry under the package TID, preparing and closing a
   * statement for each entry; an empty list inserts nothing, and entries are written as given
   * without any duplicate check.
   */
  private void createParticipant(boolean isCustom, String pkgtid, List participants,
          Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    try {
      log.debug("create new participants ");
      StringBuffer sql = new StringBuffer();

      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_PARTICIPANT(");
      sql.append("PARTICIPANT_DID, PACKAGE_TID, NAME, DESCRIPTION, TYPE)");
      sql.append(" VALUES(?,?,?,?,?)");

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }

      BasicParticipant participant = null;
      Iterator iterator = participants.iterator();
      while (iterator.hasNext()) {
        participant = (BasicParticipant) iterator.next();
        // Each entry gets its own prepared statement, closed after its insert; the finally block
        // closes the statement prepared last.
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, participant.getId());
        stmt.setString(2, pkgtid);
        stmt.setString(3, participant.getName());
        stmt.setString(4, participant.getDescription());
        // The participant type is stored as its integer value, which getParticipants converts back
        // through ParticipantType.valueToType.
        stmt.setInt(5, participant.getParticipantType().getValue());
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      this.log.fatal("Unable to create new participants of pkg#" + pkgtid, e);
      e.printStackTrace();
      throw new SQLException("Unable to create new participants of pkg#" +
              pkgtid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Writes one member row of a struct; index is the member's 1-based position assigned by
   * createDataStruct and is stored as INDEX_NO.
   */
  private void createDataStructMember(boolean isCustom, SchemaElement ele, Connection conn,
          String pkgtid, String structId, int index) throws SQLException {
    try {
      this.log.debug("create new Data Struct Member: : " + ele.getName());

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_STRUCT_MEMBER(");
      sql.append("MEMBER_NAME,STRUCT_DID,PACKAGE_TID,DESCRIPTION,INDEX_NO,KIND,");
      sql.append("BASIC_TYPE,ARRAY_SIZE,DECLARE_TYPE_DID)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");

      PreparedStatement stmt = conn.prepareStatement(sql.toString());

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ele.getName());
      stmt.setString(2, structId);
      stmt.setString(3, pkgtid);
      stmt.setString(4, ele.getDescription());
      stmt.setInt(5, index);
      // KIND takes the element's kind value, and the next column depends on it.
      stmt.setInt(6, ele.getKind().getValue());
      // the basic type is only stored for members of kind 1
      if (ele.getKind().getValue() != DataType.BASIC_TYPE) {
        stmt.setInt(7, 0);
      } else {
        stmt.setInt(7, ele.getType().getValue());
      }

      // ARRAY_SIZE takes the element length and DECLARE_TYPE_DID the declared type id exactly as
      // held on the element.
      stmt.setInt(8, ele.getLength());
      stmt.setString(9, ele.getDeclareId());
      stmt.executeUpdate();

      stmt.close();
    } catch (SQLException e) {
      this.log.fatal("Unable to create data struct for #" + ele.getName(), e);
      throw new SQLException("Unable to create process for #" + ele.getName());
    }
  }

  /**
   * Writes one data field under a process TID, deriving KIND from the runtime class of the field's
   * type object instead of reading a stored kind.
   */
  private void createDataField(boolean isCustom, DataField dataField, Connection conn, String ptid)
          throws SQLException {
    try {
      this.log.debug("create new Data Struct Member: : " +
              dataField.getName());

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_DATA_FIELD(DF_DID,PROCESS_TID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,");
      sql.append("DECLARE_TYPE_DID,ARRAY_SIZE,DEFAULT_VALUE)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");

      PreparedStatement stmt = conn.prepareStatement(sql.toString());

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      stmt.setString(1, dataField.getId());
      stmt.setString(2, ptid);
      stmt.setString(3, dataField.getName());
      stmt.setString(4, dataField.getDescription());
      // kind 2 refers to a declared type, kind 1 to a basic type
      if ((dataField.getDataType().getType() instanceof DeclaredType)) {
        // A declared type stores its id and a basic type column of 0.
        stmt.setInt(5, DataType.DECLARE_TYPE);
        stmt.setInt(6, 0);
        stmt.setString(7, ((DeclaredType) dataField.getDataType().getType()).getId());
      } else {
        stmt.setInt(5, DataType.BASIC_TYPE);
        // Any type that is not a DeclaredType is cast to BasicType here, so a field's type must be
        // one of those two classes.
        stmt.setInt(6, ((BasicType) dataField.getDataType().getType()).
                getValue());
        stmt.setString(7, null);
      }

      // ARRAY_SIZE and DEFAULT_VALUE come from the field's length and initial value, and
      // getDataFields restores them into the same properties.
      stmt.setInt(8, dataField.getLength());
      stmt.setString(9, dataField.getInitialValue());
      stmt.executeUpdate();

      stmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
      this.log.fatal("Unable to create data field for #" +
              dataField.getName(), e);
      throw new SQLException("Unable to create data field for #" +
              dataField.getName());
    }
  }

  /**
   * Writes one row per map entry under the (ptid, tid, type) triple; values are cast to String,
   * and the reader getUserDefinedExValueMap queries by the same three keys.
   */
  private void createTmplUserDefinedExValue(boolean isCustom, String ptid, String tid, String type,
          Map values, Connection conn) throws SQLException {
    try {
      this.log.debug("create new tmpl ex values");
      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_UD_EX_VALUE(PTID, TID, TYPE, KEY2, VALUE)");
      sql.append(" VALUES(?,?,?,?,?)");
      PreparedStatement stmt = null;

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      Iterator iter = values.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        String value = (String) values.get(key);
        // Entries with a null value are skipped, matching the reader, which also drops null
        // values.
        if (value == null) {
          continue;
        }
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, ptid);
        stmt.setString(2, tid);
        stmt.setString(3, type);
        stmt.setString(4, key);
        stmt.setString(5, value);
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      this.log.fatal("Unable to create new tmpl ex values", e);
      throw new SQLException("Unable to create new tmpl ex values");
    }
  }


	/**
	 * Inserts one activity row and returns its generated TID. Rows that only need the new TID
	 * (extended attributes, assignments, escalations, multi-instance info, notifications,
	 * user-defined values and the deadline) are written before the activity row itself, and actual
	 * parameters of block, tool and subflow activities are written after it. The 76 columns are
	 * bound in order with a pre-incremented index.
	 */
	private String createActivityTmpl(boolean isCustom, WorkflowPackage pkg, Activity activity, Connection conn, String pkgtid, int insideType)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create new Activity: : " + activity.getName() + ",pkgtid is:" + pkgtid);
			// Activity TIDs come from their own sequence, with the "c_" prefix for custom uploads.
			String newActTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTIVITY", conn);
			if (isCustom) {
				newActTid = "c_" + newActTid;
			}
			// Activity-level extended attributes use "0" as the process TID; getTmplExAttrs("0",
			// atid) reads them back with the same pair.
			createTmplExAtts(isCustom, activity.getExAttributesEle(), pkgtid, "0", newActTid, conn);
			// Assignments and multi-instance rows carry the activity's PTID, so callers set the
			// process TID on the activity before calling this method.
			createActAssignments(isCustom, activity.getAssignWorkers(), conn, pkgtid, activity.getPTID(), newActTid);
			// Escalations and notifications of an activity use "0" as the process TID, the same
			// value the download side passes when reading them.
			createEscalationActions(isCustom, activity.getEscalationActions(), conn, pkgtid, "0", newActTid);
			createActMultiInsInfos(isCustom, activity.getMultiInsInfos(), conn, pkgtid, activity.getPTID(), newActTid);
			createNotifyInfos(isCustom, activity.getNotifyInfos(), conn, pkgtid, "0", newActTid);

			// User-defined values of an activity are written under the package TID, the activity
			// TID and the type "activity".
			createTmplUserDefinedExValue(isCustom, pkgtid, newActTid, "activity", activity.getUserDefinedExValueMap(),
					conn);

			// The deadline row is created before the activity row so its id can be bound into
			// DEADLINE_ID.
			if (activity.getDeadLineInfo() != null) {
				String deadLineId = createDeadlineInfo(isCustom, activity.getDeadLineInfo(), conn);
				activity.setDeadLineId(deadLineId);
			}
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACTIVITY(");
			sql.append("ACTIVITY_TID,PACKAGE_TID,PROCESS_TID,BLOCK_TID,BLOCK_DID,INSIDE_TYPE,ACTIVITY_DID,");
			sql.append("ACTIVITY_NAME,ACTIVITY_DESCRIPTION,LIMIT2,START_MODE,FINISH_MODE,PRIORITY,");
			sql.append("ICON,DOCUMENTATION,ACTIVITY_TYPE,IS_START,IS_START_BY_CREATOR,IS_END,ACTIVITY_REF_DID,");
			sql.append("BLOCK_INITIAL_DID,IMPLEMENTATION_TYPE,TOOL_DID,ASSIST_DID,VIEW_DID,TOOL_DESCRIPTION,TOOL_TYPE,SUBFLOW_DID,SUBFLOW_TID,SUBFLOW_NAME, ");
			sql.append("SUBFLOW_EXECUTION,IS_SI_TRUE,SI_COST,SI_INSTANTIATION,IS_TIMEESTIMATION_TURE,");
			sql.append("SI_DUARATION,SI_WAITING_TIME,SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE,TRANSITIONREF_NAME,TRANSITIONREF_TYPE,DESC_EXPRESSION,XPOS,YPOS,");
			sql.append("HEIGHT,WIDTH,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,ROUTE_TYPE,");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS,IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL, ASSIGN_TYPE, PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID,");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE,");
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Every if/else below binds the same number of values in both branches, keeping the
			// index aligned with the 76 listed columns.
			int i = 0;
			stmt.setString(++i, newActTid);
			stmt.setString(++i, pkgtid);
			stmt.setString(++i, activity.getPTID());
			stmt.setString(++i, activity.getBTID());
			stmt.setString(++i, activity.getBDID());
			stmt.setInt(++i, insideType);
			stmt.setString(++i, activity.getId());
			stmt.setString(++i, activity.getName());
			stmt.setString(++i, activity.getDescription());
			// The limit is stored as its string form; getActivities rebuilds a BasicDuration from
			// any non-blank value.
			if (activity.getLimit() != null) {
				stmt.setString(++i, activity.getLimit().toString());
			} else {
				stmt.setString(++i, null);
			}
			// Start and finish modes are dereferenced without a null check, so both must be set on
			// the activity.
			stmt.setInt(++i, activity.getStartMode().getValue());
			stmt.setInt(++i, activity.getFinishMode().getValue());
			stmt.setInt(++i, activity.getPriority());
			stmt.setString(++i, activity.getIcon());
			stmt.setString(++i, activity.getDocumentation());
			stmt.setInt(++i, activity.getActivityType().getValue());
			if (activity.isStart()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			if (activity.isStartByCreator()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			if (activity.isEnd()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			// activity type 2: block activity
			if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
				// ACTIVITY_REF_DID holds the referenced activity set and BLOCK_INITIAL_DID the
				// initial inner activity's DID; BLOCK_INITIAL_TID is added later by
				// updateBlockInitialTID.
				stmt.setString(++i, activity.getBlockActivity().getActivitySetRef());
				stmt.setString(++i, activity.getBlockActivity().getInitialActivityDID());
			} else {
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			}

			// activity type 3: implementation; implementation type 2: tool, 3: subflow
			if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
				// Implementation activities bind the implementation type, five tool values and
				// four subflow values, using nulls and zeros for whichever kind does not apply,
				// ten values in all.
				stmt.setInt(++i, activity.getImplementationType().getValue());
				if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
					stmt.setString(++i, ((Tool) activity.getImplementation()).getDID());
					// Assist and view application DIDs are stored only for tool implementations,
					// and getActivities restores them only in that case.
					stmt.setString(++i, activity.getAssistAppDID());
					stmt.setString(++i, activity.getViewAppDID());
					stmt.setString(++i, ((Tool) activity.getImplementation()).getDescription());
					if (((Tool) activity.getImplementation()).getToolType() != null) {
						stmt.setInt(++i, ((Tool) activity.getImplementation()).getToolType().getValue());
					} else {
						stmt.setInt(++i, 0);
					}
				} else {
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}

				if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getDID());
					// Any TID already on the SubFlow object is written now; uploadTemplate's phase
					// three overwrites SUBFLOW_TID when the target process belongs to the same
					// package.
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getTID());
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getName());
					if (((SubFlow) activity.getImplementation()).getExecution() != null) {
						stmt.setInt(++i, ((SubFlow) activity.getImplementation()).getExecution().getValue());
					} else {
						stmt.setInt(++i, 0);
					}
				} else {
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
			} else {
				// Non-implementation activities fill the same ten positions with zeros and nulls.
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}

			// Simulation information takes seven values: flag, cost, instantiation type,
			// time-estimation flag, then duration, waiting time and working time as strings, with
			// zeros and nulls when absent.
			if (activity.getSimulationInformation() == null) {
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			} else {
				stmt.setInt(++i, 1);
				stmt.setString(++i, activity.getSimulationInformation().getCost());
				stmt.setInt(++i, activity.getSimulationInformation().getInstantiationType().getValue());
				if (activity.getSimulationInformation().getTimeEstimation() == null) {
					stmt.setInt(++i, 0);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
				} else {
					stmt.setInt(++i, 1);
					if (activity.getSimulationInformation().getTimeEstimation().getDuration() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getDuration().toString());
					} else {
						stmt.setString(++i, null);
					}
					if (activity.getSimulationInformation().getTimeEstimation().getWaitingTime() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWaitingTime().toString());
					} else {
						stmt.setString(++i, null);
					}
					if (activity.getSimulationInformation().getTimeEstimation().getWorkingTime() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWorkingTime().toString());
					} else {
						stmt.setString(++i, null);
					}

				}
			}
			// A restriction with both join and split stores only the split, because its name and
			// type overwrite the join's; a restriction with neither stores the flag 1, an empty
			// name and type 0.
			if (activity.getTransitionRestriction() != null) {
				stmt.setInt(++i, 1);
				String trName = "";
				int trType = 0;
				if (activity.getTransitionRestriction().getJoin() != null) {
					trName = "Join";
					trType = activity.getTransitionRestriction().getJoin().getType().getValue();
				}
				if (activity.getTransitionRestriction().getSplit() != null) {
					trName = "Split";
					trType = activity.getTransitionRestriction().getSplit().getType().getValue();
				}
				stmt.setString(++i, trName);
				stmt.setInt(++i, trType);
			} else {
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			// Diagram position and size are bound as longs; getActivities reads them back as ints.
			stmt.setString(++i, activity.getDescXpression());
			stmt.setLong(++i, activity.getXPOS());
			stmt.setLong(++i, activity.getYPOS());
			stmt.setLong(++i, activity.getHeight());
			stmt.setLong(++i, activity.getWidth());
			stmt.setString(++i, activity.getInputStructDID());
			stmt.setString(++i, activity.getOutputStructDID());
			if (activity.getRouteType() != null) {
				stmt.setInt(++i, activity.getRouteType().getValue());
			} else {
				stmt.setInt(++i, 0);
			}
			// PROGRAM_TYPE takes the component type, which must be set on the activity.
			stmt.setInt(++i, activity.getComponentType().getValue());

			stmt.setInt(++i, activity.getKeepTasksFlag() ? 1 : 0);

			stmt.setInt(++i, activity.getSingleAvailableActInsFlag() ? 1 : 0);
			
			stmt.setInt(++i, activity.isReleContainerDeadline() ? 1 : 0);
				
			// Missing task creation, pull and push types default to PULL_TYPE, STATIC_TYPE and
			// CYCLE_TYPE respectively.
			if (activity.getTaskCreationType() != null) {
				stmt.setInt(++i, activity.getTaskCreationType().getValue());
			} else {
				stmt.setInt(++i, TaskCreationType.PULL_TYPE);
			}
			
			if (activity.getPullTaskType() != null) {
				stmt.setInt(++i, activity.getPullTaskType().getValue());
			} else {
				stmt.setInt(++i, PullTaskType.STATIC_TYPE);
			}
			
			if (activity.getPushTaskType() != null) {
				stmt.setInt(++i, activity.getPushTaskType().getValue());
			} else {
				stmt.setInt(++i, PushTaskType.CYCLE_TYPE);
			}
			
			stmt.setInt(++i, activity.getUserDefinedFlag() ? 1 : 0);

			stmt.setString(++i, activity.getDeadLineId());

			// Each condition takes two columns, its text and its type value, with type 0 when the
			// condition or its type is absent; getActivities rebuilds a condition only when the
			// stored type is non-zero.
			Condition preCondition = activity.getPreCondition();
			if (preCondition != null) {
				stmt.setString(++i, preCondition.getValue());
				if (preCondition.getType() != null) {
					stmt.setInt(++i, preCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			Condition postCondition = activity.getPostCondition();
			if (postCondition != null) {
				stmt.setString(++i, postCondition.getValue());
				if (postCondition.getType() != null) {
					stmt.setInt(++i, postCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}

			Condition terminateCondition = activity.getTerminateMultiCondition();
			if (terminateCondition != null) {
				stmt.setString(++i, terminateCondition.getValue());
				if (terminateCondition.getType() != null) {
					stmt.setInt(++i, terminateCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			// The seven permission flags are stored as 1 or 0 in the order the column list gives.
			stmt.setInt(++i, activity.isSubstituteEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isTransferEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isJumpEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isAssistEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isViewEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isWithdrawEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isGobackEnable() ? 1 : 0);
			
			stmt.setString(++i, activity.getAuthItemId());
			stmt.setString(++i, activity.getAuthItemName());
			stmt.setInt(++i, activity.isProcessPass() ? 1 : 0);
			stmt.setInt(++i, activity.isArchiveFlag() ? 1 : 0);
			stmt.setInt(++i, activity.isReadOnly() ? 1 : 0);
			stmt.executeUpdate();
			stmt.close();

			// Actual parameters are taken from the block, tool or subflow part depending on
			// activity and implementation type; other activities have none and write nothing here.
			List actualParameters = null;
			if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
				actualParameters = activity.getBlockActivity().getActualParameters();
			}
			if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
				if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
					actualParameters = ((Tool) activity.getImplementation()).getActualParameters();
				}
				if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
					actualParameters = ((SubFlow) activity.getImplementation()).getActualParameters();
				}
			}
			if (actualParameters != null) {
				Set ids = new HashSet();
				for (Iterator iterator = actualParameters.iterator(); iterator.hasNext();) {
					ActualParameter actualParameter = (ActualParameter) iterator.next();
					if (ids.contains(actualParameter.getStructId())) {
						continue;
					}
					// Activity-level parameters carry "0" as process TID and this activity's TID,
					// the layout getActualParameters queries for type "activity".
					createActualParameter(isCustom, actualParameter, conn, newActTid, "activity");
				}
			}
			return newActTid;
		} catch (SQLException e) {
			// Both catch branches rethrow a new SQLException naming the activity, so callers
			// receive only the message.
			e.printStackTrace();
			log.fatal("Unable to create activity for #" + activity.getName(), e);
		        throw new SQLException("Unable to create activity for #"+ activity.getName());
		} catch (Exception ee) {
			ee.printStackTrace();
			log.fatal("Unable to create activity for #" + activity.getName(), ee);
		        throw new SQLException("Unable to create activity for #"+ activity.getName());
		} finally {
			// The finally block closes the statement a second time on the success path; close
			// errors are ignored here.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ee) {
			}
		}
	}

	/******************************************
	 * 	create the activity template together with its extended attributes,
	 * 	assignments, escalations, multi-instance infos, notifies and actual parameters
	 */
	private String createActivityTmplTmpl(boolean isCustom,WorkflowPackage pkg,Activity activity,Connection conn,String pkgtid,int insideType) throws SQLException {
		// Writes an activity template with the same 76-column layout and child-row order as
		// createActivityTmpl, into WF_TMPL_ACTIVITY_TMPL; its TID comes from the same activity
		// sequence as regular activities, with the same "c_" rule.
		PreparedStatement stmt=null;
		try {
			log.debug("create new Activity: : "+activity.getName()+",pkgtid is:"+pkgtid);
			//create new activity
			String newActTid=IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTIVITY",conn);
			if(isCustom){
				newActTid="c_"+newActTid;
			}
			//create ExAttributesEle
			createTmplExAtts(isCustom,activity.getExAttributesEle(),pkgtid,"0",newActTid,conn);
			//create activity's assignworker
			createActAssignments(isCustom,activity.getAssignWorkers(),conn,pkgtid,activity.getPTID(),newActTid);
			//create activity escalation 
			createEscalationActions(isCustom,activity.getEscalationActions(),conn,pkgtid,"0",newActTid);
			//create multiInstance info
			createActMultiInsInfos(isCustom,activity.getMultiInsInfos(),conn,pkgtid,activity.getPTID(),newActTid);
			//create activity notify
			createNotifyInfos(isCustom,activity.getNotifyInfos(),conn,pkgtid,"0",newActTid);
			//create activity user defined ex values
			createTmplUserDefinedExValue(isCustom,pkgtid,newActTid,"activity",activity.getUserDefinedExValueMap(),conn);
			
			if(activity.getDeadLineInfo()!=null){
				String deadLineId=createDeadlineInfo(isCustom,activity.getDeadLineInfo(),conn);
				activity.setDeadLineId(deadLineId);
			}
			//create activity insert script
			StringBuffer sql=new StringBuffer();
			sql.append("INSERT INTO  "+getSchema()+"WF_TMPL_ACTIVITY_TMPL(");
		    sql.append("ACTIVITY_TID,PACKAGE_TID,PROCESS_TID,BLOCK_TID,BLOCK_DID,INSIDE_TYPE,ACTIVITY_DID,");
			sql.append("ACTIVITY_NAME,ACTIVITY_DESCRIPTION,LIMIT2,START_MODE,FINISH_MODE,PRIORITY,");
			sql.append("ICON,DOCUMENTATION,ACTIVITY_TYPE,IS_START,IS_START_BY_CREATOR,IS_END,ACTIVITY_REF_DID,");
			sql.append("BLOCK_INITIAL_DID,IMPLEMENTATION_TYPE,TOOL_DID,ASSIST_DID,VIEW_DID,TOOL_DESCRIPTION,TOOL_TYPE,SUBFLOW_DID,SUBFLOW_TID,SUBFLOW_NAME,");
			sql.append("SUBFLOW_EXECUTION,IS_SI_TRUE,SI_COST,SI_INSTANTIATION,IS_TIMEESTIMATION_TURE,");
			sql.append("SI_DUARATION,SI_WAITING_TIME,SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE,TRANSITIONREF_NAME,TRANSITIONREF_TYPE,DESC_EXPRESSION,XPOS,YPOS,");
			sql.append("HEIGHT,WIDTH,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,ROUTE_TYPE,");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS, IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL,ASSIGN_TYPE, PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Bindings follow the same order as in createActivityTmpl, so any column change has to
			// be made in both methods.
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			int i=0;
			stmt.setString(++i, newActTid);//activityTmplID
			stmt.setString(++i, pkgtid);//pkgTmplID
			stmt.setString(++i, activity.getPTID());//workflowProcessTmplID
			stmt.setString(++i, activity.getBTID());//BlockActivityTmplID
			stmt.setString(++i, activity.getBDID());//BlockActivityDID
			stmt.setInt(++i, insideType);
			
			stmt.setString(++i, activity.getId());//activityDID
			stmt.setString(++i, activity.getName());//activity name
			stmt.setString(++i, activity.getDescription());//activity Description
			if(activity.getLimit()!=null)
				stmt.setString(++i, activity.getLimit().toString());//limit
			else
				stmt.setString(++i, null);//limit
			stmt.setInt(++i, activity.getStartMode().getValue());//StartMode
			stmt.setInt(++i, activity.getFinishMode().getValue());//FinishMode
			stmt.setInt(++i, activity.getPriority());//Priority
			stmt.setString(++i, activity.getIcon());//Icon
			stmt.setString(++i, activity.getDocumentation());//Documentation		
			stmt.setInt(++i, activity.getActivityType().getValue() );//ActivityType
			if(activity.isStart()) stmt.setInt(++i, 1);//IsStart
			else stmt.setInt(++i, 0);
			if(activity.isStartByCreator()) stmt.setInt(++i, 1);
			else stmt.setInt(++i, 0);
			if(activity.isEnd())  stmt.setInt(++i, 1);//IsEnd
			else stmt.setInt(++i, 0);
			if(activity.getActivityType().getValue()==ActivityType.BLOCKACTIVITY_TYPE){//Activity type=2(block activity )BlockActivityTmplRef ,BlockActivityIinitalActivityTmplRef			
				stmt.setString(++i, activity.getBlockActivity().getActivitySetRef());//ActivitySetRef=BlockActivityTmplRef
				stmt.setString(++i, activity.getBlockActivity().getInitialActivityDID());//BlockInitialId
			}else {
				stmt.setString(++i, null);//block activity type	BlockActivityTmplRef
			    stmt.setString(++i, null);//BlockActivityIinitalActivityTmplRef
			}
			
			//Activity type=3(Implementation activity)ActivityType ImplementationType	ToolDID	AssistID	ViewID	ToolDescription	ToolType	SubflowDID	SubflowName	SubflowExecution
			if(activity.getActivityType().getValue()==ActivityType.IMPLEMENTATION_TYPE){
				stmt.setInt(++i, activity.getImplementationType().getValue());
				if(activity.getImplementationType().getValue()==ImplementationType.TOOL_TYPE){
					stmt.setString(++i,((Tool)activity.getImplementation()).getDID() );
					stmt.setString(++i, activity.getAssistAppDID());
					stmt.setString(++i, activity.getViewAppDID());
					stmt.setString(++i, ((Tool)activity.getImplementation()).getDescription());
					if(((Tool)activity.getImplementation()).getToolType()!=null)
						stmt.setInt(++i, ((Tool)activity.getImplementation()).getToolType().getValue());
					else
						stmt.setInt(++i, 0);
				}
				else {//set null value to column
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
				if(activity.getImplementationType().getValue()==ImplementationType.SUBFLOW_TYPE){
						stmt.setString(++i,((SubFlow)activity.getImplementation()).getDID() );
						stmt.setString(++i, ((SubFlow)activity.getImplementation()).getTID());
						stmt.setString(++i, ((SubFlow)activity.getImplementation()).getName());
						if(((SubFlow)activity.getImplementation()).getExecution()!=null)
							stmt.setInt(++i, ((SubFlow)activity.getImplementation()).getExecution().getValue());
						else
							stmt.setInt(++i, 0);
				}
				else {//set null value to column
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
			}
			else{
				stmt.setInt(++i, 0);
				stmt.setString(++i,null );
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setString(++i,null );
				stmt.setString(++i, null);
				stmt.setString(++i,null );
				stmt.setInt(++i, 0);
			}
		
			//SIInstantiation	SICost	IsTimeEstimationTrue	TimeEstimationDef
			if(activity.getSimulationInformation()==null){
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setInt(++i, 0);
				
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			}
			else{
				stmt.setInt(++i, 1);
				stmt.setString(++i, activity.getSimulationInformation().getCost());
				stmt.setInt(++i, activity.getSimulationInformation().getInstantiationType().getValue());
				if(activity.getSimulationInformation().getTimeEstimation()==null){
					stmt.setInt(++i, 0);//is timeestimation true
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
				}
				else{
	    			stmt.setInt(++i, 1);//is timeestimation true
	    			if(activity.getSimulationInformation().getTimeEstimation().getDuration()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getDuration().toString());
	    			else
	    				stmt.setString(++i, null);
	    			if(activity.getSimulationInformation().getTimeEstimation().getWaitingTime()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWaitingTime().toString() );
	    			else
	    				stmt.setString(++i, null );
	    			if(activity.getSimulationInformation().getTimeEstimation().getWorkingTime()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWorkingTime().toString());
	    			else
	    				stmt.setString(++i, null);
				}
			}
				
				
			//TransitionRestriction  TRJoinsType TRSplitType
			if(activity.getTransitionRestriction()!=null){
				stmt.setInt(++i, 1);//is transitionrestriction true
				String trName="";
				int trType=0;
				// As in createActivityTmpl, a split overwrites a join's name and type when both
				// are present.
				if(activity.getTransitionRestriction().getJoin()!=null){
					trName="Join";
					trType=activity.getTransitionRestriction().getJoin().getType().getValue();
				}
				if(activity.getTransitionRestriction().getSplit()!=null){
					trName="Split";
					trType=activity.getTransitionRestriction().getSplit().getType().getValue();
				}
				stmt.setString(++i, trName);
				stmt.setInt(++i, trType);
			}
			else {
				stmt.setInt(++i, 0);//is transitionrestriction true
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			stmt.setString(++i, activity.getDescXpression() );		
			stmt.setLong(++i, activity.getXPOS());
			stmt.setLong(++i, activity.getYPOS());
			stmt.setLong(++i, activity.getHeight());
			stmt.setLong(++i, activity.getWidth());			
			stmt.setString(++i, activity.getInputStructDID());
			stmt.setString(++i, activity.getOutputStructDID());
			if(activity.getRouteType()!=null)
				stmt.setInt(++i, activity.getRouteType().getValue());
			else
                 stmt.setInt(++i, 0);
			stmt.setInt(++i, activity.getComponentType().getValue());
			
			stmt.setInt(++i, activity.getKeepTasksFlag()?1:0);
			stmt.setInt(++i, activity.getSingleAvailableActInsFlag()?1:0);
			stmt.setInt(++i,activity.isReleContainerDeadline()?1:0);
			// Missing task creation, pull and push types take the same defaults as in
			// createActivityTmpl.
			if(activity.getTaskCreationType()!=null)
				stmt.setInt(++i,activity.getTaskCreationType().getValue());
			else
				stmt.setInt(++i,TaskCreationType.PULL_TYPE);
			if(activity.getPullTaskType()!=null)
				stmt.setInt(++i,activity.getPullTaskType().getValue());
			else
				stmt.setInt(++i,PullTaskType.STATIC_TYPE);
			if(activity.getPushTaskType()!=null)
				stmt.setInt(++i,activity.getPushTaskType().getValue());
			else
				stmt.setInt(++i,PushTaskType.CYCLE_TYPE);
			
			stmt.setInt(++i, activity.getUserDefinedFlag()?1:0);
			
			stmt.setString(++i, activity.getDeadLineId());
			
			Condition preCondition=activity.getPreCondition();
			if(preCondition!=null){
				stmt.setString(++i, preCondition.getValue());
				if(preCondition.getType()!=null)
					stmt.setInt(++i, preCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			Condition postCondition=activity.getPostCondition();
			if(postCondition!=null){
				stmt.setString(++i, postCondition.getValue());
				if(postCondition.getType()!=null)
					stmt.setInt(++i, postCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			
			Condition terminateCondition=activity.getTerminateMultiCondition();
			if(terminateCondition!=null){
				stmt.setString(++i, terminateCondition.getValue());
				if(terminateCondition.getType()!=null)
					stmt.setInt(++i, terminateCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			
			stmt.setInt(++i,activity.isSubstituteEnable()?1:0);
			stmt.setInt(++i,activity.isTransferEnable()?1:0);
			stmt.setInt(++i,activity.isJumpEnable()?1:0);
			stmt.setInt(++i,activity.isAssistEnable()?1:0);
			stmt.setInt(++i,activity.isViewEnable()?1:0);
			stmt.setInt(++i,activity.isWithdrawEnable()?1:0);
			stmt.setInt(++i,activity.isGobackEnable()?1:0);
			stmt.setString(++i,activity.getAuthItemId());
			stmt.setString(++i,activity.getAuthItemName());
			stmt.setInt(++i,activity.isProcessPass()?1:0);
			
			stmt.setInt(++i,activity.isArchiveFlag()?1:0);
			
			stmt.setInt(++i,activity.isReadOnly()?1:0);
			stmt.executeUpdate();
			stmt.close();
			
			// Actual parameters come from the block, tool or subflow part, as for regular
			// activities, and are written under this template's TID.
			List actualParameters=null;
			if(activity.getActivityType().getValue()==ActivityType.BLOCKACTIVITY_TYPE){
				actualParameters=activity.getBlockActivity().getActualParameters();
			}
			if(activity.getActivityType().getValue()==ActivityType.IMPLEMENTATION_TYPE){
				if(activity.getImplementationType().getValue()==ImplementationType.TOOL_TYPE){
					actualParameters=((Tool)activity.getImplementation()).getActualParameters();
				}
				if(activity.getImplementationType().getValue()==ImplementationType.SUBFLOW_TYPE){
				    actualParameters=((SubFlow)activity.getImplementation()).getActualParameters();
				}
			}
			if(actualParameters!=null){
				for(Iterator iterator=actualParameters.iterator();iterator.hasNext();)
				{
					ActualParameter actualParameter=(ActualParameter)iterator.next();
					createActualParameter(isCustom,actualParameter, conn,newActTid,"activity");
				}
			}
			
			return newActTid;
	    }
		catch(SQLException e)
		{
			e.printStackTrace();
		    log.fatal("Unable to create activity for #"+activity.getName(),e);
		    throw new SQLException("Unable to create activity for #"+activity.getName());
		}
		catch(Exception ee){
			ee.printStackTrace();
		    log.fatal("Unable to create activity for #"+activity.getName(),ee);
		   throw new SQLException("Unable to create activity for #"+activity.getName());
		}finally{
			try{
				if(stmt!=null) stmt.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 *  create template exAttributes
	 * 
	 */
	private void createTmplExAtts(boolean isCustom,ExAttributesEle exAttribute,String pkgTid,String processTid,String actTid,Connection conn) throws SQLException {
		// A null element writes nothing. Otherwise one row is stored under (package, process,
		// activity) TIDs, where processes pass "0" as the activity TID and activities pass "0" as
		// the process TID.
		if(exAttribute==null) return;
		PreparedStatement stmt=null;
		try {
			log.debug("create new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
			StringBuffer sql=new StringBuffer();
			sql.append("INSERT INTO  "+getSchema()+"WF_TMPL_EXTRS(");
			sql.append("PACKAGE_TID,PROCESS_TID,ACTIVITY_TID,");
			sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
		    sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");		
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			// 27 values: the three keys, then eight names, eight mappings and eight default values
			// in A to H order, the order getTmplExAttrs reads them back.
			int i=0;		
			stmt.setString(++i, pkgTid);
			stmt.setString(++i, processTid);
			stmt.setString(++i, actTid);
			
			stmt.setString(++i, exAttribute.getExAttrAName());
			stmt.setString(++i, exAttribute.getExAttrBName());
			stmt.setString(++i, exAttribute.getExAttrCName());
			stmt.setString(++i, exAttribute.getExAttrDName());
			stmt.setString(++i, exAttribute.getExAttrEName());
			stmt.setString(++i, exAttribute.getExAttrFName());
			stmt.setString(++i, exAttribute.getExAttrGName());
			stmt.setString(++i, exAttribute.getExAttrHName());
			stmt.setString(++i, exAttribute.getExAttrAMapping());
			stmt.setString(++i, exAttribute.getExAttrBMapping());
			stmt.setString(++i, exAttribute.getExAttrCMapping());
			stmt.setString(++i, exAttribute.getExAttrDMapping());
			stmt.setString(++i, exAttribute.getExAttrEMapping());
			stmt.setString(++i, exAttribute.getExAttrFMapping());
			stmt.setString(++i, exAttribute.getExAttrGMapping());
			stmt.setString(++i, exAttribute.getExAttrHMapping());
			
			stmt.setString(++i, exAttribute.getExAttrADefaultValue());
			stmt.setString(++i, exAttribute.getExAttrBDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrCDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrDDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrEDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrFDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrGDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrHDefaultValue());
			stmt.executeUpdate();
		}catch(SQLException e){
			// The stack trace is printed only with debug logging enabled; the fatal log entry is
			// always written.
			if(log.isDebugEnabled()) e.printStackTrace();
		    log.fatal("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid,e);
		    throw new SQLException("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
		}catch(Exception ee){
			if(log.isDebugEnabled()) ee.printStackTrace();
		    log.fatal("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid,ee);
		     throw new SQLException("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
		}finally{
    		try{
    			if(stmt!=null) stmt.close();
    		}catch(Exception e){}
    	}
	}
	
	



	/**
	 * Inserts one bend point of a transition under its own generated TID, storing the list
	 * position i as POINT_ORDER so getTransitionPoints can return the points in saved order.
	 */
	private void createTransitionPoints(boolean isCustom, String transitionId, Position position, int i,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new points,").append(transitionId).append(", position is:").append(
					position).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITON_POINTS (")
					.toString());
			sql.append("POINT_TID,TRANSITION_TID,XPOS,YPOS,POINT_ORDER)");
			sql.append(" VALUES(?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Point TIDs come from their own sequence and follow the same "c_" rule for custom
			// uploads.
			String newPointTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_POINTS", conn);
			if (isCustom) {
				newPointTid = "c_" + newPointTid;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, newPointTid);
			stmt.setString(2, transitionId);
			stmt.setInt(3, position.getX());
			stmt.setInt(4, position.getY());
			// POINT_ORDER is the zero-based position passed by createTransition.
			stmt.setInt(5, i);
			stmt.executeUpdate();
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("Unable to create new points", e);
			throw new SQLException("Unable to create new points");
		} catch (Exception ee) {
			log.fatal("Unable to create new points", ee);
			throw new SQLException("Unable to create new points");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Inserts one split transition reference linking an activity TID to a transition TID;
	 * uploadTemplate sets both TIDs on the reference before calling, and the DID and priority are
	 * stored so getTransitionRefs can rebuild it.
	 */
	private void createTransitionRef(boolean isCustom, TransitionReference tr, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new TransitionReference: : ").append(tr.getDID()).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITIONREF(")
					.toString());
			sql.append("TRANSITION_TID,ACTIVITY_TID,TRANSITION_DID,RF_PRIORITY)");
			sql.append(" VALUES(?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, tr.getTID());
			stmt.setString(2, tr.getATID());
			stmt.setString(3, tr.getDID());
			// The reference's priority is stored as RF_PRIORITY and restored on download.
			stmt.setInt(4, tr.getPriority());

			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create TransitionReference for #").append(tr.getDID()).toString(),
					e);
			throw new SQLException(new StringBuilder("Unable to create  TransitionReference for #").append(tr.getDID())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Writes the (process TID, set DID) row that getActivitySets uses to enumerate the sets of a
	 * process.
	 */
	private void createActivitySet(boolean isCustom, ActivitySet activitySet, String ptid, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			// A null set writes nothing and returns without error.
			if (activitySet == null) {
				return;
			}
			log.debug(new StringBuilder("create new activity set: ").append(activitySet.getId()).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_ACTIVITY_SET(")
					.toString());
			sql.append("PROCESS_TID,ACTIVITY_SET_DID) VALUES(?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, activitySet.getId());

			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to create activity set for #").append(activitySet.getId()).toString(),
					e);
			throw new SQLException(new StringBuilder("Unable to create  activity set for #").append(activitySet.getId())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Generates a transition TID, inserts the 21-column row keyed by process TID and the
	 * transition's activity set DID, writes its bend points in list order and returns the new TID.
	 */
	private String createTransition(boolean isCustom, Transition transition, Connection conn, String ptid)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new TransitionReference: : ").append(transition.getId()).toString());
			String newTransitionTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_TRANSITION", conn);
			if (isCustom) {
				newTransitionTid = "c_" + newTransitionTid;
			}
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITION(").toString());
			sql.append("TRANSITION_TID,PROCESS_TID,ACTIVITY_SET_DID,TRANSITION_NAME,CONDITION_TYPE,");
			sql.append(
					"CONDITION_XPRESSION,FROM_DID,TO_DID,TRANSITION_DID,IS_GOBACK,")
					.append(
							"IS_ORIGINAL_PF,IS_DL,IS_SET_CALENDAR,BUSINESS_CALENDAR,SRCPortIndex,");
			sql.append(
					"DESTPortIndex,CONDITION_DESCRIPTION,RF_PRIORITY,ROUTE_TYPE,FORCE_TYPE,IS_READONLY)")
					.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, newTransitionTid);
			stmt.setString(2, ptid);
			String setDID = "0";
			if (transition.getActivitySetDID() != null && transition.getActivitySetDID().trim().length() > 0) {
				setDID = transition.getActivitySetDID();
			}
			stmt.setString(3, transition.getActivitySetDID());
			stmt.setString(4, transition.getName());
			// The condition and its type are dereferenced directly, so every transition must carry
			// a condition with a type.
			stmt.setInt(5, transition.getCondition().getType().getValue());
			stmt.setString(6, transition.getCondition().getValue());
			stmt.setString(7, transition.getFromDID());
			stmt.setString(8, transition.getToDID());
			stmt.setString(9, transition.getId());
			stmt.setInt(10, transition.isGoBack() ? 1 : 0);
			stmt.setInt(11, transition.isOriginalPF() ? 1 : 0);
			stmt.setInt(12, transition.isDeadLine() ? 1 : 0);
			stmt.setInt(13, transition.isSetCalendar() ? 1 : 0);
			stmt.setString(14, transition.getCalendar());
			// Both port index columns are written as the constant 2, and the readers copy whatever
			// is stored into the transition's source and destination ports.
			stmt.setInt(15, 2);
			stmt.setInt(16, 2);
			stmt.setString(17, transition.getDescription());
			stmt.setInt(18, transition.getPriority());
			stmt.setInt(19, transition.getRouteType());
			stmt.setInt(20, transition.getForceType());
			stmt.setInt(21, transition.getIsReadOnly());

			stmt.executeUpdate();
			stmt.close();
			// Points are inserted after the transition row exists, numbered from 0, so a path with
			// three points is stored with orders 0, 1 and 2.
			int i = 0;
			Iterator iter = transition.getPoints().iterator();
			while (iter.hasNext()) {
				Position position = (Position) iter.next();

				createTransitionPoints(isCustom, newTransitionTid, position, i, conn);

				i++;
			}
			return newTransitionTid;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create transition for #").append(transition.getId()).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create  transition for #").append(transition.getId())
					.toString());
		} catch (Exception ee) {
			log.fatal(new StringBuilder("Unable to create transition for #").append(transition.getId()).toString(), ee);
			throw new SQLException(new StringBuilder("Unable to create  transition for #").append(transition.getId())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Inserts one administrator row per entry under the package and process TIDs; getProcessAdmins
	 * reads the same columns back in the same order.
	 */
	private void createProcessAdmins(boolean isCustom, List administrators, Connection conn, String pkgtid, String ptid)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new admins of pkgtid#").append(pkgtid).append(" ptid is #").append(
					ptid).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_PROCESS_ADMIN(")
					.toString());
			sql
					.append("PACKAGE_TID, PROCESS_TID, NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE,");
			sql
					.append(" IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// A null or empty list prepares no statement and writes nothing.
			if (administrators != null && administrators.size() > 0) {
				Iterator iter = administrators.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					ProcessAdminInfo adminInfo = (ProcessAdminInfo) iter.next();
					stmt.setString(1, pkgtid);
					stmt.setString(2, ptid);
					stmt.setString(3, adminInfo.getName());
					// Assignment, user, role and department types are dereferenced directly, so
					// each administrator needs all four set; the role and department flags are
					// stored as 1 or 0.
					stmt.setInt(4, adminInfo.getType().getValue());
					stmt.setInt(5, adminInfo.getUserType().getValue());
					stmt.setString(6, adminInfo.getUserValue());
					stmt.setInt(7, adminInfo.isSetRole() ? 1 : 0);
					stmt.setInt(8, adminInfo.getRoleType().getValue());
					stmt.setString(9, adminInfo.getRoleValue());
					stmt.setInt(10, adminInfo.isSetDep() ? 1 : 0);
					stmt.setInt(11, adminInfo.getDepType().getValue());
					stmt.setString(12, adminInfo.getDepValue());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create admins for pkgtid#").append(pkgtid).append(" ptid is: ")
					.append(ptid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create  admins for #").append(pkgtid).append(
					" ptid is: ").append(ptid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {

			}
		}

	}

	/**
	 * Appends one ProcessAdminInfo per row for the package and process TIDs, converting the
	 * integer columns back through the type enums.
	 */
	private void getProcessAdmins(List administrators, Connection conn, String pkgtid, String ptid)
			throws SQLException {
		log.debug(new StringBuilder("try to get process admins for pkgtid#").append(pkgtid).append(" ptid is: ").append(
				ptid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.debug(new StringBuilder("get ace of pkgtid#").append(pkgtid).append(" ptid is: ").append(ptid)
					.toString());
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE ");

			sql.append(new StringBuilder(" FROM ").append(getSchema()).append(
					"WF_TMPL_PROCESS_ADMIN WHERE PACKAGE_TID = ? AND PROCESS_TID = ?  ").toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			rs = stmt.executeQuery();
			ProcessAdminInfo adminInfo = null;
			while (rs.next()) {
				String name = rs.getString(1);
				int assignType = rs.getInt(2);
				int userType = rs.getInt(3);
				String userValue = rs.getString(4);
				int isSetRole = rs.getInt(5);
				int roleType = rs.getInt(6);
				String roleValue = rs.getString(7);
				int isSetDep = rs.getInt(8);
				int depType = rs.getInt(9);
				String depValue = rs.getString(10);

				adminInfo = new ProcessAdminInfo();
				adminInfo.setName(name);
				adminInfo.setType(AssignTaskType.valueToType(assignType));
				adminInfo.setUserType(ValueFromType.valueToType(userType));
				adminInfo.setUserValue(userValue);
				// A stored 1 becomes true and any other value false, for both the role and
				// department flags.
				adminInfo.setRoleFlag(isSetRole == 1);
				adminInfo.setRoleType(ValueFromType.valueToType(roleType));
				adminInfo.setRoleValue(roleValue);
				adminInfo.setDepFlag(isSetDep == 1);
				adminInfo.setDepType(ValueFromType.valueToType(depType));
				adminInfo.setDepValue(depValue);
				administrators.add(adminInfo);

			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get process admins for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to get  process admins for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Inserts swimlanes under the package TID, process TID and activity set DID, where "0" marks
	 * process-level lanes. Each swimlane receives a new random UUID before insertion, replacing
	 * any id it had, and keeps that new id on the object.
	 */
	private void createSwimlines(boolean isCustom, List swimlines, Connection conn, String pkgtid, String ptid,
			String actSetDid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create swimline of pkgtid#").append(pkgtid).append(" ptid is #").append(ptid)
					.append(",actSetDid is #").append(actSetDid).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_SWIMLINE(").toString());
			sql
					.append("PACKAGE_TID, PROCESS_TID, ACTIVITYSET_DID, ID, NAME, DESC2,");
			sql.append(" ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			if (swimlines != null && swimlines.size() > 0) {
				int i = 0;
				Iterator iter = swimlines.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					Swimline swimline = (Swimline) iter.next();
					// The generated UUID is the stored ID, so swimlanes receive new ids on every
					// upload.
					swimline.setId(UUID.randomUUID().toString());
					stmt.setString(1, pkgtid);
					stmt.setString(2, ptid);
					stmt.setString(3, actSetDid);
					stmt.setString(4, swimline.getId());
					stmt.setString(5, swimline.getName());
					stmt.setString(6, swimline.getDescription());
					stmt.setInt(7, swimline.getOrienType().getValue());
					stmt.setInt(8, swimline.getX());
					stmt.setInt(9, swimline.getY());
					stmt.setInt(10, swimline.getWidth());
					stmt.setInt(11, swimline.getHeight());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create swimline of pkgtid#").append(pkgtid).append(" ptid is #")
					.append(ptid).append(",actSetDid is #").append(actSetDid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create swimline of pkgtid#").append(pkgtid).append(
					" ptid is #").append(ptid).append(",actSetDid is #").append(actSetDid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Appends swimlanes matching all three keys, converting the orientation integer back through
	 * OrienType; the process-level call passes "0" as actSetDid, mirroring createSwimlines.
	 */
	private void getSwimlines(List swimlines, Connection conn, String pkgtid, String ptid, String actSetDid)
			throws SQLException {
		log.debug(new StringBuilder("try to get swimlines for pkgtid#").append(pkgtid).append(" ptid is: ").append(ptid)
				.append(" actSetDid is: ").append(actSetDid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ID, NAME, DESC2, ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE ");
			sql
					.append(new StringBuilder(" FROM ").append(getSchema())
							.append("WF_TMPL_SWIMLINE WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITYSET_DID = ? ")
							.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, actSetDid);

			rs = stmt.executeQuery();
			Swimline swimline = null;
			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String desc = rs.getString(3);
				int orienType = rs.getInt(4);
				int xValue = rs.getInt(5);
				int yValue = rs.getInt(6);
				int widthValue = rs.getInt(7);
				int heightValue = rs.getInt(8);

				swimline = new Swimline(id, name);
				swimline.setDescription(desc);
				swimline.setOrienType(OrienType.valueToType(orienType));
				swimline.setX(xValue);
				swimline.setY(yValue);
				swimline.setWidth(widthValue);
				swimline.setHeight(heightValue);

				swimlines.add(swimline);

			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get swimlines for pkgtid#").append(pkgtid).append(" ptid is: ")
					.append(ptid).append(" actSetDid is: ").append(actSetDid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to get swimlines for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Inserts one action row per entry, each with its own generated TID; processes call it with
	 * atid "0" and activities with ptid "0". Every exception, not only SQL errors, is rethrown as
	 * SQLException.
	 */
	private void createEscalationActions(boolean isCustom, List actions, Connection conn, String pkgtid, String ptid,
			String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log
					.debug(new StringBuilder("create escalation actions of pkgtid#").append(pkgtid).append(" ptid is #")
							.append(ptid).append(",atid is #").append(atid).toString());
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_ACTION(").toString());
			sql
					.append("ACTION_TID, PACKAGE_TID, PROCESS_TID, ACTIVITY_TID,");
			sql.append(" ID, NAME, EVENT_TYPE, RELE_ACTION_ID,");
			sql
					.append(" PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			if (actions != null && actions.size() > 0) {
				Iterator iter = actions.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					EscalationAction action = (EscalationAction) iter.next();
					// Action TIDs come from their own sequence and follow the same "c_" rule.
					String newTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTION", conn);
					if (isCustom) {
						newTid = "c_" + newTid;
					}
					stmt.setString(1, newTid);
					stmt.setString(2, pkgtid);
					stmt.setString(3, ptid);
					stmt.setString(4, atid);
					stmt.setString(5, action.getId());
					stmt.setString(6, action.getName());
					stmt.setInt(7, action.getEventType().getValue());
					stmt.setString(8, action.getActionId());
					// A precondition without a type stores type 0; getEscalationActions only
					// rebuilds a precondition when the type is non-zero and the text non-null.
					if (action.getPreCondition() != null) {
						stmt.setString(9, action.getPreCondition().getValue());
						if (action.getPreCondition().getType() != null) {
							stmt.setInt(10, action.getPreCondition().getType()
									.getValue());
						} else {
							stmt.setInt(10, 0);
						}
					} else {
						stmt.setString(9, null);
						stmt.setInt(10, 0);
					}
					// An attached deadline is inserted first so its id can be bound into
					// DEADLINE_ID; without one the column is NULL.
					if (action.getDeadLineInfo() != null) {
						String newDeadLineTid = createDeadlineInfo(isCustom, action
								.getDeadLineInfo(), conn);
						stmt.setString(11, newDeadLineTid);
					} else {
						stmt.setString(11, null);
					}

					stmt.setInt(12, action.getTransactionType().getValue());
					stmt.executeUpdate();
					stmt.close();
				}
			}

		} catch (Exception e) {
			// The stack trace is printed only with debug logging enabled, and the fatal log entry
			// is always written.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create actions of pkgtid#").append(pkgtid).append(" ptid is #")
					.append(ptid).append(",atid is #").append(atid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create actions of pkgtid#").append(pkgtid).append(
					" ptid is #").append(ptid).append(",atid is #").append(atid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}



	/**
	 * Appends escalation actions for the exact package, process and activity triple, rebuilding
	 * preconditions and running one extra deadline query per action that references a deadline.
	 */
	private void getEscalationActions(List actions, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ID, NAME, EVENT_TYPE, RELE_ACTION_ID, PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACTION WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			EscalationAction action = null;

			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				int eventType = rs.getInt(3);
				String actionId = rs.getString(4);
				String preConditionValue = rs.getString(5);
				int conditionType = rs.getInt(6);
				String deadLineId = rs.getString(7);
				int transactionType = rs.getInt(8);
				
				action = new EscalationAction(id, name);
				action.setEventType(EventType.valueToType(eventType));
				action.setActionId(actionId);
				// A precondition is restored only when both type and text were stored, the same
				// rule applied to assignments.
				if (conditionType != 0 && preConditionValue != null) {
					Condition condition = new BasicCondition();
					condition.setValue(preConditionValue);
					condition.setType(ConditionType.valueToType(conditionType));
					action.setPreCondition(condition);
				}
				action.setTransactionType(TransactionType.valueToType(transactionType));

				// A blank or null DEADLINE_ID leaves the action without deadline information.
				if (deadLineId != null && deadLineId.trim().length() > 0) {
					DeadLineInfo info = getDeadLineInfo(deadLineId, conn);
					action.setDeadLineInfo(info);
				}
				actions.add(action);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Writes the variable id and token of each multi-instance entry under the package, process and
	 * activity TIDs.
	 */
	private void createActMultiInsInfos(boolean isCustom, List multiInsInfos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create multi act inses of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACT_MULTI_INS(");
			
			sql.append("PACKAGE_TID, PROCESS_TID, ACTIVITY_TID, VARIABLE_ID, TOKEN)");
			sql.append(" VALUES(?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// A null or empty list returns before any statement is prepared, so the finally block
			// has nothing to close.
			if (multiInsInfos == null || multiInsInfos.size() <= 0) {
				return;
			}

			Iterator iter = multiInsInfos.iterator();
			while (iter.hasNext()) {
				stmt = conn.prepareStatement(sql.toString());
				MultiActInsInfo info = (MultiActInsInfo) iter.next();
				
				stmt.setString(1, pkgtid);
				stmt.setString(2, ptid);
				stmt.setString(3, atid);
				
				stmt.setString(4, info.getVariableId());
				stmt.setString(5, info.getToken());

				System.out.println("--------------------------------------- variable id:" + info.getVariableId());
				
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to multi act inses of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create actions of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Appends one MultiActInsInfo per stored row for the exact key triple.
	 */
	private void getActMultiInsInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT VARIABLE_ID, TOKEN ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_MULTI_INS WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			MultiActInsInfo info = null;

			while (rs.next()) {
				String variableId = rs.getString(1);
				String token = rs.getString(2);

				info = new MultiActInsInfo();
				info.setVariableId(variableId);
				info.setToken(token);

				infos.add(info);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Inserts one notification row per entry with its own generated TID; channel flags are stored
	 * as 1 or 0 and an attached deadline is inserted first so its id can be bound.
	 */
	private void createNotifyInfos(boolean isCustom, List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_NOTIFY(");
			
			sql.append("NOTIFY_TID, PACKAGE_TID, PROCESS_TID, ACTIVITY_TID, ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE");
			sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// A null or empty list returns before any statement is prepared.
			if (infos == null || infos.size() <= 0) {
				return;
			}

			Iterator iter = infos.iterator();
			while (iter.hasNext()) {
				stmt = conn.prepareStatement(sql.toString());
				NotifyInfo info = (NotifyInfo) iter.next();
				String newTid =	IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_NOTIFY", conn);
				if (isCustom){
					newTid ="c_" + newTid;
				}
				stmt.setString(1, newTid);
				stmt.setString(2, pkgtid);
				stmt.setString(3, ptid);
				stmt.setString(4, atid);

				stmt.setString(5, info.getId());
				stmt.setString(6, info.getName());
				// Event, precondition and recipient types are dereferenced directly, so each
				// notification needs all three set.
				stmt.setInt(7, info.getEventType().getValue());
				stmt.setString(8, info.getPreCondition());
				stmt.setInt(9, info.getPreConditionType().getValue());
				stmt.setInt(10, info.getReceipientType().getValue());
				stmt.setInt(11, info.getIsEmailNotification() ? 1 : 0);
				stmt.setInt(12, info.getIsSMSNotification() ? 1 : 0);
				stmt.setInt(13, info.getIsRTXNotification() ? 1 : 0);
				stmt.setInt(14, info.getIsMessageNotification() ? 1 : 0);
				stmt.setString(15, info.getSubject());
				stmt.setString(16, info.getContent());
				stmt.setString(17, info.getActId());
				// Notification deadlines are written through createDeadlineInfo with the same
				// custom prefix rule.
				if (info.getDeadLineInfo() != null) {
					String newDeadLineTid = createDeadlineInfo(isCustom,info.getDeadLineInfo(), conn);
					stmt.setString(18, newDeadLineTid);
				} else {
					stmt.setString(18, null);
				}
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Rebuilds the notifications for a key triple, converting the type integers back through their
	 * enums and running a deadline query for each row that has a non-blank DEADLINE_ID.
	 */
	private void getNotifyInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE ");
			sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID");
			sql.append(" FROM " + getSchema() + "WF_TMPL_NOTIFY WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			NotifyInfo info = null;

			while (rs.next()) {
				// The counter restarts at 0 for every row and must follow the 14-column select
				// order.
				int i = 0;
				i++;
				String id = rs.getString(i);
				i++;
				String name = rs.getString(i);
				i++;
				int eventType = rs.getInt(i);
				i++;
				String preCondition = rs.getString(i);
				i++;
				int conditionType = rs.getInt(i);
				i++;
				int receiptType = rs.getInt(i);
				i++;
				int isEmail = rs.getInt(i);
				i++;
				int isSMS = rs.getInt(i);
				i++;
				int isRTX = rs.getInt(i);
				i++;
				int isMsg = rs.getInt(i);
				i++;
				String subject = rs.getString(i);
				i++;
				String content = rs.getString(i);
				i++;
				String actId = rs.getString(i);
				i++;
				String deadLineId = rs.getString(i);

				info = new NotifyInfo(id, name);
				info.setEventType(EventType.valueToType(eventType));
				info.setPreCondition(preCondition);
				info.setPreConditionType(ConditionType.valueToType(conditionType));
				info.setReceipientType(ReceipientType.valueToType(receiptType));
				info.setIsEmailNotification(isEmail == 1);
				info.setIsSMSNotification(isSMS == 1);
				info.setIsMessageNotification(isMsg == 1);
				info.setIsMessageNotification(isMsg == 1);
				info.setSubject(subject);
				info.setContent(content);
				info.setActId(actId);
				info.setIsRTXNotification(isRTX == 1);

				// A blank or null DEADLINE_ID leaves the notification without deadline
				// information.
				if (deadLineId != null && deadLineId.trim().length() > 0) {
					DeadLineInfo deadLine = getDeadLineInfo(deadLineId, conn);
					info.setDeadLineInfo(deadLine);
				}
				infos.add(info);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get notify infos for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get notify infos for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Inserts one assignment row per entry under the activity, package and process TIDs; a
	 * condition's text and type are stored together, with NULL and 0 when absent.
	 */
	private void createActAssignments(boolean isCustom, List assignments, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create activity assignments of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACT_ASSIGNMENT(");
			
			sql.append("ACTIVITY_TID, PACKAGE_TID, PROCESS_TID, IS_INCLUDE, NAME, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE, ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE, INCLUDE_SUBDEPS)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (assignments == null || assignments.size() <= 0) {
				return;
			}

			Iterator iter = assignments.iterator();
			while (iter.hasNext()) {
				stmt = conn.prepareStatement(sql.toString());
				ActivityAssignment assignment = (ActivityAssignment) iter.next();
				
				// The activity TID is the first column in this table's insert order, ahead of
				// package and process.
				stmt.setString(1, atid);
				stmt.setString(2, pkgtid);
				stmt.setString(3, ptid);
				
				stmt.setInt(4, assignment.isInclude() ? 1 : 0);
				stmt.setString(5, assignment.getName());
				stmt.setString(6, assignment.getComponentId());
				// A present condition must carry a type, since its type is dereferenced without a
				// check.
				if (assignment.getCondition() != null) {
					stmt.setString(7, assignment.getCondition().getValue());
					stmt.setInt(8, assignment.getCondition().getType().getValue());
				} else {
					stmt.setString(7, null);
					stmt.setInt(8, 0);
				}
				stmt.setString(9, assignment.getActAssignValue());
				stmt.setString(10, assignment.getActAssignId());
				stmt.setInt(11, assignment.getAssignWorkerType().getValue());
				stmt.setInt(12, assignment.isSelectRole() ? 1 : 0);
				stmt.setInt(13, assignment.getRoleFromType().getValue());
				stmt.setString(14, assignment.getRoleValue());
				stmt.setInt(15, assignment.isSelectDep() ? 1 : 0);
				stmt.setInt(16, assignment.getDepFromType().getValue());
				stmt.setString(17, assignment.getDepValue());
				stmt.setInt(18, assignment.isIncludeSubDep() ? 1 : 0);
				
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to create activity assignments  of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create activity assignments  of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Appends assignments read in the 15-column select order, converting types through
	 * AssignTaskType and ValueFromType and restoring each 1 flag as true.
	 */
	private void getActAssignments(List assignments, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT NAME, IS_INCLUDE, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE,  ");
			sql.append("ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE,INCLUDE_SUBDEPS ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_ASSIGNMENT WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			ActivityAssignment assignment = null;

			while (rs.next()) {
				int i = 0;
				i++;
				String name = rs.getString(i);
				i++;
				int isInclude = rs.getInt(i);
				i++;
				String componentId = rs.getString(i);
				i++;
				String conditionValue = rs.getString(i);
				i++;
				int conditionType = rs.getInt(i);
				i++;
				String actAssignValue = rs.getString(i);
				i++;
				String actAssignId = rs.getString(i);
				i++;
				int assignType = rs.getInt(i);
				i++;
				int isSetRole = rs.getInt(i);
				i++;
				int roleType = rs.getInt(i);
				i++;
				String roleValue = rs.getString(i);
				i++;
				int isSetDep = rs.getInt(i);
				i++;
				int depType = rs.getInt(i);
				i++;
				String depValue = rs.getString(i);
				i++;
				int includeSubDeps = rs.getInt(i);

				assignment = new ActivityAssignment();
				assignment.setName(name);
				assignment.setInclude(isInclude == 1);
				assignment.setComponentId(componentId);
				// A condition is restored only when its stored type is non-zero and its text
				// non-null.
				if (conditionType != 0 && conditionValue != null) {
					Condition condition = new BasicCondition();
					condition.setValue(conditionValue);
					condition.setType(ConditionType.valueToType(conditionType));
					assignment.setCondition(condition);
				}
				assignment.setActAssignId(actAssignId);
				assignment.setActAssignValue(actAssignValue);
				assignment.setAssignWorkerType(AssignTaskType.valueToType(assignType));
				assignment.setSelectRole(isSetRole == 1);
				assignment.setRoleFromType(ValueFromType.valueToType(roleType));
				assignment.setRoleValue(roleValue);
				assignment.setSelectDep(isSetDep == 1);
				assignment.setDepFromType(ValueFromType.valueToType(depType));
				assignment.setDepValue(depValue);
				assignment.setIncludeSubDep(includeSubDeps==1);
				
				
				assignments.add(assignment);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

  /**
   * Stored value of a set flag; the download methods compare the IS_*_TRUE columns against it, so
   * any value other than 1 reads as false.
   */
  private static int TRUE = 1;

  /**
   * Writes one actual parameter row: MEMEBER_NAME takes the struct id, IN_OUT_MODE the parameter
   * type's value, DF_DID the parameter value and DF_VALUE its default value. getActualParameters
   * later queries the input and output modes separately.
   */
  private void createActualParameter(boolean isCustom,
      ActualParameter actualParameter, Connection conn, String tid, String type)
      throws SQLException {
    PreparedStatement stmt = null;
    try {
      // create the basic information
      log.debug("create new ActualParameter: : " + actualParameter.getStructId());

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACTUAL_PARAMETER(");
      sql.append("MEMEBER_NAME,PROCESS_TID,ACTIVITY_TID,IN_OUT_MODE,DF_DID,DF_VALUE)");
      sql.append(" VALUES(?,?,?,?,?,?)");
      stmt = conn.prepareStatement(sql.toString());
      // set the value
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, actualParameter.getStructId());
      // Type "process" puts tid in PROCESS_TID and "0" in ACTIVITY_TID, and any other type does
      // the reverse, so each row can be found through exactly one owner column.
      if ("process".equals(type)) {
        stmt.setString(2, tid);
        stmt.setString(3, "0");
      } else {
        stmt.setString(2, "0");
        stmt.setString(3, tid);
      }

      // The parameter type is dereferenced directly, so every parameter needs one.
      stmt.setInt(4, actualParameter.getActualParameterType().getValue());
      stmt.setString(5, actualParameter.getValue());
      stmt.setString(6, actualParameter.getDefaultValue());

      stmt.executeUpdate();
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to create ActualParameter for #" + actualParameter.getStructId(),
          e);
      throw new SQLException("Unable to create  ActualParameter for #"
          + actualParameter.getStructId());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Generates a deadline id and inserts the row when info is non-null, returning the id in both
   * cases; with a null info the returned id refers to no stored row.
   */
  private String createDeadlineInfo(boolean isCustom, DeadLineInfo info, Connection conn)
      throws SQLException {
    PreparedStatement stmt = null;
    try {
      // create the basic information
      log.debug("create deadline info ");

      String newTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_DEADLINE", conn);
      if (isCustom) newTid = "c_" + newTid;

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_DEADLINE(");
      sql.append("DEADLINE_ID, IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE, POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }

      // Statement preparation happens only when there is something to insert, which is why the
      // finally block checks for null.
      if (info != null) {
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, newTid);
        stmt.setInt(2, (info.getIsSetDeadLine() ? 1 : 0));
        stmt.setInt(3, (info.getIsSetCalendar() ? 1 : 0));
        stmt.setString(4, info.getCalendarId());
        stmt.setInt(5, info.getValueType().getValue());
        stmt.setString(6, info.getDurationValue());
        stmt.setInt(7, info.getUnitType().getValue());

        // getDeadLineInfo converts every stored policy back through valueToType, so this NONE
        // default comes back as a policy value on reload.
        if (info.getTimeoutPolicy() != null) {
          stmt.setInt(8, info.getTimeoutPolicy().getValue());
        } else {
          stmt.setInt(8, TimeOutPolicy._NONE_TYPE);
        }
        stmt.setInt(9, info.getDeadLineType().getValue());
        stmt.setString(10, info.getVariableId());
        stmt.executeUpdate();
      }

      // Callers bind this id into the owning row's DEADLINE_ID column.
      return newTid;

    } catch (Exception e) { // sql exception and no matter what error as well.

      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create deadline info ", e);
      throw new SQLException("Unable to create deadline info ");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Returns the deadline stored under the id, or null when no row matches.
   */
  private DeadLineInfo getDeadLineInfo(String deadlineTid, Connection conn)
      throws SQLException {

    log.debug("try to get deadline of deadlineTid#" + deadlineTid);

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      StringBuffer sql = new StringBuffer();
      sql
          .append("SELECT IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE,");
      sql.append("POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID ");
      sql
          .append(" FROM " + getSchema() + "WF_TMPL_DEADLINE WHERE DEADLINE_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, deadlineTid);
      rs = stmt.executeQuery();

      DeadLineInfo info = null;
      // Each row replaces info, so if several rows shared the id the last one read would be
      // returned.
      while (rs.next()) {
        // recover all the base information first
        int isSetDeadLine = rs.getInt(1);
        int isSetCalendar = rs.getInt(2);
        String calendarId = rs.getString(3);
        int valueType = rs.getInt(4);
        String durationValue = rs.getString(5);
        int unitType = rs.getInt(6);
        int policyValue = rs.getInt(7);
        int deadlineType = rs.getInt(8);
        String variableId = rs.getString(9);

        // construct a new DealLineInfo
        info = new DeadLineInfo();
        info.setCalendarId(calendarId);
        info.setDurationValue(durationValue);
        info.setIsSetCalendar((isSetCalendar == 1));
        info.setIsSetDeadLine((isSetDeadLine == 1));
        info.setValueType(DurationValueType.valueToType(valueType));
        info.setUnitType(DurationUnitType.valueToType(unitType));
        info.setTimeoutPolicy(TimeOutPolicy.valueToType(policyValue));
        info.setDeadLineType(DeadLineType.valueToType(deadlineType));
        info.setVariableId(variableId);
      }
      // A null result lets callers keep their object without deadline information.
      return info;
    } catch (SQLException e) {
      log.fatal("Unable to get deadline of deadlineTid#" + deadlineTid, e);
      throw new SQLException("Unable to get deadline of deadlineTid#" + deadlineTid);
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Loads the package row for pkgTID, then fills the package's process map, applications, data
   * structs and participants. A missing row raises a WFTmplException saying the package does not
   * exist; SQL errors from any step are logged and rethrown as WFTmplException.
   */
  @Override
  public WorkflowPackage DownloadTemplate(String pkgTID, Connection conn)
      throws WFTmplException {

    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      StringBuffer sql = new StringBuffer();
      sql.append("SELECT PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
      sql
          .append("IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
      sql.append("PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
      sql
          .append("RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
      sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR,PACKAGE_OWNER, PKG_SUBMIT_TIME, IS_TEMPLATE ");
      sql.append("FROM " + getSchema() + "WF_TMPL_PACKAGE  WHERE PACKAGE_TID = ?");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, pkgTID);
      rset = stmt.executeQuery();
      WorkflowPackage pkg = null;

      while (rset.next()) {

        String pkgDID = rset.getString(1);
        String pkgName = rset.getString(2);
        String pkgDesc = rset.getString(3);
        int isPHTrue = rset.getInt(4);
        String phXpdlVersion = rset.getString(5);
        String phVendor = rset.getString(6);
        Date phCreated = rset.getTimestamp(7);
        String phDesc = rset.getString(8);
        String phDoc = rset.getString(9);
        String phPriorityUnit = rset.getString(10);
        String phCostUnit = rset.getString(11);
        int isRHTrue = rset.getInt(12);
        String rhAuthor = rset.getString(13);
        String rhVersion = rset.getString(14);
        String rhCodePage = rset.getString(15);
        String rhCountryKey = rset.getString(16);
        String rhPubStatus = rset.getString(17);
        String rhResponsibles = rset.getString(18);
        rset.getString(19);
        int isScriptTrue = rset.getInt(20);
        String scriptType = rset.getString(21);
        String scriptVersion = rset.getString(22);
        String scriptGrammar = rset.getString(23);
        String owner = rset.getString(24);
        Timestamp subTime=rset.getTimestamp(25);
        int isTemplate=rset.getInt(26);

        PackageHeader pkgHeader = null;
        // The package header is built only when IS_PH_TRUE equals TRUE (1); otherwise the package
        // is constructed with a null header.
        if (isPHTrue == TRUE) {
          pkgHeader = new PackageHeader();
          pkgHeader.setCostUnit(phCostUnit);
          pkgHeader.setCreated(phCreated);
          pkgHeader.setDescription(phDesc);
          pkgHeader.setDocumentation(phDoc);
          pkgHeader.setPriorityUnit(phPriorityUnit);
          pkgHeader.setVendor(phVendor);
          pkgHeader.setXPDLVersion(phXpdlVersion);
        }

        Script script = null;
        // The script object is built only when its flag is 1, so its three columns are ignored
        // otherwise.
        if (isScriptTrue == TRUE) {
          script = new Script();
          script.setGrammar(scriptGrammar);
          script.setType(scriptType);
          script.setVersion(scriptVersion);
        }
        // create the basic package
        pkg = new WorkflowPackage(pkgDID, pkgName, pkgHeader, script);
        pkg.setDescription(pkgDesc);
        pkg.setPkgTID(pkgTID);

        // create the re-defineable header
        BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
        // The redefinable header is attached only when its flag is 1; its publication status is
        // parsed from the stored string by PublicationStatus.stringToType.
        if (isRHTrue == TRUE) {
          redefinableHeader.setAuthor(rhAuthor);
          redefinableHeader.setCodepage(rhCodePage);
          redefinableHeader.setCountrykey(rhCountryKey);
          redefinableHeader.setPublicationStatus(PublicationStatus
              .stringToType(rhPubStatus));
          redefinableHeader.setResponsible(rhResponsibles);
          redefinableHeader.setVersion(rhVersion);
          pkg.setRedefinableHeader(redefinableHeader);
        }

        if (isPHTrue == TRUE) {
          pkg.setPackageHeader(pkgHeader);
        }

        if (isScriptTrue == TRUE) pkg.setScript(script);

        pkg.setOwner(owner);
        // The raw status string is also kept on the package, the same value uploadTemplate writes
        // into RH_PUB_STATUS.
        pkg.setPublicationStatus(rhPubStatus);
        pkg.setSubmitTime(subTime);
        pkg.setIsBusinessTmplFlag(isTemplate==1);
      }

      // With PACKAGE_TID as the key, at most one row is expected, and pkg stays null when none
      // matches.
      if (pkg == null) throw new WFTmplException("Unable to download template for #"
          + pkgTID + ", the package not exist!");
      // get all the internal information in detail.
      // 1. for all process recursively.
      getProcessesTmpl(pkgTID, pkg.getWorkflowProcesses(), conn);
      // 2. applications
      getApplications(pkgTID, pkg.getApplications(), conn);
      // 3. data struct
      getDataStructs(pkgTID, pkg.getTypeDeclarations(), conn);
      // 4. participant
      getParticipants(pkgTID, pkg.getParticipants(), conn);

      // The package is returned only after all four fill steps succeed.
      return pkg;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to download template for #" + pkgTID, e);
      throw new WFTmplException("Unable to download template for #" + pkgTID);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Loads the released business template with the given name that has the largest PACKAGE_TID,
   * then fills it like DownloadTemplate. The name is bound as a parameter, while the released
   * status string is placed in the SQL text as a literal.
   */
  @Override
  public WorkflowPackage DownloadTemplateByName(String pkgName, Connection conn)
      throws WFTmplException {

    String pkgDID = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append("SELECT PACKAGE_DID, PACKAGE_TID, PACKAGE_DESCRIPTION,");
      sql
          .append("IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
      sql.append("PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
      sql
          .append("RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
      sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR, PACKAGE_OWNER, PKG_SUBMIT_TIME, IS_TEMPLATE ");
      sql.append("FROM " + getSchema() + "WF_TMPL_PACKAGE ");
      sql.append(" WHERE PACKAGE_TID = (SELECT MAX(PACKAGE_TID) FROM " + getSchema() + "WF_TMPL_PACKAGE  ");
      // RH_PUB_STATUS is compared with PublicationStatus.RELEASED; uploadTemplate fills that
      // column from the package's publication status string.
      sql.append(" WHERE PACKAGE_NAME = ? AND IS_TEMPLATE = 1 AND RH_PUB_STATUS = '" + PublicationStatus.RELEASED + "')");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, pkgName);
      rset = stmt.executeQuery();
      WorkflowPackage pkg = null;

      String pkgTID = null;

      // The TID is read from the row because the caller supplied only a name; every fill step
      // below uses it.
      while (rset.next()) {

        pkgDID = rset.getString(1);
        pkgTID = rset.getString(2);

        String pkgDesc = rset.getString(3);
        int isPHTrue = rset.getInt(4);
        String phXpdlVersion = rset.getString(5);
        String phVendor = rset.getString(6);
        Date phCreated = rset.getTimestamp(7);
        String phDesc = rset.getString(8);
        String phDoc = rset.getString(9);
        String phPriorityUnit = rset.getString(10);
        String phCostUnit = rset.getString(11);
        int isRHTrue = rset.getInt(12);
        String rhAuthor = rset.getString(13);
        String rhVersion = rset.getString(14);
        String rhCodePage = rset.getString(15);
        String rhCountryKey = rset.getString(16);
        String rhPubStatus = rset.getString(17);
        String rhResponsibles = rset.getString(18);
        rset.getString(19);
        int isScriptTrue = rset.getInt(20);
        String scriptType = rset.getString(21);
        String scriptVersion = rset.getString(22);
        String scriptGrammar = rset.getString(23);
        String owner = rset.getString(24);
        Timestamp subTime=rset.getTimestamp(25);
        int isTemplate=rset.getInt(26);

        PackageHeader pkgHeader = null;
        if (isPHTrue == TRUE) {
          pkgHeader = new PackageHeader();
          pkgHeader.setCostUnit(phCostUnit);
          pkgHeader.setCreated(phCreated);
          pkgHeader.setDescription(phDesc);
          pkgHeader.setDocumentation(phDoc);
          pkgHeader.setPriorityUnit(phPriorityUnit);
          pkgHeader.setVendor(phVendor);
          pkgHeader.setXPDLVersion(phXpdlVersion);
        }

        Script script = null;
        if (isScriptTrue == TRUE) {
          script = new Script();
          script.setGrammar(scriptGrammar);
          script.setType(scriptType);
          script.setVersion(scriptVersion);
        }
        // create the basic package
        pkg = new WorkflowPackage(pkgDID, pkgName, pkgHeader, script);
        pkg.setDescription(pkgDesc);
        pkg.setPkgTID(pkgTID);
        // The name passed in is set again on the package after construction.
        pkg.setName(pkgName);

        // create the re-defineable header
        BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
        if (isRHTrue == TRUE) {
          redefinableHeader.setAuthor(rhAuthor);
          redefinableHeader.setCodepage(rhCodePage);
          redefinableHeader.setCountrykey(rhCountryKey);
          redefinableHeader.setPublicationStatus(PublicationStatus
              .stringToType(rhPubStatus));
          redefinableHeader.setResponsible(rhResponsibles);
          redefinableHeader.setVersion(rhVersion);
          pkg.setRedefinableHeader(redefinableHeader);
        }

        if (isPHTrue == TRUE) {
          pkg.setPackageHeader(pkgHeader);
        }

        if (isScriptTrue == TRUE) pkg.setScript(script);

        pkg.setOwner(owner);
        pkg.setPublicationStatus(rhPubStatus);
        pkg.setSubmitTime(subTime);
        pkg.setIsBusinessTmplFlag(isTemplate==1);
      }

      // When no row matches, pkgDID is still null, so the message ends with "#null".
      if (pkg == null) throw new WFTmplException("Unable to download template for #"
          + pkgDID);

      getProcessesTmpl(pkgTID, pkg.getWorkflowProcesses(), conn);
      getApplications(pkgTID, pkg.getApplications(), conn);
      getDataStructs(pkgTID, pkg.getTypeDeclarations(), conn);
      getParticipants(pkgTID, pkg.getParticipants(), conn);

      return pkg;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to download template for #" + pkgDID, e);
      throw new WFTmplException("Unable to download template for #" + pkgDID);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  // ////////////////////////// utility

  public void getApplications(String pkgtid, List applications, Connection conn)
      throws SQLException {

    // Appends one BasicApplication per row of the package with its TID set, so phase-three style
    // tool links can be matched by TID after a reload.
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append("SELECT APPLICATION_TID, APPLICATION_DID, APPLICATION_NAME,");
      sql.append("APPLICATION_DESCRIPTION, TYPE,\tLOCATION, INPUT_STRUCT_DID,");
      sql
          .append("OUTPUT_STRUCT_DID, IS_SPECIFIED_STRUCT,JMS_TYPE,");
      sql
          .append("CONNECTION_FACTORY,JNDI,MSG_SERVER,FORM_NAME ");
      sql.append("FROM " + getSchema() + "WF_TMPL_APPLICATION WHERE PACKAGE_TID = ? ");
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, pkgtid);
      rset = stmt.executeQuery();
      Application app = null;
      while (rset.next()) {
        String apptid = rset.getString(1);
        String appdid = rset.getString(2);
        String appName = rset.getString(3);
        String appDesc = rset.getString(4);
        int type = rset.getInt(5);
        String location = rset.getString(6);
        String inputStructId = rset.getString(7);
        String outputStructId = rset.getString(8);
        int isSpecified = rset.getInt(9);
        int queueType = rset.getInt(10);
        String connectionFactory = rset.getString(11);
        String connectionJndi = rset.getString(12);
        String msgServer = rset.getString(13);
        String formName=rset.getString(14);
        app = new BasicApplication(appdid, appName);
        app.setTID(apptid);
        app.setDescription(appDesc);
        app.setApplicationType(ApplicationType.valueToType(type));
        app.setInputStructDID(inputStructId);
        app.setOutputStructDID(outputStructId);
        app.setLocation(location);
        // The struct flag comes back as true only for a stored 1.
        app.setSpecifiedStructFlag((isSpecified == 1));

        // 0 means no queue type is set
        if(queueType!=0)
            app.setQueueType(QueueType.valueToType(queueType));
        app.setConnectionFactoryName(connectionFactory);
        app.setQueueJndi(connectionJndi);
        app.setMsgServer(msgServer);
        app.setFormName(formName);

        applications.add(app);

      }
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to find applications for #" + pkgtid, e);
      throw new SQLException("Unable to find applications for #" + pkgtid);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }




	/**
	 * Works in two passes: the first appends a TypeDeclaration with an empty SchemaType per struct
	 * row, the second loads each declaration's members, so member queries start only after the
	 * struct result set has been fully read.
	 */
	public void getDataStructs(String pkgtid, List dataStructs, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT STRUCT_DID, STRUCT_NAME, DESCRIPTION ");
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_DATA_STRUCT WHERE PACKAGE_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();
			TypeDeclaration typeDeclaration = null;
			SchemaType schemaType = null;
			while (rset.next()) {
				String structdid = rset.getString(1);
				String structName = rset.getString(2);
				String structDesc = rset.getString(3);
				schemaType = new SchemaType();
				schemaType.setSchemaName(structName);
				schemaType.setDescription(structDesc);
				typeDeclaration = new TypeDeclaration(structdid, structName,
						schemaType);
				dataStructs.add(typeDeclaration);
			}

			/* get schematype members */
			if (dataStructs != null) {
				// The second pass walks the whole list, so any declarations the caller already put
				// into it are queried for members too.
				Iterator iter = dataStructs.iterator();
				while (iter.hasNext()) {
					TypeDeclaration decl = (TypeDeclaration) iter.next();
					SchemaType structSchema = (SchemaType) decl.getType();
					getDataStructMembers(pkgtid, decl.getId(), structSchema
							.getSchemaElements(), conn);
				}
			}

		} catch (SQLException e) {
			log.fatal("Unable to find applications for #" + pkgtid, e);
			throw new SQLException("Unable to find applications for #" + pkgtid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends the members of one struct in the order the database returns them, converting kind
	 * and basic type through their enums.
	 */
	public void getDataStructMembers(String pkgtid, String structdid,
			List memberList, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT MEMBER_NAME, DESCRIPTION, KIND,BASIC_TYPE,");
			sql.append("ARRAY_SIZE, DECLARE_TYPE_DID FROM " + this.getSchema()
					+ "WF_TMPL_STRUCT_MEMBER ");
			sql.append("WHERE PACKAGE_TID = ? AND STRUCT_DID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pkgtid);
			stmt.setString(2, structdid);
			rset = stmt.executeQuery();
			SchemaElement schemaElement = null;
			while (rset.next()) {
				String memberName = rset.getString(1);
				String desc = rset.getString(2);
				int kind = rset.getInt(3);
				int basicType = rset.getInt(4);
				int arraySize = rset.getInt(5);
				String declareDID = rset.getString(6);
				// Kind and basic type are both converted even for declared-type members, whose
				// basic type column was stored as 0.
				schemaElement = new SchemaElement(memberName, DataType
						.valueToType(kind), BasicType.valueToType(basicType),
						desc, arraySize);
				schemaElement.setDeclareId(declareDID);
				memberList.add(schemaElement);
			}
		} catch (SQLException e) {
			log.fatal(
					"Unable to find Struct members for #" + structdid, e);
			throw new SQLException(
					"Unable to find Struct members for #" + structdid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds each process of the package from its row and puts it into processMap under its DID. A
	 * second loop over the map then loads each process's extended attributes, transitions, data
	 * fields, activities, activity templates, administrators, actual parameters, activity sets,
	 * user-defined values, swimlanes, escalations, notifications and deadline.
	 */
	public void getProcessesTmpl(String pkgtid, HashMap processMap,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,");
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START");
			sql.append(",IS_TEMPLATE,DESC_EXPRESSION,DEADLINE_ID ");
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_PROCESS WHERE PACKAGE_TID = ? ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();

			WorkflowProcess process = null;
			BasicProcessHeader pHeader = null;
			// pHeader is reset for every row so a process without a header never inherits the
			// previous row's header.
			while (rset.next()) {
				pHeader = null;
				String processtid = rset.getString(1);
				String processdid = rset.getString(2);
				String processName = rset.getString(3);
				String processDesc = rset.getString(4);

				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;

				// Header columns are read only when IS_PH_TRUE is 1; otherwise the locals keep
				// their null and 0 defaults.
				int isPHTrue = rset.getInt(5);
				if (isPHTrue == TRUE) {
					phCreated = rset.getTimestamp(6);
					phDesc = rset.getString(7);
					phLimit = rset.getString(8);
					phPriority = rset.getInt(9);
					phValidFrom = rset.getTimestamp(10);
					phValidTo = rset.getTimestamp(11);
				}
				// The duration unit and time-estimation flag are read for every row but only used
				// when the header flag is set.
				int durationUnit = rset.getInt(12);
				int isTETrue = rset.getInt(13);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				if (isTETrue == TRUE) {
					phWaitingTime = rset.getString(14);
					phDuration = rset.getString(15);
					phWorkingTime = rset.getString(16);
				}

				String rhAuthor = null;
				String rhCodePage = null;
				String rhCountryKey = null;
				String rhResponsibles = null;
				int rhPubStatus = 0;
				String rhVersion = null;
				int isRHTrue = rset.getInt(17);
				if (isRHTrue == TRUE) {
					rhAuthor = rset.getString(18);
					rhCodePage = rset.getString(19);
					rhCountryKey = rset.getString(20);
					rhResponsibles = rset.getString(21);
					rhPubStatus = rset.getInt(22);
					rhVersion = rset.getString(23);
				}
				String initialActTID = rset.getString(24);
				String initialActDID = rset.getString(25);
				String startActTID = rset.getString(26);
				String startActDID = rset.getString(27);
				String inputStructDID = rset.getString(28);
				String outputStructDID = rset.getString(29);

				int isKeepWorkItems = rset.getInt(30);
				int isIncludeStart = rset.getInt(31);
				int isTemplate = rset.getInt(32);
				String desc_expression = rset.getString(33);	
				String deadLineId = rset.getString(34);
				
				// Blank duration strings stay unset instead of becoming BasicDuration objects; the
				// same rule applies to the three time-estimation values below.
				if (isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();
					pHeader.setCreated(phCreated);
					pHeader.setDescription(phDesc);
					if (phLimit != null && phLimit.trim().length() > 0)
						pHeader.setLimit(new BasicDuration((phLimit)));
					pHeader.setPriority(phPriority);
					pHeader.setValidFrom(phValidFrom);
					pHeader.setValidTo(phValidTo);
					pHeader.setDurationUnit(new DurationUnit(durationUnit));
					BasicTimeEstimation te = null;
					if (isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if (phWaitingTime != null
								&& phWaitingTime.trim().length() > 0)
							te
									.setWaitingTime((new BasicDuration(
											(phWaitingTime))));
						if (phWorkingTime != null
								&& phWorkingTime.trim().length() > 0)
							te
									.setWorkingTime((new BasicDuration(
											(phWorkingTime))));
						if (phDuration != null && phDuration.trim().length() > 0)
							te.setDuration((new BasicDuration((phDuration))));
						pHeader.setTimeEstimation(te);
					}
				}

				// The redefinable header object is created for every row and filled only when its
				// flag is 1.
				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				if (isRHTrue == TRUE) {
					redefinableHeader.setAuthor(rhAuthor);
					redefinableHeader.setCodepage(rhCodePage);
					redefinableHeader.setCountrykey(rhCountryKey);
					redefinableHeader.setResponsible(rhResponsibles);
					// A stored status of 0 leaves the header's publication status as constructed.
					if(rhPubStatus != 0)
						redefinableHeader.setPublicationStatus(PublicationStatus.valueToType(rhPubStatus));
					redefinableHeader.setVersion(rhVersion);
				}
				process = new BasicWorkflowProcess(processdid, processName,
						pHeader);
				if(isPHTrue == TRUE){
					process.setProcessHeader(pHeader);
				}
				if(isRHTrue == TRUE){
					process.setRedefinableHeader(redefinableHeader);
				}
				process.setPTID(processtid);
				process.setPackageTID(pkgtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityDID(startActDID);
				process.setInitialActivityTID(initialActTID);
				process.setStartActivityTID(startActTID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setKeepWIsAfterComplete(isKeepWorkItems == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setIsTemplateFlag(isTemplate == 1);
				process.setDescXpression(desc_expression);
				process.setDeadLineId(deadLineId);
				// The map is keyed by process DID, so a second row with the same DID in one
				// package replaces the first.
				processMap.put(process.getId(), process);
			}

			// Nested loading runs only after the process result set has been read completely.
			Iterator iter = processMap.keySet().iterator();
			while (iter.hasNext()) {
				String processId = (String) iter.next();
				process = (BasicWorkflowProcess) processMap.get(processId);

				// Process-level extended attributes are stored with activity TID "0", the value
				// passed here.
				ExAttributesEle exAttrs = this.getTmplExAttrs(process.getPTID(), "0", conn);
				process.setExAttributesEle(exAttrs);
                
				getProcessTransitions(process.getPTID(), process
						.getTransitions(), conn);
				getDataFields(process.getPTID(), process.getDataFields(), conn);
				getActivities(process.getPTID(), InsideType.PROCESS_TYPE,
						process.getActivities(), conn);
				this.getActivityTemplates(process.getPTID(),
						process.getActivityTemplates(), conn);
				this.getProcessAdmins(process.getAdministrators(), conn, pkgtid,
						process.getPTID());
				// Input and output actual parameters are read separately, with modes 1 and 2.
				this.getActualParameters(process.getPTID(), "process", 1, process.getInputActualParamers(), conn);
				this.getActualParameters(process.getPTID(), "process", 2, process.getOutputActualParamers(), conn);
				
				// Activity sets are loaded after the top-level activities; their block TIDs come
				// from getActivityIdMap.
				this.getActivitySets(process, conn);
				Map exValues = this.getUserDefinedExValueMap(process.getPTID(), process.getPTID(), "process", conn);
				process.setUserDefinedExValueMap(exValues);				
				this.getSwimlines(process.getSwimlines(), conn, pkgtid, process.getPTID(), "0");
				this.getEscalationActions(process.getEscalationActions(), conn, process.getPackageTID(), process.getPTID(), "0");
				this.getNotifyInfos(process.getNotifyInfos(), conn, process.getPackageTID(), process.getPTID(), "0");
				// A blank or null deadline id leaves the process without deadline information.
				if(process.getDeadLineId() != null && process.getDeadLineId().trim().length() > 0){
					DeadLineInfo info = this.getDeadLineInfo(process.getDeadLineId(), conn);
					process.setDeadLineInfo(info);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find process for #" + pkgtid, e);
			throw new SQLException("Unable to find process for #" + pkgtid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the set DIDs of the process and, for each, loads its activities by the TID of the
	 * activity whose DID equals the set DID, plus the set's transitions; this relies on the same
	 * block/set id pairing that createProcessTmpl uses on upload.
	 */
	public void getActivitySets(WorkflowProcess process, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			log.debug("get activity set of process  #" + process.getId());
			String ptid = process.getPTID();
			// The map covers every activity row of the process, whatever its inside type, so
			// blocks nested in sets can be found too.
			HashMap activityIdMap = getActivityIdMap(ptid, conn);
			List activitySets = process.getActivitySets();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_SET_DID ");
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_ACTIVITY_SET WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			ActivitySet activitySet = null;
			while (rset.next()) {
				String setDID = rset.getString(1);
				activitySet = new ActivitySet(setDID);
				// A set with no same-id activity yields a null block TID, and the BLOCK_TID
				// comparison then matches no rows.
				String blockTID = (String) activityIdMap.get(setDID);
				getActivities(blockTID, InsideType.BLOCK_TYPE, activitySet
						.getActivities(), conn);
				// Set transitions are selected by the process TID and this set's DID.
				getActivitySetTransitions(ptid, activitySet.getId(),
						activitySet.getTransitions(), conn);
				activitySets.add(activitySet);
			}

		} catch (SQLException e) {
			log.fatal("Unable to get activitySet for #" + process.getId(), e);
			throw new SQLException(
					"Unable to get  activity set for #" + process.getId());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds the data fields of a process: the basic type is read only for kind BASIC_TYPE and
	 * the declared id only for kind DECLARE_TYPE, so any other kind produces a DataType wrapping a
	 * null type.
	 */
	public void getDataFields(String ptid, List dataFields, Connection conn)
			throws SQLException {
		log.debug("get datafields for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT DF_DID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,DECLARE_TYPE_DID,");
			sql.append("ARRAY_SIZE,DEFAULT_VALUE FROM " + this.getSchema()
					+ "WF_TMPL_DATA_FIELD WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			DataField dataField = null;
			while (rset.next()) {
				String dfdid = rset.getString(1);
				String memberName = rset.getString(2);
				String desc = rset.getString(3);
				int kind = rset.getInt(4);
				int basicType = 0;
				// Reading only the column that matches the kind mirrors createDataField, which
				// writes 0 or NULL into the other one.
				if (kind == DataType.BASIC_TYPE) {
					basicType = rset.getInt(5);
				}
				String declaredId = null;
				if (kind == DataType.DECLARE_TYPE) {
					declaredId = rset.getString(6);
				}
				int arraySize = rset.getInt(7);
				String initialValue = rset.getString(8);
				// The DataType built from the kind in the constructor is replaced below by one
				// wrapping the resolved type.
				dataField = new DataField(dfdid, memberName, new DataType(kind));
				Type dataType = null;
				if (kind == DataType.BASIC_TYPE) {
					dataType = BasicType.valueToType(basicType);
				}
				if (kind == DataType.DECLARE_TYPE) {
					dataType = new DeclaredType(declaredId);
				}

				// The field ends up with a DataType wrapping the resolved type object rather than
				// the kind.
				dataField.setDataType(new DataType(dataType));
				dataField.setLength(arraySize);
				dataField.setDescription(desc);
				dataField.setInitialValue(initialValue);
				dataFields.add(dataField);
			}
		} catch (SQLException e) {
			log.fatal("Unable to find data fields for #" + ptid, e);
			throw new SQLException(
					"Unable to find data fields for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Appends parameters whose IN_OUT_MODE equals mode, selected by PROCESS_TID for type "process"
	 * and by ACTIVITY_TID otherwise, matching how createActualParameter places the owner TID.
	 */
	public void getActualParameters(String tid, String type, int mode,
			List parameterHash, Connection conn) throws SQLException {
		log.debug("get actualparameters for #" + tid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Both queries select the same three columns and differ only in the owner column.
			if ("process".equals(type)) {
				sql.append("SELECT MEMEBER_NAME,DF_DID,DF_VALUE ");
				sql.append("FROM " + this.getSchema()
						+ "WF_TMPL_ACTUAL_PARAMETER ");
				sql.append("WHERE PROCESS_TID = ? AND IN_OUT_MODE = ? ");
			} else {
				sql.append("SELECT MEMEBER_NAME,DF_DID,DF_VALUE ");
				sql.append("FROM " + this.getSchema()
						+ "WF_TMPL_ACTUAL_PARAMETER ");
				sql.append("WHERE ACTIVITY_TID = ? AND IN_OUT_MODE = ? ");
			}

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tid);
			stmt.setInt(2, mode);
			rset = stmt.executeQuery();
			ActualParameter actualParameter = null;
			while (rset.next()) {
				String structDID = rset.getString(1);
				String dfDID = rset.getString(2);
				String defaultValue = rset.getString(3);
				// The parameter's type is derived from mode rather than read from the row, so a
				// call with mode 1 yields input parameters only.
				actualParameter = new ActualParameter(structDID, dfDID, ActualParameterType.valueToType(mode));
				actualParameter.setDefaultValue(defaultValue);
				parameterHash.add(actualParameter);
			}
			rset.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find Struct members for #" + tid
					+ " type:" + type, e);
			throw new SQLException(
					"Unable to find Struct members for #" + tid
							+ " type:" + type);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}




	/**
	 * Appends to the activities list. Every entry already in it also goes through the
	 * second pass below. The query has no ORDER BY, so row order is whatever the database returns.
	 */
	public void getActivities(String tid, int insideType, List activities, Connection conn) throws SQLException {
		// The second pass loads split references, actual parameters, extended attributes,
		// assignments, escalations, multi-instance info, notifications, deadline and user-defined
		// values, with separate queries for each activity.
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			// build the query string; inside type 1 means the activities belong to a process
			String filter = null;
			if (insideType == InsideType.PROCESS_TYPE) {
				filter = "PROCESS_TID = ? ";
			} else {
				filter = "BLOCK_TID = ? ";
			}
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID, PACKAGE_TID,ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
			sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
			sql.append("ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
			sql.append("IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
			sql.append(" TOOL_DID,ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
			sql.append("TOOL_TYPE, APP_EXECUTION_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME, SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
			sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE,");
			sql.append("XPOS, YPOS, HEIGHT, WIDTH, INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, ROUTE_TYPE, ");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS,");
			sql.append("DESC_EXPRESSION,IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL,ASSIGN_TYPE,PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
			sql.append(" IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
			// INSIDE_TYPE is part of the filter, so rows stored as BLOCK_TYPE are excluded from a
			// process-level read even though they carry the same PROCESS_TID.
			sql.append(" FROM " + this.getSchema() + "WF_TMPL_ACTIVITY WHERE INSIDE_TYPE = ? AND " + filter);

			// log the query
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// execute query
			pstmt = conn.prepareStatement(sql.toString());
			pstmt.setInt(1, insideType);
			pstmt.setString(2, tid);
			rset = pstmt.executeQuery();

			Activity activity = null;
			while (rset.next()) {
				// Each getter uses a pre-incremented index that must follow the select list
				// exactly; adding a column means changing both the SQL and every read after it.
				int index = 0;
				String atid = rset.getString(++index);
				String pkgtid = rset.getString(++index);
				String did = rset.getString(++index);
				String name = rset.getString(++index);
				String desc = rset.getString(++index);
				String limit = rset.getString(++index);
				int startMode = rset.getInt(++index);
				int finishMode = rset.getInt(++index);
				int priority = rset.getInt(++index);
				String icon = rset.getString(++index);
				String doc = rset.getString(++index);
				int activityType = rset.getInt(++index);
				int isStart = rset.getInt(++index);
				int isStartByCreator = rset.getInt(++index);
				int isEnd = rset.getInt(++index);
				String activitySetRefId = rset.getString(++index);
				String blockInitialDID = rset.getString(++index);
				String blockInitialTID = rset.getString(++index);
				String toolDID = rset.getString(++index);
				String assistDID = rset.getString(++index);
				String viewDID = rset.getString(++index);
				String toolDesc = rset.getString(++index);
				int implementationType = rset.getInt(++index);
				// The unassigned reads are TOOL_TID and APP_EXECUTION_TYPE; they keep the index
				// aligned, and their values are not restored onto the activity.
				rset.getString(++index);
				int toolType = rset.getInt(++index);
				rset.getInt(++index);
				String subFlowDID = rset.getString(++index);
				String subFlowTID = rset.getString(++index);
				String subFlowName = rset.getString(++index);

				int subFlowExecution = rset.getInt(++index);
				// The seven simulation columns are stepped over the same way, so simulation
				// information is not rebuilt on download.
				rset.getInt(++index);
				rset.getString(++index);
				rset.getString(++index);
				rset.getInt(++index);
				rset.getInt(++index);
				rset.getString(++index);
				rset.getString(++index);

				int isTransitionRefTrue = rset.getInt(++index);
				String transitionRefName = rset.getString(++index);
				int transitionRefType = rset.getInt(++index);
				int xpos = rset.getInt(++index);
				int ypos = rset.getInt(++index);
				int height = rset.getInt(++index);
				int width = rset.getInt(++index);
				String inputStructDID = rset.getString(++index);
				String outputStructDID = rset.getString(++index);
				int routeType = rset.getInt(++index);
				int programType = rset.getInt(++index);
				int isKeepWorkItems = rset.getInt(++index);				
				String insDesc = rset.getString(++index);
				int isSingleActIns = rset.getInt(++index);				
				int isReleContainerDL = rset.getInt(++index);
				int assignType = rset.getInt(++index);
				int pullType = rset.getInt(++index);
				int pushType = rset.getInt(++index);
				int isSetUserDefined = rset.getInt(++index);	
				String deadLineId = rset.getString(++index);
				String preConditionValue = rset.getString(++index);
				int preConditionType = rset.getInt(++index);
				String postConditionValue = rset.getString(++index);
				int postConditionType = rset.getInt(++index);
				String terminateConditionValue = rset.getString(++index);
				int terminateConditionType = rset.getInt(++index);
				int isSubstitue=rset.getInt(++index);
				int isTransfer=rset.getInt(++index);
				int isJump=rset.getInt(++index);
				int isAssist=rset.getInt(++index);
				int isView=rset.getInt(++index);
				int isWithdraw=rset.getInt(++index);
				int isGoback=rset.getInt(++index);	
				String authItemId=rset.getString(++index);
				String authItemName=rset.getString(++index);	
				int isProcessPass=rset.getInt(++index);
				int isArchiveFlag=rset.getInt(++index);
				int isReadOnly=rset.getInt(++index);
				// The activity is built from DID and name, and every other property is set from
				// the row below.
				activity = new Activity(did,name);
				activity.setPKGTID(pkgtid);
				activity.setPTID(pkgtid);
				activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
				activity.setReleContainerDeadlineFlag(isReleContainerDL == 1);
				activity.setRouteType(RouteType.valueToType(routeType));
				activity.setActivityType(ActivityType.valueToType(activityType));
				activity.setATID(atid);
				activity.setDescription(desc);
				activity.setDocumentation(doc);
				

				if (isStart == 1) {
					activity.setStartFlag(true);
				} else {
					activity.setStartFlag(false);
				}
				if (isStartByCreator == 1) {
					activity.setStartByCreatorFlag(true);
				} else {
					activity.setStartByCreatorFlag(false);
				}
				if (isEnd == 1) {
					activity.setEndFlag(true);
				} else {
					activity.setEndFlag(false);
				}

				activity.setFinishMode(AutomationMode.valueToType(finishMode));
				activity.setHeight(height);

				activity.setIcon(icon);
				activity.setImplementationType(ImplementationType.valueToType(implementationType));
				activity.setInputStructDID(inputStructDID);

				if (limit != null && limit.trim().length() > 0) {
					activity.setLimit(new BasicDuration(limit));
				}				
				activity.setOutputStructDID(outputStructDID);
				activity.setPriority(priority);
				// A stored start mode of 0 leaves the activity's default start mode.
				if (startMode != 0) {
					activity.setStartMode(AutomationMode.valueToType(startMode));
				}
				activity.setWidth(width);

				activity.setXPOS(xpos);
				activity.setYPOS(ypos);

				// A stored join or split type of 0 defaults to AND; a name other than "Join" or
				// "Split" yields a restriction with neither set.
				if (isTransitionRefTrue == 1) {
					TransitionRestriction tr = new TransitionRestriction();
					if ("Join".equals(transitionRefName)) {
						JoinType joinType = JoinType.AND;
						if (transitionRefType != 0) {
							joinType = JoinType.valueToType(transitionRefType); 
						}

						Join join = new Join();
						join.setType(joinType);
						tr.setJoin(join);
					}
					if ("Split".equals(transitionRefName)) {
						SplitType splitType = SplitType.AND;

						if (transitionRefType != 0) {
							splitType = SplitType.valueToType(transitionRefType); 
						}

						Split split = new Split();
						split.setType(splitType);
						tr.setSplit(split);

					}

					activity.setTransitionRestriction(tr);
				}

				// activity type 1: route
				if (activityType == ActivityType.ROUTE_TYPE) {
					// Route activities only need a fresh Route marker object.
					activity.setRoute(new Route());
				}

				// activity type 2: block activity
				if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
					// The block keeps the set reference and both the DID and TID of its initial
					// inner activity.
					BlockActivity ba = new BlockActivity(activitySetRefId);
					ba.setInitialActivityDID(blockInitialDID);
					ba.setInitialActivityTID(blockInitialTID);
					activity.setBlockActivity(ba);
				}

				// activity type 3: implementation 1 none, 2 tool, 3 sub flow
				if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
					// Assist and view DIDs are restored only for tool implementations, matching
					// where createActivityTmpl writes them.
					if (implementationType == ImplementationType.TOOL_TYPE) {
						Tool tool = new Tool(toolDID);
						activity.setAssistAppDID(assistDID);
						activity.setViewAppDID(viewDID);
						if (toolType != 0) {
							tool.setToolType(ToolType.valueToType(toolType)); 
						}

						tool.setDescription(toolDesc);
						activity.setImplementation(tool);
					}
					if (implementationType == ImplementationType.NO_TYPE) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}

					if (implementationType == ImplementationType.SUBFLOW_TYPE) {
						SubFlow subFlow = new SubFlow(subFlowDID);
						// A null or empty subflow TID or name is not set, leaving those SubFlow
						// properties as constructed.
						if(!CommonUtil.isNullOrEmpty(subFlowTID)) {
							subFlow.setTID(subFlowTID);
						}
						if(!CommonUtil.isNullOrEmpty(subFlowName)) {
							subFlow.setName(subFlowName);
						}					
						if (subFlowExecution != 0) {
							subFlow.setExecution(ExecutionType.valueToType(subFlowExecution));
						}

						activity.setImplementation(subFlow);
					}
				}
				// Component, task creation, pull and push types are converted directly from the
				// stored integers.
				activity.setComponentType(ComponentType.valueToType(programType));
				
				activity.setKeepTasksFlag(isKeepWorkItems==1);		
							
				activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
				activity.setPullTaskType(PullTaskType.valueToType(pullType));
				activity.setPushTaskType(PushTaskType.valueToType(pushType));				
		
				activity.setDescXpression(insDesc);
				
				activity.setUserDefinedFlag(isSetUserDefined==1);
				activity.setDeadLineId(deadLineId);

				// Conditions are rebuilt only when their stored type is non-zero, the value
				// createActivityTmpl writes for an absent condition.
				if (preConditionType != 0) {
					Condition preCondition=new BasicCondition();
					preCondition.setValue(preConditionValue);
					preCondition.setType(ConditionType.valueToType(preConditionType));
					activity.setPreCondition(preCondition);
				}
				if (postConditionType != 0) {
					Condition postCondition = new BasicCondition();
					postCondition.setValue(postConditionValue);
					postCondition.setType(ConditionType.valueToType(postConditionType));
					activity.setPostCondition(postCondition);					
				}
				if (terminateConditionType != 0) {
					Condition terminateCondition = new BasicCondition();
					terminateCondition.setValue(terminateConditionValue);
					terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
					activity.setTerminateMultiCondition(terminateCondition);		
				}
				activity.setSubstituteEnable(isSubstitue==1);
				activity.setTransferEnable(isTransfer==1);
				activity.setWithdrawEnable(isWithdraw==1);
				activity.setGobackEnable(isGoback==1);
				activity.setAssistEnable(isAssist==1);
				activity.setViewEnable(isView==1);
				activity.setJumpEnable(isJump==1);
				activity.setAuthItemId(authItemId);
				activity.setAuthItemName(authItemName);
				activity.setProcessPass(isProcessPass==1);
				activity.setArchiveFlag(isArchiveFlag==1);
				activity.setReadOnly(isReadOnly==1);		
				activities.add(activity);
			}// end while

			// The second pass runs after the result set has been read, so its per-activity queries
			// do not interleave with this cursor.
			Iterator iter = activities.iterator();

			while (iter.hasNext()) {

				activity = (Activity) iter.next();
				TransitionRestriction tr = activity.getTransitionRestriction();

				if (tr.getSplit() != null) {
					// Split references are read by the activity TID, the key createTransitionRef
					// stored them under.
					Split split = tr.getSplit();					
					// need get TransitionRefs
					this.getTransitionRefs(activity.getATID(), split.getTransitionReferences(), conn);

					tr.setSplit(split);
				}

				activity.setTransitionRestriction(tr);

				// Actual parameters are read for block, tool and subflow activities, inputs as
				// mode 1 and outputs as mode 2.
				int activityType = activity.getActivityType().getValue();
				String atid = activity.getATID();
				// actual parameters: mode 1 input, mode 2 output
				if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
					BlockActivity ba = activity.getBlockActivity();
					this.getActualParameters(atid, "activity", 1, ba.getInputActualParamers(),conn);
					this.getActualParameters(atid, "activity", 2, ba.getOutputActualParamers(),	conn);

					activity.setBlockActivity(ba);
				}

				if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
					int implementationType = activity.getImplementationType().getValue();
					if (implementationType == ImplementationType.TOOL_TYPE) {
						Tool tool = (Tool) activity.getImplementation();
						this.getActualParameters(atid, "activity", 1, tool.getInputActualParamers(),conn);
						this.getActualParameters(atid, "activity", 2, tool.getOutputActualParamers(),conn);
						activity.setImplementation(tool);
					}
					// A no-implementation activity gets a fresh NoImplementation object, replacing
					// the one created in the first pass.
					if (implementationType == ImplementationType.NO_TYPE) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == ImplementationType.SUBFLOW_TYPE) {
						SubFlow subFlow = (SubFlow) activity.getImplementation();
						this.getActualParameters(atid, "activity", 1, subFlow.getInputActualParamers(),conn);
						this.getActualParameters(atid, "activity", 2, subFlow.getOutputActualParamers(),conn);
						activity.setImplementation(subFlow);
					}
				}
				
				// Activity extended attributes were stored with process TID "0".
				ExAttributesEle exAttrs = getTmplExAttrs("0", activity.getATID(), conn);
				activity.setExAttributesEle(exAttrs);
				
				// Assignments and multi-instance info are read with the activity's PKGTID and
				// PTID, while escalations and notifications use "0" as the process TID, the value
				// createActivityTmpl wrote for them.
				this.getActAssignments(activity.getAssignWorkers(), conn, activity.getPKGTID(),
						activity.getPTID(), activity.getATID());
				this.getEscalationActions(activity.getEscalationActions(), conn, activity.getPKGTID(), "0", activity.getATID());
				this.getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());

				this.getNotifyInfos(activity.getNotifyInfos(), conn, activity.getPKGTID(), "0",  activity.getATID());
				
				// A blank or null deadline id leaves the activity without deadline information.
				if(activity.getDeadLineId()!=null && activity.getDeadLineId().trim().length()>0) {
					DeadLineInfo deadInfo = this.getDeadLineInfo(activity.getDeadLineId(),conn);
					activity.setDeadLineInfo(deadInfo);
				}
				
				// User-defined values are read under the activity's PTID, its ATID and the type
				// "activity".
				Map exValues=this.getUserDefinedExValueMap(activity.getPTID(), activity.getATID(), "activity", conn);
				activity.setUserDefinedExValueMap(exValues);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find activities for #" + tid + " type is: " + insideType, e);			
			throw new SQLException("Unable to find activities for #" + tid + " type is: " + insideType);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}
		}

	}

	
	
	/**
	 * Loads activity templates of a process from WF_TMPL_ACTIVITY_TMPL in the same two passes as
	 * getActivities. The select list has no assist, view or auth item columns, so those values are
	 * not restored here; the PTID of each template is set from tid.
	 */
	@SuppressWarnings("unchecked")
	public void getActivityTemplates(String tid, List activityTemplates, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			// Templates are selected by process TID alone, with no inside-type filter.
			String filter = "PROCESS_TID = ? ";
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID, PACKAGE_TID,ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,"); // 1,2,3,4,5
			sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");// 6,7,8,9
			sql.append("ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,"); // 10,11,12,13,14
			sql.append("IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");// 15,16,17,18
			sql.append(" TOOL_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, TOOL_TYPE, APP_EXECUTION_TYPE,");// 19,20,21,22,23,24
			sql.append("SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME, SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");//25,26,27,28,29,30
			sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");//31,32,33,34,35
			sql.append("IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE,");//36,37,38
			sql.append("XPOS, YPOS, HEIGHT, WIDTH, INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, ROUTE_TYPE, PROGRAM_TYPE,IS_KEEP_TASKS, ");//39,40,41,42,43,44,45,46,47
			sql.append("DESC_EXPRESSION,IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL,ASSIGN_TYPE,PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");//48,49,50,51,52,53,54,55
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");//56,57,58,59,60,61
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");//62,63,64,65,66,67,68,69,70,71
			sql.append(" FROM " + this.getSchema()+ "WF_TMPL_ACTIVITY_TMPL WHERE ").append(filter);

			if(sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tid);
			rset = stmt.executeQuery();
			Activity activity = null;
			while (rset.next()) {
				int i=0;
				String atid = rset.getString(++i);
				String pkgtid = rset.getString(++i);
				String did = rset.getString(++i);
				String name = rset.getString(++i);
				String desc = rset.getString(++i);
				String limit = rset.getString(++i);
				int startMode = rset.getInt(++i);
				int finishMode = rset.getInt(++i);
				int priority = rset.getInt(++i);
				String icon = rset.getString(++i);
				String doc = rset.getString(++i);
				int activityType = rset.getInt(++i);
				int isStart = rset.getInt(++i);
				int isStartByCreator = rset.getInt(++i);
				int isEnd = rset.getInt(++i);
				String activitySetRefId = rset.getString(++i);
				String blockInitialDID = rset.getString(++i);
				String blockInitialTID = rset.getString(++i);
				String toolDID = rset.getString(++i);
				String toolDesc = rset.getString(++i);
				int implementationType = rset.getInt(++i);
				rset.getString(++i);
				int toolType = rset.getInt(++i);
				rset.getInt(++i);
				String subFlowDID = rset.getString(++i);
				String subFlowTID = rset.getString(++i);
				String subFlowName = rset.getString(++i);
				int subFlowExecution = rset.getInt(++i);
				rset.getInt(++i);
				rset.getString(++i);
				rset.getString(++i);
				rset.getInt(++i);
				rset.getInt(++i);
				rset.getString(++i);
				rset.getString(++i);
				int isTransitionRefTrue = rset.getInt(++i);
				String transitionRefName = rset.getString(++i);
				int transitionRefType = rset.getInt(++i);
				int xpos = rset.getInt(++i);
				int ypos = rset.getInt(++i);
				int height = rset.getInt(++i);
				int width = rset.getInt(++i);
				String inputStructDID = rset.getString(++i);
				String outputStructDID = rset.getString(++i);
				int routeType = rset.getInt(++i);
				int programType = rset.getInt(++i);
				int isKeepWorkItems = rset.getInt(++i);
				String insDesc = rset.getString(++i);
				int isSingleActIns = rset.getInt(++i);
				int isReleContainerDL = rset.getInt(++i);
				int assignType = rset.getInt(++i);
				int pullType = rset.getInt(++i);
				int pushType = rset.getInt(++i);
				int isSetUserDefined = rset.getInt(++i);
				String deadLineId = rset.getString(++i);
				String preConditionValue = rset.getString(++i);
				int preConditionType = rset.getInt(++i);
				String postConditionValue = rset.getString(++i);
				int postConditionType = rset.getInt(++i);
				String terminateConditionValue = rset.getString(++i);
				int terminateConditionType = rset.getInt(++i);
				int isSubstituteEnable = rset.getInt(++i);
				int isTransferEnable = rset.getInt(++i);
				int isJumpEnable = rset.getInt(++i);
				int isAssistEnable = rset.getInt(++i);
				int isViewEnable = rset.getInt(++i);
				int isWithdrawEnable = rset.getInt(++i);
				int isGobackEnable = rset.getInt(++i);
				int isProcessPass = rset.getInt(++i);
				int isArchiveFlag = rset.getInt(++i);
				int isReadOnly = rset.getInt(++i);
				// Template activities are built from DID and name like regular activities, with
				// the process TID taken from the argument.
				activity = new Activity(did, name);
				activity.setPKGTID(pkgtid);
				activity.setPTID(tid);
				activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
				activity.setReleContainerDeadlineFlag(isReleContainerDL == 1);
				activity.setRouteType(RouteType.valueToType(routeType));
				activity.setActivityType(ActivityType.valueToType(activityType));
				activity.setATID(atid);
				activity.setDescription(desc);
				activity.setDocumentation(doc);
				if (isStart == 1) {
					activity.setStartFlag(true);
				} else {
					activity.setStartFlag(false);
				}
				if (isStartByCreator == 1) {
					activity.setStartByCreatorFlag(true);
				} else {
					activity.setStartByCreatorFlag(false);
				}
				if (isEnd == 1) {
					activity.setEndFlag(true);
				} else {
					activity.setEndFlag(false);
				}
				// Enable flags are only switched on for a stored 1; any other value leaves the
				// Activity's default.
				if(isSubstituteEnable == 1){
					activity.setSubstituteEnable(true);
				}
				if(isTransferEnable == 1){
					activity.setTransferEnable(true);
				}
				if(isJumpEnable == 1){
					activity.setJumpEnable(true);
				}
				if(isAssistEnable == 1) {
					activity.setAssistEnable(true);
				}
				if(isViewEnable == 1){
					activity.setViewEnable(true);
				}
				if(isWithdrawEnable == 1){
					activity.setWithdrawEnable(true);
				}
				if(isGobackEnable == 1){
					activity.setGobackEnable(true);
				}
				if(isProcessPass == 1){
					activity.setProcessPass(true);
				}
				if(isArchiveFlag == 1){
					activity.setArchiveFlag(true);
				}
				if(isReadOnly == 1){
					activity.setReadOnly(true);
				}
				activity.setFinishMode(AutomationMode.valueToType(finishMode));
				activity.setHeight(height);
				activity.setIcon(icon);
				activity.setImplementationType(ImplementationType.valueToType(implementationType));
				activity.setInputStructDID(inputStructDID);
				if (limit != null && limit.trim().length() > 0) {
					activity.setLimit(new BasicDuration(limit));
				}
				activity.setOutputStructDID(outputStructDID);
				activity.setPriority(priority);
				if (startMode != 0) {
					activity.setStartMode(AutomationMode.valueToType(startMode));
				}
				activity.setWidth(width);
				activity.setXPOS(xpos);
				activity.setYPOS(ypos);
				if (isTransitionRefTrue == 1) {
					TransitionRestriction restriction = new TransitionRestriction();
					if ("Join".equals(transitionRefName)) {
						JoinType joinType = JoinType.AND;
						if (transitionRefType != 0) {
							joinType = JoinType.valueToType(transitionRefType);
						}
						Join join = new Join();
						join.setType(joinType);
						restriction.setJoin(join);
					}
					if ("Split".equals(transitionRefName)) {
						SplitType splitType = SplitType.AND;
						if (transitionRefType != 0) {
							splitType = SplitType.valueToType(transitionRefType);
						}
						Split split = new Split();
						split.setType(splitType);
						restriction.setSplit(split);
					}
					activity.setTransitionRestriction(restriction);
				}
				if (activityType == ActivityType.ROUTE_TYPE) {
					activity.setRoute(new Route());
				}
				if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
					BlockActivity block = new BlockActivity(activitySetRefId);
					block.setInitialActivityDID(blockInitialDID);
					block.setInitialActivityTID(blockInitialTID);
					activity.setBlockActivity(block);
				}
				if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
					if (implementationType == ImplementationType.TOOL_TYPE) {
						Tool tool = new Tool(toolDID);
						if (toolType != 0) {
							tool.setToolType(ToolType.valueToType(toolType));
						}
						tool.setDescription(toolDesc);
						activity.setImplementation(tool);
					}
					if (implementationType == ImplementationType.NO_TYPE) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == ImplementationType.SUBFLOW_TYPE) {
						SubFlow subFlow = new SubFlow(subFlowDID);
						if (!CommonUtil.isNullOrEmpty(subFlowTID)) {
							subFlow.setTID(subFlowTID);
						}
						if (!CommonUtil.isNullOrEmpty(subFlowName)) {
							subFlow.setName(subFlowName);
						}
						if (subFlowExecution != 0) {
							subFlow.setExecution(ExecutionType.valueToType(subFlowExecution));
						}
						activity.setImplementation(subFlow);
					}
				}
				activity.setComponentType(ComponentType.valueToType(programType));
				activity.setKeepTasksFlag(isKeepWorkItems == 1);
				activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
				activity.setPullTaskType(PullTaskType.valueToType(pullType));
				activity.setPushTaskType(PushTaskType.valueToType(pushType));
				activity.setDescXpression(insDesc);
				activity.setUserDefinedFlag(isSetUserDefined == 1);
				activity.setDeadLineId(deadLineId);
				// Set preCondition
				if (preConditionType != 0) {
					Condition preCondition = new BasicCondition();
					preCondition.setValue(preConditionValue);
					preCondition.setType(ConditionType.valueToType(preConditionType));
					activity.setPreCondition(preCondition);
				}
				// Set postCondition
				if (postConditionType != 0) {
					Condition postCondition = new BasicCondition();
					postCondition.setValue(postConditionValue);
					postCondition.setType(ConditionType.valueToType(postConditionType));
					activity.setPostCondition(postCondition);
				}
				// Set terminateCondition
				if (terminateConditionType != 0) {
					Condition terminateCondition = new BasicCondition();
					terminateCondition.setValue(terminateConditionValue);
					terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
					activity.setTerminateMultiCondition(terminateCondition);
				}
				activityTemplates.add(activity);
			}
			
			// Get related infos for each activity
			Iterator iter = activityTemplates.iterator();
			// Each template then gets its split references, actual parameters and attached rows
			// loaded with separate queries.
			while (iter.hasNext()) {
				activity = (Activity) iter.next();
				TransitionRestriction restriction = activity.getTransitionRestriction();
				if (restriction.getSplit() != null) {
					Split split = restriction.getSplit();
					getTransitionRefs(activity.getATID(), split.getTransitionReferences(), conn);
					restriction.setSplit(split);
				}
				activity.setTransitionRestriction(restriction);
				
				int activityType = activity.getActivityType().getValue();
				String atid = activity.getATID();
				
				if (activityType == ActivityType.BLOCKACTIVITY_TYPE) {
					BlockActivity block = activity.getBlockActivity();
					getActualParameters(atid, "activity", 1, block.getInputActualParamers(), conn);
					getActualParameters(atid, "activity", 2, block.getOutputActualParamers(), conn);
					activity.setBlockActivity(block);
				}
				if (activityType == ActivityType.IMPLEMENTATION_TYPE) {
					int implementationType = activity.getImplementationType().getValue();
					if (implementationType == ImplementationType.TOOL_TYPE) {
						Tool tool = (Tool) activity.getImplementation();
						getActualParameters(atid, "activity", 1, tool.getInputActualParamers(), conn);
						getActualParameters(atid, "activity", 2, tool.getOutputActualParamers(), conn);
						activity.setImplementation(tool);
					}
					if (implementationType == ImplementationType.NO_TYPE) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == ImplementationType.SUBFLOW_TYPE) {
						SubFlow subFlow = (SubFlow) activity.getImplementation();
						getActualParameters(atid, "activity", 1, subFlow.getInputActualParamers(), conn);
						getActualParameters(atid, "activity", 2, subFlow.getOutputActualParamers(), conn);
						activity.setImplementation(subFlow);
					}
				}
				// Template extended attributes are read with process TID "0", the value
				// createActivityTmplTmpl writes.
				ExAttributesEle exAttrs = getTmplExAttrs("0", activity.getATID(), conn);
				activity.setExAttributesEle(exAttrs);
				getActAssignments(activity.getAssignWorkers(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());
				getEscalationActions(activity.getEscalationActions(), conn, activity.getPKGTID(), "0", activity.getATID());
				getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());
				getNotifyInfos(activity.getNotifyInfos(), conn, activity.getPKGTID(), "0", activity.getATID());
				Map exValues = getUserDefinedExValueMap(activity.getPTID(), activity.getATID(), "activity", conn);
				activity.setUserDefinedExValueMap(exValues);
				if (activity.getDeadLineId() != null && activity.getDeadLineId().trim().length() > 0) {
					DeadLineInfo deadLineInfo = getDeadLineInfo(activity.getDeadLineId(), conn);
					activity.setDeadLineInfo(deadLineInfo);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find activity templates of process for #" + tid ,e);
			throw new SQLException("Unable to find activity templates of process for #" + tid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception ignore) {
			}
		}
	}
	
	




	/**
	 * Returns the extended attributes stored for a (process TID, activity TID) pair, or null when
	 * there is no row; callers pass "0" for the side that does not apply, as the writers do.
	 */
	public ExAttributesEle getTmplExAttrs(String ptid, String atid, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("try to get the tmplate exattributes," + "ptid:"
					+ ptid + ",atid:" + atid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		ExAttributesEle exAttributes = null;
		try {
			// Both keys are always bound, so a process-level lookup must pass "0" as the activity
			// TID rather than null.
			String filter = "PROCESS_TID = ? AND ACTIVITY_TID = ? ";
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
			sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ");
			sql.append(" FROM ");
			sql.append(getSchema());
			sql.append("WF_TMPL_EXTRS ");
			sql.append("WHERE ");
			sql.append(filter);
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt =  conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			stmt.setString(2, atid);
			rset = stmt.executeQuery();
			int i;
			// A new object is built for every row, so if several rows matched, the one read last
			// is returned.
			while (rset.next()) {
				exAttributes=new ExAttributesEle();
				i = 0;
				String exAttrAName = rset.getString(++i);
				String exAttrBName = rset.getString(++i);
				String exAttrCName = rset.getString(++i);
				String exAttrDName = rset.getString(++i);
				String exAttrEName = rset.getString(++i);
				String exAttrFName = rset.getString(++i);
				String exAttrGName = rset.getString(++i);
				String exAttrHName = rset.getString(++i);
				String exAttrAMapping = rset.getString(++i);
				String exAttrBMapping = rset.getString(++i);
				String exAttrCMapping = rset.getString(++i);
				String exAttrDMapping = rset.getString(++i);
				String exAttrEMapping = rset.getString(++i);
				String exAttrFMapping = rset.getString(++i);
				String exAttrGMapping = rset.getString(++i);
				String exAttrHMapping = rset.getString(++i);
				String exAttrADFValue = rset.getString(++i);
				String exAttrBDFValue = rset.getString(++i);
				String exAttrCDFValue = rset.getString(++i);
				String exAttrDDFValue = rset.getString(++i);
				String exAttrEDFValue = rset.getString(++i);
				String exAttrFDFValue = rset.getString(++i);
				String exAttrGDFValue = rset.getString(++i);
				String exAttrHDFValue = rset.getString(++i);
				exAttributes.setExAttrAName(exAttrAName);
				exAttributes.setExAttrBName(exAttrBName);
				exAttributes.setExAttrCName(exAttrCName);
				exAttributes.setExAttrDName(exAttrDName);
				exAttributes.setExAttrEName(exAttrEName);
				exAttributes.setExAttrFName(exAttrFName);
				exAttributes.setExAttrGName(exAttrGName);
				exAttributes.setExAttrHName(exAttrHName);
				exAttributes.setExAttrAMapping(exAttrAMapping);
				exAttributes.setExAttrBMapping(exAttrBMapping);
				exAttributes.setExAttrCMapping(exAttrCMapping);
				exAttributes.setExAttrDMapping(exAttrDMapping);
				exAttributes.setExAttrEMapping(exAttrEMapping);
				exAttributes.setExAttrFMapping(exAttrFMapping);
				exAttributes.setExAttrGMapping(exAttrGMapping);
				exAttributes.setExAttrHMapping(exAttrHMapping);
				exAttributes.setExAttrADefaultValue(exAttrADFValue);
				exAttributes.setExAttrBDefaultValue(exAttrBDFValue);
				exAttributes.setExAttrCDefaultValue(exAttrCDFValue);
				exAttributes.setExAttrDDefaultValue(exAttrDDFValue);
				exAttributes.setExAttrEDefaultValue(exAttrEDFValue);
				exAttributes.setExAttrFDefaultValue(exAttrFDFValue);
				exAttributes.setExAttrGDefaultValue(exAttrGDFValue);
				exAttributes.setExAttrHDefaultValue(exAttrHDFValue);
				if (log.isDebugEnabled()) {
					log.debug(" exAttr name:" + exAttrAName +", exAttrADFValue:"
							+ exAttrADFValue);
				}
			}
			// Null is returned when no row matched, and callers store that null on the owning
			// object.
			return exAttributes;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the tmplate exattributes,"+"ptid:"+ptid + ",atid:" +atid, e);
			throw new SQLException("Unable to get the tmplate exattributes,"+"ptid:"+ptid + ",atid:" +atid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Maps activity DID to activity TID for every row of the process, whatever its inside type; a
	 * DID stored twice keeps the TID read last.
	 */
	public HashMap getActivityIdMap(String tid, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID,ACTIVITY_DID ");
			sql.append("FROM ").append(getSchema())
					.append("WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, tid);

			rset = stmt.executeQuery();

			// A new map is returned on each call, so callers can keep or change it freely.
			HashMap activityIdMap = new HashMap();
			while (rset.next()) {
				String atid = rset.getString(1);
				String adid = rset.getString(2);
				activityIdMap.put(adid, atid);
			}
			return activityIdMap;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			throw new SQLException("Unable to get activities id map");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a new map of KEY2 to VALUE for the exact (ptid, tid, type) triple; rows with null
	 * values are skipped, and an empty map is returned when nothing matches.
	 */
	public Map getUserDefinedExValueMap(String ptid, String tid, String type,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT KEY2,VALUE ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_UD_EX_VALUE WHERE PTID = ? AND TID = ? AND TYPE = ?");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);
			stmt.setString(2, tid);
			stmt.setString(3, type);

			rset = stmt.executeQuery();

			// A key stored twice keeps the value read last.
			HashMap map = new HashMap();
			while (rset.next()) {
				String key = rset.getString(1);
				String value = rset.getString(2);
				if (value != null){
					map.put(key,value);
				}
			}
			return map;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			throw new SQLException("Unable to get activities id map");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Appends one BasicParticipant per row of the package, converting TYPE through
	 * ParticipantType.valueToType.
	 */
	private void getParticipants(String pkgtid, List participants, Connection conn)
			throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			log.debug("get participants ");

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PARTICIPANT_DID, NAME, DESCRIPTION, TYPE FROM ")
					.append(getSchema()).append("WF_TMPL_PARTICIPANT ");
			sql.append(" WHERE PACKAGE_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);

			rs = stmt.executeQuery();

			String id = null;
			String name = null;
			String desc = null;
			int type = 0;
			BasicParticipant participant = null;

			// The loop reuses the same locals for every row and creates a new participant each
			// time.
			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				desc = rs.getString(3);
				type = rs.getInt(4);

				participant = new BasicParticipant(id, name, ParticipantType
						.valueToType(type));
				participant.setDescription(desc);
				participants.add(participant);
			}
		} catch (SQLException e) {
			log.fatal("Unable to create new participants of pkg#" + pkgtid, e);
			e.printStackTrace();
			throw new SQLException(
					"Unable to create new participants of pkg#" + pkgtid);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends the transition references stored for the activity TID, restoring their DID, TID and
	 * priority, in the order the database returns them.
	 */
	private void getTransitionRefs(String atid, List trRefs, Connection conn)
			throws SQLException {
		log.debug("get TransitionsRefs for activity#" + atid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT TRANSITION_TID, TRANSITION_DID,RF_PRIORITY ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID = ? ");

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, atid);

			rset = stmt.executeQuery();

			TransitionReference transitionReference = null;
			while (rset.next()) {
				String transitionTID = rset.getString(1);
				String transitionDID = rset.getString(2);
				int rfPriority = rset.getInt(3);
				// The reference is built from its DID, and its TID and priority are set
				// afterwards.
				transitionReference = new TransitionReference(transitionDID);
				transitionReference.setTID(transitionTID);
				transitionReference.setPriority(rfPriority);
				trRefs.add(transitionReference);
			}
		} catch (SQLException e) {
			log.fatal(
					"Unable to get TransitionReference for #" + atid, e);
			throw new SQLException(
					"Unable to get  TransitionReference for #" + atid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads only process-level transitions, those stored with ACTIVITY_SET_DID '0', and then
	 * fetches each transition's bend points in a second loop after the result set has been read.
	 */
	private void getProcessTransitions(String ptid, List transitions, Connection conn)
			throws SQLException {
		log.debug("get Transitions for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT TRANSITION_TID, TRANSITION_NAME,");
			sql.append("CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,");
			sql.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,IS_GOBACK,");
			sql.append("IS_ORIGINAL_PF,IS_DL,SRCPortIndex,DESTPortIndex, ");
			sql.append("IS_SET_CALENDAR,BUSINESS_CALENDAR,CONDITION_DESCRIPTION");
            sql.append(",RF_PRIORITY,ROUTE_TYPE,FORCE_TYPE,IS_READONLY  ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITION ");
			// The '0' literal matches the set DID createProcessTmpl assigns to process-level
			// transitions.
			sql.append("WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = '0' ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);

			rset = stmt.executeQuery();

			Transition transition = null;
			while (rset.next()) {
				// The index starts at 1 and post-increments, so each getter reads the next select
				// column in order.
				int i = 1;
				String transitionTID = rset.getString(i++);
				String transitionName = rset.getString(i++);
				int conditionType = rset.getInt(i++);
				String xpressionValue = rset.getString(i++);
				String fromDID = rset.getString(i++);
				// FROM_TID and TO_TID are read only to move the index forward; the transition is
				// rebuilt from its endpoint DIDs.
				rset.getString(i++);
				String toDID = rset.getString(i++);
				rset.getString(i++);
				String transitionDID = rset.getString(i++);
				int isGoBack = rset.getInt(i++);
				int isOriginalPF = rset.getInt(i++);
				int isDL = rset.getInt(i++);
				int srcPortIndex = rset.getInt(i++);
				int destPortIndex = rset.getInt(i++);
				int isSetCalendar = rset.getInt(i++);
				String calendar = rset.getString(i++);
				String desc = rset.getString(i++);
                int priority = rset.getInt(i++);
                int routeType = rset.getInt(i++);
                int forceType = rset.getInt(i++);
                int isReadOnly = rset.getInt(i++);

				// The transition's TID, condition, flags, ports, calendar, description, priority,
				// route, force and read-only values are all set from the row.
				transition = new BasicTransition(transitionDID, transitionName,
						fromDID, toDID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setTID(transitionTID);
				transition.setCondition(condition);
				transition.setGoBackFlag(isGoBack == 1);
				transition.setOriginalPF(isOriginalPF == 1);
				transition.setDeadLineFlag(isDL == 1);
				transition.setSrcPort(srcPortIndex);
				transition.setDestPort(destPortIndex);
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setDescription(desc);
                transition.setPriority(priority);
                transition.setRouteType(routeType);
                transition.setForceType(forceType);
                transition.setIsReadOnly(isReadOnly);

				transitions.add(transition);
			}

			// The loop covers the whole list, so any transitions the caller already put into it
			// are queried for points too.
			Iterator iter = transitions.iterator();
			while (iter.hasNext()) {
				transition = (BasicTransition) iter.next();
				getTransitionPoints(transition.getTID(), transition.getPoints(), conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get transitions for #" + ptid, e);
			throw new SQLException("Unable to get  transitions for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends the bend points of one transition sorted by POINT_ORDER, the index createTransition
	 * assigned, so the path comes back in the order it was saved.
	 */
	private void getTransitionPoints(String transitionId, List positions, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			log.debug("get points of transition, transitionId is: "
					+ transitionId);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT XPOS,YPOS  ");
			sql.append("FROM ").append(getSchema())
					.append("WF_TMPL_TRANSITON_POINTS ");
			sql.append("WHERE TRANSITION_TID = ? ");
			// The ascending sort restores the saved order: orders 0, 1, 2 come back as the first,
			// second and third point.
			sql.append("ORDER BY POINT_ORDER ASC ");
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, transitionId);

			rset = stmt.executeQuery();

			Position position = null;
			while (rset.next()) {
				int xpos = rset.getInt(1);
				int ypos = rset.getInt(2);
				position = new Position(xpos, ypos);
				positions.add(position);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get points of transition", e);
			throw new SQLException("Unable to get points of transition");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the transitions of one activity set by process TID and set DID, then their bend
	 * points; the select list ends at CONDITION_DESCRIPTION, so priority, route, force and
	 * read-only values are not restored for set transitions.
	 */
	private void getActivitySetTransitions(String ptid, String activitySetDID, List transitions, Connection conn)
			throws SQLException {
		log.debug("get Transitions for activitySet#" + ptid
				+ "activitySetDID is: " + activitySetDID);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT TRANSITION_TID, TRANSITION_NAME,");
			sql.append("CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,");
			sql.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,IS_GOBACK,");
			sql.append("IS_ORIGINAL_PF,IS_DL,SRCPortIndex,DESTPortIndex, ");
			sql.append("IS_SET_CALENDAR,BUSINESS_CALENDAR,CONDITION_DESCRIPTION  ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITION ");
			// The set DID bound here is the one createTransition stored in ACTIVITY_SET_DID for
			// transitions inside that set.
			sql.append("WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = ? ");
			log.debug("Executing SQL statement: " + sql);
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);
			stmt.setString(2, activitySetDID);

			rset = stmt.executeQuery();

			Transition transition = null;
			while (rset.next()) {
				int i = 1;
				String transitionTID = rset.getString(i++);
				String transitionName = rset.getString(i++);
				int conditionType = rset.getInt(i++);
				String xpressionValue = rset.getString(i++);
				String fromDID = rset.getString(i++);
				rset.getString(i++);
				String toDID = rset.getString(i++);
				rset.getString(i++);
				String transitionDID = rset.getString(i++);
				int isGoBack = rset.getInt(i++);
				int isOriginalPF = rset.getInt(i++);
				int isDL = rset.getInt(i++);
				int srcPortIndex = rset.getInt(i++);
				int destPortIndex = rset.getInt(i++);
				int isSetCalendar = rset.getInt(i++);
				String calendar = rset.getString(i++);
				String desc = rset.getString(i++);

				transition = new BasicTransition(transitionDID, transitionName,
						fromDID, toDID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setCondition(condition);
				transition.setGoBackFlag(isGoBack == 1);
				transition.setOriginalPF(isOriginalPF == 1);
				transition.setDeadLineFlag(isDL == 1);
				transition.setSrcPort(srcPortIndex);
				transition.setDestPort(destPortIndex);
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setDescription(desc);
				transition.setTID(transitionTID);
				transitions.add(transition);
			}

			// Bend points are fetched only after the transition result set has been read.
			Iterator iter = transitions.iterator();
			while (iter.hasNext()) {
				transition = (BasicTransition) iter.next();
				getTransitionPoints(transition.getTID(), transition.getPoints(), conn);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid
					+ " activitySetDID is: " + activitySetDID, e);
			throw new SQLException(
					"Unable to get  transitions for # activitySetDID is: "
							+ activitySetDID + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
    
    /**
     * Returns one name per distinct PACKAGE_NAME, taken from the row with the largest PACKAGE_TID
     * in each group; unlike DownloadTemplateByName, it applies no template or status filter.
     */
    @Override
    public List getPackageNames(Connection conn) throws WFTmplException{
        log.debug("get all process templates of different process name");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            List<String>  processTemplates = new ArrayList<String>();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT PACKAGE_NAME ");
            sql
            .append("FROM ").append(getSchema()).append("WF_TMPL_PACKAGE  WHERE PACKAGE_TID in ");
            // The subquery picks one TID per name, so each name appears once in the result.
            sql
                    .append("(select max(PACKAGE_TID) FROM ").append(getSchema()).append("WF_TMPL_PACKAGE GROUP BY PACKAGE_NAME)");
            stmt = conn.prepareStatement(sql.toString());
            rset = stmt.executeQuery();
            while(rset.next()){
                String name = rset.getString(1);
                processTemplates.add(name);
            }
            return  processTemplates;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names", e);

            throw new WFTmplException(
                    "Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
            } catch (Exception e) {
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

    }

	private static int FALSE = 0;

	/**
	 * Uploads a non-custom package, so none of the generated TIDs get the "c_" prefix.
	 */
	@Override
	public String uploadTemplate(WorkflowPackage pkg, String userId, Connection conn)
			throws WFTmplException {
		return uploadTemplate(false, pkg, userId, conn);
	}
}
