/*
 * Holds one workflow package definition in memory: its header, script and conformance class, lists
 * of type declarations, participants, applications, data fields and calendars, a map of workflow
 * processes keyed by id, and status and submission data. Every collection is created empty in the
 * constructor and handed out by reference, so callers can read or change it directly as well as
 * through the add and remove methods. The list add methods ignore null without checking for
 * duplicates, while addWorkflowProcess replaces any process with the same id. clonePackage makes a
 * copy by writing the package to an XPDL document and parsing it back.
 */
package com.gallarel.template.object;

import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.BusinessCalendar;
import com.gallarel.template.storage.xml.BasicXPDLParser;
import com.gallarel.template.storage.xml.BasicXPDLSerializer;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

/**流程定义*/
public class WorkflowPackage extends AbstractWFElement implements Serializable {
    /**
     * The header and script arguments replace the defaults made by the field initializers, so a
     * null argument here leaves that field null; only setPackageHeader rejects null.
     */
    public WorkflowPackage(String id,String name,PackageHeader packageHeader,Script script) {
        super(id,name);
        this.packageHeader = packageHeader;
        this.script = script;
        this.externalPackages = new ArrayList();
        this.typeDeclarations = new ArrayList();
        this.participants = new ArrayList();
        this.applications = new ArrayList();
        this.dataFields = new ArrayList();
        this.workflowProcesses = new HashMap();
        this.administrators = new ArrayList();
        this.initiators = new ArrayList();
        this.responsibles = new ArrayList();
        this.inContainers = new Hashtable();
        this.outContainers = new Hashtable();
        this.calendars = new ArrayList();
    }

    /**
     * Reads through to the package header, so this and setDescription need a non-null header.
     */
    public String getDescription() {
        return packageHeader.getDescription();
    }

    public void setDescription(String description) {
        this.packageHeader.setDescription(description);
    }

    public PackageHeader getPackageHeader() {
        return packageHeader;
    }

    public void setPackageHeader(PackageHeader packageHeader) {
        if (packageHeader == null) {
            throw new IllegalArgumentException("Package header cannot be null");
        }
        this.packageHeader = packageHeader;
    }

    public BasicRedefinableHeader getRedefinableHeader() {
        return redefinableHeader;
    }

    public void setRedefinableHeader(BasicRedefinableHeader redefinableHeader) {
        this.redefinableHeader = redefinableHeader;
    }

    public ConformanceClass getConformanceClass() {
        return conformanceClass;
    }

    public void setConformanceClass(ConformanceClass conformanceClass) {
        this.conformanceClass = conformanceClass;
    }

