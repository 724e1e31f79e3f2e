/*
 * Converts an in-memory workflow package into an XPDL-style dom4j XML tree and can write that tree
 * to an output stream. getDocument creates the root Package element and calls one write method per
 * section. Each write method appends children to the parent element it is given, so the order of
 * calls sets the order of XML children, and the nested writers recurse down through processes,
 * activities, transitions and type trees. Many writers also copy object properties into that
 * object's own extended-attribute map before the map is written, so serializing changes the model,
 * and a map must be filled before its writeExtendedAttributes call. Enum-like values are rebuilt
 * from their int value through valueToType before toString, and in several places the rebuilt
 * constant is stored back on the model object.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.ProcessHeader;
import com.gallarel.api.template.process.RedefinableHeader;
import com.gallarel.api.template.process.TimeEstimation;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ConformanceClass;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.ExternalPackage;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.ace.ACEMember;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.activity.AbstractImplementation;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.ComponentType;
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
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.datafield.UnionType;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.participant.FromType;
import com.gallarel.template.object.participant.ParticipantType;
import com.gallarel.template.object.participant.Performer;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.BusinessCalendar;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.template.object.util.BasicSimulationInformation;
import com.gallarel.template.object.util.XMLEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Implements XPDLSerializer as a set of protected writeX methods. Each one takes a model part and
 * the parent element to append to, so a subclass can override one section and keep the element
 * order of everything around it.
 */
public class BasicXPDLSerializer implements XPDLSerializer {
	
	/**
	 * The default vendor string
	 */
	public static final String DEFAULT_VENDOR = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01bc\ufffd\ufffd\ufffd\ufffd\u07b9\ufffd\u02fe";
	
	/**
	 * The default xpdl version
	 */
	public static final String DEFAULT_XPDL_VERSION = "3.0";
	
	/**
	 * The Default XSD Namespace prefix
	 */
	private static final String PREFIX = "xpdl";
	
	/**
	 * The Default XSD Namespace URI
	 */
	private static final String URI = "http://www.wfmc.org/standards/docs/xpdl";
	
	/**
	 * Builds the tree with getDocument, then writes it with dom4j's XMLWriter using its default
	 * output format. getDocument returns null on any failure while building, such as a missing
	 * package or process header, and this method turns that null into XPDLXMLException.
	 * completedAdids and curAdids are not read here; they end up as attributes on the root
	 * element.
	 */
	public void serialize(WorkflowPackage pkg, OutputStream out,String completedAdids,String curAdids) throws IOException, XPDLXMLException {
		Document document = getDocument(pkg,completedAdids,curAdids);
		// A null result carries no cause, because getDocument has already logged the original
		// exception and swallowed it.
		if (document == null)
			throw new XPDLXMLException("XPDL document could not be built");

		// XMLWriter wraps the stream in its own writer. Closing it below closes that writer and,
		// through it, the caller's stream, so each stream takes one document only.
		XMLWriter output = new XMLWriter(out);
		output.write(document);
		output.close();
	}
	
	/**
	 * Returns a complete Package tree or null. Every exception raised while building, checked or
	 * unchecked, is caught at the end, logged and turned into null. A caller that needs the cause
	 * has to look in the log.
	 */
	public Document getDocument(WorkflowPackage pkg,String completedAdids,String curAdids) {
		try{
		// generate document
		Document document = DocumentHelper.createDocument();
		// generate package entry
		document.addElement("Package");
		// The root element just added is fetched back here so that all sections can hang off it.
		Element packageEntry = document.getRootElement();
		
		Util.setAttribute(packageEntry, "Id", XMLEncoder.encode(pkg.getId()));
		Util.setAttribute(packageEntry, "Name", XMLEncoder.encode(pkg.getName()));
		// The status is turned into text by string concatenation, so whatever value getStatus
		// returns is written as is, without XMLEncoder.
		Util.setAttribute(packageEntry, "STATUS", pkg.getStatus() + "");
		// The two id strings are written exactly as passed in, without going through XMLEncoder as
		// Id and Name do.
		Util.setAttribute(packageEntry, "CompletedAdids", completedAdids);
		Util.setAttribute(packageEntry, "CurAdids", curAdids);
		
		// Sections are appended in exactly this call order, which becomes the child order under
		// Package. writePackageHeader throws when the header is missing, and the catch at the end
		// of this method turns that into a null document.
		writePackageHeader(pkg.getPackageHeader(), packageEntry);
		writeRedefinableHeader(pkg.getRedefinableHeader(), packageEntry);
		writeConformanceClass(pkg.getConformanceClass(),packageEntry);
		writeScript(pkg.getScript(),packageEntry);
		writeExternalPackages(pkg.getExternalPackages(), packageEntry);
		writeTypeDeclarations(pkg.getTypeDeclarations(), packageEntry);
		writeParticipants(pkg.getParticipants(), packageEntry);
		writeCalendars(pkg.getCalendars(), packageEntry);
		writeApplications(pkg.getApplications(), packageEntry);
		writeDataFields(pkg.getDataFields(), packageEntry);
	
		// The whole package is passed along with its processes because writeProcessBasicInfo
		// copies the package owner into each process's extended attributes.
		writeWorkflowProcesses(pkg,pkg.getWorkflowProcesses(), packageEntry);
			
		// These puts go into the package's own extended-attribute map, so they stay on pkg after
		// serializing, and repeated calls overwrite the same keys. Values that are empty after
		// trimming are skipped; for example, a BGColor of two spaces trims to length 0 and is not
		// stored.
		if(pkg.getBGColor() != null && pkg.getBGColor().trim().length() > 0)
			pkg.getExtendedAttributes().put("BGColor",pkg.getBGColor());	
		if(pkg.getSessionId() != null && pkg.getSessionId().trim().length() > 0)
			pkg.getExtendedAttributes().put("SessionId",pkg.getSessionId());
		if(pkg.getRole() != null && pkg.getRole().trim().length() > 0)
			pkg.getExtendedAttributes().put("Role",pkg.getRole());
		
		// PackageTID only needs to be non-null; unlike the keys above, it is not checked for blank
		// text.
		if(pkg.getPkgTID() != null) {
			pkg.getExtendedAttributes().put("PackageTID",pkg.getPkgTID());
		}
		// IsBusinessTmplPkg is always stored, as uppercase TRUE or FALSE, whatever the other
		// values are.
		pkg.getExtendedAttributes().put("IsBusinessTmplPkg",pkg.isBusinessTmpl()?"TRUE":"FALSE");	
		if(pkg.getPublicationStatus() != null && pkg.getPublicationStatus().trim().length() > 0)
			pkg.getExtendedAttributes().put("PublicationStatus",pkg.getPublicationStatus());
		
		// Must run after the puts above so that those keys are included. It also runs last, so the
		// package's ExtendedAttributes element is the final child of Package.
		writePkgExtendedAttributes(pkg,packageEntry);
		
		return document; 
		}catch(Exception e) { 
			// The exception is logged and then discarded; serialize reports only a generic
			// failure.
			log.error("Failed to build XPDL document", e);
			return null; 
		} 
	}
	/**
	 * Writes out a PackageHeader object
	 * @param header a PackageHeader object
	 * @param parent the parent XML element to which header should be added
	 * @throws XPDLXMLException if some of the required PackageHeader elements are empty
	 */
	protected void writePackageHeader(PackageHeader header, Element parent) throws XPDLXMLException {
		// A missing package header aborts the whole document. The ElementRequiredException travels
		// up to getDocument, whose catch returns null.
		if (header == null)
			throw new ElementRequiredException("Package header required");
		else {
			Element headerEntry = Util.addElement(parent,"PackageHeader");
			// These three use the Util.addElement overload that takes a fallback value.
			// XPDLVersion and Vendor fall back to the class constants, and Created falls back to a
			// Date made at the moment of serializing.
			Util.addElement(headerEntry,"XPDLVersion",header.getXPDLVersion(), DEFAULT_XPDL_VERSION);
			Util.addElement(headerEntry,"Vendor",header.getVendor(), DEFAULT_VENDOR);
			Util.addElement(headerEntry,"Created",header.getCreated(), new Date());
				
			// Only Description goes through XMLEncoder. Documentation, PriorityUnit and CostUnit
			// are handed to Util.addElement unchanged, with no fallback.
			Util.addElement(headerEntry,"Description",XMLEncoder.encode(header.getDescription()));
			Util.addElement(headerEntry,"Documentation",header.getDocumentation());
			Util.addElement(headerEntry,"PriorityUnit",header.getPriorityUnit());
			Util.addElement(headerEntry,"CostUnit", header.getCostUnit());
		}
	}

	/**
	* Writes out a RedefinableHeader object
	* @param header a RedefinableHeader object
	* @param parent the parent XML element to which header should be added
	*/
	protected void writeRedefinableHeader(RedefinableHeader header,  Element parent) {
		// Unlike the package header, this header is optional; null adds nothing.
		// writeProcessBasicInfo uses the same method for each process's own redefinable header.
		if (header == null)
			return;
		else 
		{
			Element headerEntry = Util.addElement(parent,"RedefinableHeader");
			// Author and Version are encoded; Codepage and Countrykey are passed as they are.
			Util.addElement(headerEntry, "Author",XMLEncoder.encode(header.getAuthor()));
			Util.addElement(headerEntry,"Version",XMLEncoder.encode(header.getVersion()));
			Util.addElement(headerEntry,"Codepage",header.getCodepage());
			Util.addElement(headerEntry,"Countrykey",header.getCountrykey());
			// Responsibles is nested inside RedefinableHeader and holds plain id strings, one
			// Responsible element each.
			writeResponsibles(header.getResponsibles(), headerEntry);
			// The stored status is looked up again by its int value. The PublicationStatus
			// attribute is added only when valueToType returns a constant, so a value it maps to
			// null leaves the header without that attribute.
			int status = header.getPublicationStatus().getValue();
			PublicationStatus publicationStatus = PublicationStatus.valueToType(status);
			if(publicationStatus != null)
				headerEntry.addAttribute("PublicationStatus",publicationStatus.toString() );
		}
	}
	/**
	* Writes out a ConformanceClass object
	* @param cc a ConformanceClass object
	* @param parent the parent XML element to which cc should be added
	*/
	protected void writeConformanceClass(ConformanceClass cc, Element parent) {
		// A missing conformance class is not an error: it is logged at info level and the element
		// is left out.
		if (cc == null) {
			log.info("No conformance class specified");
			return;
		}
		else {
			Element ccEntry = Util.addElement(parent,"ConformanceClass");
			// GraphConformance is whatever the conformance class's toString returns, passed
			// through XMLEncoder.
			ccEntry.addAttribute("GraphConformance",XMLEncoder.encode(cc.toString()));
		}
	}
	/**
	* Writes out a Script object
	* @param sc a Script object
	* @param parent the parent XML element to which sc should be added
	*/
	protected void writeScript(Script sc, Element parent) {
		// Script is optional in the same way as the conformance class: null is logged at info
		// level and skipped.
		if (sc == null) {
			log.info("No Script class specified");
			return;
		}
		else {
			// Type, Version and Grammar are attributes on the Script element, each encoded.
			Element ccEntry = Util.addElement(parent,"Script");
			ccEntry.addAttribute("Type",XMLEncoder.encode(sc.getType()));
			ccEntry.addAttribute("Version",XMLEncoder.encode(sc.getVersion()));
			ccEntry.addAttribute("Grammar",XMLEncoder.encode(sc.getGrammar()));	
		}
	}
	
		
	/**
	* Writes out the list of ExternalPackage objects
	* @param externalPackages a List of ExternalPackage objects
	* @param parent the parent XML element to which externalPackages should be added
	*/
	protected void writeExternalPackages(List externalPackages, Element parent) {
		// As in most list writers here, a null or empty list adds no container element at all. A
		// reader has to treat a missing ExternalPackages element as an empty list.
		if (externalPackages == null || externalPackages.size() == 0) {
			return;
		}
		Element externalPackagesEntry = Util.addElement(parent,"ExternalPackages");
		Iterator iter = externalPackages.iterator();
		while (iter.hasNext()) {
			ExternalPackage externalPackage = (ExternalPackage) iter.next();
			Element externalPackageEntry = Util.addElement(externalPackagesEntry,"ExternalPackage");
			// Each external package gets only its encoded href and its own extended attributes.
			externalPackageEntry.addAttribute("href",XMLEncoder.encode(externalPackage.getHref()));
			writeExtendedAttributes(externalPackage.getExtendedAttributes(), externalPackageEntry);
		}
	}
	
	
	/**
	* Writes out the list of TypeDeclaration objects.
	* @param typeDeclarations a List of TypeDeclaration objects
	* @param parent the parent XML element to which typeDeclarations should be added
	*/
	protected void writeTypeDeclarations(List typeDeclarations, Element parent) throws XPDLXMLException {
		// A null or empty list writes no TypeDeclarations element.
		if (typeDeclarations == null || typeDeclarations.size() == 0) {
			return;
		}
		Element typeDeclarationsEntry = Util.addElement(parent,"TypeDeclarations");
		Iterator iter = typeDeclarations.iterator();
		while (iter.hasNext()) {
			TypeDeclaration typeDeclaration = (TypeDeclaration) iter.next();
			Element typeDeclarationEntry = Util.addElement(typeDeclarationsEntry,"TypeDeclaration");
			typeDeclarationEntry.addAttribute("Id",XMLEncoder.encode(typeDeclaration.getId()));
			typeDeclarationEntry.addAttribute("Name",XMLEncoder.encode(typeDeclaration.getName()));
			// The type tree comes before the extended attributes. An unsupported type makes
			// writeType throw, which ends the whole document build.
			writeType(typeDeclaration.getType(),typeDeclarationEntry);
			writeExtendedAttributes(typeDeclaration.getExtendedAttributes(), typeDeclarationEntry);
		}
	}
	
