/*
 * Turns a process instance's step records into XML: a ProcessIns root tagged with the instance and
 * template ids, an ActInses section of step elements, and a ptids section listing each distinct
 * template id seen. serializeStepInfos walks the flat list once, collecting template ids from
 * every entry but emitting only the steps whose piid matches the requested instance.
 * outputStepInfo then recurses into each emitted step's sub-steps, nesting them as child ActIns
 * elements.
 */
package com.gallarel.client.designerhelper;

import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.template.storage.xml.Util;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class StepInfoSerializer extends OutputDataProcessor {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	/**
	 * Builds a ProcessIns root with ActInses and ptids children. Exceptions are logged and
	 * rethrown as a RuntimeException, and a failure may leave out partly written or empty.
	 */
	public void serializeStepInfos(String piid, String ptid, List stepInfos, OutputStream out) {
		try {

			log.debug("Serialize step infos been called..");
			Document document = DocumentHelper.createDocument();
			document
					.addElement("ProcessIns");
			Element processInsEle = document.getRootElement();
			Util.setAttribute(processInsEle, "piid", piid);
			Util.setAttribute(processInsEle, "ptid", ptid);
			Element stepEles = Util.addElement(processInsEle, "ActInses");
			Element ptidEles = Util.addElement(processInsEle, "ptids");
			// A HashSet drops duplicate ptids, so the ptids section has one entry per distinct
			// value, in no defined order.
			Set ptids = new HashSet();
			if (stepInfos != null && stepInfos.size() > 0) {
				Iterator iter = stepInfos.iterator();
				while (iter.hasNext()) {
					StepInfo stepInfo = (StepInfo)iter.next();
					// ptids are gathered from every entry, including those of other instances, so
					// the ptids section can list templates with no step under ActInses.
					ptids.add(stepInfo.getPtid());
					// A step with a null piid throws NullPointerException here, which the catch
					// turns into a RuntimeException.
					if (stepInfo.getPiid().equals(piid))
						outputStepInfo(stepInfo, stepEles);
				}
			}
			Iterator iter = ptids.iterator();
			while (iter.hasNext()) {
				outputPtid((String)iter.next(), ptidEles);
			}
			XMLWriter output = new XMLWriter(out);
			output.write(document);
			output.close();

			log.debug("Serialize step infos end..................");

		} catch (Exception ee) {
			log.error(ee);
			if(log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			throw new RuntimeException(ee);
		}
	}

	
	private void outputStepInfo(StepInfo stepInfo, Element parentEle) {
		Element stepEle = Util.addElement(parentEle, "ActIns");
		Util.setAttribute(stepEle, "piid", stepInfo.getPiid());
		Util.setAttribute(stepEle, "ptid", stepInfo.getPtid());
		Util.setAttribute(stepEle, "biid", stepInfo.getBiid());
		Util.setAttribute(stepEle, "btid", stepInfo.getBtid());
		Util.setAttribute(stepEle, "aiid", stepInfo.getAiid());
		Util.setAttribute(stepEle, "adid", stepInfo.getAdid());
		Util.setAttribute(stepEle, "name", stepInfo.getActName());
		Util.setAttribute(stepEle, "desc", stepInfo.getDesc());
		// type is written as the numeric value of the step's type, and the dates are left out
		// entirely when null rather than written empty.
		Util.setAttribute(stepEle, "type", stepInfo.getType().getValue() + "");
		Util.setAttribute(stepEle, "fromTransitionDID", stepInfo.getFromTransitionDID());
		if (stepInfo.getCreatedDate() != null)
			Util.setAttribute(stepEle, "createdDate", stepInfo.getCreatedDate().toString());
		if (stepInfo.getCompletedDate() != null)
			Util.setAttribute(stepEle, "completedDate", stepInfo.getCompletedDate().toString());
		Util.setAttribute(stepEle, "status", stepInfo.getStatus() + "");
		Util.setAttribute(stepEle, "ownerId", stepInfo.getOwnerId());
		Util.setAttribute(stepEle, "ownerName", stepInfo.getOwnerName());
		// Sub-steps are nested recursively with no piid filter, so each one appears under its
		// parent whatever instance it belongs to.
		if (stepInfo.getSubStepInfos().size() > 0) {
			Iterator iter = stepInfo.getSubStepInfos().iterator();
			while (iter.hasNext()) {
				StepInfo subStep = (StepInfo)iter.next();
				outputStepInfo(subStep, stepEle);
			}
		}
	}
	
	private void outputPtid(String ptid, Element parentEle) {
		Element ptidEle = Util.addElement(parentEle, "ptid");
		Util.setAttribute(ptidEle, "id", ptid);
	}
	
}
