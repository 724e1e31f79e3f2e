/*
 * Models a workflow package: a header, a script and a conformance level, plus registries of type
 * declarations, applications and workflow processes keyed by each item's id, and lists of
 * participants and role holders. The add methods ignore null items and replace any existing entry
 * with the same id, while get and remove ignore null or blank ids. Named input and output data
 * containers are kept in Hashtables whose setters are synchronized. Collections are handed out
 * directly, so callers edit the package's state in place.
 */
package com.gallarel.template.object;

import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.process.WorkflowProcess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * 功能描述：
 * 继承父类AbstractWFElement, 初始化的时候添加一些hashmap
 */
public class Package extends AbstractWFElement implements Serializable {
	/**
	 * Field initializers run before this body, so the header and script passed in replace the
	 * defaults set where those fields are declared, and every collection starts empty.
	 */
	public Package(String id, String name, PackageHeader packageHeader, Script script) {
		super (id, name);
		this.packageHeader = packageHeader;
		this.script = script;
		participants = new ArrayList();
		applications = new HashMap();
		dataFields = new HashMap();
		workflowProcesses = new HashMap();
		administrators = new ArrayList();
		initiators = new ArrayList();
		responsibles = new ArrayList();
		inContainers = new Hashtable();
		outContainers = new Hashtable();
		humans = new HashMap();
		roles = new HashMap();
		organizations = new HashMap();
		externalPackages = new ArrayList();
		typeDeclarations = new HashMap();
	}

	private PackageHeader packageHeader = new PackageHeader();
	private BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
	/**
	 * New packages default to NON_BLOCKED until setConformanceClass is called.
	 */
	private ConformanceClass conformanceClass = ConformanceClass.NON_BLOCKED;
	private List externalPackages;

	private HashMap typeDeclarations;
	private Script script = new Script();
	private List participants;
	private HashMap applications;
	private HashMap dataFields;
	private HashMap workflowProcesses;
	/**
	 * pkgtid 该PAC的TID，确定唯一对象
	 */
	private String pkgtid;
    private int status;
	private List administrators;
	private List initiators;
	private List responsibles;
	private HashMap humans;
	private HashMap roles;
	private HashMap organizations;
	private Hashtable inContainers;
	private Hashtable outContainers;
	private String owner;
	/**
	 * The description is not stored here; it is read from and written to the package header, so it
	 * follows whichever header is currently set.
	 */
	public String getDescription() {
		return packageHeader.getDescription();
	}

	public void setDescription(String description) {
		packageHeader.setDescription(description);
	}

	public HashMap getHumans() {
		return humans;
	}

	public HashMap getRoles() {
		return roles;
	}

	public HashMap getOrganizations() {
		return organizations;
	}

	public PackageHeader getPackageHeader() {
		return packageHeader;
	}

	/**
	 * Rejects null so later description calls always have a header to delegate to.
	 */
	public void setPackageHeader(PackageHeader header) {
		if (header == null)
			throw new IllegalArgumentException("Package header cannot be null");

		packageHeader = header;
	}

	public BasicRedefinableHeader getRedefinableHeader() {
		return redefinableHeader;
	}

	public void setRedefinableHeader(BasicRedefinableHeader value) {
		redefinableHeader = value;
	}

	public ConformanceClass getConformanceClass() {
		return conformanceClass;
	}

	public void setConformanceClass(ConformanceClass cc) {
		conformanceClass = cc;
	}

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

	public HashMap getDataFields() {
		return dataFields;
	}

	public HashMap getTypeDeclarations() {
		return typeDeclarations;
	}

	public void addTypeDeclaration(TypeDeclaration decl) {
		if (decl == null)
			return;

        // HashMap.put replaces any declaration already stored under the same id; adding two
        // declarations with id "T1" keeps only the second.
        typeDeclarations.put(decl.getId(), decl);
	}

	public void removeTypeDeclaration(String id) {
		// Whitespace-only ids such as "  " are treated like null, and nothing is removed.
		if (id == null || id.trim().length() == 0)
			return;

		typeDeclarations.remove(id);
	}

	public TypeDeclaration getTypeDeclaration(String id) {
		if (id == null || id.trim().length() == 0)
			return null;

		// Returns null both for an unknown id and for a blank one.
		if (typeDeclarations.get(id) == null) {
			return null;
		} else {
			return (TypeDeclaration) typeDeclarations.get(id);
		}
	}

	public HashMap getApplications() {
		return applications;
	}

	public void addApplication(Application app) {
		if (app == null)
			return;
        // The same id rule applies as for type declarations: the later application with a given id
        // wins.
        applications.put(app.getId(), app);
	}

	public void removeApplication(String id) {
		if (id == null || id.trim().length() == 0)
			return;

		applications.remove(id);
	}

	public Application getApplication(String id) {
		if (id == null || id.trim().length() == 0)
			return null;

		if (applications.get(id) == null) {
			return null;
		} else {
			return (Application) applications.get(id);
		}
	}

	public HashMap getWorkflowProcesses() {
		return workflowProcesses;
	}

	public void addWorkflowProcess(WorkflowProcess process) {
		if (process == null)
			return;
        // Processes are keyed by getId when they are added, so changing a process's id afterwards
        // does not move its entry.
        workflowProcesses.put(process.getId(), process);
	}

	public void removeWorkflowProcess(String id) {
		if (id == null || id.trim().length() == 0)
			return;

		workflowProcesses.remove(id);
	}

	public WorkflowProcess getWorkflowProcess(String id) {
		if (id == null || id.trim().length() == 0)
			return null;

		if (workflowProcesses.get(id) == null) {
			return null;
		} else {
			return (WorkflowProcess) workflowProcesses.get(id);
		}
	}

	public String getPkgTID(){
		return this.pkgtid;
	}
	
	public void setPkgTID(String pkgTID){
		this.pkgtid = pkgTID;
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

	public Object getInContainer(String name) {
		// A null or blank name gets a new empty read-only container rather than null, but a name
		// with no entry still returns null from the Hashtable.
		if(inContainers==null||name==null||name.trim().length()==0){
			return new BasicReadOnlyContainer();
		}
		return inContainers.get(name);
	}

	public Object getOutContainer(String name) {
		// The same rule applies to output, with a new empty read-write container as the fallback.
		if(outContainers==null||name==null||name.trim().length()==0){
			return new BasicReadWriteContainer();
		}
		return outContainers.get(name);
	}

	public synchronized void setInContainer(String id, Object dataContainer) {
		// Hashtable rejects null keys and values with a NullPointerException, so both arguments
		// must be non-null.
		inContainers.put(id, dataContainer);
	}

	public synchronized void setOutContainer(String id, Object dataContainer) {
		outContainers.put(id, dataContainer);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status){
    	this.status = status;
    }
}