	/**
	* Writes out the list of BasicParticipant objects
	* @param participants a List of BasicParticipant objects
	* @param parent the parent XML element to which participants should be added
	*/
	protected void writeParticipants(List participants, Element parent) {
		// A null or empty participant list writes no Participants element.
		if (participants == null || participants.size() == 0) {
			return;
		}
		Element participantsEntry = Util.addElement(parent,"Participants");
		Iterator iter = participants.iterator();
		while (iter.hasNext()) {
			BasicParticipant participant = (BasicParticipant) iter.next();
			Element participantEntry = Util.addElement(participantsEntry,"Participant");
			participantEntry.addAttribute("Id", XMLEncoder.encode(participant.getId()));
			participantEntry.addAttribute("Name", XMLEncoder.encode(participant.getName()));
			// ParticipantType is created before the type is resolved, so it always precedes
			// Description inside Participant.
			Element participantTypeEntry = Util.addElement(participantEntry,"ParticipantType");
			
			// The type is rebuilt from its int value into the matching ParticipantType constant
			// and stored back on the participant before it is written. Serializing therefore also
			// replaces the participant's type object.
			int type = participant.getParticipantType().getValue();
			ParticipantType participantType = ParticipantType.valueToType(type);
			participant.setParticipantType(participantType);
			participantTypeEntry.addAttribute("Type",XMLEncoder.encode(participantType.toString()));
			// The description is written as a child element, not as an attribute.
			Util.addElement(participantEntry,"Description",XMLEncoder.encode(participant.getDescription()));
			writeExtendedAttributes(participant.getExtendedAttributes(), participantEntry);
		}
	}
	
	/**
	* Writes out the list of Calendars objects
	* @param calendars a List of Calendars objects
	* @param parent the parent XML element to which calendars should be added
	*/
	protected void writeCalendars(List calendars, Element parent) {
		// A null or empty list writes no Calendars element.
		if (calendars == null || calendars.size() == 0) {
			return;
		}
		Element calendarsEntry = Util.addElement(parent,"Calendars");
		Iterator iter = calendars.iterator();
		while (iter.hasNext()) {
			BusinessCalendar calendar = (BusinessCalendar) iter.next();
			// Only Id, Name, Description and extended attributes are written for each calendar.
			Element calendarEntry = Util.addElement(calendarsEntry,"Calendar");
			calendarEntry.addAttribute("Id",XMLEncoder.encode(calendar.getId()));
			calendarEntry.addAttribute("Name",XMLEncoder.encode(calendar.getName()));
			Util.addElement(calendarEntry, "Description",XMLEncoder.encode(calendar.getDescription()));
			writeExtendedAttributes(calendar.getExtendedAttributes(), calendarEntry);
		}
	}
	/**
	* Writes out the list of Performer objects 
	* @param performers a List of Performer objects
	* @param parent the parent XML element to which performers should be added
	*/
	protected void writePerformers(List performers, Element parent) {
		// A null or empty list writes no Performers element.
		if (performers == null || performers.size() == 0) {
			return;
		}
		Element performersEntry = Util.addElement(parent,"Performers");
		Iterator iter = performers.iterator();
		Element performerEntry = null;
		while (iter.hasNext()) {
			Performer performer = (Performer) iter.next();
			performerEntry = Util.addElement(performersEntry,"Performer");
			// The performer's value is the element text; From and Type are attributes.
			performerEntry.setText(performer.getValue());
			
			// From and Type are both rebuilt from their int values through the matching
			// valueToType before toString.
			int fromType = performer.getFromType().getValue();
			FromType ft = FromType.valueToType(fromType);
			performerEntry.addAttribute("From",ft.toString());
			
			int type = performer.getType().getValue();
			ParticipantType pt = ParticipantType.valueToType(type);
			
			performerEntry.addAttribute("Type",pt.toString());
			// NestingOrgFlag is always written, as uppercase TRUE or FALSE.
			performerEntry.addAttribute("NestingOrgFlag",performer.isNestingOrgFlag()?"TRUE":"FALSE");
			// RuleValue appears only when a rule is set, and is taken from the rule's toString.
			if(performer.getRule() != null){
				performerEntry.addAttribute("RuleValue", XMLEncoder.encode(performer.getRule().toString()));
			}
		}
	}
	
	/**
	* Writes out the list of ProcessAdminInfo objects 
	* @param administrators a List of administrators
	* @param parent the parent XML element to which administrators should be added
	*/
	protected void writeAdministrators(List administrators, Element parent) {
		// Unlike the list writers that first check for emptiness, this one always adds an
		// Administrators element, which is left empty when the list has no entries.
		Element administratorsEntry = Util.addElement(parent,"Administrators");
		Iterator iter = administrators.iterator();
		Element administratorEntry = null;
		while (iter.hasNext()) {
			ProcessAdminInfo member = (ProcessAdminInfo) iter.next();
			administratorEntry = Util.addElement(administratorsEntry,"Administrator");
			administratorEntry.addAttribute("Name", XMLEncoder.encode(member.getName()));
			// Type is written with its own toString; it is not rebuilt through valueToType as
			// participant types are.
			administratorEntry.addAttribute("Type",member.getType().toString());
			
			// Each optional value and type pair is written only when it is non-null. User, role
			// and department can each be present or absent on their own.
			if(member.getUserValue() != null){
				administratorEntry.addAttribute("UserValue", XMLEncoder.encode(member.getUserValue()));
			}
			if(member.getUserType() != null)    
				administratorEntry.addAttribute("UserType",member.getUserType().toString());
			if(member.getRoleValue() != null)
				administratorEntry.addAttribute("RoleValue",XMLEncoder.encode(member.getRoleValue()));
			if(member.getRoleType() != null)	
				administratorEntry.addAttribute("RoleType",member.getRoleType().toString());
			if(member.getDepValue() != null)
				administratorEntry.addAttribute("DepValue",XMLEncoder.encode(member.getDepValue()));
			if(member.getDepType()!= null)
				administratorEntry.addAttribute("DepType",member.getDepType().toString());
				
			// The two flags are always present, written by concatenation as lowercase true or
			// false.
			administratorEntry.addAttribute("IsSetDep",member.isSetDep()+"");
			administratorEntry.addAttribute("IsSetRole",member.isSetRole()+"");
			
		}
	}
	
	/**
	* Writes out the list of ACEMembers objects for the initiator
	* @param initiators a List of ACEMembers objects
	* @param parent the parent XML element to which initiators should be added
	*/
	protected void writeInitiators(List initiators, Element parent) {
		// Always adds an Initiators element, which is empty when the list has no entries.
		Element initiatorsEntry = Util.addElement(parent,"Initiators");
		Iterator iter = initiators.iterator();
		Element initiatorEntry = null;
		while (iter.hasNext()) {
			ACEMember member = (ACEMember) iter.next();
			initiatorEntry = Util.addElement(initiatorsEntry,"Initiator");
			// The member name is the element text.
			initiatorEntry.setText(member.getName());
			
			// From and Type are rebuilt from their int values before toString.
			int fromType = member.getFromType().getValue();
			FromType ft = FromType.valueToType(fromType);
			
			initiatorEntry.addAttribute("From",ft.toString());
			
			int type = member.getParticipantType().getValue();
			ParticipantType pt = ParticipantType.valueToType(type);
			
			initiatorEntry.addAttribute("Type",pt.toString());
			
			// RuleValue is added only when a rule is present, and is encoded.
			if(member.getRule() != null)
				initiatorEntry.addAttribute("RuleValue",XMLEncoder.encode(member.getRule()));
			
		}
	}
	/**
	* Writes out the list of ACEMembers objects for the package responsible
	* @param responsibles a List of ACEMembers objects
	* @param parent the parent XML element to which responsibles should be added
	*/
	protected void writeACEResponsibles(List responsibles, Element parent) {
		// Always adds a Responsibles element. Unlike writeResponsibles, each child here carries
		// From and Type attributes along with the member name as its text.
		Element responsiblesEntry = Util.addElement(parent,"Responsibles");
		Iterator iter = responsibles.iterator();
		Element responsibleEntry = null;
		while (iter.hasNext()) {
			ACEMember member = (ACEMember) iter.next();
			responsibleEntry = Util.addElement(responsiblesEntry,"Responsible");
			responsibleEntry.setText(member.getName());
			
			// From and Type are rebuilt from their int values before toString.
			int fromType = member.getFromType().getValue();
			FromType ft = FromType.valueToType(fromType);
			responsibleEntry.addAttribute("From",ft.toString());
			
			int type = member.getParticipantType().getValue();
			ParticipantType pt = ParticipantType.valueToType(type);
			responsibleEntry.addAttribute("Type",pt.toString());
		}
	}
		
