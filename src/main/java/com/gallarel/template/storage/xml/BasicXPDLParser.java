/*
 * Builds a WorkflowPackage object graph from an XPDL-style XML document read with dom4j.
 * parse(InputStream) reads a Document and passes it to parse(Document), which walks the root's
 * sections in a fixed order. For most sections, an Element-form loader skips a missing section,
 * and a List-form loader clears the target collection and adds one object per child, built by a
 * create method. ExtendedAttribute name/value pairs are first copied into a map; recognised keys
 * are then lifted into typed properties and removed, so the map keeps the rest. The only instance
 * state is three fallback defaults, and external packages are fetched by URL and parsed
 * recursively.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.api.template.process.InstantiationType;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ConformanceClass;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.ExternalPackage;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.ace.ACEMember;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.AbstractImplementation;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.DeadLine;
import com.gallarel.template.object.activity.ExecutionType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.activity.NoImplementation;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.Route;
import com.gallarel.template.object.activity.RouteType;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.activity.ToolType;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.application.BasicApplication;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.ArrayType;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.EnumerationType;
import com.gallarel.template.object.datafield.EnumerationValue;
import com.gallarel.template.object.datafield.FormalParameter;
import com.gallarel.template.object.datafield.ListType;
import com.gallarel.template.object.datafield.PlainType;
import com.gallarel.template.object.datafield.RecordType;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.datafield.UnionType;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.participant.FromType;
import com.gallarel.template.object.participant.ParticipantType;
import com.gallarel.template.object.participant.Performer;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.process.BasicWorkflowProcess;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.BasicCalendar;
import com.gallarel.template.object.resource.BusinessCalendar;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.resource.ReceipientType;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.template.object.resource.TransactionType;
import com.gallarel.template.object.transition.BasicTransition;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.template.object.util.BasicSimulationInformation;
import com.gallarel.template.object.util.BasicTimeEstimation;
import com.gallarel.template.object.util.XMLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Most steps are protected create and load methods, so a subclass can change how one element kind
 * is read without touching the traversal order in parse(Document).
 */
public class BasicXPDLParser implements XPDLParser {
    
    /** log message. */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /** default duration unit. */
    private DurationUnit defaultDurationUnit = DurationUnit.MINUTE;
    
    /** default instantiation type. */
    private InstantiationType defaultInstantiationType = InstantiationType.ONCE;
    
    /** default publication status. */
    private PublicationStatus defaultPublicationStatus = PublicationStatus.UNDER_REVISION;

	/**
	 * Creates a fresh SAXReader on every call, so calls share no reader state. The stream is left
	 * open for the caller to close, as createExternalPackage does in its finally block. Any
	 * failure is printed and wrapped, including an XPDLXMLException already thrown by
	 * parse(Document), so callers may see an XPDLXMLException whose cause is another
	 * XPDLXMLException.
	 */
	public WorkflowPackage parse(InputStream in) throws IOException,
			XPDLXMLException {
		try {
			SAXReader saxReader = new SAXReader();
			// external entities are not resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reads the whole input into an in-memory tree before any object is built, so nothing
			// is returned for input that fails to parse as XML.
			Document document = saxReader.read(in);
			return parse(document);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XPDLXMLException("Error parsing document.", e);
		}

	}

    /**
     * The root element is taken as the package itself, and its Id and Name attributes become the
     * package identity. PackageHeader and Script must both exist, because their create methods
     * throw when given null. They are built before the package because its constructor takes them.
     */
    public WorkflowPackage parse(Document document) throws IOException, XPDLXMLException {
        try {
            Element packageElement = document.getRootElement();
            PackageHeader packageHeader = createPackageHeader(Util.child(packageElement, "PackageHeader"));
            Script script = createScript(Util.child(packageElement, "Script"));
            WorkflowPackage pkg = new WorkflowPackage(packageElement.attributeValue("Id"), packageElement.attributeValue("Name"), packageHeader, script);
            
            // The header may be null, and then the status falls back to the parser default. The
            // package stores the chosen status both as its string form and as its numeric value.
            BasicRedefinableHeader header = createRedefinableHeader(Util.child(packageElement, "RedefinableHeader"));
            pkg.setRedefinableHeader(header);
            PublicationStatus publicationStatus = header != null ? header.getPublicationStatus() : defaultPublicationStatus;
            pkg.setPublicationStatus(publicationStatus.toString());
            pkg.setStatus(publicationStatus.getValue());
            pkg.setConformanceClass(createConformanceClass(Util.child(packageElement, "ConformanceClass")));
             // Sections load in this order: external packages, type declarations, calendars,
             // participants, applications, then workflow processes. Each step reads only its own
             // child section, so a missing section just leaves the matching collection as the
             // package created it.
             loadExternalPackages(pkg.getExternalPackages(), 
                    Util.child(packageElement, "ExternalPackages"));
            loadTypeDeclarations(pkg.getTypeDeclarations(),
                    Util.child(packageElement, "TypeDeclarations"));
            loadCalendars(pkg.getCalendars(),
                    Util.child(packageElement, "Calendars"));
            loadParticipants(pkg.getParticipants(),
                    Util.child(packageElement, "Participants"));
            log.info("Loading applications in package " + pkg.getId() + "...");
            loadApplications(pkg.getApplications(),
                    Util.child(packageElement, "Applications"));
            log.info(pkg.getApplications().size() + " applications loaded");
            // The package itself is passed down because createProcessBasicInfo may write a
            // process's ProcessTID onto it.
            loadWorkflowProcesses(pkg, pkg.getWorkflowProcesses(),
                    Util.child(packageElement, "WorkflowProcesses"));

			//处理扩展字段
            loadExtendedAttributes(pkg.getExtendedAttributes(),
                    Util.child(packageElement, "ExtendedAttributes"));
			//对一些扩展字段单独做处理
            if(pkg.getExtendedAttributes()!=null)
            {
            	// All five keys are read before any is removed. Each non-blank value is moved into
            	// a typed property and its key deleted. A blank value is neither applied nor
            	// removed, so for example a BGColor made only of spaces stays in the map.
            	String  bgColor = (String)pkg.getExtendedAttributes().get("BGColor");
            	String  sessionId = (String)pkg.getExtendedAttributes().get("SessionId");
            	String  role = (String)pkg.getExtendedAttributes().get("Role");
            	String  pkgTid = (String)pkg.getExtendedAttributes().get("PackageTID");
            	String isTemplate = (String)pkg.getExtendedAttributes().get("IsBusinessTmplPkg");
            	
            	if (isTemplate != null && isTemplate.trim().length() != 0)
            	{
            		// Any non-blank value other than TRUE, in any case, gives false, and the key
            		// is removed either way; for example yes yields false.
            		pkg.setIsBusinessTmplFlag(isTemplate.equalsIgnoreCase("TRUE"));
            		pkg.getExtendedAttributes().remove("IsBusinessTmplPkg");
            	}
            	if(pkgTid!=null&&pkgTid.trim().length()>0)
            	{
            		// Package extended attributes are read after the processes, so a non-blank
            		// PackageTID here replaces any TID copied from a process. Example: a process
            		// with ProcessTID P1 and a package with PackageTID K9 leave the package TID as
            		// K9; with PackageTID blank, it stays P1.
            		pkg.setPkgTID(pkgTid);
            		pkg.getExtendedAttributes().remove("PackageTID");
            	}
            	if(bgColor!=null&&bgColor.trim().length()!=0)
            	{
            		pkg.setBGColor(bgColor);
            		pkg.getExtendedAttributes().remove("BGColor");
            	}
            	if(sessionId!=null&&sessionId.trim().length()!=0)
            	{
            		pkg.setSessionId(sessionId);
            		pkg.getExtendedAttributes().remove("SessionId");
	            }
            	if(role!=null&&role.trim().length()!=0)
            	{
            		pkg.setRole(role);
            		pkg.getExtendedAttributes().remove("Role");
	            }
            } 
           
            return pkg;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new XPDLXMLException("Error parsing document.", e);
        }
    }

    /**
     * @return the defaultDurationUnit
     */
    public DurationUnit getDefaultDurationUnit() {
        return defaultDurationUnit;
    }

    /**
     * @param defaultDurationUnit the defaultDurationUnit to set
     */
    public void setDefaultDurationUnit(DurationUnit defaultDurationUnit) {
        this.defaultDurationUnit = defaultDurationUnit;
    }
    
    /**
     * PackageHeader is mandatory and throws ElementRequiredException when absent. Only Description
     * goes through XMLEncoder.decode; the other child texts are stored as read, and Created is
     * converted by Util.elementAsDate.
     */
    protected PackageHeader createPackageHeader(Element element) throws XPDLXMLException {
        if (element == null) {
            throw new ElementRequiredException("PackageHeader", "Package header required but not found");
        }
        
        PackageHeader packageHeader = new PackageHeader();
        
        packageHeader.setXPDLVersion(Util.elementAsString(element, "XPDLVersion"));
        packageHeader.setVendor(Util.elementAsString(element, "Vendor"));
        packageHeader.setCreated(Util.elementAsDate(element, "Created"));
        packageHeader.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
        packageHeader.setDocumentation(Util.elementAsString(element, "Documentation"));
        packageHeader.setPriorityUnit(Util.elementAsString(element, "PriorityUnit"));
        packageHeader.setCostUnit(Util.elementAsString(element, "CostUnit"));
        return packageHeader;
    }
    
    /**
     * Script is mandatory as well. Only its Type, Version and Grammar attributes are kept, and
     * none of them is decoded.
     */
    protected Script createScript(Element element) throws XPDLXMLException {
        if (element == null) {
            throw new ElementRequiredException("PackageHeader", "Package script required but not found");
        }
        
        Script script = new Script();
        script.setType(element.attributeValue("Type"));
        script.setVersion(element.attributeValue("Version"));
        script.setGrammar(element.attributeValue("Grammar"));
        return script;
    }
    
    /**
     * Optional: a missing header is logged and null is returned, which both parse(Document) and
     * createProcessBasicInfo accept. Author and Version are decoded, while Codepage and Countrykey
     * are stored as read.
     */
    protected BasicRedefinableHeader createRedefinableHeader(Element element) throws XPDLXMLException {
        if (element == null) {
            log.info("Redefinable header not found");
            return null;
        }
        
        BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
        
        redefinableHeader.setAuthor(XMLEncoder.decode(Util.elementAsString(element, "Author")));
        redefinableHeader.setVersion(XMLEncoder.decode(Util.elementAsString(element, "Version")));
        redefinableHeader.setCodepage(Util.elementAsString(element, "Codepage"));
        redefinableHeader.setCountrykey(Util.elementAsString(element, "Countrykey"));
        
        // PublicationStatus is an attribute of the header, unlike the other fields, which are
        // child elements; without it the parser default applies.
        PublicationStatus publicationStatus = defaultPublicationStatus;
        String pubStatusString = element.attributeValue("PublicationStatus");
        if (pubStatusString != null) {
            publicationStatus = PublicationStatus.stringToType(pubStatusString);
        }
        redefinableHeader.setPublicationStatus(publicationStatus);
        
        // Responsible texts are collected into the header's own list, which loadResponsibles
        // clears first when the section exists.
        loadResponsibles(redefinableHeader.getResponsibles(), 
                Util.child(element, "Responsibles"));
        return redefinableHeader;
    }

    /**
     * Creates the conformance class
     * @param element the element to use in creation
     * @return the created conformance class
     */
    protected ConformanceClass createConformanceClass(Element element) throws XPDLXMLException {
        // A missing element yields null rather than an error. Only the GraphConformance attribute
        // is read, and ConformanceClass.stringToType maps it.
        if (element == null) {
            log.info("Conformance class header not found");
            return null;
        }

        return ConformanceClass.stringToType(element.attributeValue("GraphConformance"));
    }

