/*
 * Turns lists of departments, users, roles, process catalog entries, process templates and rules
 * into small XML documents written to a stream, with one public method per kind of list. Each
 * method builds a dom4j document with a fixed root and adds one child element per entry, with
 * attributes read from the entry's getters. It then writes the document and closes it through an
 * XMLWriter. A null or empty list leaves only the root. Attribute names come from
 * OrganizationConstants, inherited through OutputDataProcessor, or from equal literals.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.api.identity.MFDep;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.template.storage.xml.Util;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Every public method here logs any exception and rethrows it as a RuntimeException, and out may
 * be left partly written.
 */
public class OrganizationSerializer extends OutputDataProcessor {

	/**
	 * All instances share one logger named MatrixLogic, and debug messages mark where each method
	 * starts and ends.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Serialize department infos
	 * 
	 * <Participants> <Participant Id="17" Name="Program managers"
	 * ParticipantType="ORGANIZATIONAL_UNIT"> <Participant Id="18" Name="程序员"
	 * ParticipantType="ORGANIZATIONAL_UNIT"> </Participants>
	 * 
	 * @param subDepInfos
	 * @param out
	 */
	public void serializeSubDeps(List subDepInfos, OutputStream out) {
		try {
			log.debug("Serialize organization been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			// Three methods use the root name Participants, so the root alone does not show which
			// query produced a document.
			document.addElement("Participants");
			Element orgModelEle = document.getRootElement();

			// Elements must be MFDep, and each becomes a Participant typed ORGANIZATIONAL_UNIT.
			if (subDepInfos != null && subDepInfos.size() > 0) {
				Iterator iter = subDepInfos.iterator();
				while (iter.hasNext()) {
					MFDep dep = (MFDep) iter.next();
					Element depEle = Util.addElement(orgModelEle,
							"Participant");
					// ID and NAME hold "Id" and "Name", the same names the other methods write as
					// literals.
					Util.setAttribute(depEle, ID, dep.getDepId());
					Util.setAttribute(depEle, NAME, dep.getDepName());
					Util.setAttribute(depEle, "ParticipantType",
							"ORGANIZATIONAL_UNIT");
				}
			}

			// Writing and closing happen inside the try, so a write failure is wrapped like any
			// other error.
			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize organization end..................");
		} catch (Exception ee) {
			log.error(ee);
			// The stack trace goes to standard error only when debug logging is on, while the
			// error itself is always logged.
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	/**
	 * Serialize department infos and user infos
	 * 
	 * <Participants> <Participant Id="17" Name="Program managers"
	 * ParticipantType="ORGANIZATIONAL_UNIT"> <Participant Id="18" Name="程序员"
	 * ParticipantType="HUMAN"> </Participants>
	 * 
	 * @param subDepInfos
	 * @param subUserInfos
	 * @param out
	 */
	public void serializeSubDepAndUsers(List subDepInfos, List subUserInfos,
			OutputStream out) {
		try {
			log.debug("Serialize organization been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			document.addElement("Participants");
			Element orgModelEle = document.getRootElement();

			// Departments go out before users, so all ORGANIZATIONAL_UNIT entries precede the
			// HUMAN ones whatever the list sizes.
			if (subDepInfos != null && subDepInfos.size() > 0) {
				Iterator iter = subDepInfos.iterator();
				while (iter.hasNext()) {
					MFDep dep = (MFDep) iter.next();
					Element depEle = Util.addElement(orgModelEle,
							"Participant");
					Util.setAttribute(depEle, "Id", dep.getDepId());
					Util.setAttribute(depEle, "Name", dep.getDepName());
					Util.setAttribute(depEle, "ParticipantType",
							"ORGANIZATIONAL_UNIT");
				}
			}
			if (subUserInfos != null && subUserInfos.size() > 0) {
				Iterator iter = subUserInfos.iterator();
				while (iter.hasNext()) {
					// Each user entry must be an MFUser, or the cast throws ClassCastException.
					MFUser user = (MFUser) iter.next();
					Element userEle = Util
							.addElement(orgModelEle, "Participant");
					Util.setAttribute(userEle, "Id", user.getUserId());
					Util.setAttribute(userEle, "Name", user.getUserName());
					Util.setAttribute(userEle, "ParticipantType", "HUMAN");
				}
			}

			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize organization end..................");
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	/**
	 * Serialize role infos
	 * 
	 * <Participants> <Participant Id="17" Name="Program managers"
	 * ParticipantType="ROLE" ValueType="catalog"> <Participant Id="18" Name="程序员"
	 * ParticipantType="ROLE"> </Participants>
	 * 
	 * @param subcatalogInfos
	 * @param subRoleInfos
	 * @param out
	 */
	public void serializeSubCatalogAndRoles(List subcatalogInfos,
			List subRoleInfos, OutputStream out) {
		try {
			log.debug("Serialize organization been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			document.addElement("Participants");
			Element orgModelEle = document.getRootElement();

			// Both lists hold MFRole. Catalog entries come first with ValueType catalog, while
			// plain roles carry no ValueType, and that marks the two apart.
			if (subcatalogInfos != null && subcatalogInfos.size() > 0) {
				Iterator iter = subcatalogInfos.iterator();
				while (iter.hasNext()) {
					MFRole role = (MFRole) iter.next();
					Element roleEle = Util.addElement(orgModelEle,
							"Participant");
					Util.setAttribute(roleEle, "Id", role.getRoleId());
					Util.setAttribute(roleEle, "Name", role.getRoleName());
					Util.setAttribute(roleEle, "ParticipantType", "ROLE");
					Util.setAttribute(roleEle, "ValueType", "catalog");
				}
			}
			if (subRoleInfos != null && subRoleInfos.size() > 0) {
				Iterator iter = subRoleInfos.iterator();
				while (iter.hasNext()) {
					MFRole role = (MFRole) iter.next();
					Element roleEle = Util.addElement(orgModelEle,
							"Participant");
					Util.setAttribute(roleEle, "Id", role.getRoleId());
					Util.setAttribute(roleEle, "Name", role.getRoleName());
					Util.setAttribute(roleEle, "ParticipantType", "ROLE");
				}
			}

			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize organization end..................");
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	/**
	 * Serialize Processes
	 * 
	 * @param processes
	 * @param out
	 */
	public void serializeProcesses(List processes, OutputStream out) {
		try {
			log.debug("Serialize process been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			document.addElement("Processes");
			Element procModelEle = document.getRootElement();
			if (processes != null && processes.size() > 0) {
				Iterator iter = processes.iterator();
				while (iter.hasNext()) {
					ProcessCatalog process = (ProcessCatalog) iter.next();
					// The list is scanned three times to group output by type: type 1 entries as
					// catalogs, then type 2 as modules, then type 14 or 17 as resources, each
					// group in list order. For example [type 2 A, type 17 C, type 1 B] is written
					// as B, A, C. Entries of any other type are left out.
					if (process.getType() == 1) {
						Element procEle = Util.addElement(procModelEle,
								"Process");
						Util.setAttribute(procEle, "TID", process.getId());
						Util.setAttribute(procEle, "Name", process.getName());
						Util.setAttribute(procEle, "ValueType", "catalog");
					}
				}
			}
			if (processes != null && processes.size() > 0) {
				Iterator iter = processes.iterator();
				while (iter.hasNext()) {
					ProcessCatalog process = (ProcessCatalog) iter.next();
					if (process.getType() == 2) {
						Element procEle = Util.addElement(procModelEle,
								"Process");
						Util.setAttribute(procEle, "TID", process.getId());
						Util.setAttribute(procEle, "Name", process.getName());
						Util.setAttribute(procEle, "ValueType", "module");
					}
				}
			}

			if (processes != null && processes.size() > 0) {
				Iterator iter = processes.iterator();
				while (iter.hasNext()) {
					ProcessCatalog process = (ProcessCatalog) iter.next();
					// Resource entries carry their process id as DID, while the catalog and module
					// groups carry getId as TID.
					if (process.getType() == 14 || process.getType() == 17) {
						Element procEle = Util.addElement(procModelEle,
								"Process");
						Util.setAttribute(procEle, "DID", process
								.getProcessId());
						Util.setAttribute(procEle, "Name", process.getName());
						Util.setAttribute(procEle, "ValueType", "resource");
					}
				}
			}

			// Output starts only after all three passes, so the grouping is complete before
			// anything is written.
			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();
			log.debug("Serialize process end..................");
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	
	/**
	 * Serialize ProcessTemplates
	 * 
	 * @param processTmpls
	 * @param out
	 */
	public void serializeProcessTmpls(List processTmpls, OutputStream out) {
		try {
			log.debug("Serialize process been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			document.addElement("Processes");
			Element procTmplModelEle = document.getRootElement();
			
			// Each entry must be a PkgTemplateKeyInfoVO and gets DID, TID, Name, Version and a
			// fixed ValueType of processTmpl.
			if(processTmpls != null && processTmpls.size() > 0) {
				
				Iterator iter = processTmpls.iterator();
				while(iter.hasNext()) {
					PkgTemplateKeyInfoVO procTmpl = (PkgTemplateKeyInfoVO)iter.next();
					Element procEle =  Util.addElement(procTmplModelEle, "Process");
					Util.setAttribute(procEle, "DID", procTmpl.getPkgDid());
					Util.setAttribute(procEle, "TID", procTmpl.getPkgTid());
					Util.setAttribute(procEle, "Name", procTmpl.getPkgName());
					Util.setAttribute(procEle, "ValueType", "processTmpl");
					Util.setAttribute(procEle, "Version", procTmpl.getVersion());
				}
			}
			// No debug message marks the end of a successful write here, unlike the other methods.
			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	/**
	 * Serialize Rules
	 * 
	 * @param rules
	 * @param out
	 */
	public void serializeRules(List rules, OutputStream out) {
		try {
			log.debug("Serialize rule been called..");

			// create document element
			Document document = DocumentHelper.createDocument();
			document.addElement("Rules");
			Element ruleModelEle = document.getRootElement();

			if (rules != null && rules.size() > 0) {
				Iterator iter = rules.iterator();
				while (iter.hasNext()) {
					Rule rule = (Rule) iter.next();
					// Each entry must be a Rule, and its getDesc value goes under the attribute
					// name Description.
					Element ruleEle = Util.addElement(ruleModelEle, "Rule");
					Util.setAttribute(ruleEle, "Id", rule.getId());
					Util.setAttribute(ruleEle, "Name", rule.getName());
					Util.setAttribute(ruleEle, "Description", rule.getDesc());
					// The type is turned into text by string concatenation, so a numeric 3 is
					// written as "3".
					Util
							.setAttribute(ruleEle, "Type", rule.getType() + "");
				}
			}

			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize rule end..................");
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}
}