	/**
	* Writes out the list of Application objects
	* @param applications a List of Application objects
	* @param parent the parent XML element to which Application should be added
	*/
	protected void writeApplications(List applications, Element parent) throws XPDLXMLException {
		// A null or empty list writes no Applications element.
		if (applications == null || applications.size() == 0) {
			return;
		}
		Element applicationsEntry = Util.addElement(parent,"Applications");
		Iterator iter = applications.iterator();
		while (iter.hasNext()) {
			Application application = (Application) iter.next();
			Element applicationEntry = Util.addElement(applicationsEntry,"Application");
			applicationEntry.addAttribute("Id",XMLEncoder.encode(application.getId()));
			applicationEntry.addAttribute("Name",XMLEncoder.encode(application.getName()));
			// Description and formal parameters come before the extended attributes inside each
			// Application.
			Util.addElement(applicationEntry,"Description",XMLEncoder.encode(application.getDescription()));
			writeFormalParameters(application.getFormalParameters(),applicationEntry);
			
			// the application's extended attributes are rebuilt from its properties
			Map extendedAttributes = application.getExtendedAttributes();
			// The application's own map is emptied and refilled every time it is serialized. Any
			// entry not produced by the puts below is lost, both from the XML and from the model
			// object.
			extendedAttributes.clear();
			
			// The application type is rebuilt from its int value, stored back on the application,
			// and then written under the key Type.
			if(application.getApplicationType() != null) {
				int type = application.getApplicationType().getValue();
				ApplicationType appType = ApplicationType.valueToType(type);
				application.setApplicationType(appType);
				extendedAttributes.put("Type",appType.toString());
			}
			
			// Each of these string properties is stored only when it is non-null; blank strings
			// are kept.
			if(application.getLocation() != null)
				extendedAttributes.put("Location",application.getLocation());
			
			if(application.getFormName() != null)
				extendedAttributes.put("FormName",application.getFormName());
			
			if(application.getInputStructDID() != null)
				extendedAttributes.put("InputStructId",application.getInputStructDID());
			
			if(application.getOutputStructDID() != null)
				extendedAttributes.put("OutputStructId",application.getOutputStructDID());
			
			// The queue type is rebuilt from its int value for the AppQueueType key, but unlike
			// the application type it is not stored back.
			if(application.getQueueType() != null) {
				int type = application.getQueueType().getValue();
				QueueType queueType = QueueType.valueToType(type);
				extendedAttributes.put("AppQueueType",queueType.toString());
			}
			if(application.getConnectionFactoryName() != null)
				extendedAttributes.put("AppFactory",application.getConnectionFactoryName());
			if(application.getQueueJndi() != null)
				extendedAttributes.put("AppJNDI",application.getQueueJndi());
			if(application.getMsgServer() != null)
				extendedAttributes.put("AppMsgServer",application.getMsgServer());
			// IsSpecifiedStruct is always stored, as uppercase TRUE or FALSE, so the rebuilt map
			// always holds at least this one key.
			extendedAttributes.put("IsSpecifiedStruct",application.isSpecifiedStruct()?"TRUE":"FALSE");
			writeExtendedAttributes(extendedAttributes, applicationEntry);
		}
	}
	
	
	/**
	* Writes out the list of EscalationAction objects
	* @param escalations a List of EscalationAction objects
	* @param parent the parent XML element to which escalations should be added
	*/
	protected void writeEscalationActions(List escalations, Element parent) throws XPDLXMLException {
		// A null or empty list writes no EscalationActions element.
		if (escalations == null || escalations.size() == 0) {
			return;
		}
		Element escaltionsEntry = Util.addElement(parent,"EscalationActions");
		Iterator iter = escalations.iterator();
		while (iter.hasNext()) {
			EscalationAction escalation = (EscalationAction) iter.next();
			Element escaltionEntry = Util.addElement(escaltionsEntry,"EscalationAction");
			escaltionEntry.addAttribute("Id",XMLEncoder.encode(escalation.getId()));
			escaltionEntry.addAttribute("Name",XMLEncoder.encode(escalation.getName()));
			Util.addElement(escaltionEntry,"Description",XMLEncoder.encode(escalation.getDescription()));
		    // ActionId is added after the Description child element is created. That order does
		    // not matter, because attributes and children are kept apart in the XML.
		    escaltionEntry.addAttribute("ActionId", XMLEncoder.encode(escalation.getActionId()));	
		    
		    // The PreCondition and PreConditionType attributes are written together, and only when
		    // both the condition and its type are set.
		    if(escalation.getPreCondition() != null && escalation.getPreCondition().getType() != null){
		    	escaltionEntry.addAttribute("PreCondition",XMLEncoder.encode(escalation.getPreCondition().getValue()));
		    	escaltionEntry.addAttribute("PreConditionType",escalation.getPreCondition().getType().toString());
		    	
		    }
			// EventType and TransactionType are each optional and taken from toString.
			if(escalation.getEventType() != null)
				escaltionEntry.addAttribute("EventType",XMLEncoder.encode(escalation.getEventType().toString()));

			if(escalation.getTransactionType() != null)
				escaltionEntry.addAttribute("TransactionType",XMLEncoder.encode(escalation.getTransactionType().toString()));
			
			// Any deadline info is nested as the last child of its EscalationAction.
			writeDeadLineInfo(escalation.getDeadLineInfo(), escaltionEntry);			
		}
	}
	
	/**
	* Writes out the list of MultiActInsInfo objects for the Activitiy 
	* @param infos a List of MultiActInsInfo objects
	* @param parent the parent XML element to which infos should be added
	*/
	protected void writeParallelInfos(List infos, Element parent) throws XPDLXMLException {
		// A null or empty list writes nothing. The container element is named MultiActInsInfo, and
		// each entry is a Variable element carrying the variable id and token.
		if (infos == null || infos.size() == 0) {
			return;
		}
		Element infosEntry = Util.addElement(parent,"MultiActInsInfo");
		Iterator iter = infos.iterator();
		while (iter.hasNext()) {
			MultiActInsInfo info = (MultiActInsInfo) iter.next();
			Element infoEntry = Util.addElement(infosEntry,"Variable");
			infoEntry.addAttribute("Id",XMLEncoder.encode(info.getVariableId()));
			infoEntry.addAttribute("Token",XMLEncoder.encode(info.getToken()));
		}
	}
	/**
	 * Writes user-defined values as a TmplExAttribute element with one TmplExAttributeEle per key,
	 * holding Id from the key and Value from its value. Keys and values are cast to String, and
	 * entries come out in the map's iteration order. A null or empty map writes nothing.
	 */
	protected void writeUserDefinedExValuess(Map values, Element parent) throws XPDLXMLException 
	{
		if (values == null || values.size() == 0) {
			return;
		}
		
		Element infosEntry = Util.addElement(parent,"TmplExAttribute");
		Iterator iter = values.keySet().iterator();
		while (iter.hasNext()) 
		{
			String key = (String) iter.next();
			String value = (String) values.get(key);
			Element valueEntry = Util.addElement(infosEntry,"TmplExAttributeEle");
			valueEntry.addAttribute("Id",XMLEncoder.encode(key));
			valueEntry.addAttribute("Value",XMLEncoder.encode(value));
		}
	}
	
	/**
	* Writes out the list of Swimline objects
	* @param lines a List of Swimline objects
	* @param parent the parent XML element to which lines should be added
	*/
	protected void writeSwimlines(List lines, Element parent) throws XPDLXMLException {
		// A null or empty list writes no Swimlines element.
		if (lines == null || lines.size() == 0) {
			return;
		}
		Element linesEntry = Util.addElement(parent,"Swimlines");
		Iterator iter = lines.iterator();
		while (iter.hasNext()) {
			Swimline line = (Swimline) iter.next();
			Element lineEntry = Util.addElement(linesEntry,"Swimline");
			lineEntry.addAttribute("Id",XMLEncoder.encode(line.getId()));
			lineEntry.addAttribute("Name",XMLEncoder.encode(line.getName()));
			Util.addElement(lineEntry,"Description",XMLEncoder.encode(line.getDescription()));
			// Position and size are written by string concatenation of the getters. OrienType
			// comes from toString, so it must be set.
			lineEntry.addAttribute("x",line.getX()+"");
			lineEntry.addAttribute("y",line.getY()+"");
			lineEntry.addAttribute("OrienType",line.getOrienType().toString());
			lineEntry.addAttribute("Width",line.getWidth()+"");
			lineEntry.addAttribute("Height",line.getHeight()+"");
		}
	}
	
	/**
	* Writes out the list of NotifyInfo objects
	* @param infos a List of NotifyInfo objects
	* @param parent the parent XML element to which infos should be added
	*/
	protected void writeNotifyInfos(List infos, Element parent) throws XPDLXMLException {
		// A null or empty list writes no NotifyInfos element.
		if (infos == null || infos.size() == 0) {
			return;
		}
		Element infosEntry = Util.addElement(parent,"NotifyInfos");
		Iterator iter = infos.iterator();
		while (iter.hasNext()) {
			NotifyInfo info = (NotifyInfo) iter.next();
			Element infoEntry = Util.addElement(infosEntry,"NotifyInfo");
			infoEntry.addAttribute("Id",XMLEncoder.encode(info.getId()));
			infoEntry.addAttribute("Name",XMLEncoder.encode(info.getName()));
			Util.addElement (infoEntry,"Description",XMLEncoder.encode(info.getDescription()));
		    // ActId ties the notification to an activity id and is always written, encoded.
		    infoEntry.addAttribute("ActId",XMLEncoder.encode(info.getActId()));
		    
		    // PreCondition is written only when it is non-blank after trimming. PreConditionType
		    // is checked separately and only needs to be non-null.
		    if(info.getPreCondition() != null && info.getPreCondition().trim().length() > 0)
		    	infoEntry.addAttribute("PreCondition",XMLEncoder.encode(info.getPreCondition()));
		    if(info.getPreConditionType() != null)
		    	infoEntry.addAttribute("PreConditionType",info.getPreConditionType().toString());
			// EventType and ReceipientType have no null check and are always written from
			// toString.
			infoEntry.addAttribute("EventType",XMLEncoder.encode(info.getEventType().toString()));
			infoEntry.addAttribute("ReceipientType",XMLEncoder.encode(info.getReceipientType().toString()));
			// The four channel flags are always written, as the string form of what each getter
			// returns.
			infoEntry.addAttribute("IsEmailNotification",XMLEncoder.encode(info.getIsEmailNotification()+""));
			infoEntry.addAttribute("IsSMSNotification",XMLEncoder.encode(info.getIsSMSNotification()+""));
			infoEntry.addAttribute("IsRTXNotification",XMLEncoder.encode(info.getIsRTXNotification()+""));
			infoEntry.addAttribute("IsMessageNotification",XMLEncoder.encode(info.getIsMessageNotification()+""));
			infoEntry.addAttribute("Content",XMLEncoder.encode(info.getContent()));
			infoEntry.addAttribute("Subject",XMLEncoder.encode(info.getSubject()));
			
			// Deadline info, when present, is the last child of each NotifyInfo.
			writeDeadLineInfo(info.getDeadLineInfo(), infoEntry);
		}
	}
	
	
	/**
	* Writes out the list of DataField objects
	* @param dataFields a List of DataField objects
	* @param parent the parent XML element to which dataFields should be added
	*/
	protected void writeDataFields(List dataFields, Element parent) throws XPDLXMLException {
		// A null or empty list writes no DataFields element. The same method serves package-level
		// fields from getDocument and process-level fields from writeWorkflowProcess.
		if (dataFields == null || dataFields.size() == 0) {
			return;
		}
		Element dataFieldsEntry = Util.addElement(parent,"DataFields");
		Iterator iter = dataFields.iterator();
		while (iter.hasNext()) {
			DataField dataField = (DataField) iter.next();
			Element dataFieldEntry = Util.addElement(dataFieldsEntry,"DataField");
			dataFieldEntry.addAttribute("Id", XMLEncoder.encode(dataField.getId()));
			dataFieldEntry.addAttribute("Name", XMLEncoder.encode(dataField.getName()));
			dataFieldEntry.addAttribute("Description", XMLEncoder.encode(dataField.getDescription()));
			// Only a declared or a basic type produces a DataType child; any other kind of type
			// leaves the DataField without one. A fresh DataType is built for output: for a
			// declared type it holds a new DeclaredType with the same id.
			if(dataField.getDataType().getType() instanceof  DeclaredType)
			{
				DeclaredType declaredType = (DeclaredType)(dataField.getDataType().getType());
				String id =declaredType.getId();
				DataType dataType = new DataType(new DeclaredType(id));
				writeDataType(dataType,dataFieldEntry);
			}	
			// For a basic type, the constant is looked up again by its int value. The two checks
			// are separate ifs, so a type that passed both instanceof tests would get two DataType
			// children.
			if(dataField.getDataType().getType() instanceof BasicType)
			{
				BasicType basicType = (BasicType)dataField.getDataType().getType();
				int type = basicType.getValue();
				DataType dataType = new DataType(BasicType.valueToType(type));
				writeDataType(dataType,dataFieldEntry);
			}
				
			// Extended attributes follow the DataType child.
			writeExtendedAttributes(dataField.getExtendedAttributes(),dataFieldEntry);
		}
	}
	
