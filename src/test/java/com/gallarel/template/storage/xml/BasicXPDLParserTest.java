package com.gallarel.template.storage.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class BasicXPDLParserTest {

    public static WorkflowPackage parseLeave() throws Exception {
        try (InputStream in = BasicXPDLParserTest.class.getResourceAsStream("/com/gallarel/template/leave.xpdl")) {
            return new BasicXPDLParser().parse(in);
        }
    }

    /** One line per participant, data field, activity and transition, in document order. */
    public static List<String> outline(WorkflowPackage pkg) {
        List<String> lines = new ArrayList<>();
        lines.add("package " + pkg.getId() + " " + pkg.getName());
        for (Iterator it = pkg.getParticipants().iterator(); it.hasNext();) {
            BasicParticipant p = (BasicParticipant) it.next();
            lines.add("participant " + p.getId() + " " + p.getName() + " " + p.getParticipantType());
        }
        for (Iterator it = pkg.getWorkflowProcesses().values().iterator(); it.hasNext();) {
            WorkflowProcess process = (WorkflowProcess) it.next();
            lines.add("process " + process.getId() + " " + process.getName());
            for (Iterator f = process.getDataFields().iterator(); f.hasNext();) {
                DataField field = (DataField) f.next();
                lines.add("field " + field.getId() + " " + field.getDataType().getType());
            }
            for (Iterator a = process.getActivities().iterator(); a.hasNext();) {
                Activity activity = (Activity) a.next();
                lines.add("activity " + activity.getId() + " " + activity.getName() + " " + activity.getActivityType());
            }
            for (Iterator t = process.getTransitions().iterator(); t.hasNext();) {
                Transition tr = (Transition) t.next();
                lines.add("transition " + tr.getId() + " " + tr.getFromDID() + "->" + tr.getToDID() + " "
                        + tr.getCondition().getType() + " " + tr.getCondition().getValue());
            }
        }
        return lines;
    }

    @Test
    void parsedPackageSerializesAndParsesBackUnchanged() throws Exception {
        WorkflowPackage pkg = parseLeave();
        List<String> parsed = outline(pkg);
        assertEquals(List.of("package leavePkg Leave",
                "participant boss Boss ROLE", "participant clerk Clerk HUMAN",
                "process leave Leave request",
                "field days INTEGER", "field reason STRING",
                "activity start Start Route", "activity approve Approve Implementation",
                "activity done Done Route", "activity rejected Rejected Route",
                "transition submit start->approve EXPRESSION null",
                "transition ok approve->done EXPRESSION days <= 3 && reason != \"50%\"",
                "transition no approve->rejected EXPRESSION days > 3"), parsed);

        // attribute values lose line breaks and tabs in XML unless the encoder keeps them
        pkg.getWorkflowProcess("leave").getActivity("done").setName("Done\n\tat 100%");
        parsed = outline(pkg);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BasicXPDLSerializer().serialize(pkg, out, null, null);
        WorkflowPackage back = new BasicXPDLParser().parse(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(parsed, outline(back), out.toString(StandardCharsets.UTF_8.name()));
        Activity approve = back.getWorkflowProcess("leave").getActivity("approve");
        assertNotNull(approve.getTransitionRestriction().getSplit());
        assertEquals(2, approve.getTransitionRestriction().getSplit().getTransitionReferences().size());
    }

    @Test
    void packageWithoutHeaderIsRejected() {
        String xpdl = "<Package Id=\"p\" Name=\"p\"><Script Type=\"text/java\"/></Package>";
        XPDLXMLException e = assertThrows(XPDLXMLException.class,
                () -> new BasicXPDLParser().parse(new ByteArrayInputStream(xpdl.getBytes(StandardCharsets.UTF_8))));
        Throwable cause = e;
        while (cause instanceof XPDLXMLException && !(cause instanceof ElementRequiredException))
            cause = ((XPDLXMLException) cause).getNestedException();
        assertInstanceOf(ElementRequiredException.class, cause);
        assertEquals("PackageHeader", ((ElementRequiredException) cause).getElementName());
    }

    @Test
    void packageWithoutRedefinableHeaderGetsDefaultStatus() throws Exception {
        String xpdl = "<Package Id=\"p\" Name=\"p\"><PackageHeader><XPDLVersion>1.0</XPDLVersion><Vendor>t</Vendor></PackageHeader>"
                + "<Script Type=\"text/java\"/></Package>";
        WorkflowPackage pkg = new BasicXPDLParser().parse(new ByteArrayInputStream(xpdl.getBytes(StandardCharsets.UTF_8)));
        assertEquals("UNDER_REVISION", pkg.getPublicationStatus());
    }

    @Test
    void consumedProcessAttributesLeaveTheMap() throws Exception {
        WorkflowProcess process = parseLeave().getWorkflowProcess("leave");
        assertEquals("start", process.getInitialActivityDID());
        assertFalse(process.getExtendedAttributes().containsKey("InitialActivityDID"));
        assertFalse(process.getActivity("start").getExtendedAttributes().containsKey("RouteType"));
    }

    @Test
    void blockActivityParametersAreRemovedByStructId() {
        BlockActivity block = new BlockActivity("set");
        block.addActualParameter("in1", null, "a", ActualParameterType.IN);
        block.addActualParameter("out1", null, "b", ActualParameterType.OUT);
        block.removeInActualParameter("in1");
        block.removeOutActualParameter("out1");
        assertEquals(0, block.getActualParameters().size());
    }

    @Test
    void subflowAndToolParametersAreUpdatedInPlace() {
        SubFlow subflow = new SubFlow("sub");
        subflow.addActualParameter("in1", null, "a", ActualParameterType.IN);
        subflow.addActualParameter("in2", null, "b", ActualParameterType.IN);
        subflow.updateActualParameter("in1", null, "c", ActualParameterType.IN);
        Tool tool = new Tool("app");
        tool.addActualParameter("out1", null, "a", ActualParameterType.OUT);
        tool.updateActualParameter("out1", null, "c", ActualParameterType.OUT);
        assertEquals(2, subflow.getActualParameters().size());
        assertEquals("c", ((ActualParameter) subflow.getActualParameters().get(0)).getValue());
        assertEquals(1, tool.getActualParameters().size());
        assertEquals("c", ((ActualParameter) tool.getActualParameters().get(0)).getValue());
    }
}