    /**
     * Returns the live list; no method here adds to it, so callers fill it through this reference.
     */
    public List getExternalPackages() {
        return externalPackages;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public List getParticipants() {
        return participants;
    }

    public void addParticipant(BasicParticipant participant) {
        if (participant == null)
            return;
        participants.add(participant);
    }

    /**
     * Ignores a null or blank id and removes only the first participant whose id matches. The
     * break is needed because removing through the list while its iterator is open makes the next
     * iter.next() throw ConcurrentModificationException.
     */
    public void removeParticipant(String participantId) {
        if (participantId == null || participantId.trim().length() == 0)
            return;
        Iterator iter = participants.iterator();
        BasicParticipant participant;
        while (iter.hasNext()) {
            participant = (BasicParticipant) iter.next();
            if (participant.getId().equals(participantId)) {
                participants.remove(participant);
                break;
            }
        }
    }

    /**
     * Like externalPackages, this list is reachable only through this live reference.
     */
    public List getDataFields() {
        return dataFields;
    }

    public List getTypeDeclarations() {
        return typeDeclarations;
    }

    public void addTypeDeclaration(TypeDeclaration typeDeclaration) {
        if (typeDeclaration == null)
            return;
        typeDeclarations.add(typeDeclaration);
    }

    /**
     * Same scan-and-break as removeParticipant; a null or blank id is ignored.
     */
    public void removeTypeDeclaration(String tddid) {
        if (tddid == null || tddid.trim().length() == 0)
            return;
        Iterator iter = typeDeclarations.iterator();
        TypeDeclaration type;
        while (iter.hasNext()) {
            type = (TypeDeclaration) iter.next();
            if (type.getId().equals(tddid)) {
                typeDeclarations.remove(type);
                break;
            }
        }
    }

    /**
     * Linear scan returning the first declaration with this id; null for a null or blank id or
     * when none matches.
     */
    public TypeDeclaration getTypeDeclaration(String tddid) {
        if (tddid == null || tddid.trim().length() == 0)
            return null;
        Iterator iter = typeDeclarations.iterator();
        TypeDeclaration type;
        while (iter.hasNext()) {
            type = (TypeDeclaration) iter.next();
            if (type.getId().equals(tddid))
                return type;
        }
        return null;
    }

    public List getApplications() {
        return applications;
    }

    public void addApplication(Application application) {
        if (application == null)
            return;
        applications.add(application);
    }

    /**
     * Same scan-and-break as removeParticipant, applied to applications.
     */
    public void removeApplication(String appdid) {
        if (appdid == null || appdid.trim().length() == 0)
            return;
        Iterator iter = applications.iterator();
        Application app;
        while (iter.hasNext()) {
            app = (Application) iter.next();
            if (app.getId().equals(appdid)) {
                applications.remove(app);
                break;
            }
        }
    }

    /**
     * Returns the first application with this id, or null for a blank id or no match.
     */
    public Application getApplication(String appdid) {
        if (appdid == null || appdid.trim().length() == 0)
            return null;
        Iterator iter = applications.iterator();
        Application app;
        while (iter.hasNext()) {
            app = (Application) iter.next();
            if (app.getId().equals(appdid))
                return app;
        }
        return null;
    }

    /**
     * Keys are the ids returned by getId at add time; changing a process id later does not move
     * its entry.
     */
    public HashMap getWorkflowProcesses() {
        return workflowProcesses;
    }

    /**
     * put replaces any process already stored under the same id, so each id holds at most one
     * process.
     */
    public void addWorkflowProcess(WorkflowProcess process) {
        if (process == null)
            return;
        workflowProcesses.put(process.getId(), process);
    }

    /**
     * Blank ids are ignored; an unknown id leaves the map unchanged.
     */
    public void removeWorkflowProcess(String processdid) {
        if (processdid == null || processdid.trim().length() == 0)
            return;
        workflowProcesses.remove(processdid);
    }

    /**
     * Returns null for a blank id or when nothing is stored under it; the first get only tests for
     * absence.
     */
    public WorkflowProcess getWorkflowProcess(String processdid) {
        if (processdid == null || processdid.trim().length() == 0)
            return null;
        if (workflowProcesses.get(processdid) == null)
            return null;
        else
            return (WorkflowProcess) workflowProcesses.get(processdid);
    }

    public String getPkgTID() {
        return pkgtid;
    }

    public void setPkgTID(String pkgtid) {
        this.pkgtid = pkgtid;
    }

    public List getAdministrators() {
        return administrators;
    }

    public List getInitiators() {
        return initiators;
    }

    public List getResponsibles() {
        return responsibles;
    }

    /**
     * Replaces the list reference rather than copying, so later changes to the passed list show
     * here.
     */
    public void setAdministrators(List admins) {
        this.administrators = admins;
    }

    public void setInitiators(List inits) {
        this.initiators = inits;
    }

    public void setResponsibles(List responsibles) {
        this.responsibles = responsibles;
    }

    /**
     * Hashtable does not accept null keys, so a null structDID throws NullPointerException here
     * and in the setters; the setters also reject a null container.
     */
    public Object getInContainer(String structDID) {
        return inContainers.get(structDID);
    }

    public Object getOutContainer(String structDID) {
        return outContainers.get(structDID);
    }

    /**
     * A second call with the same structDID replaces the earlier container.
     */
    public synchronized void setInContainer(String structDID, Object inContainer) {
        inContainers.put(structDID, inContainer);
    }

    public synchronized void setOutContainer(String structDID, Object outContainer) {
        outContainers.put(structDID, outContainer);
    }

    public List getCalendars() {
        return calendars;
    }

    /**
     * Unlike the other lookups this does not check for a blank id; a null id matches nothing.
     * Returns the first calendar with that id, or null.
     */
    public BusinessCalendar getCalendar(String id) {
        Iterator iter = calendars.iterator();
        BusinessCalendar calendar;
        while (iter.hasNext()) {
            calendar = (BusinessCalendar) iter.next();
            if (calendar.getId().equals(id))
                return calendar;
        }
        return null;
    }

    public void addCalendar(BusinessCalendar calendar) {
        if (calendar == null)
            return;
        calendars.add(calendar);
    }

    /**
     * Looks the calendar up first; when none matches, remove(null) runs and changes nothing, as
     * addCalendar never adds null.
     */
    public void removeCalendar(String calendarId) {
        if (calendarId == null)
            return;
        calendars.remove(getCalendar(calendarId));
    }

    public void setBGColor(String colorStr) {
        this.colorStr = colorStr;
    }

    public String getBGColor() {
        return this.colorStr;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setPublicationStatus(String publicationStatus) {
        this.publicationStatus = publicationStatus;
    }

    public String getPublicationStatus() {
        return publicationStatus;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSubmitUserId() {
        return submitUserId;
    }

    public void setSubmitUserId(String userId) {
        this.submitUserId = userId;
    }

    public Timestamp getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Timestamp submitTime) {
        this.submitTime = submitTime;
    }

    public boolean isBusinessTmpl() {
        return isBusinessTmpl;
    }

    public void setIsBusinessTmplFlag(boolean isTemplate) {
        this.isBusinessTmpl = isTemplate;
    }

    public void setTypeDeclarations(List typeDeclarations) {
        this.typeDeclarations = typeDeclarations;
    }

    /**
     * Copies by round trip: the serializer builds a dom4j Document from this package and the
     * parser builds a new WorkflowPackage from it, so the copy carries only what that document
     * holds. Any parse exception is printed and swallowed, in which case null is returned and
     * callers must check for it.
     */
    public WorkflowPackage clonePackage() {
        BasicXPDLParser parser = new BasicXPDLParser();
        BasicXPDLSerializer serializer = new BasicXPDLSerializer();
        Document document = serializer.getDocument(this, null, null);
        WorkflowPackage pkg = null;
        try {
            pkg = parser.parse(document);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkg;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    /**
     * This default is overwritten by the constructor argument before any method can run.
     */
    private PackageHeader packageHeader = new PackageHeader();
    private BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
    /**
     * Default conformance class until setConformanceClass is called.
     */
    private ConformanceClass conformanceClass = ConformanceClass.NON_BLOCKED;
    private List externalPackages;
    private List typeDeclarations;
    private Script script = new Script();
    private List participants;
    private List applications;
    private List dataFields;
    /**
     * Process id to WorkflowProcess; see addWorkflowProcess.
     */
    private HashMap workflowProcesses;
    private String pkgtid;
    private List administrators;
    private List initiators;
    private List responsibles;
    /**
     * structDID to container object; as a Hashtable it allows neither a null key nor a null value.
     */
    private Hashtable inContainers;
    private Hashtable outContainers;
    private List calendars;
    private String colorStr;
    private String publicationStatus;
    private String sessionId;
    private String role;
    private String owner;
    private String ownerName;
    private String submitUserId;
    private String submitUserName;
    private Timestamp submitTime;
    /**
     * Defaults to 0 until setStatus is called.
     */
    private int status;
    private boolean isBusinessTmpl;
}