	/**
	 * Writes out a DataType object
	 * @param dataType a DataType object
	 * @param parent the parent XML element to which dataType should be added
	 */
	protected void writeDataType(DataType dataType, Element parent) throws XPDLXMLException
	{
		// Null adds nothing. Otherwise the type is wrapped in a DataType element.
		if(dataType == null)
			return;
		Element dataTypeEntry = Util.addElement(parent,"DataType");
		writeType(dataType.getType(),dataTypeEntry);
	}
	
	/**
	* Writes out the list of Responsible objects
	* @param responsibles a List of Reponsible objects
	* @param parent the parent XML element to which responsibles should be added
	*/
	protected void writeResponsibles(List responsibles, Element parent) {
		// A null or empty list writes no Responsibles element. Entries are cast to String, so the
		// list holds ids, not member objects.
		if (responsibles == null || responsibles.size() == 0) {
			return;
		}
		Element responsiblesEntry = Util.addElement(parent,"Responsibles");
		Iterator iter = responsibles.iterator();
		String responsibleId = null;
		while (iter.hasNext()) {
			responsibleId = (String) iter.next();
			Util.addElement(responsiblesEntry,"Responsible",responsibleId);
		}
	}
	
	/**
	* Writes out a Type object
	* @param type a Type object
	* @param parent the parent XML element to which type should be added
	*/
	protected void writeType(Type type, Element parent) throws XPDLXMLException {
		// Dispatches on the runtime class in the order shown, so the first matching branch wins.
		// Composite types recurse; for example, a RecordType whose members are a BasicType and a
		// ListType of a DeclaredType becomes RecordType holding BasicType and ListType, with
		// DeclaredType inside the ListType. Any other class throws XPDLXMLException.
		if (type instanceof PlainType ) {
			Element typeEntry = Util.addElement(parent,"PlainType");
			// Plain and basic types store their kind in a Type attribute taken from toString.
			typeEntry.addAttribute("Type",XMLEncoder.encode(type.toString()));
		}
		else if (type instanceof BasicType) {
			Element typeEntry = Util.addElement(parent,"BasicType");
			typeEntry.addAttribute("Type",XMLEncoder.encode(type.toString()));
		}
		else if (type instanceof SchemaType) {
			// A schema type gets its own nested structure instead of a single element.
			writeSchemaType(type,parent);
		}
		else if (type instanceof RecordType) {
			Element typeEntry = Util.addElement(parent,"RecordType");
			// Record and union members are written in list order, each through a recursive call.
			Iterator iter = ((RecordType)type).getMembers().iterator();
			while (iter.hasNext()) {
				writeType((Type) iter.next(),typeEntry);
			}
		}
		else if (type instanceof UnionType) {
			Element typeEntry = Util.addElement(parent,"UnionType");
			Iterator iter = ((UnionType)type).getMembers().iterator();
			while (iter.hasNext()) {
				writeType((Type) iter.next(),typeEntry);
			}
		}
		else if (type instanceof ListType) {
			// A list type wraps exactly one element type.
			Element typeEntry = Util.addElement(parent,"ListType");
			writeType(((ListType)type).getType(),typeEntry);
		}
		else if (type instanceof EnumerationType) {
			Element typeEntry = Util.addElement(parent,"EnumerationType");
			Iterator iter = ((EnumerationType)type).getValues().iterator();
			while (iter.hasNext()) {
				EnumerationValue value = (EnumerationValue) iter.next();
				// Each enumeration value becomes a child element whose text is the value's name.
				Util.addElement(typeEntry,"EnumerationValue",value.getName());
			}
		}
		else if (type instanceof ArrayType) {
			// The element type is written as a child, and the bounds as attributes. For example,
			// lower 1 and upper 10 give ArrayType LowerIndex="1" UpperIndex="10" around the
			// element type.
			ArrayType arrayType = (ArrayType) type;
			Element  typeEntry = Util.addElement(parent, "ArrayType");
			writeType(arrayType.getType(), typeEntry);
			typeEntry.addAttribute("LowerIndex",Integer.toString(arrayType.getLowerIndex()));
			typeEntry.addAttribute("UpperIndex",Integer.toString(arrayType.getUpperIndex()));
		}
		else if (type instanceof DeclaredType) 
		{
			Element typeEntry = Util.addElement(parent,"DeclaredType");
			// Only the referenced id is written, without XMLEncoder.
			typeEntry.addAttribute("Id", ((DeclaredType)type).getId());
		}
		else
			throw new XPDLXMLException("Unsupported data type: " + type.getClass().getName());
	}
	
	/**
	* Helping method for writing of SchemaType
	*/
	protected void writeSchemaType(Type type, Element parent) throws XPDLXMLException {
		// The cast depends on writeType having already checked that the type is a SchemaType.
		SchemaType schemaType = (SchemaType)type;
		
		// Builds the fixed nesting SchemaType, XMLSchema, Element, ComplexType, Sequence, with one
		// Element per schema element inside Sequence.
		Element typeEntry = Util.addElement(parent,"SchemaType");
		Element point = Util.addElement(typeEntry, "XMLSchema");
		Element eleElement = Util.addElement(point, "Element");
		eleElement.addAttribute("Name",XMLEncoder.encode(schemaType.getSchemaName()));
		// The schema description is added only when it is non-blank after trimming.
		if(schemaType.getDescription() != null && schemaType.getDescription().trim().length() != 0)
			eleElement.addAttribute("Description", XMLEncoder.encode(schemaType.getDescription()));
		Element pointsEle = Util.addElement(eleElement, "ComplexType");
		Element seqEle = Util.addElement(pointsEle,"Sequence");
		Iterator iter = schemaType.getSchemaElements().iterator();
		Element typesEle;
		SchemaElement schemaElement = null;
		while(iter.hasNext()){
			schemaElement = (SchemaElement) iter.next();
			typesEle = Util.addElement(seqEle, "Element");
			typesEle.addAttribute("Name",XMLEncoder.encode(schemaElement.getName()));
			// Kind is chosen by comparing the element's kind value with DataType.BASIC_TYPE and
			// DataType.DECLARE_TYPE. A basic element also gets BasicType, resolved through
			// valueToType. A kind that matches neither constant gets no Kind attribute.
			if(schemaElement.getKind().getValue() == DataType.BASIC_TYPE) {
				typesEle.addAttribute("Kind",DataType.BASIC.toString());
				int basicTypeValue = schemaElement.getType().getValue();
				BasicType basicType = BasicType.valueToType(basicTypeValue);
				typesEle.addAttribute("BasicType",XMLEncoder.encode(basicType.toString()));
			}
			if(schemaElement.getKind().getValue() == DataType.DECLARE_TYPE) {
				typesEle.addAttribute("Kind",DataType.DECLARE.toString());
			}
			// The element description is added only when it is non-blank.
			if(schemaElement.getDescription() != null && schemaElement.getDescription().trim().length() != 0)
				typesEle.addAttribute("Description",XMLEncoder.encode(schemaElement.getDescription()));
			// A length of 0 writes no ArraySize; any other length is written as given, for example
			// 5 gives ArraySize="5".
			if(schemaElement.getLength() != 0)
				typesEle.addAttribute("ArraySize", new Integer(schemaElement.getLength()).toString());
		}
	}
	
	/**
	* Writes out the list of WorkflowProcess objects
	* @param workflowProcesses a List of WorkflowProcess objects
	* @param parent the parent XML element to which workflowProcesses should be added
	*/
	protected void writeWorkflowProcesses(WorkflowPackage pkg,HashMap workflowProcesses, Element parent)
	throws XPDLXMLException {
		// Null or no processes writes no WorkflowProcesses element.
		if (workflowProcesses == null || workflowProcesses.size() == 0) {
			return;
		}
		Element wpsEntry = Util.addElement(parent,"WorkflowProcesses");
		// Processes come out in HashMap iteration order, not in insertion or key order, so their
		// order in the XML can differ between runs with different contents. Keys are cast to
		// String.
		Iterator iter = workflowProcesses.keySet().iterator();
		String pKey = null;
		while (iter.hasNext()) {
			pKey = (String) iter.next();
			WorkflowProcess wp = (WorkflowProcess) workflowProcesses.get(pKey);
			writeWorkflowProcess(pkg,wp,wpsEntry);
		}
	}
	
	/**
	* Writes out a WorkflowProcess object
	* @param wp a WorkflowProcess object
	* @param parent the parent XML element to which wp should be added
	*/
	protected void writeWorkflowProcess(WorkflowPackage pkg,WorkflowProcess wp, Element parent) throws XPDLXMLException {
		// The order is fixed. writeProcessBasicInfo creates the element and also fills the
		// process's extended-attribute map, and that map is written only near the end. Everything
		// it stored therefore appears in the ExtendedAttributes child, after Swimlines and
		// DeadLineInfo.
		Element wpEntry = writeProcessBasicInfo(pkg,wp,parent);
		// writeAdministrators has no emptiness check, so every process gets an Administrators
		// element.
		writeAdministrators(wp.getAdministrators(), wpEntry);
		writeActualParameters(wp.getActualParameters(),wpEntry);	
		writeFormalParameters(wp.getFormalParameters(),wpEntry);
		writeDataFields(wp.getDataFields(),wpEntry);
		// Activities, then activity templates, then activity sets, then transitions. Block
		// activities refer to the sets written after them.
		writeActivities(wp.getActivities(),wpEntry);
		writeActivityTemplates(wp.getActivityTemplates(),wpEntry);
		writeActivitySets(wp.getActivitySets(),wpEntry);
		writeTransitions(wp.getTransitions(), wpEntry);
		writeEscalationActions(wp.getEscalationActions(),wpEntry);
		writeNotifyInfos(wp.getNotifyInfos(),wpEntry);
		writeSwimlines(wp.getSwimlines(),wpEntry);
		writeDeadLineInfo(wp.getDeadLineInfo(), wpEntry);
		// The map written here holds the keys that writeProcessBasicInfo added, including
		// IsBusinessTmplPkg.
		writeExtendedAttributes(wp.getExtendedAttributes(),wpEntry);
		// User-defined values are the last child of each process.
		writeUserDefinedExValuess(wp.getUserDefinedExValueMap(),wpEntry);
	}
	