    /**
     * A missing ExternalPackages section leaves the list as it is; a present one goes to the List
     * form, which clears and rebuilds it.
     */
    protected void loadExternalPackages(List externalPackages, Element element) throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadExternalPackages(externalPackages, 
                Util.children(element, "ExternalPackage"));
    }
    
    /**
     * Unlike the other List loaders, this one catches every Throwable per entry. A package that
     * fails to download or parse is logged without its cause and skipped, so the result can hold
     * fewer entries than there are ExternalPackage elements. Example: three elements where the
     * second href cannot be opened leave two packages in the list.
     */
    protected void loadExternalPackages(List externalPackages, List elements) 
            throws XPDLXMLException {
    	externalPackages.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            try {
            	Element xpackElement = (Element)iter.next();
                externalPackages.add(createExternalPackage(xpackElement));
            } catch (Throwable t) {
                log.error("Error loading external package");
            }
        }
        // Logged when the section exists but no entry survived, which covers both an empty section
        // and one where every entry failed.
        if (externalPackages.size() == 0) {
            log.info("External packages element found but no external packages found");
        }
    }
    
    /**
     * The href attribute is used as an absolute URL, and its target is parsed with
     * parse(InputStream) on this same parser. A referenced package can therefore reference others,
     * and those are fetched in turn while it is parsed.
     */
    protected ExternalPackage createExternalPackage(Element element) 
            throws XPDLXMLException {
    	String href = element.attributeValue("href");
    	
    	log.info("Loading external package from " + href);
    	WorkflowPackage p = null;
    	try {
    		// The stream is closed in the finally block even when parsing fails. Any failure to
    		// open or parse is logged and rethrown as an XPDLXMLException naming the href.
    		InputStream in = new URL(href).openStream();
    		try {
    			p = parse(in);
    		} finally {
    			in.close();
    		}
    		log.info("Loaded external package " + p.getId());
        } catch (Exception e) {
            log.error("Error loading external package: "+e.getMessage());
            throw new XPDLXMLException("Error loading external package " 
            		+ href, e);
        }
    	// The wrapper keeps both the reference string and the fully parsed package. Its own
    	// ExtendedAttributes are read from the referencing element, not from the fetched document.
    	ExternalPackage xpackage = new ExternalPackage(href, p);
        loadExtendedAttributes(xpackage.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
        return xpackage;
    }
    
    protected void loadResponsibles(List responsibles, Element element) {
        if (element == null) {
            return;
        }
        
        loadResponsibles(responsibles, Util.children(element, "Responsible"));
    }

    /**
     * Each Responsible contributes its trimmed text, so an empty element adds an empty string
     * rather than being skipped.
     */
    protected void loadResponsibles(List responsibles, List elements) {
    	responsibles.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            Element responsibleElement = (Element)iter.next();
            responsibles.add(responsibleElement.getTextTrim());
        }
        if (responsibles.size() == 0) {
            log.info("Responsibles element found but no responsibles found");
        }
    }
    
    protected void loadParticipants(List participants, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadParticipants(participants, Util.children(element, "Participant"));
    }

    /**
     * Unlike with external packages, a bad participant is not caught here: its exception ends the
     * whole parse.
     */
    protected void loadParticipants(List participants, List elements) 
            throws XPDLXMLException {
    	participants.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element participantElement = (Element)iter.next();
            BasicParticipant participant = createParticipant(participantElement);
            participants.add(participant);
        }
    }

    /**
     * The ParticipantType child and its Type attribute are both required. A Type that
     * ParticipantType.stringToType cannot map is rejected, with the raw string in the message. Id
     * and Name are both decoded here, while applications and processes keep Id as read.
     */
    protected BasicParticipant createParticipant(Element element) 
            throws XPDLXMLException {
        Element typeElement = Util.child(element, "ParticipantType");
        if (typeElement == null) {
        	throw new ElementRequiredException("ParticipantType",
            		"Participant type required");
        }
        String typeString = typeElement.attributeValue("Type");
        if (typeString == null) {
        	throw new ElementRequiredException("Type",
            		"Participant type identifier required");
        }
        ParticipantType participantType = ParticipantType.stringToType(typeString);
        if( participantType == null) {
        	throw new XPDLXMLException("Unknown participant type: " + typeString);
        }
    	BasicParticipant participant = new BasicParticipant(
    			XMLEncoder.decode(element.attributeValue("Id")), 
    			XMLEncoder.decode(element.attributeValue("Name")), 
    			participantType);
    	// Description is taken from a child element's text here, not from an attribute.
    	participant.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
    	
    	loadExtendedAttributes(participant.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
        return participant;
    }

    protected void loadCalendars(List calendars, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadCalendars(calendars, Util.children(element, "Calendar"));
    }

    protected void loadCalendars(List calendars, List elements) 
            throws XPDLXMLException {
    	calendars.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element calendarElement = (Element)iter.next();
            BusinessCalendar calendar = createCalendar(calendarElement);
            calendars.add(calendar);
        }
    }

    /**
     * A calendar keeps only a decoded Id, Name and Description plus its extended attributes; any
     * other content of the element is ignored.
     */
    protected BusinessCalendar createCalendar(Element element) 
            throws XPDLXMLException {
    	BusinessCalendar calendar = new BasicCalendar(
    			XMLEncoder.decode(element.attributeValue("Id")),
    			XMLEncoder.decode(element.attributeValue("Name")));
    	calendar.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
    	
    	loadExtendedAttributes(calendar.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
        return calendar;
    }
    
    protected void loadApplications(List applications, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadApplications(applications, Util.children(element, "Application"));
    }

    protected void loadApplications(List applications, List elements) 
            throws XPDLXMLException {
    	applications.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element applicationElement = (Element)iter.next();
            Application app = createApplication(applicationElement);
            applications.add(app);
        }
    }

    /**
     * Id is kept as read and Name is decoded. Formal parameters are loaded before the extended
     * attributes, and the attribute map is then mined for application settings.
     */
    protected Application createApplication(Element element) 
            throws XPDLXMLException {
    	Application application = new BasicApplication(
    			element.attributeValue("Id"),
    			XMLEncoder.decode(element.attributeValue("Name")));
    	application.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
    	
    	loadFormalParameters(application.getFormalParameters(), Util.child(element, "FormalParameters"));
    	//初始化表单和工作流相关扩展字段
    	loadExtendedAttributes(application.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
    	//取出扩展字段设置值
	    Map extendedAttributes= application.getExtendedAttributes();	
	    // All keys are read up front. Each non-blank one is then moved into a typed property and
	    // removed, so the map keeps blank and unknown entries. Location and FormName are decoded
	    // when lifted; the other values are stored as read.
	    String type=(String)extendedAttributes.get("Type");
    	String location = (String) extendedAttributes.get("Location");
    	String formName = (String) extendedAttributes.get("FormName");
	    String inputStructDID =(String)extendedAttributes.get("InputStructId");
	    String outputStructDID =(String)extendedAttributes.get("OutputStructId");
	    String isSpecifiedStruct =(String)extendedAttributes.get("IsSpecifiedStruct");
	    //自定义应用相关扩展字段
	    String queueType = (String) extendedAttributes.get("AppQueueType");
	    String connectionFactory = (String) extendedAttributes.get("AppFactory");
	    String queueJndi = (String) extendedAttributes.get("AppJNDI");
	    String msgServer = (String) extendedAttributes.get("AppMsgServer");
    	//组件设置扩展字段
	    if(queueType!=null&&queueType.trim().length()>0)
    	{
	    	application.setQueueType(QueueType.stringToType(queueType));
    		extendedAttributes.remove("AppQueueType");
    	}
	    if(connectionFactory!=null&&connectionFactory.trim().length()>0)
    	{
	    	application.setConnectionFactoryName(connectionFactory);
    		extendedAttributes.remove("AppFactory");	    		
    	}
	    if(queueJndi!=null&&queueJndi.trim().length()>0)
    	{
	    	application.setQueueJndi(queueJndi);
    		extendedAttributes.remove("AppJNDI");	    		
    	}
	    if(msgServer!=null&&msgServer.trim().length()>0)
    	{
	    	application.setMsgServer(msgServer);
    		extendedAttributes.remove("AppMsgServer");	    		
    	}
	    if(inputStructDID!=null&&inputStructDID.trim().length()>0)
	    {
	    	application.setInputStructDID(inputStructDID);
	    	extendedAttributes.remove("InputStructId");
	    }
	    if(outputStructDID!=null&&outputStructDID.trim().length()>0)
	    {
	    	application.setOutputStructDID(outputStructDID);
	    	extendedAttributes.remove("OutputStructId");
	    }
	    if(type!=null&&type.trim().length()>0)
	    {
	    	application.setApplicationType(ApplicationType.stringToType(type));
	    	extendedAttributes.remove("Type");
	    }
	    if(location!=null&&location.trim().length()>0)
	    {
	    	application.setLocation(XMLEncoder.decode(location));
	    	extendedAttributes.remove("Location");
	    }
	    if(formName!=null&&formName.trim().length()>0)
	    {
	    	application.setFormName(XMLEncoder.decode(formName));
	    	extendedAttributes.remove("FormName");
	    }
	    // This flag is compared with TRUE case-sensitively, unlike most flags in this parser. It
	    // is always written and its key always removed. Example: TRUE gives true, while true, a
	    // missing value or a blank value all give false.
	    if(isSpecifiedStruct!=null&&"TRUE".equals(isSpecifiedStruct))
	    {
	    	application.setSpecifiedStructFlag(true);
	    	extendedAttributes.remove("IsSpecifiedStruct");
	    }
	    else
	    {
	    	application.setSpecifiedStructFlag(false);
	    	extendedAttributes.remove("IsSpecifiedStruct");
	    }
	   
        return application;
    }
    
    //加载流程逾期处理
    protected void loadEscalationActions(List actions, Element element) 
            throws XPDLXMLException {
        // Used by both processes and activities; the section holds EscalationAction children.
        if (element == null) {
            return;
        }
        
        loadEscalationActions(actions, Util.children(element, "EscalationAction"));
    }
    //加载流程逾期处理
    protected void loadEscalationActions(List actions, List elements) 
            throws XPDLXMLException {
    	// A failing action stops the whole parse; there is no per-entry recovery.
    	actions.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element actionElement = (Element)iter.next();
            EscalationAction action = createEscalationAction(actionElement);
            actions.add(action);
        }
    }
    //创建逾期处理对象
    protected EscalationAction createEscalationAction(Element element) 
            throws XPDLXMLException {
    	// Id is kept as read, while Name, Description, ActionId and the condition strings are
    	// decoded. Description is an attribute here rather than a child element.
    	EscalationAction action = new EscalationAction(
    			element.attributeValue("Id"),
    			XMLEncoder.decode(element.attributeValue("Name")));
    	action.setDescription(XMLEncoder.decode(element.attributeValue("Description")));
    	action.setActionId(XMLEncoder.decode(element.attributeValue("ActionId")));
    	//设置前置条件
    	String preConditionValue = XMLEncoder.decode(element.attributeValue("PreCondition"));
    	String preConditionType = XMLEncoder.decode(element.attributeValue("PreConditionType"));
    	// A pre-condition is built only when both its value and its type are non-blank; either one
    	// alone is ignored. Example: PreCondition x>1 with no PreConditionType leaves the action
    	// without a pre-condition.
    	if(preConditionValue!=null&&preConditionValue.trim().length()>0
    	&&preConditionType!=null&&preConditionType.trim().length()>0){
    		Condition condition = new BasicCondition();
			condition.setValue(preConditionValue);
			condition.setType(ConditionType.stringToType(preConditionType));			
    		action.setPreCondition(condition);
    	}
    	
    	String eventType = XMLEncoder.decode(element.attributeValue("EventType"));
    	// EventType is set only when non-blank, whereas TransactionType below is always passed to
    	// its stringToType, even when the attribute is absent.
    	if(eventType!=null&&eventType.trim().length()>0)
    	{
    		action.setEventType(EventType.stringToType(eventType));
    	}
    	String transactionType = XMLEncoder.decode(element.attributeValue("TransactionType"));
    	action.setTransactionType(TransactionType.stringToType(transactionType));
    	
    	// A missing DeadLineInfo child gives null.
    	DeadLineInfo deadLineInfo = createDeadLineInfo(Util.child(element, "DeadLineInfo"));
    	action.setDeadLineInfo(deadLineInfo);
    	
        return action;
    }

    /**
     * Reads the Variable children of a MultiActInsInfo section into the activity's list through
     * loadParallelInfos, which clears the list first.
     */
    protected void loadMultiInsInfos(List parallels, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadParallelInfos(parallels, Util.children(element, "Variable"));
    }

    protected void loadParallelInfos(List parallels, List elements) 
            throws XPDLXMLException {
    	parallels.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element parallelElement = (Element)iter.next();
        	MultiActInsInfo parallelActInfo = createParallelInfo(parallelElement);
        	parallels.add(parallelActInfo);
        }
    }

    protected MultiActInsInfo createParallelInfo(Element element) 
            throws XPDLXMLException {
    	// Each entry keeps the decoded Id as its variable id, plus a decoded Token.
    	MultiActInsInfo parallelInfo = new MultiActInsInfo();
    
    	parallelInfo.setVariableId(XMLEncoder.decode(element.attributeValue("Id")));    
    	parallelInfo.setToken(XMLEncoder.decode(element.attributeValue("Token")));
        return parallelInfo;
    }
    //对活动指定任务分配
    protected void loadAssignments(List assignWorkers, Element element) 
            throws XPDLXMLException {
        // createActivity calls this with the activity element itself, so Assignments sections are
        // looked for directly under the Activity element.
        if (element == null) {
            return;
        }
        
        loadAssignments(assignWorkers, Util.children(element, "Assignments"));
    }

    protected void loadAssignments(List assignWorkers, List elements) 
            throws XPDLXMLException {
    	assignWorkers.clear();
        Iterator iter = elements.iterator();
        // Only the first Assignments section is read, and its Assignment children become the list.
        // Any later Assignments sections are ignored. Example: two sections holding three and two
        // children give a list of three.
        if (iter.hasNext()) {
        	Element assignmentsEle = (Element)iter.next();
        	List assignmentEles = Util.children(assignmentsEle, "Assignment");
        	 Iterator iter2 = assignmentEles.iterator();
        	 while (iter2.hasNext()) {
        		Element assginmentele = (Element)iter2.next();
            	ActivityAssignment assignWorker = createAssignment(assginmentele);
            	assignWorkers.add(assignWorker);
        	 }
        }
    }

    protected ActivityAssignment createAssignment(Element element) 
            throws XPDLXMLException {
    	 ActivityAssignment assignWorkers = new ActivityAssignment();
    
    	 assignWorkers.setName(XMLEncoder.decode(element.attributeValue("Name")) );  
    	 // IsInclude defaults to true: a missing attribute or TRUE in any case gives true, and any
    	 // other present value gives false. Example: no attribute gives true, while false or 0
    	 // give false.
    	 String isIncludeStr =  element.attributeValue("IsInclude");
    	 if( isIncludeStr != null && !"TRUE".equalsIgnoreCase(isIncludeStr)){
    		 assignWorkers.setInclude(false);
    	 }else{
    		 assignWorkers.setInclude(true);
    	 }
    	//设置前置条件
    	String conditionValue = XMLEncoder.decode(element.attributeValue("Condition"));
    	String conditionType = XMLEncoder.decode(element.attributeValue("ConditionType"));
    	// As with escalation pre-conditions, the condition needs both its value and its type to be
    	// non-blank.
    	if(conditionValue!=null&&conditionValue.trim().length()>0
    	&&conditionType!=null&&conditionType.trim().length()>0){
    		Condition condition = new BasicCondition();  		
			condition.setValue(conditionValue);
			condition.setType(ConditionType.stringToType(conditionType));			
    		assignWorkers.setCondition(condition);
    	}    	 	
    	 String assignType = XMLEncoder.decode(element.attributeValue("AssignWorkerType")); 
    	 if(assignType!=null&&assignType.trim().length()>0)
    	 {
	    	 assignWorkers.setAssignWorkerType(AssignTaskType.stringToType(assignType));
    	 }
    	 assignWorkers.setActAssignId(XMLEncoder.decode(element.attributeValue("AssignId")) );
    	 assignWorkers.setActAssignValue(XMLEncoder.decode(element.attributeValue("AssignValue")) );  
    	 assignWorkers.setComponentId( XMLEncoder.decode(element.attributeValue("ComponentId")) );  	   
    	 
    	 String isSelectRoleStr = XMLEncoder.decode(element.attributeValue("IsSelectRole"));
    	 // Role settings are read only when IsSelectRole is TRUE in any case. Otherwise RoleValue
    	 // and RoleFromType are ignored even if present, and the select flag is left unset.
    	 if("TRUE".equalsIgnoreCase(isSelectRoleStr))
    	 {
    		 assignWorkers.setSelectRole(true);
    		 assignWorkers.setRoleValue( XMLEncoder.decode(element.attributeValue("RoleValue")) );    		 

    		 String roleFromTypeStr=XMLEncoder.decode(element.attributeValue("RoleFromType"));
    		 if(roleFromTypeStr!=null&&roleFromTypeStr.trim().length()>0)
    		 {
    			 assignWorkers.setRoleFromType( ValueFromType.stringToType(roleFromTypeStr) );
    		 }
    	 }
    	 
    	 String isSelectOrgStr = XMLEncoder.decode(element.attributeValue("IsSelectDep"));
    	 // Department settings follow the same rule under IsSelectDep. IncludeSubDeps is consulted
    	 // only inside this branch and becomes true only for true in any case.
    	 if("TRUE".equalsIgnoreCase(isSelectOrgStr))
    	 {
    		 assignWorkers.setSelectDep(true);
    		
    		 assignWorkers.setDepValue( XMLEncoder.decode(element.attributeValue("DepValue")) );
    		 String orgFromTypeStr=XMLEncoder.decode(element.attributeValue("DepFromType"));
    		 if(orgFromTypeStr!=null&&orgFromTypeStr.trim().length()>0)
    		 {
    			 assignWorkers.setDepFromType( ValueFromType.stringToType(orgFromTypeStr) );
    		 }   
    		 
    		 String includeSubDepsStr=XMLEncoder.decode(element.attributeValue("IncludeSubDeps"));
    		 if("true".equalsIgnoreCase(includeSubDepsStr))
    		 {
    			 assignWorkers.setIncludeSubDep(true); 
    		 }
    		 else
    		 {
    			 assignWorkers.setIncludeSubDep(false); 
    		 }
    	 }
    	 
        return assignWorkers;
    }
    
    protected void loadNotifyInfos(List infos, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadNotifyInfos(infos, Util.children(element, "NotifyInfo"));
    }

    protected void loadNotifyInfos(List infos, List elements) 
            throws XPDLXMLException {
    	infos.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element infoElement = (Element)iter.next();
            NotifyInfo info = createNotifyInfo(infoElement);
            infos.add(info);
        }
    }

    /**
     * Built from attributes only, apart from the DeadLineInfo child. PreCondition is kept as a
     * plain string with a separate type, whereas escalation actions wrap both in a Condition
     * object.
     */
    protected NotifyInfo createNotifyInfo(Element element) 
            throws XPDLXMLException {
    	NotifyInfo info = new NotifyInfo(
    			element.attributeValue("Id"),
    			XMLEncoder.decode(element.attributeValue("Name")));
    	info.setDescription(XMLEncoder.decode(element.attributeValue("Description")));
    	
    	String receiptType = XMLEncoder.decode(element.attributeValue("ReceipientType"));
    	// ReceipientType and EventType are always passed to their stringToType methods, whether or
    	// not the attribute is present.
    	info.setReceipientType(ReceipientType.stringToType(receiptType));
    	
    	info.setActId(XMLEncoder.decode(element.attributeValue("ActId")));
    	
    	info.setPreCondition(XMLEncoder.decode(element.attributeValue("PreCondition")));
    	
    	String type = XMLEncoder.decode(element.attributeValue("PreConditionType"));
    	if(type!=null&&type.trim().length()>0){
    		info.setPreConditionType((ConditionType.stringToType(type)));
    	}   	
    	
    	info.setContent(XMLEncoder.decode(element.attributeValue("Content")));
    	info.setSubject(XMLEncoder.decode(element.attributeValue("Subject")));
    	
    	String eventType = XMLEncoder.decode(element.attributeValue("EventType"));
    	info.setEventType(EventType.stringToType(eventType));
    	
    	String isEmail = XMLEncoder.decode(element.attributeValue("IsEmailNotification"));
    	// Each of the four channel flags is set only to true, when its attribute is TRUE in any
    	// case; otherwise the object's own default stays in place.
    	if("TRUE".equalsIgnoreCase(isEmail))
    	{
    		info.setIsEmailNotification(true);
    	}
    	
    	String isSMS = XMLEncoder.decode(element.attributeValue("IsSMSNotification"));
    	if("TRUE".equalsIgnoreCase(isSMS))
    	{
    		info.setIsSMSNotification(true);
    	}
    	
    	String isRTX = XMLEncoder.decode(element.attributeValue("IsRTXNotification"));
    	if("TRUE".equalsIgnoreCase(isRTX))
    	{
    		info.setIsRTXNotification(true);
    	}
    	
    	String isMsg = XMLEncoder.decode(element.attributeValue("IsMessageNotification"));
    	if("TRUE".equalsIgnoreCase(isMsg))
    	{
    		info.setIsMessageNotification(true);
    	}
    	
    	DeadLineInfo deadLineInfo = createDeadLineInfo(Util.child(element, "DeadLineInfo"));
    	info.setDeadLineInfo(deadLineInfo);
    	
        return info;
    }
    
    protected void loadSwimlines(List swimlines, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadSwimlines(swimlines, Util.children(element, "Swimline"));
    }

    protected void loadSwimlines(List swimlines, List elements) 
            throws XPDLXMLException {
    	swimlines.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element swimlineElement = (Element)iter.next();
            Swimline swimline = createSwimline(swimlineElement);
            swimlines.add(swimline);
        }
    }

    /**
     * Each geometry attribute is optional. A present non-blank value must be a decimal integer
     * that Integer.valueOf accepts; otherwise NumberFormatException propagates and the whole parse
     * fails.
     */
    protected Swimline createSwimline(Element element) throws XPDLXMLException {
    	Swimline swimline = new Swimline(
    			element.attributeValue("Id"),
    			XMLEncoder.decode(element.attributeValue("Name")));
    	swimline.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
    	
    	String xValue = element.attributeValue("x");
    	if(xValue!=null&&xValue.trim().length()>0)
    	{
    		swimline.setX(Integer.valueOf(xValue));
    	}
    	String yValue = element.attributeValue("y");
    	if(yValue!=null&&yValue.trim().length()>0)
    	{
    		swimline.setY(Integer.valueOf(yValue));
    	}
    	
    	String widthValue = element.attributeValue("Width");
    	if(widthValue!=null&&widthValue.trim().length()>0)
    	{
    		swimline.setWidth(Integer.valueOf(widthValue));
    	}
    	
    	String heightValue = element.attributeValue("Height");
    	if(heightValue!=null&&heightValue.trim().length()>0)
    	{
    		swimline.setHeight(Integer.valueOf(heightValue));
    	}
    	String typeValue = element.attributeValue("OrienType");
    	if(typeValue!=null&&typeValue.trim().length()>0)
    	{
    		// The orientation is applied only when the attribute is non-blank, through
    		// OrienType.stringToType.
    		OrienType type = OrienType.stringToType(typeValue);
    		swimline.setOrienType(type);
    	}

        return swimline;
    }
       
    protected void loadWorkflowProcesses(WorkflowPackage pkg, HashMap workflowProcesses, 
            Element element) throws XPDLXMLException {
        if (element == null) {
            return;
        }

        loadWorkflowProcesses(pkg, workflowProcesses, 
                Util.children(element, "WorkflowProcess"));
    }

    /**
     * Processes are stored in a map keyed by process id, so two processes with the same Id leave
     * only the later one. Example: ids A, B, A give a map of two entries holding the second A.
     */
    protected void loadWorkflowProcesses(WorkflowPackage pkg, HashMap workflowProcesses, 
            List elements) throws XPDLXMLException {
    	workflowProcesses.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element workflowProcessElement = (Element)iter.next();
            WorkflowProcess process = createWorkflowProcess(pkg, workflowProcessElement);
            workflowProcesses.put(process.getId(), process);
        }
    }
    
    /**
     * Order matters here. createProcessBasicInfo fills the extended-attribute map and consumes its
     * general keys. createProcessExAttributes then consumes the lettered slot keys from that same
     * map, so it must run second.
     */
    protected WorkflowProcess createWorkflowProcess(WorkflowPackage pkg, Element element) 
            throws XPDLXMLException {
    	WorkflowProcess wp = createProcessBasicInfo(pkg, element);
        createProcessExAttributes(wp, element);
   
        // Administrators are read from the Administrators child of the process element and
        // appended to the list without clearing it.
        loadAdministrators(wp.getAdministrators(), element);
        
        loadFormalParameters(wp.getFormalParameters(), 
        		Util.child(element, "FormalParameters"));
        
        loadEscalationActions(wp.getEscalationActions(), 
        		Util.child(element, "EscalationActions"));
        
        loadNotifyInfos(wp.getNotifyInfos(), 
        		Util.child(element, "NotifyInfos"));
        
        loadDataFields(wp.getDataFields(),
                Util.child(element, "DataFields"));
        
        loadSwimlines(wp.getSwimlines(),
        		Util.child(element, "Swimlines"));
        
        log.info("Loading applications in process " + wp.getId() + "...");
        
        log.info("Loading activities in process " + wp.getId() + "...");
        // Activities and activity templates are read by the same loader from two different
        // sections, Activities and ActivityTmpls, into two separate lists.
        loadActivities(wp.getActivities(), 
                Util.child(element, "Activities"));
        log.info(wp.getActivities().size() + " activities loaded");
        
        log.info("Loading activity templates in process " + wp.getId() + "...");
        loadActivities(wp.getActivityTemplates(), 
                Util.child(element, "ActivityTmpls"));
        log.info(wp.getActivityTemplates().size() + " activity templates loaded");
        
        log.info("Loading activitySets in process " + wp.getId() + "...");
        loadActivitySets(wp.getActivitySets(),
                Util.child(element, "ActivitySets"));
        log.info(wp.getActivitySets().size() + " activitySets loaded");
        
        log.info("Loading transitions in process " + wp.getId() + "...");
        loadTransitions(wp.getTransitions(), 
                Util.child(element, "Transitions"));
        log.info(wp.getTransitions().size() + " transitions loaded");
        
        DeadLineInfo deadLineInfo = createDeadLineInfo(Util.child(element, "DeadLineInfo"));
        wp.setDeadLineInfo(deadLineInfo);
        
        // Actual parameters are split into the process's input and output lists according to each
        // parameter's type.
        loadActualParameters(wp.getInputActualParamers(), wp.getOutputActualParamers(),
                Util.child(element, "ActualParameters"));
                
        // TmplExAttribute holds free-form Id/Value pairs, kept in their own map apart from the
        // extended attributes.
        loadUserDefinedExValues(wp.getUserDefinedExValueMap(),Util.child(element, "TmplExAttribute"));
        return wp;
    }
    /**
     * ProcessHeader is required, since createProcessHeader throws without it. Id is kept as read
     * and Name is decoded. The redefinable header is optional here, unlike PackageHeader.
     */
    protected WorkflowProcess createProcessBasicInfo(WorkflowPackage pkg, Element element) 
	    throws XPDLXMLException {
    	BasicProcessHeader processHeader = createProcessHeader(Util.child(element, "ProcessHeader"));
		WorkflowProcess wp = new BasicWorkflowProcess(element.attributeValue("Id"), 
	        XMLEncoder.decode(element.attributeValue("Name")), processHeader);
		
		
		log.info("Created workflow process " 
		        + "[id=" + wp.getId() + ",name=" + wp.getName() + "]");
		
		wp.setRedefinableHeader(createRedefinableHeader(Util.child(element, "RedefinableHeader")));
		
		loadExtendedAttributes(wp.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
		
		
		Map extendedAttributes= wp.getExtendedAttributes();	
		//取出扩展字段
		String initialAcitityDID =(String)extendedAttributes.get("InitialActivityDID");
		String startActityDID = (String)extendedAttributes.get("StartActivityDID");
		String inputStructDID = (String)extendedAttributes.get("InputStructId");
		String outputStructDID = (String)extendedAttributes.get("OutputStructId");
		String descXpression = (String)extendedAttributes.get("DescXpression");
		String description = (String)extendedAttributes.get("Description");//取出description如果为空置对象中不做处理
		String ptid = (String)extendedAttributes.get("ProcessTID");
		String isKeepTasks = (String)extendedAttributes.get("isKeepWIsAfterCompleted");
		String isIncludeStartNode = (String)extendedAttributes.get("IsIncludeStartNode");
    	String isTemplate = (String)extendedAttributes.get("IsBusinessTmplPkg");
    	// Each recognised key is applied only when non-blank and is then removed, while blank
    	// values remain in the map. The business-template and keep-work-items flags become true
    	// only for TRUE in any case.
    	if (isTemplate != null && isTemplate.trim().length() != 0)
    	{
    		wp.setIsTemplateFlag(isTemplate.equalsIgnoreCase("TRUE"));
    		extendedAttributes.remove("IsBusinessTmplPkg");
    	}
		if(isKeepTasks!=null&&isKeepTasks.trim().length()!=0)
		{
			wp.setKeepWIsAfterComplete(isKeepTasks.equalsIgnoreCase("TRUE"));
			extendedAttributes.remove("isKeepWIsAfterCompleted");
		}
		//流程TID同时设为流程包的TID
		if(ptid!=null&&ptid.trim().length()>0)
		{
			// The process TID is also written onto the shared package. With several processes, the
			// last non-blank ProcessTID wins, and a PackageTID read later in parse(Document)
			// overrides them all. Example: processes carrying P1 and then P2 leave P2.
			wp.setPTID(ptid);
			pkg.setPkgTID(ptid);
			extendedAttributes.remove("ProcessTID");
		}
		if(initialAcitityDID!=null&&initialAcitityDID.trim().length()!=0)
		{
			wp.setInitialActivityDID(initialAcitityDID);	
			extendedAttributes.remove("InitialActivityDID");
		}
		if(startActityDID!=null&&startActityDID.trim().length()!=0)
		{
			wp.setStartActivityDID(startActityDID);
			extendedAttributes.remove("StartActivityDID");
		}
		if(inputStructDID!=null&&inputStructDID.trim().length()!=0)
		{
			wp.setInputStructDID(inputStructDID);
			extendedAttributes.remove("InputStructId");
		}
		if(outputStructDID!=null&&outputStructDID.trim().length()!=0)
		{
			wp.setOutputStructDID(outputStructDID);
			extendedAttributes.remove("OutputStructId");
		}
		if(descXpression!=null&&descXpression.trim().length()!=0)
		{
			// DescXpression and Description are decoded when lifted; the DID values are stored as
			// read.
			wp.setDescXpression(XMLEncoder.decode(descXpression));
			extendedAttributes.remove("DescXpression");
		}
		if(description!=null&&description.trim().length()!=0)
		{
			wp.setDescription(XMLEncoder.decode(description));
			extendedAttributes.remove("Description");
		}
		// IsIncludeStartNode is applied and removed only when it reads TRUE in any case,
		// surrounding spaces allowed. Any other value stays in the map, and the flag is left
		// untouched.
		if(isIncludeStartNode!=null&&isIncludeStartNode.trim().equalsIgnoreCase("TRUE"))
		{
			wp.setIncludeStartNode(true);
			extendedAttributes.remove("IsIncludeStartNode");
		}
		
		return wp;
    }
    /**
     * Consumes eight lettered slots, A to H, each with three keys: ExAttrName gives a name,
     * ExAttribute a mapping and ExAttrDefault a default value. Each non-blank value is set on its
     * slot and its key removed. Example: ExAttrNameC set to Region and ExAttributeC set to df1
     * fill slot C's name and mapping, while its default stays unset.
     */
    protected void createProcessExAttributes(WorkflowProcess wp, Element element) 
    throws XPDLXMLException {	    	
    	// extended attributes were already loaded by createProcessBasicInfo
    	//组件扩展属性器
    	Map extendedAttributes= wp.getExtendedAttributes();	
    	//ExAttrNameA编号对应的自定义属性名称
    	String exAttrNameA =(String)extendedAttributes.get("ExAttrNameA");
		String exAttrNameB = (String)extendedAttributes.get("ExAttrNameB");
		String exAttrNameC = (String)extendedAttributes.get("ExAttrNameC");
		String exAttrNameD = (String)extendedAttributes.get("ExAttrNameD");
		String exAttrNameE = (String)extendedAttributes.get("ExAttrNameE");
		String exAttrNameF = (String)extendedAttributes.get("ExAttrNameF");
		String exAttrNameG = (String)extendedAttributes.get("ExAttrNameG");
		String exAttrNameH = (String)extendedAttributes.get("ExAttrNameH");

		// An ExAttributesEle already on the process is reused, and only the non-blank slots are
		// overwritten. Otherwise a new one is attached first, so the setters below always have a
		// target.
		ExAttributesEle exAttributesEle = wp.getExAttributesEle();			
		if(exAttributesEle==null)
		{
			exAttributesEle = new ExAttributesEle();
			wp.setExAttributesEle(exAttributesEle);
		}
		
		if(exAttrNameA!=null&&exAttrNameA.trim().length()!=0)
		{
			exAttributesEle.setExAttrAName(exAttrNameA);
			extendedAttributes.remove("ExAttrNameA");
		}
		
		if(exAttrNameB!=null&&exAttrNameB.trim().length()!=0)
		{
			exAttributesEle.setExAttrBName(exAttrNameB);
			extendedAttributes.remove("ExAttrNameB");
		}
		
		if(exAttrNameC!=null&&exAttrNameC.trim().length()!=0)
		{
			exAttributesEle.setExAttrCName(exAttrNameC);
			extendedAttributes.remove("ExAttrNameC");
		}
		
		if(exAttrNameD!=null&&exAttrNameD.trim().length()!=0)
		{
			exAttributesEle.setExAttrDName(exAttrNameD);
			extendedAttributes.remove("ExAttrNameD");
		}
		
		if(exAttrNameE!=null&&exAttrNameE.trim().length()!=0)
		{
			exAttributesEle.setExAttrEName(exAttrNameE);
			extendedAttributes.remove("ExAttrNameE");
		}
		
		if(exAttrNameF!=null&&exAttrNameF.trim().length()!=0)
		{
			exAttributesEle.setExAttrFName(exAttrNameF);
			extendedAttributes.remove("ExAttrNameF");
		}
		
		if(exAttrNameG!=null&&exAttrNameG.trim().length()!=0)
		{
			exAttributesEle.setExAttrGName(exAttrNameG);
			extendedAttributes.remove("ExAttrNameG");
		}
		
		if(exAttrNameH!=null&&exAttrNameH.trim().length()!=0)
		{
			exAttributesEle.setExAttrHName(exAttrNameH);
			extendedAttributes.remove("ExAttrNameH");
		}
		
		//ExAttributeA对应的数据模版字段
		String exAttributeA =(String)extendedAttributes.get("ExAttributeA");
		String exAttributeB = (String)extendedAttributes.get("ExAttributeB");
		String exAttributeC = (String)extendedAttributes.get("ExAttributeC");
		String exAttributeD = (String)extendedAttributes.get("ExAttributeD");
		String exAttributeE = (String)extendedAttributes.get("ExAttributeE");
		String exAttributeF = (String)extendedAttributes.get("ExAttributeF");
		String exAttributeG = (String)extendedAttributes.get("ExAttributeG");
		String exAttributeH = (String)extendedAttributes.get("ExAttributeH");
		
		if(exAttributeA!=null&&exAttributeA.trim().length()!=0)
		{
			exAttributesEle.setExAttrAMapping(exAttributeA);
			extendedAttributes.remove("ExAttributeA");
		}
		
		if(exAttributeB!=null&&exAttributeB.trim().length()!=0)
		{
			exAttributesEle.setExAttrBMapping(exAttributeB);
			extendedAttributes.remove("ExAttributeB");
		}
		
		if(exAttributeC!=null&&exAttributeC.trim().length()!=0)
		{
			exAttributesEle.setExAttrCMapping(exAttributeC);
			extendedAttributes.remove("ExAttributeC");
		}
		
		if(exAttributeD!=null&&exAttributeD.trim().length()!=0)
		{
			exAttributesEle.setExAttrDMapping(exAttributeD);
			extendedAttributes.remove("ExAttributeD");
		}
		
		if(exAttributeE!=null&&exAttributeE.trim().length()!=0)
		{
			exAttributesEle.setExAttrEMapping(exAttributeE);
			extendedAttributes.remove("ExAttributeE");
		}
		
		if(exAttributeF!=null&&exAttributeF.trim().length()!=0)
		{
			exAttributesEle.setExAttrFMapping(exAttributeF);
			extendedAttributes.remove("ExAttributeF");
		}
		
		if(exAttributeG!=null&&exAttributeG.trim().length()!=0)
		{
			exAttributesEle.setExAttrGMapping(exAttributeG);
			extendedAttributes.remove("ExAttributeG");
		}
		
		if(exAttributeH!=null&&exAttributeH.trim().length()!=0)
		{
			exAttributesEle.setExAttrHMapping(exAttributeH);
			extendedAttributes.remove("ExAttributeH");
		}
		
		//ExAttrDefaultA设置的默认值
		String exAttrDefaultA =(String)extendedAttributes.get("ExAttrDefaultA");
		String exAttrDefaultB = (String)extendedAttributes.get("ExAttrDefaultB");
		String exAttrDefaultC = (String)extendedAttributes.get("ExAttrDefaultC");
		String exAttrDefaultD = (String)extendedAttributes.get("ExAttrDefaultD");
		String exAttrDefaultE = (String)extendedAttributes.get("ExAttrDefaultE");
		String exAttrDefaultF = (String)extendedAttributes.get("ExAttrDefaultF");
		String exAttrDefaultG = (String)extendedAttributes.get("ExAttrDefaultG");
		String exAttrDefaultH = (String)extendedAttributes.get("ExAttrDefaultH");
		
		if(exAttrDefaultA!=null&&exAttrDefaultA.trim().length()!=0)
		{
			exAttributesEle.setExAttrADefaultValue(exAttrDefaultA);
			extendedAttributes.remove("ExAttrDefaultA");
		}
		
		if(exAttrDefaultB!=null&&exAttrDefaultB.trim().length()!=0)
		{
			exAttributesEle.setExAttrBDefaultValue(exAttrDefaultB);
			extendedAttributes.remove("ExAttrDefaultB");
		}
		
		if(exAttrDefaultC!=null&&exAttrDefaultC.trim().length()!=0)
		{
			exAttributesEle.setExAttrCDefaultValue(exAttrDefaultC);
			extendedAttributes.remove("ExAttrDefaultC");
		}
		
		if(exAttrDefaultD!=null&&exAttrDefaultD.trim().length()!=0)
		{
			exAttributesEle.setExAttrDDefaultValue(exAttrDefaultD);
			extendedAttributes.remove("ExAttrDefaultD");
		}
		
		if(exAttrDefaultE!=null&&exAttrDefaultE.trim().length()!=0)
		{
			exAttributesEle.setExAttrEDefaultValue(exAttrDefaultE);
			extendedAttributes.remove("ExAttrDefaultE");
		}
		
		if(exAttrDefaultF!=null&&exAttrDefaultF.trim().length()!=0)
		{
			exAttributesEle.setExAttrFDefaultValue(exAttrDefaultF);
			extendedAttributes.remove("ExAttrDefaultF");
		}
		
		if(exAttrDefaultG!=null&&exAttrDefaultG.trim().length()!=0)
		{
			exAttributesEle.setExAttrGDefaultValue(exAttrDefaultG);
			extendedAttributes.remove("ExAttrDefaultG");
		}
		
		if(exAttrDefaultH!=null&&exAttrDefaultH.trim().length()!=0)
		{
			exAttributesEle.setExAttrHDefaultValue(exAttrDefaultH);
			extendedAttributes.remove("ExAttrDefaultH");
		}	  	
    }
    
    /**
     * An activity set gets its own activities, transitions and swimlines from its child sections;
     * only its Id attribute is read from the element itself.
     */
    protected ActivitySet createActivitySet(Element element) 
	    throws XPDLXMLException {
    	String id = element.attributeValue("Id");
		ActivitySet ba = new ActivitySet(id);
		log.info("Loading activities in process " + ba.getId() + "...");
        loadActivities(ba.getActivities(), 
                Util.child(element, "Activities"));
        log.info(ba.getActivities().size() + " activities loaded");
        
        
        log.info("Loading transitions in process " + ba.getId() + "...");
        loadTransitions(ba.getTransitions(), 
                Util.child(element, "Transitions"));
        log.info(ba.getTransitions().size() + " transitions loaded");
        
        loadSwimlines(ba.getSwimlines(), 
        		Util.child(element, "Swimlines"));
		return ba;
	}
    
    /**
     * Create BasicProcessHeader object
     * @param element the element to use in creation
     * @return the object created
     * @exception XPDLXMLException if an error occurs while parsing
     */
    protected BasicProcessHeader createProcessHeader(Element element) 
            throws XPDLXMLException {
        // The ProcessHeader is required. DurationUnit is an attribute and falls back to the parser
        // default when absent, while Created, Priority, Limit and the validity dates are child
        // elements converted through Util. TimeEstimation is optional and yields null when
        // missing.
        if (element == null) {
            throw new ElementRequiredException("ProcessHeader", "Process header required");
        }
        BasicProcessHeader processHeader = new BasicProcessHeader();
        
        DurationUnit durationUnit = defaultDurationUnit;
        String durationUnitString = element.attributeValue("DurationUnit");
        if (durationUnitString != null) {
            durationUnit = DurationUnit.stringToType(durationUnitString);
        }
        processHeader.setDurationUnit(durationUnit);
        
        processHeader.setCreated(Util.elementAsDate(element, "Created"));
        processHeader.setPriority(Util.elementAsInteger(element, "Priority"));
        processHeader.setLimit(Util.elementAsDuration(element, "Limit"));
        processHeader.setValidFrom(Util.elementAsDate(element, "ValidFrom"));
        processHeader.setValidTo(Util.elementAsDate(element, "ValidTo"));
        processHeader.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
        processHeader.setTimeEstimation(createTimeEstimation(Util.child(element, "TimeEstimation")));
        
        return processHeader;
    }
    
    /**
     * Unlike most section loaders, this one logs a missing section at warn level before returning.
     */
    protected void loadActivities(List activities, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            log.warn("Activites element was null");
            return;
        }
        
        loadActivities(activities, 
                Util.children(element, "Activity"));
    }

    /**
     * Reads the same Activity children into the given list as loadActivities does; the process
     * builder itself calls loadActivities for its ActivityTmpls section.
     */
    protected void loadActivityTemplates(List activities, Element element) 
	    throws XPDLXMLException {
	    if (element == null) {
	    	log.warn("Activites element was null");
	    	return;
	    }
	    
	    loadActivities(activities, 
	            Util.children(element, "Activity"));
	}
    
    /**
     * Every activity is built by the public createActivity, so overriding it affects activities,
     * activity templates and the activities inside activity sets alike.
     */
    protected void loadActivities(List activities, List elements) 
            throws XPDLXMLException {
    	activities.clear();
    	 
        Iterator iter = elements.iterator();
        Activity activity= null;
        while (iter.hasNext()) {
        	Element activityElement = (Element)iter.next(); 
            activity = createActivity(activityElement);
            activities.add(activity);
        }
    }
    //创建活动主对象
    public com.gallarel.template.object.activity.Activity createActivity(Element element) 
	    throws XPDLXMLException {	//加载基本信息
    	// Basic info comes first because it loads the activity's extended-attribute map.
    	// loadActivityExAttributes then reads the slot keys from that map, so swapping the two
    	// calls would read the map before it is filled.
    	Activity activity = loadActivityBasicInfo(element);
    	//加载扩展字段
    	loadActivityExAttributes(activity,element);
        //加载状态流转规则
        loadTransitionRestrictions(activity.getTransitionRestrictions(), 
                Util.child(element, "TransitionRestrictions"));
        //加载逾期处理
        loadEscalationActions(activity.getEscalationActions(), 
        		Util.child(element, "EscalationActions"));
        //加载逾期通知
        loadNotifyInfos(activity.getNotifyInfos(), 
        		Util.child(element, "NotifyInfos"));
        
        loadMultiInsInfos(activity.getMultiInsInfos(), 
    	        Util.child(element, "MultiActInsInfo"));
        //对活动指定任务分配
        loadAssignments(activity.getAssignWorkers(), 
    	        element);
        
        DeadLineInfo deadLineInfo = createDeadLineInfo(Util.child(element, "DeadLineInfo"));
        activity.setDeadLineInfo(deadLineInfo);
        
        loadUserDefinedExValues(activity.getUserDefinedExValueMap(),Util.child(element, "TmplExAttribute"));
	    return activity;
	}
    //将xml中取出来的基本信息填充到活动对象中
    protected Activity loadActivityBasicInfo(Element element) 
	    throws XPDLXMLException {
	    // Id is kept as read and Name is decoded. Only one of Implementation, Route and
	    // BlockActivity is used, with precedence in that order. Extra ones are logged and ignored,
	    // and having none of them is an error.
	    Activity activity = 
	        new Activity(element.attributeValue("Id"), 
	                XMLEncoder.decode(element.attributeValue("Name")));
	    
	    log.info("Created activity " + "[id=" + activity.getId() 
	            + ",name=" + activity.getName() + "]");
	    
	    activity.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
	    activity.setLimit(Util.elementAsDuration(element, "Limit"));
	    activity.setPriority(Util.elementAsInteger(element, "Priority"));
	    activity.setDocumentation(Util.elementAsString(element, "Documentation"));
	    activity.setIcon(Util.elementAsString(element, "Icon"));
	    activity.setSimulationInformation(createSimulationInformation(Util.child(element, "SimulationInformation")));
	    
	    Element implementationElement = Util.child(element, "Implementation");
        if (implementationElement != null) {
        	// The activity itself is passed down because a Tool implementation writes the assist
        	// and view application ids back onto it.
        	activity.setImplementation(createImplementation(activity, implementationElement));
        	activity.setActivityType(ActivityType.IMPLEMENTATION);
        }
        
        Element routeElement = Util.child(element, "Route");
	    if (routeElement != null) {
	        if (implementationElement != null) {
	            log.warn("Implementation and route element cannot be defined together.  Ignoring route.");
	        } else {
	            activity.setRoute(createRoute(routeElement));
	        	activity.setActivityType(ActivityType.ROUTE);
	        }
	    }
	    
	    //加载子流程块活动
	    Element blockActivityElement = Util.child(element, "BlockActivity");
	    if (blockActivityElement != null) {
	        // Example: an activity with both Route and BlockActivity keeps the route and type
	        // ROUTE, and the block is only logged.
	        if (implementationElement != null || routeElement != null) {
	            log.warn("two types of Implementation and route and BlockActivity element cannot be defined together.  Ignoring block activity.");
	        } else {
	            activity.setBlockActivity(createBlockActivity(blockActivityElement));
	        	activity.setActivityType(ActivityType.BLOCKACTIVITY);
	        }
	    }
        
        
        if (implementationElement == null && routeElement == null && blockActivityElement == null) {
            throw new XPDLXMLException("Implementation or route or BLOCKACTIVIT element required");
        }
        
        // StartMode and FinishMode are child element texts, not attributes, and are left unset
        // when absent.
        String startModeString = Util.elementAsString(element, "StartMode");
	    if (startModeString != null) {
	        activity.setStartMode(AutomationMode.stringToMode(startModeString));
	    }
	    
        String finishModeString = Util.elementAsString(element, "FinishMode");
	    if (finishModeString != null) {
	        activity.setFinishMode(AutomationMode.stringToMode(finishModeString));
	    }
        
        // KeepWorkItems sets the keep-tasks flag here, but an AdvanceProperties section further
        // down overwrites it. Example: KeepWorkItems TRUE together with an AdvanceProperties
        // section that has no IsKeepTask child ends as false.
        String keepWorkItemsString = Util.elementAsString(element, "KeepWorkItems");
	    if (keepWorkItemsString != null) {
	        activity.setKeepTasksFlag("TRUE".equalsIgnoreCase(keepWorkItemsString));
	    }
	    
        String isReleContainerDeadline = Util.elementAsString(element, "IsReleContainerDL");
	    if (isReleContainerDeadline != null) {
	        activity.setReleContainerDeadlineFlag("TRUE".equalsIgnoreCase(isReleContainerDeadline));
	    }
	    
	    loadExtendedAttributes(activity.getExtendedAttributes(),
                Util.child(element, "ExtendedAttributes"));
	    
	    // From here on, the extended-attribute map is mined. Each lifted key is removed, so the
	    // map keeps only what no branch consumed.
	    Map extendedAttributes= activity.getExtendedAttributes();
	    
	    //取出扩展字段
	    String startFlagStr=(String)extendedAttributes.get("IsStart");
	    String endFlagStr=(String)extendedAttributes.get("IsEnd");
	    String isStartByCreatorStr=(String)extendedAttributes.get("isStartByCreator");
	    
	    String   xpos = (String)extendedAttributes.get("Xpos");
	    String   ypos = (String)extendedAttributes.get("Ypos");
	    String   width = (String)extendedAttributes.get("Width");
	    String   height = (String)extendedAttributes.get("Height");
	    
	    String preConditionValue = (String)extendedAttributes.get("PreCondition");
	    String preConditionType = (String)extendedAttributes.get("PreConditionType");
	    // The pre-condition is created whenever its type is non-blank, even with no value, and
	    // neither key is removed, so both stay in the map. Post-conditions below follow the same
	    // rule.
	    if( preConditionType != null && preConditionType.trim().length() > 0){
	    	Condition preCondition = new BasicCondition();
	    	preCondition.setType(ConditionType.stringToType(preConditionType));
	    	preCondition.setValue(preConditionValue);
	    	activity.setPreCondition(preCondition);
	    }
	    
	    String postConditionValue = (String)extendedAttributes.get("PostCondition");
	    String postConditionType = (String)extendedAttributes.get("PostConditionType");
	    if( postConditionType != null && postConditionType.trim().length() > 0){
	    	Condition postCondition = new BasicCondition();
	    	postCondition.setType(ConditionType.stringToType(postConditionType));
	    	postCondition.setValue(postConditionValue);
	    	activity.setPostCondition(postCondition);
	    }
	    
	    // AuthItemName is stored only alongside a non-blank AuthItemId, and neither key is removed
	    // from the map.
	    String authItemId = (String)extendedAttributes.get("AuthItemId");
	    String authItemName = (String)extendedAttributes.get("AuthItemName");
	    if( authItemId != null && authItemId.trim().length() > 0){
	    	activity.setAuthItemId(authItemId);
	    	activity.setAuthItemName(authItemName);
	    }
	    
	    String terminateMultiConditionValue = (String)extendedAttributes.get("TerminateMultiCondition");
	    String terminateMultiConditionType = (String)extendedAttributes.get("TerminateMultiConditionType");
	    // The multi-instance termination condition needs both its value and its type to be
	    // non-blank, unlike the pre- and post-conditions.
	    if( terminateMultiConditionType != null && terminateMultiConditionType.trim().length() > 0
	    		&& terminateMultiConditionValue != null  && terminateMultiConditionValue.trim().length() > 0){
	    	Condition terminateMultiCondition = new BasicCondition();
	    	terminateMultiCondition.setType(ConditionType.stringToType(terminateMultiConditionType));
	    	terminateMultiCondition.setValue(terminateMultiConditionValue);
	    	activity.setTerminateMultiCondition(terminateMultiCondition);
	    }
	    
	    String inputStructId = (String)extendedAttributes.get("InputStructId");
	    
	    String outputStructId = (String)extendedAttributes.get("OutputStructId");
	    
	    String isSingleString = (String)extendedAttributes.get("SingleAvailableActIns");
	    // Any present value is consumed: true for TRUE in any case, false otherwise, and the key
	    // is removed either way. IsSetUserDefined below works the same way.
	    if(isSingleString!=null)
	    {
	    	activity.setSingleAvailableActInsFlag("TRUE".equalsIgnoreCase(isSingleString));
	    	extendedAttributes.remove("SingleAvailableActIns");
	    }
	    
	    String descXpression = (String)extendedAttributes.get("DescXpression");
	    
	    String routeType = (String)extendedAttributes.get("RouteType");
	    
	    String componentType = (String)extendedAttributes.get("ProgramType");	  	    
	   
	    String assignTypeStr =(String)extendedAttributes.get("AssignType");
	    
	    String pullTypeStr =(String)extendedAttributes.get("PullType");
	    
	    String pushTypeStr =(String)extendedAttributes.get("PushType");
	    
	    String isSetUserDefinedStr=(String)extendedAttributes.get("IsSetUserDefined");
	    if(isSetUserDefinedStr!=null)
	    {
	    	activity.setUserDefinedFlag("TRUE".equalsIgnoreCase(isSetUserDefinedStr) );
	    	extendedAttributes.remove("IsSetUserDefined");
	    }
	    
		// Component, task creation, pull, push and route types are each applied only when
		// non-blank, through their own stringToType methods, and their keys are then removed.
		if(componentType!=null&&componentType.trim().length()!=0)
		{
		    activity.setComponentType(ComponentType.stringToType(componentType));	   
		    extendedAttributes.remove("ProgramType");
		}
		
	    if(assignTypeStr!=null&&assignTypeStr.trim().length()!=0)
	    {
		    activity.setTaskCreationType(TaskCreationType.stringToType(assignTypeStr));	   
		    extendedAttributes.remove("AssignType");
	    }
	    
	    if(pullTypeStr!=null&&pullTypeStr.trim().length()!=0)
	    {
	    	activity.setPullTaskType(PullTaskType.stringToType(pullTypeStr));
	    	extendedAttributes.remove("PullType");
	    }
	    
	    if(pushTypeStr!=null&&pushTypeStr.trim().length()!=0)
	    {
	    	activity.setPushTaskType(PushTaskType.stringToType(pushTypeStr));
	    	extendedAttributes.remove("PushType");
	    }
	    
        if(routeType!=null&&routeType.trim().length()!=0)
	    {
	    	activity.setRouteType(RouteType.stringToType(routeType));
	    	extendedAttributes.remove("RouteType");
	    }
        
	    if(inputStructId!=null&&inputStructId.trim().length()!=0)
	    {
	    	activity.setInputStructDID(inputStructId);	
	    	extendedAttributes.remove("InputStructId");
	    }
	    if(outputStructId!=null&&outputStructId.trim().length()!=0)
	    {
	    	activity.setOutputStructDID(outputStructId);
	    	extendedAttributes.remove("OutputStructId");
	    }	 
	    // Boolean(String) is true only for the text true in any case. A value such as yes or 1
	    // therefore sets nothing, leaves the flag as constructed and keeps the key in the map.
	    // IsStart and IsEnd below follow the same rule.
	    if(isStartByCreatorStr!=null&&new Boolean(isStartByCreatorStr))
	    {
	    	activity.setStartByCreatorFlag(true);
	    	extendedAttributes.remove("isStartByCreator");
	    }
	    	    
	    if(startFlagStr!=null&&new Boolean(startFlagStr)	)
	    {
	    	activity.setStartFlag(true);
	    	extendedAttributes.remove("IsStart");
	    }
	    
	    if(endFlagStr!=null&&new Boolean(endFlagStr)	)
	    {
	    	activity.setEndFlag(true);	   
	    	extendedAttributes.remove("IsEnd");
	    }
	    
	    // Position and size are parsed with Integer.parseInt and no blank check, so a present
	    // empty or non-numeric value throws NumberFormatException and fails the parse.
	    if(xpos!=null)
	    {
	    	activity.setXPOS(Integer.parseInt(xpos));
	    	extendedAttributes.remove("Xpos");
	    }
	    
	    if(ypos!=null)
	    {
	    	activity.setYPOS(Integer.parseInt(ypos));
	    	extendedAttributes.remove("Ypos");
	    }
	    
	    if(height!=null)
	    {
	    	activity.setHeight(Integer.parseInt(height));
	    	extendedAttributes.remove("Height");
	    }
	    
	    if(width!=null)
	    {
	    	activity.setWidth(Integer.parseInt(width));
	    	extendedAttributes.remove("Width");
	    }
	    
	    //存入表达式描述
	    if(descXpression!=null)
	    {
	    	activity.setDescXpression(XMLEncoder.decode(descXpression));
	    	extendedAttributes.remove("DescXpression");
	    }
	    
		// When AdvanceProperties exists, every flag below is written explicitly. A flag is true
		// only when its child's text is true in any case with no surrounding spaces, and false
		// when that child is absent. When the section is missing, none of these flags is touched.
		Element advanceEle = Util.child(element, "AdvanceProperties");
		if (advanceEle != null) {
			Element isSubstituteEle = Util.child(advanceEle, "IsSubstitute");
			String isSubstituteEnable = isSubstituteEle != null ? isSubstituteEle.getText()
					: null;
			Element isTransferEle = Util.child(advanceEle, "IsTransfer");
			String isTransferEnable = isTransferEle != null ? isTransferEle.getText()
					: null;
			Element isJumpEle = Util.child(advanceEle, "IsJump");
			String isJumpEnable = isJumpEle != null ? isJumpEle.getText() : null;
			Element isAssistEle =Util.child(advanceEle, "IsAssist");
			String isAssistEnable = isAssistEle != null ? isAssistEle.getText() : null;
			Element isViewEle = Util.child(advanceEle, "IsView");
			String isViewEnable = isViewEle != null ? isViewEle.getText() : null;
			Element isWithdrawEle = Util.child(advanceEle, "IsWithdraw");
			String isWithdrawEnable = isWithdrawEle != null ? isWithdrawEle.getText(): null;
			Element isGoBackEle = Util.child(advanceEle, "IsGoback");
			String isGoBackEnable = isGoBackEle != null ? isGoBackEle.getText() : null;
			Element isKeepTaskEle = Util.child(advanceEle, "IsKeepTask");
			String isKeepTaskEnable = isKeepTaskEle != null ? isKeepTaskEle.getText() : null;		
			Element isProcessPassEle = Util.child(advanceEle, "IsProcessPass");
			String isProcessPass = isProcessPassEle != null ? isProcessPassEle.getText() : null;		
			Element IsArchiveFlagEle = Util.child(advanceEle, "IsArchiveFlag");
			String IsArchiveFlag = IsArchiveFlagEle != null ? IsArchiveFlagEle.getText() : null;		
			Element IsReadOnlyEle = Util.child(advanceEle, "IsReadOnly");
			String IsReadOnly = IsReadOnlyEle != null ? IsReadOnlyEle.getText() : null;			
			
			if (isProcessPass != null && new Boolean(isProcessPass)) {
				activity.setProcessPass(true);
			} else {
				activity.setProcessPass(false);
			}
			
			if (IsReadOnly != null && new Boolean(IsReadOnly)) {
				activity.setReadOnly(true);
			} else {
				activity.setReadOnly(false);
			}
			
			if (IsArchiveFlag != null && new Boolean(IsArchiveFlag)) {
				activity.setArchiveFlag(true);
			} else {
				activity.setArchiveFlag(false);
			}
			
			if (isSubstituteEnable != null && new Boolean(isSubstituteEnable)) {
				activity.setSubstituteEnable(true);
			} else {
				activity.setSubstituteEnable(false);
			}
			// The map removals use keys of their own; the flag values come only from the
			// AdvanceProperties children, never from the map.
			extendedAttributes.remove("isSubstituteEnable");
			
			if (isTransferEnable != null && new Boolean(isTransferEnable)) {
				activity.setTransferEnable(true);
			}
			else {
				activity.setTransferEnable(false);
			}
			extendedAttributes.remove("isTransferEnable");
			
			if (isJumpEnable != null && new Boolean(isJumpEnable)) {
				activity.setJumpEnable(true);
			} else {
				activity.setJumpEnable(false);
			}
			extendedAttributes.remove("isJumpEnable");
			
			if (isAssistEnable != null && new Boolean(isAssistEnable)) {
				activity.setAssistEnable(true);
			} else {
				activity.setAssistEnable(false);
			}
			extendedAttributes.remove("isAssistEnable");
			
			if (isViewEnable != null && new Boolean(isViewEnable)) {
				activity.setViewEnable(true);
			} else {
				activity.setViewEnable(false);
			}
			extendedAttributes.remove("isViewEnable");
			
			if (isGoBackEnable != null && new Boolean(isGoBackEnable)) {
				activity.setGobackEnable(true);
			} else {
				activity.setGobackEnable(false);
			}
			extendedAttributes.remove("isGobackEnable");
			
			if (isWithdrawEnable != null && new Boolean(isWithdrawEnable)) {
				activity.setWithdrawEnable(true);
			} else {
				activity.setWithdrawEnable(false);
			}
			extendedAttributes.remove("isWithdrawEnable");
			
			if (isKeepTaskEnable != null && new Boolean(isKeepTaskEnable)) {
				activity.setKeepTasksFlag(true);
			} else {
				activity.setKeepTasksFlag(false);
			}
			extendedAttributes.remove("isKeepTaskFlag");
		}
	    
	    
	    return activity;
    }
    //加载活动的扩展属性
    protected void loadActivityExAttributes(com.gallarel.template.object.activity.Activity activity, Element element) 
	    throws XPDLXMLException {
	    // extended attributes were already loaded by loadActivityBasicInfo
	    Map extendedAttributes= activity.getExtendedAttributes();
	    
	    // Uses the same A to H slot scheme as createProcessExAttributes. Here, though, a new
	    // ExAttributesEle is always created and attached at the end, replacing whatever the
	    // activity held. A slot whose three values are all blank stays unset.
	    String exAttrNameA =(String)extendedAttributes.get("ExAttrNameA");
		String exAttrNameB = (String)extendedAttributes.get("ExAttrNameB");
		String exAttrNameC = (String)extendedAttributes.get("ExAttrNameC");
		String exAttrNameD = (String)extendedAttributes.get("ExAttrNameD");		
		String exAttrNameE = (String)extendedAttributes.get("ExAttrNameE");
		String exAttrNameF = (String)extendedAttributes.get("ExAttrNameF");
		String exAttrNameG = (String)extendedAttributes.get("ExAttrNameG");
		String exAttrNameH = (String)extendedAttributes.get("ExAttrNameH");

		ExAttributesEle exAttributesEle= new ExAttributesEle();
		if(exAttrNameA!=null&&exAttrNameA.trim().length()!=0)
		{
			exAttributesEle.setExAttrAName(exAttrNameA);
			extendedAttributes.remove("ExAttrNameA");
		}		
		if(exAttrNameB!=null&&exAttrNameB.trim().length()!=0)
		{
			exAttributesEle.setExAttrBName(exAttrNameB);
			extendedAttributes.remove("ExAttrNameB");
		}		
		if(exAttrNameC!=null&&exAttrNameC.trim().length()!=0)
		{
			exAttributesEle.setExAttrCName(exAttrNameC);
			extendedAttributes.remove("ExAttrNameC");
		}		
		if(exAttrNameD!=null&&exAttrNameD.trim().length()!=0)
		{
			exAttributesEle.setExAttrDName(exAttrNameD);
			extendedAttributes.remove("ExAttrNameD");
		}		
		if(exAttrNameE!=null&&exAttrNameE.trim().length()!=0)
		{
			exAttributesEle.setExAttrEName(exAttrNameE);
			extendedAttributes.remove("ExAttrNameE");
		}		
		if(exAttrNameF!=null&&exAttrNameF.trim().length()!=0)
		{
			exAttributesEle.setExAttrFName(exAttrNameF);
			extendedAttributes.remove("ExAttrNameF");
		}		
		if(exAttrNameG!=null&&exAttrNameG.trim().length()!=0)
		{
			exAttributesEle.setExAttrGName(exAttrNameG);
			extendedAttributes.remove("ExAttrNameG");
		}	
		if(exAttrNameH!=null&&exAttrNameH.trim().length()!=0)
		{
			exAttributesEle.setExAttrHName(exAttrNameH);
			extendedAttributes.remove("ExAttrNameH");
		}		
		//ExAttributeA对应的数据模版字段
		String exAttributeA =(String)extendedAttributes.get("ExAttributeA");
		String exAttributeB = (String)extendedAttributes.get("ExAttributeB");
		String exAttributeC = (String)extendedAttributes.get("ExAttributeC");
		String exAttributeD = (String)extendedAttributes.get("ExAttributeD");
		String exAttributeE = (String)extendedAttributes.get("ExAttributeE");
		String exAttributeF = (String)extendedAttributes.get("ExAttributeF");
		String exAttributeG = (String)extendedAttributes.get("ExAttributeG");
		String exAttributeH = (String)extendedAttributes.get("ExAttributeH");
		//ExAttrDefaultA设置的默认值
		String exAttrDefaultA =(String)extendedAttributes.get("ExAttrDefaultA");
		String exAttrDefaultB = (String)extendedAttributes.get("ExAttrDefaultB");
		String exAttrDefaultC = (String)extendedAttributes.get("ExAttrDefaultC");
		String exAttrDefaultD = (String)extendedAttributes.get("ExAttrDefaultD");
		String exAttrDefaultE = (String)extendedAttributes.get("ExAttrDefaultE");		
		String exAttrDefaultF = (String)extendedAttributes.get("ExAttrDefaultF");		
		String exAttrDefaultG = (String)extendedAttributes.get("ExAttrDefaultG");
		String exAttrDefaultH = (String)extendedAttributes.get("ExAttrDefaultH");
	    
		if(exAttributeA!=null&&exAttributeA.trim().length()!=0)
		{
			exAttributesEle.setExAttrAMapping(exAttributeA);
			extendedAttributes.remove("ExAttributeA");
		}	
	    
	    if(exAttributeB!=null&&exAttributeB.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrBMapping(exAttributeB);
			extendedAttributes.remove("ExAttributeB");
		}

	    if(exAttributeC!=null&&exAttributeC.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrCMapping(exAttributeC);
			extendedAttributes.remove("ExAttributeC");
		}
	    
	    if(exAttributeD!=null&&exAttributeD.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrDMapping(exAttributeD);
			extendedAttributes.remove("ExAttributeD");
		}
	    
	    if(exAttributeE!=null&&exAttributeE.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrEMapping(exAttributeE);
			extendedAttributes.remove("ExAttributeE");
		}
	    
	    if(exAttributeF!=null&&exAttributeF.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrFMapping(exAttributeF);
			extendedAttributes.remove("ExAttributeF");
		}
	    if(exAttributeG!=null&&exAttributeG.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrGMapping(exAttributeG);
			extendedAttributes.remove("ExAttributeG");
		}
	    if(exAttributeH!=null&&exAttributeH.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrHMapping(exAttributeH);
			extendedAttributes.remove("ExAttributeH");
		}
	    
	    
	    if(exAttrDefaultA!=null&&exAttrDefaultA.trim().length()!=0)
		{
			exAttributesEle.setExAttrADefaultValue(exAttrDefaultA);
			extendedAttributes.remove("ExAttrDefaultA");
		}	
	    
	    if(exAttrDefaultB!=null&&exAttrDefaultB.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrBDefaultValue(exAttrDefaultB);
			extendedAttributes.remove("ExAttrDefaultB");
		}

	    if(exAttrDefaultC!=null&&exAttrDefaultC.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrCDefaultValue(exAttrDefaultC);
			extendedAttributes.remove("ExAttrDefaultC");
		}
	    
	    if(exAttrDefaultD!=null&&exAttrDefaultD.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrDDefaultValue(exAttrDefaultD);
			extendedAttributes.remove("ExAttrDefaultD");
		}
	    
	    if(exAttrDefaultE!=null&&exAttrDefaultE.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrEDefaultValue(exAttrDefaultE);
			extendedAttributes.remove("ExAttrDefaultE");
		}
	    
	    if(exAttrDefaultF!=null&&exAttrDefaultF.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrFDefaultValue(exAttrDefaultF);
			extendedAttributes.remove("ExAttrDefaultF");
		}
	    if(exAttrDefaultG!=null&&exAttrDefaultG.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrGDefaultValue(exAttrDefaultG);
			extendedAttributes.remove("ExAttrDefaultG");
		}
	    if(exAttrDefaultH!=null&&exAttrDefaultH.trim().length()!=0)
		{
	    	exAttributesEle.setExAttrHDefaultValue(exAttrDefaultH);
			extendedAttributes.remove("ExAttrDefaultH");
		}
	    
	    // Attached even when no slot key was present, so every activity built by createActivity
	    // ends with a non-null ExAttributesEle.
	    activity.setExAttributesEle(exAttributesEle);
	}
    /**
     * 取出块活动引用的ActivitySet编号
     * @param blockActivityElement
     * @return
     * @throws XPDLXMLException
     */
    protected String getBlockActivityRef(Element blockActivityElement)
	    throws XPDLXMLException {
	    // Returns the ActivitySetRef child text and rejects a missing or blank reference;
	    // createBlockActivity reads the same child directly and passes it on as read.
	    String abRef = Util.elementAsString(blockActivityElement, "ActivitySetRef");
	    if(abRef == null || "".equals(abRef.trim())) {
	    	throw new XPDLXMLException("Illegal block activity reference !");
	    }
	    return abRef;
    }
    
    protected AbstractImplementation createImplementation(Activity activity, Element element) 
            throws XPDLXMLException {
    	// Only the first child element of Implementation is examined, and its decoded element name
    	// picks the type. An unknown name or an empty Implementation is an error.
    	Iterator elements = element.elementIterator();
        if (elements.hasNext()) {
        	Element implElement = (Element)elements.next();
        	ImplementationType implType = ImplementationType.stringToType(XMLEncoder.decode(implElement.getName()));
        	if (implType == null) {
                throw new XPDLXMLException("Illegal implementation type: " + implElement.getName());
            }
            // NO_TYPE gives a NoImplementation, TOOL_TYPE and SUBFLOW_TYPE have their own
            // builders, and any other recognised type is refused as unsupported.
            switch (implType.getValue()) {
	            case ImplementationType.NO_TYPE:
	                return new NoImplementation();
	            case ImplementationType.TOOL_TYPE:
	                return createTool(activity,implElement);
	            case ImplementationType.SUBFLOW_TYPE:
	                return createSubFlow(implElement);
	            default:
	                throw new XPDLXMLException("Unsupported implementation type: " + implType);
            }
        }
        throw new XPDLXMLException("need content of implementation ");
    }    

    protected Route createRoute(Element element) {
        // Route content is not read; every route activity gets a new, empty Route.
        return new Route();
    }
    
    public SubFlow createSubFlow(Element element) throws XPDLXMLException {
        // The lowercase did attribute is the subflow's identifier. tid and Name are applied only
        // when CommonUtil reports them non-empty, and Execution only when present.
        SubFlow subFlow = new SubFlow(element.attributeValue("did"));
        
        String tid = element.attributeValue("tid");
        if( !CommonUtil.isNullOrEmpty(tid) ){
        	subFlow.setTID(tid);
        }
        String name = element.attributeValue("Name");
        if( !CommonUtil.isNullOrEmpty(name) ){
        	subFlow.setName(name);
        }
        String executionString = element.attributeValue("Execution");
        if( executionString != null) {
        	subFlow.setExecution(ExecutionType.stringToType(executionString));
        }
        loadActualParameters(subFlow.getInputActualParamers(),subFlow.getOutputActualParamers(), 
                Util.child(element, "ActualParameters"));
        
        return subFlow;
    }
    
    public BlockActivity createBlockActivity(Element element) 
    throws XPDLXMLException {
    	String activitySetRef  = Util.elementAsString(element, "ActivitySetRef");
	    // The reference is taken as read, without the blank check of getBlockActivityRef.
	    // InitialActivityDID is applied and removed whenever it is present, even if blank.
	    BlockActivity blockActivity = new BlockActivity(activitySetRef);
	    loadActualParameters(blockActivity.getInputActualParamers(),blockActivity.getOutputActualParamers(),Util.child(element, "ActualParameters"));
	    
	    loadExtendedAttributes(blockActivity.getExtendedAttributes(), Util.child(element, "ExtendedAttributes"));
	    Map extendedAttributes= blockActivity.getExtendedAttributes();
	    
	    String initialAcitityDID =(String)extendedAttributes.get("InitialActivityDID");
	    if(initialAcitityDID!=null)
	    {
	    	blockActivity.setInitialActivityDID(initialAcitityDID);
	    	extendedAttributes.remove("InitialActivityDID");
	    }
	    return blockActivity;
    }

    protected Tool createTool(Activity activity,Element element) throws XPDLXMLException {
        // AssistAppId and ViewAppId are written to the owning activity, not to the tool. They are
        // set even when absent, so null overwrites any earlier values.
        Tool tool = new Tool(element.attributeValue("Id"));
        String assistAppId = element.attributeValue("AssistAppId");
        String viewAppId = element.attributeValue("ViewAppId");
        activity.setAssistAppDID(assistAppId);
        activity.setViewAppDID(viewAppId);
        
        tool.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
        
        // The Type attribute is optional; without it the tool keeps its constructed type.
        String typeString = element.attributeValue("Type");
        if (typeString != null) {
            tool.setToolType(ToolType.stringToType(typeString));
        }
        
        loadExtendedAttributes(tool.getExtendedAttributes(), 
                Util.child(element, "ExtendedAttributes"));
        loadActualParameters(tool.getInputActualParamers(),tool.getOutputActualParamers(), 
                        Util.child(element, "ActualParameters"));
        return tool;
    }
    
    protected void loadActivitySets(List activitySets, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            log.warn("ActivitySets element was null");
            return;
        }
        
        loadActivitySets(activitySets, 
                Util.children(element, "ActivitySet"));
    }
    
    protected void loadActivitySets(List activitySets, List elements) 
            throws XPDLXMLException {
    	// Each ActivitySet is built by createActivitySet, which loads its own nested activities
    	// and transitions.
    	activitySets.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element activityElement = (Element)iter.next();
        	ActivitySet activitySet = createActivitySet(activityElement);
        	activitySets.add(activitySet);
        }
    }
    
    protected BasicSimulationInformation createSimulationInformation(Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return null;
        }
        
        BasicSimulationInformation simInfo = new BasicSimulationInformation();
        
        // InstantiationType falls back to the parser default, and Cost is kept as a plain string.
        InstantiationType instantiationType = defaultInstantiationType;
        String instantiationTypeString = element.attributeValue("InstantiationType");
        if (instantiationTypeString != null) {
            instantiationType = InstantiationType.stringToType(instantiationTypeString);
        }
        simInfo.setInstantiationType(instantiationType);
        simInfo.setCost(Util.elementAsString(element, "Cost"));
        simInfo.setTimeEstimation(createTimeEstimation(Util.child(element, "TimeEstimation")));
        return simInfo;
    }

    protected BasicTimeEstimation createTimeEstimation(Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return null;
        }
        // All three times are child elements converted by Util.elementAsDuration.
        BasicTimeEstimation timeEstimation = new BasicTimeEstimation();
        timeEstimation.setWaitingTime(Util.elementAsDuration(element, "WaitingTime"));
        timeEstimation.setWorkingTime(Util.elementAsDuration(element, "WorkingTime"));
        timeEstimation.setDuration(Util.elementAsDuration(element, "Duration"));
        return timeEstimation;
    }

    /**
     * Null in gives null out, so callers can pass an optional child straight through. The
     * condition's value is the element's decoded body text, and the Type attribute is optional.
     */
    public Condition createCondition(Element element) {
        if (element == null) {
            return null;
        }
        Condition condition = new BasicCondition();
        String typeString = element.attributeValue("Type");
        
        if (typeString != null) {
            condition.setType(ConditionType.stringToType(typeString));
        }
        condition.setValue(XMLEncoder.decode(element.getText()));
        return condition;
    }
    
    protected void loadTransitions(List transitions, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadTransitions(transitions, Util.children(element, "Transition"));
    }
    
    /**
     * Transitions keep document order in the list.
     */
    protected void loadTransitions(List transitions, List elements) 
        throws XPDLXMLException {
    	transitions.clear();
        Iterator iter = elements.iterator();
        Transition transition = null;
        while (iter.hasNext()) {
        	Element transitionElement = (Element)iter.next();
            transition = createTransition(transitionElement);
            transitions.add(transition);
        }
    }
    
    protected void loadUserDefinedExValues(Map values, Element element)
    throws XPDLXMLException
	 {
	   if (element == null) {
	     return;
	 }
	
	 loadUserDefinedExValues(values, Util.children(element, "TmplExAttributeEle"));
	 
    }
    
    protected void loadUserDefinedExValues(Map values, List elements)
    throws XPDLXMLException
	 {
	    // The map is cleared first. An entry needs both Id and Value, or it is skipped silently,
	    // and a repeated Id keeps the last Value.
	    values.clear();
	    Iterator iter = elements.iterator();
	    while (iter.hasNext()) {
	    	   Element valueElement = (Element)iter.next();
	    	   //没有进行编码、处理
	    	   String key = valueElement.attributeValue("Id");
	    	   String value = valueElement.attributeValue("Value");
	    	   if(key!=null&&value!=null)
	    	   {
	    		   values.put(key, value);
	    	   }
		}
    }

    /**
     * Creates a transition
     * @param element the element from which to create the transition
     * @return the created transition
     */
    protected Transition createTransition(Element element) 
            throws XPDLXMLException {
		// Id, From and To are kept as read and Name is decoded. From and To are stored as strings
		// and are not checked against the activities here.
		Transition transition = new BasicTransition(element.attributeValue("Id"),
				XMLEncoder.decode(element.attributeValue("Name")), element.attributeValue("From"),
				element.attributeValue("To"));
		transition.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
		transition.setCondition(createCondition(Util.child(element, "Condition")));		
		
		// The Loop attribute is only logged at debug level; it does not reach the transition.
		String loopTypeString = element.attributeValue("Loop");
		log.debug("Transition " + transition.getId() + " loop type: " + loopTypeString);

        loadExtendedAttributes(transition.getExtendedAttributes(), 
                Util.child(element, "ExtendedAttributes"));
        
        Map extendedAttributes= transition.getExtendedAttributes();
        
        // Port indices and RFPriority must be decimal integers when non-blank; otherwise
        // Integer.parseInt throws and the parse fails.
        String srcPort =(String)extendedAttributes.get("SRCPortIndex");
        if(srcPort!=null&&srcPort.trim().length()!=0)
	    {
	    	transition.setSrcPort(Integer.parseInt(srcPort));
	    	extendedAttributes.remove("SRCPortIndex");
	    }
        
        String destPort =(String)extendedAttributes.get("DESTPortIndex");
        if(destPort!=null&&destPort.trim().length()!=0)
	    {
	    	transition.setDestPort(Integer.parseInt(destPort));
	    	extendedAttributes.remove("DESTPortIndex");
	    }
        
		String priorityStr =(String)extendedAttributes.get("RFPriority");
        if(priorityStr!=null&&priorityStr.trim().length()!=0)
	    {
        	transition.setPriority(Integer.parseInt(priorityStr));
        	extendedAttributes.remove("RFPriority");
	    }
        
		String isGoBackStr =(String)extendedAttributes.get("IsGoBack");
        // IsGoBack is applied and removed only when it is TRUE in any case; other values stay in
        // the map.
        if(isGoBackStr!=null&&"TRUE".equalsIgnoreCase(isGoBackStr))
	    {
        	transition.setGoBackFlag(true);
        	extendedAttributes.remove("IsGoBack");
	    }
    
		String originalPFStr =(String)extendedAttributes.get("OriginalPF");
        // Any present OriginalPF value is consumed, and it gives true only for TRUE in any case.
        if(originalPFStr!=null)
	    {
        	if("TRUE".equalsIgnoreCase(originalPFStr))
        	{
        		transition.setOriginalPF(true);
        	}
        	else
        	{
        		transition.setOriginalPF(false);
        	}
	    	extendedAttributes.remove("OriginalPF");
	    }
        
		String routeTypeStr =(String)extendedAttributes.get("routeType");
        // routeType, forceType and ReadOnly take effect only when they are exactly 1, and none of
        // their keys is removed, so they remain among the extended attributes.
        if("1".equals(routeTypeStr))
	    {
        	transition.setRouteType(1);
	    }
        
		String forceTypeStr =(String)extendedAttributes.get("forceType");
        if("1".equals(forceTypeStr))
	    {
        	transition.setForceType(1);
	    }
        
        String readonlyStr = (String)extendedAttributes.get("ReadOnly");
        if("1".equals(readonlyStr))
        {
        	transition.setIsReadOnly(1);
        }
                
        // Points are appended to the transition's list in document order.
        loadTransitionPoints(transition.getPoints(), Util.child(element, "Points"));
        return transition;
    }
    
    /**
     * Unlike most loaders, this one does not clear the list. Every Point needs integer X and Y
     * attributes; a missing or non-numeric one makes Integer.parseInt throw and ends the parse.
     */
    protected void loadTransitionPoints(List points, Element element) throws XPDLXMLException
    {
    	if (element == null) {
            return;
        }
    	
    	List elements = Util.children(element, "Point");
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element pointEle = (Element)iter.next();
        	String x = pointEle.attributeValue("X");
        	String y = pointEle.attributeValue("Y");
        	Position position = new Position(Integer.parseInt(x),Integer.parseInt(y));
        	points.add(position);
        }
    }

    protected void loadTransitionRestrictions(List transitionRestrictions, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadTransitionRestrictions(transitionRestrictions, 
                Util.children(element, "TransitionRestriction"));
    }
    
    protected void loadTransitionRestrictions(List transitionRestrictions, List elements) 
            throws XPDLXMLException {
    	transitionRestrictions.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element transitionRestrictionElement = (Element)iter.next();
            transitionRestrictions.add(
                    createTransitionRestriction(transitionRestrictionElement));
        }
    }
    
    protected TransitionRestriction createTransitionRestriction(Element element) 
            throws XPDLXMLException {
        log.info("Loading transition restriction");
        // A restriction holds at most one Join and one Split, each null when its child is absent.
        TransitionRestriction transitionRestriction = new TransitionRestriction();
        
        transitionRestriction.setJoin(createJoin(Util.child(element, "Join")));
        transitionRestriction.setSplit(createSplit(Util.child(element, "Split")));
        
        return transitionRestriction;
    }
    
    protected DeadLine createDeadLine(Element element)
    throws XPDLXMLException
	 {
	    if (element == null)
	    {
	    	return null;
	    }
	    log.info("Loading deadline");
	    String execution = element.attributeValue("Execution");
	    ExecutionType type = ExecutionType.stringToType(execution);
	    // FromContainer must be present, since its text is read without a null check, and it
	    // counts as true only for TRUE in any case. DeadlineCondition is optional and defaults to
	    // an empty string.
	    String fromContainerStr =  Util.child(element, "FromContainer").getText();
	    boolean isFromContainer = "TRUE".equalsIgnoreCase(fromContainerStr);
	    String deadlineCondition = "";
	    if(Util.child(element, "DeadlineCondition")!=null){
	    	deadlineCondition =  Util.child(element, "DeadlineCondition").getText();
	    }
	    return new DeadLine(type,deadlineCondition,isFromContainer);
	}
    
    protected DeadLineInfo createDeadLineInfo(Element element)
    throws XPDLXMLException
	 {
    	// Returns null for a missing element. Every setting is an optional attribute: the two
    	// flags are set only to true for TRUE in any case, and each other value is applied only
    	// when non-blank, so absent settings keep the DeadLineInfo defaults.
    	if (element == null)
	    {
    		return null;
	    }
    	
	    log.info("Loading deadline info");
	    DeadLineInfo deadLineInfo = new DeadLineInfo();
	    
	    String isSetDeadLine = element.attributeValue("IsSetDeadLine");
	    if("TRUE".equalsIgnoreCase(isSetDeadLine))
	    {
	    	deadLineInfo.setIsSetDeadLine(true);
	    }
	    
	    String isSetCalendar = element.attributeValue("IsSetCalendar");
	    if("TRUE".equalsIgnoreCase(isSetCalendar))
	    {
	    	deadLineInfo.setIsSetCalendar(true);
	    }
	    
	    String calendarId = element.attributeValue("CalendarId");
	    if(calendarId!=null&&calendarId.trim().length()>0)
	    {
	    	deadLineInfo.setCalendarId(calendarId);
	    }
	    
	    String unitTypeStr = element.attributeValue("UnitType");
	    if(unitTypeStr!=null&&unitTypeStr.trim().length()>0)
	    {
	    	DurationUnitType type = DurationUnitType.stringToType(unitTypeStr);
	    	deadLineInfo.setUnitType(type);
	    }
	    
	    String valueTypeStr = element.attributeValue("ValueType");
	    if(valueTypeStr!=null&&valueTypeStr.trim().length()>0)
	    {
	    	DurationValueType type = DurationValueType.stringToType(valueTypeStr);
	    	deadLineInfo.setValueType(type);
	    }
	    
	    String durationValue = element.attributeValue("DurationValue");
	    if(durationValue!=null&&durationValue.trim().length()>0)
	    {
	    	deadLineInfo.setDurationValue(durationValue);
	    }
	    
	    String policyValue = element.attributeValue("TimeOutPolicy");
	    if(policyValue!=null&&policyValue.trim().length()>0)
	    {
	    	TimeOutPolicy policy = TimeOutPolicy.stringToType(policyValue);
	    	deadLineInfo.setTimeoutPolicy(policy);
	    }
	    
	    String deadLineType = element.attributeValue("DeadLineType");
	    if(deadLineType!=null&&deadLineType.trim().length()>0)
	    {
	    	deadLineInfo.setDeadLineType(DeadLineType.stringToType(deadLineType));
	    }
	    
	    String variableId = element.attributeValue("TimeVariableId");
	    if(variableId!=null&&variableId.trim().length()>0)
	    {
	    	deadLineInfo.setVariableId(variableId);
	    }
	    
	    return deadLineInfo;
	}
    
    /**
     * The join type is optional, so a Join element without Type still yields a Join.
     */
    public Join createJoin(Element element) {
        if (element == null) {
            return null;
        }
        Join join = new Join();
        String typeString = element.attributeValue("Type");
        if (typeString != null) {
            join.setType(JoinType.stringToType(typeString));
        }
        return join;
    }

    public Split createSplit(Element element) 
        throws XPDLXMLException {
        if (element == null) {
            return null;
        }
        Split split = new Split();
        
        String typeString = element.attributeValue("Type");
        // A Split must name its Type, and a missing one is rejected.
        if (typeString == null) {
            throw new XPDLXMLException("Unsupported split type: " + typeString);
        }
        
        split.setType(SplitType.stringToType(typeString));
        // Transition references keep document order, each built by createTransitionReference.
        loadTransitionReferences(split.getTransitionReferences(), 
                Util.child(element, "TransitionRefs"));
        return split;
    }

    protected void loadTransitionReferences(List transitionReferences, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadTransitionReferences(transitionReferences, Util.children(element, "TransitionRef"));
    }
    
    protected void loadTransitionReferences(List transitionReferences, List elements) 
            throws XPDLXMLException {
    	transitionReferences.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element transitionRefElement = (Element)iter.next();
            transitionReferences.add(createTransitionReference(transitionRefElement));
        }
    }
    
    protected TransitionReference createTransitionReference(Element element) 
            throws XPDLXMLException {
    	TransitionReference trf = new TransitionReference(element.attributeValue("Id"));
    	// Priority defaults to 0, and a blank or non-integer RFPriority also leaves it at 0
    	// because the parse error is swallowed. Example: 3 gives 3, abc gives 0.
    	int priority = 0;
    	if(element.attribute("RFPriority")!=null)
    	{
    		String priorityStr = element.attribute("RFPriority").getValue();
    		if(priorityStr!=null&&priorityStr.trim().length()>0)
    		{
    			try{
    				priority = Integer.parseInt(priorityStr);
    			}catch (Exception e) {
    			}
    		}
    	}
    	
    	trf.setPriority(priority);
        return trf;
    }
    
    protected void loadFormalParameters(List formalParameters, Element element) 
        throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadFormalParameters(formalParameters, Util.children(element, "FormalParameter"));
    }

    protected void loadPerformers(List performers, Element element) 
        throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadPerformers(performers, Util.children(element, "Performer"));
    }
    
    protected void loadFormalParameters(List formalParameters, List elements) 
            throws XPDLXMLException {
        formalParameters.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element formalParameterElement = (Element)iter.next();
            formalParameters.add(createFormalParameter(formalParameterElement));
        }
    }
    
    protected FormalParameter createFormalParameter(Element element) throws XPDLXMLException {
        // The DataType child must be present and must hold a recognised type; a DataType with none
        // makes createDataType throw ElementRequiredException.
        DataType dataType = createDataType(element.element("DataType"));
        if (dataType == null) {        	
            throw new ElementRequiredException("DataType", "Data type required");
        }
        
        // Index and Mode are passed as raw strings. Description is stored without decoding, unlike
        // most descriptions in this parser.
        FormalParameter param = new FormalParameter(
        		 element.attributeValue("Id"),
        		 XMLEncoder.decode(element.attributeValue("Name")),
        		 element.attributeValue("Index"),
         		 element.attributeValue("Mode"),
         		 dataType);
        
        param.setDescription(Util.elementAsString(element, "Description"));
        return param;
    }

    //加载Performers
    protected void loadPerformers(List performers, List elements) 
            throws XPDLXMLException {
        // Performers are appended; the list is not cleared first.
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element performerElement = (Element)iter.next();
        	performers.add(createPerformer(performerElement));
        }
    }
    //加载流程管理者
    protected void loadAdministrators(List administrators, Element processElement) 
    throws XPDLXMLException {
		Element administratorsElement = Util.child(processElement, "Administrators");
		if( administratorsElement != null ){
			loadAdministrators(administrators, 
			        Util.children(administratorsElement, "Administrator"));
		}
    }

    protected void loadAdministrators(List administrators, List elements) 
    throws XPDLXMLException {
    	// Appends one ProcessAdminInfo per Administrator without clearing the list. Name and the
    	// three value attributes are stored as read. The three source types are applied only when
    	// non-blank, and the department and role flags become true only for TRUE in any case.
    	Iterator iter = elements.iterator();
    	ProcessAdminInfo member = null;
    	while (iter.hasNext()) {
    		Element administratorElement = (Element)iter.next();
    		member = new ProcessAdminInfo();
    		
    		String name =  administratorElement.attributeValue("Name");
    		member.setName(name);
    		
    		// Type is always passed to AssignTaskType.stringToType, whether or not it is present.
    		AssignTaskType type = AssignTaskType.stringToType(administratorElement.attributeValue("Type"));
    		member.setType(type);
    		
    		String userValue = administratorElement.attributeValue("UserValue");
    		member.setUserValue(userValue);
    		
    		String userTypeStr = administratorElement.attributeValue("UserType");
    		if(userTypeStr!=null&&userTypeStr.trim().length()>0){
	    		ValueFromType userType = ValueFromType.stringToType(userTypeStr);
	    		member.setUserType(userType);
    		}
    		
    		String roleValue = administratorElement.attributeValue("RoleValue");
    		member.setRoleValue(roleValue);
    		
    		String roleTypeStr = administratorElement.attributeValue("RoleType");
    		if(roleTypeStr!=null&&roleTypeStr.trim().length()>0){
	    		ValueFromType roleType = ValueFromType.stringToType(roleTypeStr);
	    		member.setRoleType(roleType);
    		}	    		
    		
    		String depValue = administratorElement.attributeValue("DepValue");
    		member.setDepValue(depValue);
    		
    		String depTypeStr = administratorElement.attributeValue("DepType");
    		if(depTypeStr!=null&&depTypeStr.trim().length()>0){
	    		ValueFromType depType = ValueFromType.stringToType(depTypeStr);
	    		member.setDepType(depType);
    		}
    		
    		String isSetDep = administratorElement.attributeValue("IsSetDep");
    		if("TRUE".equalsIgnoreCase(isSetDep)){
    			member.setDepFlag(true);
    		}
    		
    		String isSetRole = administratorElement.attributeValue("IsSetRole");
    		if("TRUE".equalsIgnoreCase(isSetRole)){
    			member.setRoleFlag(true);
    		}
    		
    		administrators.add(member);
    	}
    }
    
    protected void loadInitiators(List initiators, List elements) 
    		throws XPDLXMLException {
    		// Builds one ACEMember per element from its text, with From, Type and a decoded
    		// RuleValue, and appends it without clearing the list.
    		Iterator iter = elements.iterator();
    		ACEMember member = null;
    		while (iter.hasNext()) {
    	    Element initiatorElement = (Element)iter.next();
    	    member = new ACEMember(initiatorElement.getText());
    	    FromType from = FromType.stringToType(initiatorElement.attributeValue("From"));
    	    ParticipantType type = ParticipantType.stringToType(initiatorElement.attributeValue("Type"));
    	    String rule = initiatorElement.attributeValue("RuleValue");
    	    member.setFromType(from);
    	    member.setParticipantType(type);
    	    member.setFromType(from);
    	    member.setParticipantType(type);
    	    member.setRule(XMLEncoder.decode(rule));
    	    initiators.add(member);
    		}
	}
    
    protected Performer createPerformer(Element element) throws XPDLXMLException {
        // The performer value is the element's text as dom4j returns it. NestingOrgFlag is true
        // only for TRUE in any case, and RuleValue is decoded.
        String value = element.getText();
        FromType from = FromType.stringToType(element.attributeValue("From"));
        ParticipantType type = ParticipantType.stringToType(element.attributeValue("Type"));
        String rule = element.attributeValue("RuleValue");
        String nestingFlag = element.attributeValue("NestingOrgFlag");
        
        Performer performer = new Performer();
        performer.setValue(value);
        performer.setFromType(from);
        performer.setType(type);
        performer.setRule(XMLEncoder.decode(rule));
        performer.setNestingOrgFlag("TRUE".equalsIgnoreCase(nestingFlag));
        return performer;
    }

    //将活动的参数加载到list中
    protected void loadActualParameters(List inputParameters, List outputParameters, 
    		Element element) throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        loadActualParameters(inputParameters, outputParameters, 
                Util.children(element, "ActualParameter"));
    }
    
    protected void loadActualParameters(List inputParameters,List outputParameters,List elements) 
            throws XPDLXMLException {
    	// Both lists are cleared first. Each parameter then goes to the input list or the output
    	// list according to its type; a parameter of any other type is built but kept in neither.
    	inputParameters.clear();
    	outputParameters.clear();
        Iterator iter = elements.iterator();
        String structId = null;
        String structName = null;
        ActualParameter actualParameter = null;
        while (iter.hasNext()) {
        	Element actualParameterElement = (Element)iter.next();
        	actualParameter = createActualParameter(actualParameterElement);
        	// 1: input parameter, 2: output parameter
        	if( actualParameter.getActualParameterType().getValue() 
        			== ActualParameterType.IN_TYPE){
        		inputParameters.add(actualParameter);
        	}
        	if( actualParameter.getActualParameterType().getValue() 
        			== ActualParameterType.OUT_TYPE){
        		outputParameters.add(actualParameter);
        	}
        }
    }
    //创建活动的参数对象
    protected ActualParameter createActualParameter(Element element) 
            throws XPDLXMLException { 	
    	// Id is the referenced structure id, the element text is the value and the optional
    	// Default attribute is the default; none of them is decoded.
    	String structId = element.attributeValue("Id");
    	ActualParameterType type = ActualParameterType.stringToType(element.attributeValue("Type"));
    	String defaultValue = element.attributeValue("Default");
    	String value = element.getText();
    	ActualParameter param = new ActualParameter(structId, value, type ); 
    	param.setDefaultValue(defaultValue);
    	return param;
    }

    //创建数据对象
    protected DataType createDataType(Element element) throws XPDLXMLException {
        // Throws ElementRequiredException when no recognised type child is found, so it never
        // returns null.
        Type type = getFirstType(element);
        if (type == null) {
            throw new ElementRequiredException("Type", "Type required");
        }
        return new DataType(type);
    }
    
    protected Type getFirstType(Element element) throws XPDLXMLException {
    	// Scans children in order and builds the first one whose name is one of the nine type
    	// element names. Other children, such as Description, are skipped, and later type children
    	// are ignored. Returns null when none matches.
    	Iterator iter = element.elementIterator();
        while (iter.hasNext()) {
        	Element child = (Element)iter.next();
        	String name = child.getName();
        	if (name.equals("PlainType") || name.equals("BasicType") 
        	        || name.equals("SchemaType") 
        	        || name.equals("RecordType")
                    || name.equals("UnionType") 
                    || name.equals("ListType")
                    || name.equals("EnumerationType") 
                    || name.equals("ArrayType")
                    || name.equals("DeclaredType")) {
        		return  createType(child);
        	}
        }
        return null;
    }
    
    protected Type createType(Element element) throws XPDLXMLException {
    	String typeName = element.getName();
        if (typeName.equals("PlainType")) {
            // Each branch matches one name that getFirstType accepts, so the final throw is
            // reached only when a caller passes some other element.
            return PlainType.stringToType(element.attributeValue("Type"));
        } else if (typeName.equals("SchemaType")) {
            SchemaType schemaType = new SchemaType();
            // SchemaType reads its own fields from the element and returns the type to use.
            return schemaType.setFields(element);
        } else if (typeName.equals("BasicType")) {
            return BasicType.stringToType(element.attributeValue("Type"));
        } else if (typeName.equals("RecordType")) {
            RecordType type = new RecordType();
            // Record and union members are read through loadMembers, whose arguments come in the
            // order elements, then target list, the reverse of the other loaders.
            loadMembers(Util.children(element, "Member"), type.getMembers());
            return type;
        } else if (typeName.equals("UnionType")) {
            UnionType type = new UnionType();
            loadMembers(Util.children(element, "Member"), type.getMembers());
            return type;
        } else if (typeName.equals("ListType")) {
            // ListType and ArrayType recurse through getFirstType on their own element, so nesting
            // to any depth works. Example: a ListType holding an ArrayType holding a BasicType
            // builds three levels.
            return new ListType(getFirstType(element));
        } else if (typeName.equals("EnumerationType")) {
            EnumerationType type = new EnumerationType();
            loadEnumerationValues(Util.children(element, "EnumerationValue"), type.getValues());
            return type;
        } else if (typeName.equals("ArrayType")) {
            return new ArrayType(getFirstType(element), 
                    element.attributeValue("LowerIndex"),
                    element.attributeValue("UpperIndex"));
        } else if (typeName.equals("DeclaredType")) {
            // DeclaredType keeps only the referenced declaration id; it is not resolved against
            // the package's type declarations here.
            return new DeclaredType(element.attributeValue("Id"));
        }
        throw new XPDLXMLException("Unsupported type: " + typeName);
    }

    protected void loadMembers(List elements, List members) throws XPDLXMLException {
        Iterator memberElements = elements.iterator();
        while (memberElements.hasNext()) {
        	Element memberElement = (Element)memberElements.next();
        	Type type = getFirstType(memberElement);
            // A member with no recognised type child is an error that ends the parse.
            if (type == null) {
                throw new ElementRequiredException("Type", "Member missing type");
            }
            members.add(type);
        }
    }
    
    protected void loadEnumerationValues(List elements, List enumerationValues) 
        throws XPDLXMLException {
        Iterator valueElements = elements.iterator();
        while (valueElements.hasNext()) {
        	Element valueElement = (Element)valueElements.next();
        	// Only the Name attribute of each EnumerationValue is kept, and it is not decoded.
        	enumerationValues.add(
                    new EnumerationValue(valueElement.attributeValue("Name")));
        }
    }

    protected void loadTypeDeclarations(List typeDeclarations, Element element) 
            throws XPDLXMLException {
        if (element == null) {
            return;
        }
        
        // Uses dom4j's own elements(name) here instead of Util.children.
        loadTypeDeclarations(typeDeclarations, 
                element.elements("TypeDeclaration"));
    }
    
    protected void loadTypeDeclarations(List typeDeclarations, List elements) 
            throws XPDLXMLException {
    	typeDeclarations.clear();
        Iterator iter = elements.iterator();
        TypeDeclaration typeDeclaration = null;
        while (iter.hasNext()) {
        	Element typeDeclarationElement  = (Element)iter.next();
            typeDeclaration = createTypeDeclaration(typeDeclarationElement);
            typeDeclarations.add(typeDeclaration);
        }
    }
    
    protected TypeDeclaration createTypeDeclaration(Element element) 
	    throws XPDLXMLException {
	    // A declaration must contain a recognised type. Id is kept as read, while Name and
	    // Description are decoded.
	    Type type = getFirstType(element);
	    if (type == null) {
	        throw new ElementRequiredException("Type", "Type required");
	    }
	    TypeDeclaration typeDeclaration = new TypeDeclaration(
	            element.attributeValue("Id"), 
	            XMLEncoder.decode(element.attributeValue("Name")), 
	            type);
	    
	    typeDeclaration.setDescription(XMLEncoder.decode(Util.elementAsString(element, "Description")));
	
	    loadExtendedAttributes(typeDeclaration.getExtendedAttributes(), 
	            Util.child(element, "ExtendedAttributes"));
	    return typeDeclaration;
	}

    
    protected void loadDataFields(List dataFields, Element element) 
    		throws XPDLXMLException {
		if (element == null) {
		    return;
		}
		
		loadDataFields(dataFields, Util.children(element, "DataField"));
    }

    protected void loadDataFields(List dataFields, List elements) 
            throws XPDLXMLException {
    	dataFields.clear();
        Iterator iter = elements.iterator();
        DataField dataField = null;
        while (iter.hasNext()) {
        	Element dataFieldElement = (Element)iter.next();
        	dataField = createDataField(dataFieldElement);
        	dataFields.add(dataField);
    	}
        // Data fields keep document order in the list.
        log.debug("Data fields size after load: " + dataFields.size());
    }
    
    protected DataField createDataField(Element element) throws XPDLXMLException {
        // The DataType child is mandatory, as it is for formal parameters.
        DataType dataType = createDataType(Util.child(element, "DataType"));
        if (dataType == null) {
            throw new ElementRequiredException("DataType", "Data type required");
        }
        DataField dataField = new DataField(element.attributeValue("Id"), 
                XMLEncoder.decode(element.attributeValue("Name")), 
                dataType);
        
        // For data fields, Description is an attribute, not a child element.
        dataField.setDescription(XMLEncoder.decode(element.attributeValue("Description")));
        
        // IsArray defaults to false, and through Boolean(String) only true in any case yields an
        // array. Example: TRUE gives true, yes gives false.
        String isArrayString = element.attributeValue("IsArray");
        if  (isArrayString == null) {
            isArrayString = "false";
        }
        dataField.setArray(new Boolean(isArrayString));
        
        loadExtendedAttributes(dataField.getExtendedAttributes(), 
                Util.child(element, "ExtendedAttributes"));
        return dataField;
    }
    //加载扩展属性
    protected void loadExtendedAttributes(Map extendedAttributes, Element element) 
    		throws XPDLXMLException {
		// A missing ExtendedAttributes child returns before clearing, so the map keeps whatever it
		// already held.
		log.info("Loading extended attributes");
		if (element == null) {
		    return;
		}
		loadExtendedAttributes(extendedAttributes, Util.children(element, "ExtendedAttribute"));
    }

    protected void loadExtendedAttributes(Map extendedAttributes, List elements) 
            throws XPDLXMLException {
    	log.info("Loading extended attributes [size=" + elements.size() + "]");
    	// The map is cleared and refilled. Values are stored as read, without decoding, and a
    	// repeated Name keeps the last Value. Callers then lift known keys out of this same map
    	// and remove them.
    	extendedAttributes.clear();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
        	Element extendedAttributeElement = (Element)iter.next();
	        	
			String name = extendedAttributeElement.attributeValue("Name");
			String value = extendedAttributeElement.attributeValue("Value");
			extendedAttributes.put(name, value);
	        log.info("Added extended attribute [" + name + "=" + value + "]");
    	}
    }
}
