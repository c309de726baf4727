/*
 * Tests how MIUtil reads bridge-parameter XML elements: value checks, default values and possible
 * values. It also tests MIRSetinitUtil licence checks and MIMBLog output, both captured through
 * LogCapture. Each parameter element is built inline from an XML string by param.
 */
package com.ralnoro.metaexchange.batch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MITI.sf.client.axis.gen.LogType;
import MITI.sf.client.axis.gen.MessageLevel;
import MITI.sf.client.axis.gen.MessageType;

import com.ralnoro.util.setinit.Setinit;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.junit.Test;
import org.w3c.dom.Element;

public class MIUtilTest {

    /**
     * Parses the string into a DOM document and returns its root element, which plays the bridge
     * parameter.
     */
    private static Element param(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void checkVersionReadsTheStubsJarManifest() {
        assertTrue(MIUtil.checkVersion(new LogCapture("version", Level.INFO).logger));
    }

    @Test
    public void checkValueByType() throws Exception {
        Element enumParam = param("<P bridgeParameterIdentifier='Case' type='ENUMERATED'>"
                + "<PossibleValue identifier='Upper'>Upper case</PossibleValue><PossibleValue identifier='Lower'>Lower case</PossibleValue></P>");
        // An enumerated value is checked against the identifier attribute, not the display text,
        // so Lower passes and Lower case fails.
        assertTrue(MIUtil.checkValue(enumParam, "Lower"));
        assertFalse(MIUtil.checkValue(enumParam, "Lower case"));
        Element bool = param("<P bridgeParameterIdentifier='Lineage' type='BOOLEAN'/>");
        // FALSE in capitals passes and yes fails, so boolean values are expected to be matched
        // without regard to case but limited to true and false.
        assertTrue(MIUtil.checkValue(bool, "FALSE"));
        assertFalse(MIUtil.checkValue(bool, "yes"));
        // A BOOLEAN parameter identified as Encoding accepts any text, so the check depends on the
        // identifier as well as the type.
        assertTrue(MIUtil.checkValue(param("<P bridgeParameterIdentifier='Encoding' type='BOOLEAN'/>"), "utf-8"));
        // FILE values are accepted without checking.
        assertTrue(MIUtil.checkValue(param("<P bridgeParameterIdentifier='File' type='FILE'/>"), "any"));
    }

    @Test
    public void defaultValuePrecedence() throws Exception {
        // HistoricalValue wins over SavedValue, which wins over DefaultValue, and blank values do
        // not count. Here the blank HistoricalValue after C is passed over; below, the blank
        // SavedValue falls back to A.
        assertEquals("C", MIUtil.getDefaultValue(param("<P><DefaultValue>A</DefaultValue><SavedValue>B</SavedValue>"
                + "<HistoricalValue>C</HistoricalValue><HistoricalValue> </HistoricalValue></P>")));
        assertEquals("B", MIUtil.getDefaultValue(param("<P><DefaultValue>A</DefaultValue><SavedValue>B</SavedValue></P>")));
        assertEquals("A", MIUtil.getDefaultValue(param("<P><DefaultValue>A</DefaultValue><SavedValue>  </SavedValue></P>")));
        // An empty DefaultValue gives an empty string, not null.
        assertEquals("", MIUtil.getDefaultValue(param("<P><DefaultValue/></P>")));
    }

    @Test
    public void possibleValuesByType() throws Exception {
        List<OptionInfo> values = MIUtil.getPossibleValues(param("<P type='ENUMERATED'>"
                + "<PossibleValue identifier='Upper'>Upper case</PossibleValue></P>"));
        assertEquals("Upper case", values.get(0).getDisplayValue());
        assertEquals("Upper", values.get(0).getValue());
        values = MIUtil.getPossibleValues(param("<P type='BOOLEAN'/>"));
        // BOOLEAN options are fixed, with display text True first and the value false second.
        assertEquals("True", values.get(0).getDisplayValue());
        assertEquals("false", values.get(1).getValue());
        values = MIUtil.getPossibleValues(param("<P type='STRING'><HistoricalValue>x</HistoricalValue>"
                + "<HistoricalValue> </HistoricalValue><HistoricalValue>x</HistoricalValue></P>"));
        // Three historical values, one of them blank and two the same, give two options.
        assertEquals(2, values.size());
        assertTrue(MIUtil.isPasswordField(param("<P type='PASSWORD'/>")));
    }

    @Test
    public void theLicenceIsRefused() {
        // The product is expected to be refused both with a verifier whose text lists it and with
        // no verifier at all.
        MIRSetinitUtil setinit = new MIRSetinitUtil(null);
        SetinitVerifierInterface verifier = Setinit.getSetinitValidator("EXPIRE=2099-12-31\nPRODUCTS=PRODNUM105");
        assertFalse(setinit.isLicensed("PRODNUM105", Collections.singletonList(verifier)));
        assertFalse(setinit.isLicensed("PRODNUM105", Collections.<SetinitVerifierInterface>emptyList()));
    }

    @Test
    public void mimbLogWritesDebugOnlyWhenEnabled() {
        LogType log = new LogType(new MessageType(MessageLevel.DEBUG, "D1", "debug text", "trace"),
                new MessageType(MessageLevel.ERROR, "E1", "error text", null));
        LogCapture info = new LogCapture("mimb-info", Level.INFO);
        new MIMBLog(info.logger).printMimbLog(log);
        // At INFO the debug message's text is dropped, but its fourth value still appears first as
        // an ERROR line. The error message is then logged at INFO with its level and code in
        // brackets; its text begins with a space, hence the double space.
        assertEquals(Arrays.asList("ERROR trace", "INFO  [ERROR E1] error text"), info.lines);
        LogCapture debug = new LogCapture("mimb-debug", Level.DEBUG);
        new MIMBLog(debug.logger).printMimbLog(log);
        // With DEBUG enabled, the debug message itself comes first.
        assertEquals("DEBUG  [DEBUG D1] debug text", debug.lines.get(0));
    }
}