	/**
	* Writes out the basic information of a WorkflowProcess object
	* @param wp a WorkflowProcess object
	* @param parent the parent XML element to which wp should be added
	*/
	protected Element writeProcessBasicInfo(WorkflowPackage pkg,WorkflowProcess wp, Element parent) throws XPDLXMLException {
		// Returns the new WorkflowProcess element so that writeWorkflowProcess can append the
		// remaining sections under it.
		Element wpElement = Util.addElement(parent,"WorkflowProcess");
		wpElement.addAttribute("Id",XMLEncoder.encode(wp.getId()));
		wpElement.addAttribute("Name",XMLEncoder.encode(wp.getName()));
		
		ProcessHeader processHeader = wp.getProcessHeader();
		// A process without a process header aborts the whole document through the same
		// ElementRequiredException path as the package header.
		if (processHeader == null)
			throw new ElementRequiredException("Process header required");
		else
		{
			writeProcessHeader(processHeader, wpElement);
			writeRedefinableHeader(wp.getRedefinableHeader(), wpElement);
		}
		// The process's own map is changed in place, so these keys stay on the model object after
		// serializing.
		Map extendedAttributes = wp.getExtendedAttributes();
		// String properties are stored only when they are non-blank after trimming.
		if(wp.getInitialActivityDID() != null && wp.getInitialActivityDID().trim().length() != 0)
			extendedAttributes.put("InitialActivityDID",wp.getInitialActivityDID());
		if(wp.getPTID() != null && wp.getPTID().trim().length() > 0)
			extendedAttributes.put("ProcessTID",wp.getPTID());
		// Owner comes from the package, so every process in a package receives the same Owner
		// value.
		if(pkg.getOwner() != null && pkg.getOwner().trim().length() > 0)
			extendedAttributes.put("Owner", pkg.getOwner());
		if(wp.getStartActivityDID() != null && wp.getStartActivityDID().trim().length() != 0)
			extendedAttributes.put("StartActivityDID",wp.getStartActivityDID());
		if(wp.getInputStructDID() != null && wp.getInputStructDID().trim().length() != 0)
			extendedAttributes.put("InputStructId", wp.getInputStructDID());
		if(wp.getOutputStructDID() != null && wp.getOutputStructDID().trim().length() != 0)
			extendedAttributes.put("OutputStructId", wp.getOutputStructDID());
		// DescXpression and Description are passed through XMLEncoder before they go into the map.
		if(wp.getDescXpression() != null && wp.getDescXpression().trim().length() != 0) 
			extendedAttributes.put("DescXpression", XMLEncoder.encode(wp.getDescXpression()));
		if(wp.getDescription() != null && wp.getDescription().trim().length() != 0)
			extendedAttributes.put("Description", XMLEncoder.encode(wp.getDescription()));
		// isKeepWIsAfterCompleted is only ever added as TRUE; a false flag does not touch the key.
		if(wp.isKeepWIsAfterComplete())
			extendedAttributes.put("isKeepWIsAfterCompleted", "TRUE");
		// IsIncludeStartNode is either set to TRUE or removed, so the key always follows the
		// current flag.
		if(wp.isIncludeStartNode()) extendedAttributes.put("IsIncludeStartNode", "TRUE");
		else extendedAttributes.remove("IsIncludeStartNode");
		
		// Copies the non-blank extra attribute names, mappings and defaults into the same map,
		// which is written later.
		writeExAttributes(wp.getExtendedAttributes(), wp.getExAttributesEle());
		
		// Put last, from the process's template flag, as TRUE or FALSE. It still reaches the XML
		// because the map is written afterwards by writeWorkflowProcess.
		wp.getExtendedAttributes().put("IsBusinessTmplPkg",wp.isTemplate()?"TRUE":"FALSE");
		return wpElement;
	}
	
	/**
	* Writes out the list of ActivitySet objects
	* @param activitySets a List of ActivitySet objects
	* @param parent the parent XML element to which activitySets should be added
	*/
	protected void writeActivitySets(List activitySets, Element parent) throws XPDLXMLException {
		// A null or empty list writes no ActivitySets element.
		if (activitySets == null || activitySets.size() == 0) {
			return;
		}
		Element activitieSetsEntry = Util.addElement(parent,"ActivitySets");
		Iterator iter = activitySets.iterator();
		while (iter.hasNext()) {
			writeActivitySet((ActivitySet) iter.next(),activitieSetsEntry);
		}
	}
	
	/**
	* Writes out a ActivitySet object
	* @param activitySet a ActivitySet object
	* @param parent the parent XML element to which activitySet should be added
	*/
	protected void writeActivitySet(ActivitySet activitySet, Element parent) throws XPDLXMLException {
		// Each set holds only its id, activities, transitions and swimlines.
		Element activitySetEntry = Util.addElement(parent,"ActivitySet");
		activitySetEntry.addAttribute("Id",XMLEncoder.encode(activitySet.getId()));
		writeActivities(activitySet.getActivities(),activitySetEntry);
		writeTransitions(activitySet.getTransitions(),activitySetEntry);
		writeSwimlines(activitySet.getSwimlines(),activitySetEntry);
	}

	
	/**
	 * Writes activity templates exactly as activities, through writeActivity, but under an
	 * ActivityTmpls container. A null or empty list writes nothing.
	 */
	protected void writeActivityTemplates(List activities, Element parent) throws XPDLXMLException {
		if (activities == null || activities.size() == 0) {
			return;
		}
		Element activitiesEntry = Util.addElement(parent,"ActivityTmpls");
		Iterator iter = activities.iterator();
		while (iter.hasNext()) {
			writeActivity((Activity) iter.next(),activitiesEntry);
		}
	}
	
	/**
	* Writes out the list of Activity objects
	* @param activities a List of Activity objects
	* @param parent the parent XML element to which activities should be added
	*/
	protected void writeActivities(List activities, Element parent) throws XPDLXMLException {
		// A null or empty list writes no Activities element.
		if (activities == null || activities.size() == 0) {
			return;
		}
		Element activitiesEntry = Util.addElement(parent,"Activities");
		Iterator iter = activities.iterator();
		while (iter.hasNext()) {
			writeActivity((Activity) iter.next(),activitiesEntry);
		}
	}
	
	/**
	* Writes out a Activity object
	* @param activity a Activity object
	* @param parent the parent XML element to which activity should be added
	*/
	public void writeActivity(Activity activity, Element parent) throws XPDLXMLException {
		// writeActivityBasicInfo must run first. It creates the Activity element and fills the
		// activity's extended-attribute map, which is written further down in this method.
		Element activityEntry = writeActivityBasicInfo(activity,parent);
		
		writeEscalationActions(activity.getEscalationActions(),activityEntry);
		writeNotifyInfos(activity.getNotifyInfos(),activityEntry);
		writeParallelInfos(activity.getMultiInsInfos(),activityEntry);
		// Joins and splits are written inside each activity, not with the transitions.
		writeTransitionRestrictions(activity.getTransitionRestrictions(),activityEntry);
		
		writeDeadLineInfo(activity.getDeadLineInfo(), activityEntry);
		
		// The null check here and the emptiness check inside writeAssignments mean that no
		// Assignments element appears without entries.
		List assignWorkers = activity.getAssignWorkers();
		if(assignWorkers != null)
			writeAssignments(assignWorkers, activityEntry);
		Map extendedAttributes = activity.getExtendedAttributes();
		// The map written here includes everything writeActivityBasicInfo stored in it.
		writeExtendedAttributes(extendedAttributes,activityEntry);
		writeUserDefinedExValuess(activity.getUserDefinedExValueMap(),activityEntry);
	}
	
	/**
	 * Creates the Activity element with its fixed children and moves many activity properties into
	 * the activity's extended-attribute map for writeActivity to write. It throws for an unknown
	 * implementation class, and for an activity that has both a route and an implementation.
	 */
	protected Element writeActivityBasicInfo(Activity activity, Element parent) throws XPDLXMLException {
		Element activityEntry = Util.addElement(parent,"Activity");
		activityEntry.addAttribute("Id",XMLEncoder.encode(activity.getId()));
		// On the Activity element, AssistAppId and ViewAppId appear only when non-empty, and are
		// not encoded.
		if (!CommonUtil.isNullOrEmpty(activity.getAssistAppDID()))
			activityEntry.addAttribute("AssistAppId", activity.getAssistAppDID());
		if (!CommonUtil.isNullOrEmpty(activity.getViewAppDID()))
			activityEntry.addAttribute("ViewAppId", activity.getViewAppDID());
		activityEntry.addAttribute("Name",XMLEncoder.encode(activity.getName()));
		Util.addElement(activityEntry,"Description",XMLEncoder.encode(activity.getDescription()));
		Util.addElement(activityEntry, "Limit", activity.getLimit());
		// A block activity refers to an activity set by id and may carry its own parameters and
		// extended attributes.
		BlockActivity blockActivity = activity.getBlockActivity();
		if (blockActivity != null) {
			Element blockActivityEntry = Util.addElement(activityEntry,"BlockActivity");
			Util.addElement(blockActivityEntry,"ActivitySetRef",blockActivity.getActivitySetRef());
			writeActualParameters(blockActivity.getActualParameters(),blockActivityEntry);
			Map extendedAttributes = blockActivity.getExtendedAttributes();
			// The initial activity id is stored in the block's own map so that the following
			// writeExtendedAttributes call includes it.
			if(blockActivity.getInitialActivityDID() != null)
				extendedAttributes.put("InitialActivityDID",blockActivity.getInitialActivityDID());
			writeExtendedAttributes(blockActivity.getExtendedAttributes(),blockActivityEntry);
		}
		AbstractImplementation implementation = activity.getImplementation();
		// An implementation is a Tool, a SubFlow or a No element. Any other class throws.
		if (implementation != null) {
			Element implementationEntry = Util.addElement(activityEntry,"Implementation");
			if (implementation instanceof Tool) {
				Tool tool = (Tool)implementation;
				Element toolEntry = Util.addElement(implementationEntry, "Tool");
				// Inside Tool, AssistAppId and ViewAppId are always written and encoded, even when
				// they are omitted from the Activity element above.
				toolEntry.addAttribute("Id", XMLEncoder.encode(tool.getDID()));
				toolEntry.addAttribute("AssistAppId", XMLEncoder.encode(activity.getAssistAppDID()));
				toolEntry.addAttribute("ViewAppId", XMLEncoder.encode(activity.getViewAppDID()));
				// The tool type is rebuilt from its int value but is not stored back on the tool.
				if (tool.getToolType() != null) {
					int type = tool.getToolType().getValue();
					ToolType toolType = ToolType.valueToType(type);
					toolEntry.addAttribute("Type", XMLEncoder.encode(toolType.toString()));
				}
				
				// Parameters, then Description, then extended attributes, in that order inside
				// Tool.
				writeActualParameters(tool.getActualParameters(), toolEntry);
				
				Util.addElement(toolEntry, "Description", XMLEncoder.encode(tool.getDescription()));
				
				writeExtendedAttributes(tool.getExtendedAttributes(), toolEntry);
			}  
			else if (implementation instanceof SubFlow) {
				SubFlow subFlow = (SubFlow)implementation;
				Element subFlowEntry = Util.addElement(implementationEntry, "SubFlow");
				// Each SubFlow attribute is written only when its value is non-empty or non-null.
				if(!CommonUtil.isNullOrEmpty(subFlow.getDID()))
					subFlowEntry.addAttribute("did",XMLEncoder.encode(subFlow.getDID()));
				if(!CommonUtil.isNullOrEmpty(subFlow.getTID()))
					subFlowEntry.addAttribute("tid",XMLEncoder.encode(subFlow.getTID()));
				if(!CommonUtil.isNullOrEmpty(subFlow.getName()))
					subFlowEntry.addAttribute("Name",XMLEncoder.encode(subFlow.getName()));
				if (subFlow.getExecution() != null)
					subFlowEntry.addAttribute("Execution", XMLEncoder.encode(subFlow.getExecution().toString()));
				writeActualParameters(subFlow.getActualParameters(),subFlowEntry);
			} else if (implementation instanceof NoImplementation) {
				// NoImplementation is written as an empty No element.
				Util.addElement(implementationEntry, "No");
			} else 
				throw new XPDLXMLException("Unknown implementation type: " + implementation.getClass());
		}
		Route route = activity.getRoute();
		// Route and implementation exclude each other. Having both throws XPDLXMLException, which
		// getDocument turns into a null document. A route is written as an empty Route element.
		if (route != null) {
			if (implementation != null)
				throw new XPDLXMLException("Activity cannot contain both a route and an implementation");
			Util.addElement(activityEntry,"Route");
		}
		
		// Start and finish modes are rebuilt through AutomationMode from their int values, and
		// both must be set because there is no null check.
		int startNumber = activity.getStartMode().getValue();
		AutomationMode startMode = AutomationMode.valueToType(startNumber);
		Util.addElement(activityEntry,"StartMode",startMode.toString());
		
		int finishNumber = activity.getFinishMode().getValue();
		AutomationMode finishMode = AutomationMode.valueToType(finishNumber);
		Util.addElement(activityEntry,"FinishMode",finishMode.toString());
		
		// KeepWorkItems and IsReleContainerDL are written as uppercase TRUE or FALSE.
		Util.addElement(activityEntry,"KeepWorkItems",(activity.getKeepTasksFlag())?"TRUE":"FALSE");
		
		Util.addElement(activityEntry,"IsReleContainerDL", activity.isReleContainerDeadline()?"TRUE":"FALSE");
		// Priority is written as a decimal string.
		Util.addElement(activityEntry,"Priority",new Integer(activity.getPriority()).toString());
		
		// Simulation information is optional and written only when present.
		writeSimulationInformation(activity.getSimulationInformation(),activityEntry);
		Util.addElement(activityEntry, "Icon", activity.getIcon());
		Util.addElement(activityEntry, "Documentation", activity.getDocumentation());
		Map extendedAttributes = activity.getExtendedAttributes();
		// When a pre or post condition is set, its type must also be set, because
		// getType().toString() has no null check.
		if(activity.getPreCondition() != null) {
			extendedAttributes.put("PreCondition",activity.getPreCondition().getValue());
			extendedAttributes.put("PreConditionType",activity.getPreCondition().getType().toString());
		}
		if(activity.getPostCondition() != null) {
			extendedAttributes.put("PostCondition",activity.getPostCondition().getValue());
			extendedAttributes.put("PostConditionType",activity.getPostCondition().getType().toString());
		}
		// SingleAvailableActIns and IsSetUserDefined are stored only when their flag is true, so
		// the stored value is always TRUE. A false flag does not touch an existing key.
		if(activity.getSingleAvailableActInsFlag()) 
			extendedAttributes.put("SingleAvailableActIns",(activity.getSingleAvailableActInsFlag())?"TRUE":"FALSE");
		if(activity.getUserDefinedFlag()) 
			extendedAttributes.put("IsSetUserDefined",(activity.getUserDefinedFlag())?"TRUE":"FALSE");
		// The condition for ending multiple instances is stored as a value and type pair, like the
		// pre and post conditions.
		if(activity.getTerminateMultiCondition() != null) {
			extendedAttributes.put("TerminateMultiCondition",activity.getTerminateMultiCondition().getValue());
			extendedAttributes.put("TerminateMultiConditionType",activity.getTerminateMultiCondition().getType().toString());
		}
		
		// AuthItemName is stored only alongside a non-blank AuthItemId, and may itself be null.
		if(activity.getAuthItemId() != null && activity.getAuthItemId().trim().length() > 0) {
			extendedAttributes.put("AuthItemId",activity.getAuthItemId());
			extendedAttributes.put("AuthItemName",activity.getAuthItemName());
		}
		// IsStart, IsEnd and isStartByCreator are always stored, as Boolean's lowercase true or
		// false. This differs from the uppercase TRUE and FALSE used for most other flags in this
		// class.
		if(activity.isStart()) {
			extendedAttributes.put("IsStart", new Boolean(true).toString());
		} else {
			extendedAttributes.put("IsStart", new Boolean(false).toString());
		}
		if(activity.isEnd()) {
			extendedAttributes.put("IsEnd", new Boolean(true).toString());
		} else {
			extendedAttributes.put("IsEnd", new Boolean(false).toString());
		}
		if(activity.isStartByCreator()) {
			extendedAttributes.put("isStartByCreator", new Boolean(true).toString());
		} else {
			extendedAttributes.put("isStartByCreator", new Boolean(false).toString());
		}
		
		// Struct ids are stored only when non-blank. DescXpression is encoded before storing.
		if(activity.getInputStructDID() != null && activity.getInputStructDID().trim().length() != 0)
			extendedAttributes.put("InputStructId",activity.getInputStructDID());
		if(activity.getOutputStructDID() != null && activity.getOutputStructDID().trim().length() != 0)
			extendedAttributes.put("OutputStructId", activity.getOutputStructDID());
		if(activity.getDescXpression() != null && activity.getDescXpression().trim().length() != 0) 
			extendedAttributes.put("DescXpression", XMLEncoder.encode(activity.getDescXpression()));
		// The route type is rebuilt from its int value and stored back on the activity.
		if(activity.getRouteType() != null) {
			int type = activity.getRouteType().getValue();
			RouteType routeType = RouteType.valueToType(type);
			activity.setRouteType(routeType);
			extendedAttributes.put("RouteType",routeType.toString());
		}
		// Both coordinates must be at least 0. For example, x 40 and y -1 store neither Xpos nor
		// Ypos; x 0 and y 0 store both.
		if(activity.getXPOS() >= 0   && activity.getYPOS() >= 0) {
			extendedAttributes.put("Xpos",Long.toString(activity.getXPOS()));
			extendedAttributes.put("Ypos",Long.toString(activity.getYPOS()));
		}
		// Both sizes must be greater than 0, so a width of 0 leaves out Width and Height together.
		if(activity.getWidth() > 0   && activity.getHeight() > 0) {
			extendedAttributes.put("Width",Long.toString(activity.getWidth()));
			extendedAttributes.put("Height",Long.toString(activity.getHeight()));
		}
		
		// The task creation type is stored under the key AssignType, and the pull and push types
		// under PullType and PushType. None of them is stored back on the activity.
		if (activity.getTaskCreationType() != null) {
			int type = activity.getTaskCreationType().getValue();
			TaskCreationType assignType = TaskCreationType.valueToType(type);
			extendedAttributes.put("AssignType", assignType.toString());
		}
		if (activity.getPullTaskType() != null) {
			int type = activity.getPullTaskType().getValue();
			PullTaskType pullType = PullTaskType.valueToType(type);
			extendedAttributes.put("PullType", pullType.toString());
		}
		if (activity.getPushTaskType() != null) {
			int type = activity.getPushTaskType().getValue();
			PushTaskType pushType = PushTaskType.valueToType(type);
			extendedAttributes.put("PushType", pushType.toString());
		}
		
		// The component type is stored under the key ProgramType and stored back on the activity
		// after it is rebuilt.
		if (activity.getComponentType() != null) {
			int type = activity.getComponentType().getValue();
			ComponentType componentType = ComponentType.valueToType(type);
			activity.setComponentType(componentType);
			extendedAttributes.put("ProgramType",componentType.toString());
		}
		
		// advanced activity properties
		Element advanceEntry = Util.addElement(activityEntry,"AdvanceProperties");
		// The advanced flags are written as child elements, in lowercase true or false from string
		// concatenation.
		Util.addElement(advanceEntry,"IsSubstitute",activity.isSubstituteEnable() + "");
		Util.addElement(advanceEntry,"IsTransfer",activity.isTransferEnable() + "");
		Util.addElement(advanceEntry,"IsJump",activity.isJumpEnable() + "");
		Util.addElement(advanceEntry,"IsAssist",activity.isAssistEnable() + "");
		Util.addElement(advanceEntry,"IsView",activity.isViewEnable() + "");
		Util.addElement(advanceEntry,"IsWithdraw",activity.isWithdrawEnable() + "");
		Util.addElement(advanceEntry,"IsGoback",activity.isGobackEnable() + "");
		Util.addElement(advanceEntry, "IsKeepTask", activity.isKeepTasks() + "");
		// 可否被越过
		Util.addElement(advanceEntry, "IsProcessPass", activity.isProcessPass() + "");
		Util.addElement(advanceEntry, "IsArchiveFlag", activity.isArchiveFlag() + "");
		Util.addElement(advanceEntry, "IsReadOnly", activity.isReadOnly()+"");
		
		// Extra attribute names, mappings and defaults are merged into the map last, just before
		// writeActivity writes it.
		writeExAttributes(activity.getExtendedAttributes(), activity.getExAttributesEle());
		return activityEntry;
	}
	
	/**
	 * Copies the non-empty names, mappings and default values of exAttributesEle into extendedAttributes
	 */
	protected void writeExAttributes(Map extendedAttributes, ExAttributesEle exAttributesEle) throws XPDLXMLException {
		// Writes no XML. It only adds up to 24 keys to the given map: names, mappings and defaults
		// for slots A to H. Callers must run it before the map reaches writeExtendedAttributes.
		// Blank values are skipped and existing keys are never removed; for example, name A
		// "Region" with a blank mapping A adds ExAttrNameA=Region and leaves any earlier
		// ExAttributeA in place.
		if(exAttributesEle != null) {
			if(exAttributesEle.getExAttrAName() != null && exAttributesEle.getExAttrAName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameA", exAttributesEle.getExAttrAName());
			if(exAttributesEle.getExAttrBName() != null && exAttributesEle.getExAttrBName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameB", exAttributesEle.getExAttrBName());
			if (exAttributesEle.getExAttrCName() != null && exAttributesEle.getExAttrCName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameC", exAttributesEle.getExAttrCName());
			if (exAttributesEle.getExAttrDName() != null && exAttributesEle.getExAttrDName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameD", exAttributesEle.getExAttrDName());
			if (exAttributesEle.getExAttrEName() != null && exAttributesEle.getExAttrEName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameE", exAttributesEle.getExAttrEName());
			if (exAttributesEle.getExAttrFName() != null && exAttributesEle.getExAttrFName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameF", exAttributesEle.getExAttrFName());
			if (exAttributesEle.getExAttrGName() != null && exAttributesEle.getExAttrGName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameG", exAttributesEle.getExAttrGName());
			if (exAttributesEle.getExAttrHName() != null && exAttributesEle.getExAttrHName().trim().length() > 0)
				extendedAttributes.put("ExAttrNameH", exAttributesEle.getExAttrHName());
			// Mappings use the key prefix ExAttribute, unlike the ExAttrName prefix used for
			// names.
			if(exAttributesEle.getExAttrAMapping() != null && exAttributesEle.getExAttrAMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeA", exAttributesEle.getExAttrAMapping());
			if(exAttributesEle.getExAttrBMapping() != null && exAttributesEle.getExAttrBMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeB", exAttributesEle.getExAttrBMapping());
			if (exAttributesEle.getExAttrCMapping() != null && exAttributesEle.getExAttrCMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeC", exAttributesEle.getExAttrCMapping());
			if (exAttributesEle.getExAttrDMapping() != null && exAttributesEle.getExAttrDMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeD", exAttributesEle.getExAttrDMapping());
			if (exAttributesEle.getExAttrEMapping() != null && exAttributesEle.getExAttrEMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeE", exAttributesEle.getExAttrEMapping());
			if (exAttributesEle.getExAttrFMapping() != null && exAttributesEle.getExAttrFMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeF", exAttributesEle.getExAttrFMapping());
			if (exAttributesEle.getExAttrGMapping() != null && exAttributesEle.getExAttrGMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeG", exAttributesEle.getExAttrGMapping());
			if (exAttributesEle.getExAttrHMapping() != null && exAttributesEle.getExAttrHMapping().trim().length() > 0)
				extendedAttributes.put("ExAttributeH", exAttributesEle.getExAttrHMapping());
			// Default values use the key prefix ExAttrDefault.
			if(exAttributesEle.getExAttrADefaultValue() != null && exAttributesEle.getExAttrADefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultA", exAttributesEle.getExAttrADefaultValue());
			if(exAttributesEle.getExAttrBDefaultValue() != null && exAttributesEle.getExAttrBDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultB", exAttributesEle.getExAttrBDefaultValue());
			if (exAttributesEle.getExAttrCDefaultValue() != null && exAttributesEle.getExAttrCDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultC", exAttributesEle.getExAttrCDefaultValue());
			if (exAttributesEle.getExAttrDDefaultValue() != null && exAttributesEle.getExAttrDDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultD", exAttributesEle.getExAttrDDefaultValue());
			if (exAttributesEle.getExAttrEDefaultValue() != null && exAttributesEle.getExAttrEDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultE", exAttributesEle.getExAttrEDefaultValue());
			if (exAttributesEle.getExAttrFDefaultValue() != null && exAttributesEle.getExAttrFDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultF", exAttributesEle.getExAttrFDefaultValue());
			if (exAttributesEle.getExAttrGDefaultValue() != null && exAttributesEle.getExAttrGDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultG", exAttributesEle.getExAttrGDefaultValue());
			if (exAttributesEle.getExAttrHDefaultValue() != null && exAttributesEle.getExAttrHDefaultValue().trim().length() > 0)
				extendedAttributes.put("ExAttrDefaultH", exAttributesEle.getExAttrHDefaultValue());
		}
	}
	
	/**
	* Writes out the list of ActivityAssignment objects
	* @param assignments a List of ActivityAssignment objects
	* @param parent the parent XML element to which assignments should be added
	*/
	protected void writeAssignments(List assignments, Element parent) throws XPDLXMLException 
	{
		// A null or empty list writes no Assignments element.
		if (assignments == null || assignments.size() == 0) 
		{
			return;
		}

		Element assignmentsEntry = Util.addElement(parent,"Assignments");
		Iterator iter = assignments.iterator();
		while (iter.hasNext())
		{
			ActivityAssignment assignment = (ActivityAssignment) iter.next();
			Element element = Util.addElement(assignmentsEntry,"Assignment");
			element.addAttribute("Name",XMLEncoder.encode(assignment.getName()));
			// IsInclude is always written, as uppercase TRUE or FALSE.
			element.addAttribute("IsInclude",assignment.isInclude()?"TRUE":"FALSE");
			element.addAttribute("ComponentId",XMLEncoder.encode(assignment.getComponentId()));
			// Condition and ConditionType are written together, and only when the condition and
			// its type are both set.
			if(assignment.getCondition()!= null && assignment.getCondition().getType() != null){
				element.addAttribute("Condition",XMLEncoder.encode(assignment.getCondition().getValue()));
				element.addAttribute("ConditionType",XMLEncoder.encode(assignment.getCondition().getType().toString()));
			}
			
			// The worker type has no null check and is always written from toString.
			element.addAttribute("AssignWorkerType", XMLEncoder.encode(assignment.getAssignWorkerType().toString()));
			
			element.addAttribute("AssignId", XMLEncoder.encode(assignment.getActAssignId()));
			element.addAttribute("AssignValue",XMLEncoder.encode(assignment.getActAssignValue()));
			
			// Role attributes appear only when role selection is on. The role's from-type must
			// then be set.
			if(assignment.isSelectRole())
			{
				element.addAttribute("IsSelectRole", "TRUE");
				element.addAttribute("RoleFromType", XMLEncoder.encode(assignment.getRoleFromType().toString()));
				element.addAttribute("RoleValue",XMLEncoder.encode(assignment.getRoleValue()));
			}
			// Department attributes appear only when department selection is on, including
			// IncludeSubDeps as uppercase TRUE or FALSE.
			if(assignment.isSelectDep())
			{
				element.addAttribute("IsSelectDep", "TRUE");
				element.addAttribute("DepFromType", XMLEncoder.encode(assignment.getDepFromType().toString()));
				element.addAttribute("DepValue",XMLEncoder.encode(assignment.getDepValue()));
				element.addAttribute("IncludeSubDeps",assignment.isIncludeSubDep()?"TRUE":"FALSE");
			}	
		}
	}
	
	/**
	 * Writes out a DeadLineInfo object
	 * @param dlInfo a DeadLineInfo object
	 * @param parent the parent XML element to which dlInfo should be added
	 */
	protected void writeDeadLineInfo(DeadLineInfo dlInfo, Element parent){
		// Null deadline info adds nothing. The same writer serves processes, activities,
		// escalations and notifications.
		if(dlInfo == null)
			return;
		
		Element dlInfoEntry = Util.addElement(parent,"DeadLineInfo");
		// Both flags are always written, as the string form of their getters.
		dlInfoEntry.addAttribute("IsSetDeadLine",XMLEncoder.encode(dlInfo.getIsSetDeadLine()+""));
		dlInfoEntry.addAttribute("IsSetCalendar",XMLEncoder.encode(dlInfo.getIsSetCalendar()+""));
		// CalendarId is written only when it is non-blank after trimming.
		if(dlInfo.getCalendarId() != null && dlInfo.getCalendarId().trim().length() > 0)
			dlInfoEntry.addAttribute("CalendarId", XMLEncoder.encode(dlInfo.getCalendarId()+""));
		// ValueType and UnitType have no null check and are always written from toString.
		dlInfoEntry.addAttribute("ValueType",XMLEncoder.encode(dlInfo.getValueType().toString()));
		
		dlInfoEntry.addAttribute("UnitType",XMLEncoder.encode(dlInfo.getUnitType().toString()));
		
		// DurationValue is written only when non-blank. TimeOutPolicy and DeadLineType are written
		// only when non-null.
		if(dlInfo.getDurationValue() != null && dlInfo.getDurationValue().trim().length() > 0)
			dlInfoEntry.addAttribute("DurationValue",XMLEncoder.encode(dlInfo.getDurationValue()));
		
		if(dlInfo.getTimeoutPolicy() != null){
			dlInfoEntry.addAttribute("TimeOutPolicy",dlInfo.getTimeoutPolicy().toString());
		}
		if(dlInfo.getDeadLineType() != null)
			dlInfoEntry.addAttribute("DeadLineType",dlInfo.getDeadLineType().toString());
		
		// The variable id is not encoded. dom4j's addAttribute removes an attribute instead of
		// writing it when the value is null, so a null id leaves TimeVariableId out.
		dlInfoEntry.addAttribute("TimeVariableId",dlInfo.getVariableId());
	}
	/**
	* Writes out the list of Transition objects
	* @param transitions a List of Transition objects
	* @param parent the parent XML element to which transitions should be added
	*/
	protected void writeTransitions(List transitions, Element parent) throws XPDLXMLException{
		// A null or empty list writes no Transitions element.
		if (transitions == null || transitions.size() == 0) {
			return;
		}
		Element transitionsEntry = Util.addElement(parent,"Transitions");
		Iterator iter = transitions.iterator();
		while (iter.hasNext()) {
			writeTransition((Transition) iter.next(),transitionsEntry);
		}
	}
	
	/**
	* Writes out a Transition object
	* @param transition a Transition object
	* @param parent the parent XML element to which transition should be added
	*/
	protected void writeTransition(Transition transition, Element parent) throws XPDLXMLException{
		Element transitionEntry = Util.addElement(parent,"Transition");
		transitionEntry.addAttribute("Id",XMLEncoder.encode(transition.getId()));
		// From and To hold the ids of the source and target activities.
		transitionEntry.addAttribute("From", XMLEncoder.encode(transition.getFromDID()));
		transitionEntry.addAttribute("To", XMLEncoder.encode(transition.getToDID()));
		transitionEntry.addAttribute("Name",XMLEncoder.encode(transition.getName()));
		// Condition and points come before Description inside each Transition.
		writeCondition(transition.getCondition(),transitionEntry);
		writePoints(transition.getPoints(), transitionEntry);
		Util.addElement(transitionEntry, "Description", XMLEncoder.encode(transition.getDescription()));
		// The transition's own map gains port indexes, flags and priority on every serialization.
		// routeType, forceType and ReadOnly are stored raw, and any that are null are later
		// skipped by writeExtendedAttributes.
		Map extendedAttributes = transition.getExtendedAttributes();
		extendedAttributes.put("SRCPortIndex",transition.getSrcPort()+"");
		extendedAttributes.put("DESTPortIndex",transition.getDestPort()+"");
		// IsGoBack, OriginalPF and IsDeadLine use uppercase TRUE or FALSE; port indexes and
		// priority are numbers turned into text by concatenation.
		extendedAttributes.put("IsGoBack",transition.isGoBack()?"TRUE":"FALSE");
		extendedAttributes.put("OriginalPF",transition.isOriginalPF()?"TRUE":"FALSE");
		extendedAttributes.put("IsDeadLine",transition.isDeadLine()?"TRUE":"FALSE");
		extendedAttributes.put("RFPriority",transition.getPriority()+"");
		extendedAttributes.put("routeType", transition.getRouteType());
		extendedAttributes.put("forceType", transition.getForceType());
		extendedAttributes.put("ReadOnly", transition.getIsReadOnly());
		writeExtendedAttributes(transition.getExtendedAttributes(), transitionEntry);
	}
	/**
	* Writes out a Points object
	* @param points a Points object
	* @param parent the parent XML element to which points should be added
	*/
	protected void writePoints(List points, Element parent) {
		// A null or empty list writes no Points element.
		if (points == null || points.size() == 0) {
			return;
		}
		Element pointsEntry = Util.addElement(parent,"Points");
		Iterator iter = points.iterator();
		Element pointEntry = null;
		while (iter.hasNext()) {
			Position position = (Position) iter.next();
			pointEntry = Util.addElement(pointsEntry,"Point");
			// Each point becomes a Point element with X and Y attributes built by string
			// concatenation.
			pointEntry.addAttribute("X", position.getX() + "");
			pointEntry.addAttribute("Y", position.getY() +"" );
		}
	}
	
	/**
	* Writes out a list of TransitionRestriction objects
	* @param transitionRestrictions list of TransitionRestriction objects
	* @param parent the parent XML element to which transitionRestrictions should be added
	*/
	protected void writeTransitionRestrictions(List transitionRestrictions, Element parent) {
		// A null or empty list writes no TransitionRestrictions element.
		if (transitionRestrictions == null || transitionRestrictions.size() == 0) {
			return;
		}
		Element transitionRestrictionsEntry = Util.addElement(parent,"TransitionRestrictions");
		Iterator iter = transitionRestrictions.iterator();
		while (iter.hasNext()) {
			writeTransitionRestriction((TransitionRestriction) iter.next(),transitionRestrictionsEntry);
		}
	}
	
	/**
	* Writes out a TransitionRestriction object
	* @param transitionRestriction a TransitionRestriction object
	* @param parent the parent XML element to which transitionRestriction should be added
	*/
	protected void writeTransitionRestriction(TransitionRestriction transitionRestriction, Element parent) {
		Element transitionRestrictionEntry = Util.addElement(parent,"TransitionRestriction");
		
		// Join is written before Split. Either one may be absent.
		writeJoin(transitionRestriction.getJoin(),transitionRestrictionEntry);
		writeSplit(transitionRestriction.getSplit(),transitionRestrictionEntry);
	}
	/**
	* Writes out a Join object
	* @param join a Join object
	* @param parent the parent XML element to which join should be added
	*/
	protected void writeJoin(Join join, Element parent) {
		// A missing join adds nothing. A join without a type still adds an empty Join element.
		if (join == null)
			return;
		
		Element joinEntry = Util.addElement(parent,"Join");
		
		JoinType jt = join.getType();
		if(jt != null)
		{
			// The join type is rebuilt from its int value and stored back on the join before it is
			// written.
			int type = join.getType().getValue();
			JoinType joinType = JoinType.valueToType(type);
			join.setType(joinType);
			joinEntry.addAttribute("Type",XMLEncoder.encode(joinType.toString()));
			
		}
	}
	/**
	* Writes out a Split object
	* @param split a Split object
	* @param parent the parent XML element to which split should be added
	*/
	protected void writeSplit(Split split, Element parent) {
		// A missing split adds nothing. A split without a type still writes its transition
		// references.
		if (split == null)
			return;
		
		Element splitEntry = Util.addElement(parent,"Split");
		SplitType st = split.getType();
		if(st != null)
		{
			int type = split.getType().getValue();
			SplitType splitType = SplitType.valueToType(type);
			// The split type is stored back on the split in the same way as the join type.
			split.setType(SplitType.valueToType(type));
			splitEntry.addAttribute("Type",XMLEncoder.encode(splitType.toString()));
		}
		// Transition references are nested inside Split and list the outgoing transitions with
		// their priorities.
		writeTransitionReferences(split.getTransitionReferences(),splitEntry);
	}
	
	/**
	* Writes out the list of TransitionReference objects
	* @param transitionReferences a List of TransitionReference objects
	* @param parent the parent XML element to which transitionReferences should be added
	*/
	protected void writeTransitionReferences(List transitionReferences, Element parent) {
		// A null or empty list writes no TransitionRefs element.
		if (transitionReferences == null || transitionReferences.size() == 0) {
			return;
		}
		Element transitionReferencesEntry = Util.addElement(parent,"TransitionRefs");
		Iterator iter = transitionReferences.iterator();
		while (iter.hasNext()) {
			TransitionReference transitionReference = (TransitionReference) iter.next();
			Element transitionRefEntry = Util.addElement(transitionReferencesEntry,"TransitionRef");
			// Id is the referenced transition's id; RFPriority is its priority as a string.
			transitionRefEntry.addAttribute("Id",XMLEncoder.encode(transitionReference.getDID()));
			transitionRefEntry.addAttribute("RFPriority", transitionReference.getPriority() + "");
		}
	}
	/**
	* Writes out a ProcessHeader object
	* @param header a ProcessHeader object
	* @param parent the parent XML element to which header should be added
	*/
	protected void writeProcessHeader(ProcessHeader header, Element parent) {
		// Called only after writeProcessBasicInfo has checked that the header is non-null.
		Element headerEntry = Util.addElement(parent,"ProcessHeader");
		Util.addElement(headerEntry,"Created",header.getCreated());
		Util.addElement(headerEntry,"Description",XMLEncoder.encode(header.getDescription()));
		// Priority is written as a decimal string, and the other dates and limits are handed to
		// Util.addElement unchanged.
		Util.addElement(headerEntry,"Priority",new Integer(header.getPriority()).toString());
		Util.addElement(headerEntry, "Limit", header.getLimit());
		Util.addElement(headerEntry,"ValidFrom",header.getValidFrom());
		Util.addElement(headerEntry,"ValidTo",header.getValidTo());
		
		// Time estimation is optional and, when present, comes last inside ProcessHeader.
		writeTimeEstimation(header.getTimeEstimation(),headerEntry);
	}
	/**
	* Writes out a TimeEstimation object
	* @param timeEstimation a TimeEstimation object
	* @param parent the parent XML element to which timeEstimation should be added
	*/
	protected void writeTimeEstimation(TimeEstimation timeEstimation, Element parent) {
		// Shared by the process header and by the simulation information. Null adds nothing.
		if (timeEstimation == null)
			return;
		Element timeEstimationEntry = Util.addElement(parent,"TimeEstimation");
		Util.addElement(timeEstimationEntry,"WorkingTime",timeEstimation.getWorkingTime());
		Util.addElement(timeEstimationEntry,"WaitingTime",timeEstimation.getWaitingTime());
		Util.addElement(timeEstimationEntry,"Duration",timeEstimation.getDuration());
	}
	/**
	* Writes out a BasicSimulationInformation object
	* @param simulationInformation a BasicSimulationInformation object
	* @param parent the parent XML element to which simulationInformation should be added
	*/
	protected void writeSimulationInformation(BasicSimulationInformation simulationInformation, Element parent) {
		if (simulationInformation == null)
			return;
		Element simulationInformationEntry = Util.addElement(parent, "SimulationInformation");
		// Cost is written before the nested TimeEstimation.
		Util.addElement(simulationInformationEntry, "Cost", simulationInformation.getCost());
		writeTimeEstimation(simulationInformation.getTimeEstimation(), simulationInformationEntry);
	}
	
	/**
	* Writes out a Condition object
	* @param condition a Condition object
	* @param parent the parent XML element to which condition should be added
	*/
	protected void writeCondition(Condition condition, Element parent) {
		// A missing condition or condition value adds nothing. When a value is present, the type
		// must also be set, because it is read without a null check.
		if (condition == null || condition.getValue() == null)
			return;

		// The encoded condition value becomes the element text, and the type is added as an
		// attribute.
		Element conditionEntry = Util.addElement(parent,"Condition", XMLEncoder.encode(condition.getValue()));
		
		int type = condition.getType().getValue();
		ConditionType ct = ConditionType.valueToType(type);
		conditionEntry.addAttribute("Type", ct.toString());
		
	}
	
	/**
	* Writes out a List of ActualParameter objects
	* @param actualParameters objects List of ActualParameter
	* @param parent the parent XML element to which actualParameters should be added
	*/
	protected void writeActualParameters(List actualParameters, Element parent) {
		// A null or empty list writes no ActualParameters element.
		if (actualParameters == null || actualParameters.size() == 0) {
			return;
		}
		Element actualParametersEntry = Util.addElement(parent,"ActualParameters");
		Iterator iter = actualParameters.iterator();
		while (iter.hasNext()) {
			ActualParameter actualParameter = (ActualParameter)iter.next();
			// Null entries are skipped instead of failing the document.
			if(actualParameter == null)
				continue;
			String value = actualParameter.getValue();
			// A missing value becomes empty text, so the parameter element is still written with
			// its Id and Default.
			if(value == null)
				value = "";
			Element ele =Util.addElement(actualParametersEntry,"ActualParameter", value);
			ele.addAttribute("Id",XMLEncoder.encode(actualParameter.getStructId()));
			// Type is added only when a parameter type is set, and is rebuilt from its int value.
			if(actualParameter.getActualParameterType() != null){
				int type = actualParameter.getActualParameterType().getValue();
				ActualParameterType ap = ActualParameterType.valueToType(type);
				ele.addAttribute("Type",ap.toString());
			}
						
			ele.addAttribute("Default", XMLEncoder.encode(actualParameter.getDefaultValue()));
			
		}
	}
	
	/**
	* Helping method for writing of ExtendedAttributes of workflow package
	*/
	protected void writePkgExtendedAttributes(WorkflowPackage pkg, Element parent) {
		// Runs after getDocument has added its derived keys. Each entry is written with the
		// toString of its key and value.
		Map extendedAttributes = pkg.getExtendedAttributes();
		if (extendedAttributes == null || extendedAttributes.size() == 0) {
			return;
		}
		Element extendedAttributesEntry = Util.addElement(parent,"ExtendedAttributes");
		Iterator iter = extendedAttributes.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object value = extendedAttributes.get(key);
			Element extendedAttributeEntry = Util.addElement(extendedAttributesEntry,"ExtendedAttribute");
			extendedAttributeEntry.addAttribute("Name",key.toString());
			extendedAttributeEntry.addAttribute("Value",value.toString());
		}
	}
	/**
	* Helping method for writing of ExtendedAttributes
	*/
	protected void writeExtendedAttributes(Map extendedAttributes, Element parent) {
		// Entries with a null key or a null value are skipped. For example, a transition whose
		// forceType is null writes no forceType attribute.
		if (extendedAttributes == null || extendedAttributes.size() == 0) {
			return;
		}
		Element extendedAttributesEntry = Util.addElement(parent,"ExtendedAttributes");
		Iterator iter = extendedAttributes.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object value = extendedAttributes.get(key);
			if(key == null || value == null)
				continue;
			
			// Every entry becomes an ExtendedAttribute element with Name and Value attributes, in
			// the map's iteration order.
			Element extendedAttributeEntry = Util.addElement(extendedAttributesEntry,"ExtendedAttribute");
			extendedAttributeEntry.addAttribute("Name",key.toString());
			extendedAttributeEntry.addAttribute("Value",value.toString());
		}
	}
	/**
	* Writes out the list of FormalParameter objects
	* @param formalParameters a List of FormalParameter objects
	* @param parent the parent XML element to which formalParameters should be added
	*/
	protected void writeFormalParameters(List formalParameters, Element parent) throws XPDLXMLException 
	{
		// A null or empty list writes no FormalParameters element.
		if (formalParameters == null || formalParameters.size() == 0) 
		{
			return;
		}
		Element formalParametersEntry = Util.addElement(parent,"FormalParameters");
		Iterator iter = formalParameters.iterator();
		while (iter.hasNext())
		{
			FormalParameter formalParameter = (FormalParameter) iter.next();
			Element formalParameterEntry = Util.addElement(formalParametersEntry,"FormalParameter");
			// Id and Name are written without XMLEncoder. Index is an int turned into text, and
			// Mode comes from toString.
			formalParameterEntry.addAttribute("Id",formalParameter.getId());
			formalParameterEntry.addAttribute("Name",formalParameter.getName());
			formalParameterEntry.addAttribute("Index",Integer.toString(formalParameter.getIndex()));
			formalParameterEntry.addAttribute("Mode",formalParameter.getMode().toString());
			Util.addElement(formalParameterEntry,"Description",formalParameter.getDescription());
			// A DataType element is created here directly and the parameter's type is written into
			// it. The parameter's data type must therefore be non-null, and an unsupported type
			// throws from writeType.
			writeType(formalParameter.getDataType().getType(),Util.addElement( formalParameterEntry,"DataType"));
			
		}
	}
	
	/**
	 * Used by getDocument, writeConformanceClass and writeScript. It logs under a fixed category
	 * name, not under this class's name, so log configuration has to target that category.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
}
