/*
 * Tests model profiling through MIRProfileLineageDemo.profileSDK and ProfilerSDK, using the
 * profile definitions under conf/MIRProfiles and reading the XML they write as text. A single
 * model gives 0.xml. A directory of models gives model.xml plus one numbered file per model entry.
 * A bridge profile changes the entity types and can also write an entity list. A ProfilerSDK
 * instance is reused across several processModel or processProfile calls and closed at the end.
 */
package com.ralnoro.metaexchange.batch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MITI.MIRException;
import MITI.sdk.MIRElementType;
import MITI.sdk.profiles.ProfiledObject;
import MITI.server.services.common.mir.ProfiledObjectDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfilerSDKTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so each test gets its own capture and its
     * own logger.
     */
    private final LogCapture log = new LogCapture("profiler", Level.INFO);

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Profiles a model with profileSDK and answers the output directory. */
    private File profile(String model, String modelOutput, String bridgeProfile) throws Exception {
        // Each call writes into a new temporary folder, so several calls in one test never
        // overwrite each other. A null modelOutput or bridgeProfile is passed through unchanged.
        File out = tmp.newFolder();
        MIRProfileLineageDemo.profileSDK(new File("conf/MIRProfiles"), model, out.getPath(), modelOutput, log.logger, bridgeProfile);
        return out;
    }

    @Test
    public void aModelFileGivesOneProfile() throws Exception {
        String xml = read(new File(profile("examples/sales-model.xml", null, null), "0.xml"));
        assertTrue(xml, xml.contains("<Ent n=\"Sales\" id=\"Model:Sales\" type=\"Model\""));
        assertTrue(xml, xml.contains("<Att n=\"Owner Schema\" v=\"SALES\"/>"));
        // The model's Object Id attribute is expected not to be copied into the profile.
        assertFalse(xml, xml.contains("Object Id"));
        assertTrue(xml, xml.contains("<Lnk path=\"DesignPackage/Class\">"));
        // (?s) and \s* make line breaks and indentation between elements irrelevant. The brackets
        // are escaped because mIds are written like [0,10].
        assertTrue(xml, xml.matches("(?s).*<Ref id=\"\\[0,10\\]\">\\s*<Lnk path=\"AssociatedClass:Key/ForeignKey/AssociatedClass\">\\s*<Obj id=\"\\[0,3\\]\" />.*"));
        assertTrue(xml, xml.matches("(?s).*<Lin dstMirId=\"\\[0,14\\]\" >\\s*<Src mirId=\"\\[0,9\\]\" />\\s*<Exp e=\"SUM\\(ORDERS.AMOUNT\\)\"/>.*"));
        // a second model on the same instance is profiled with its own profiler
        ProfilerSDK sdk = new ProfilerSDK(log.logger);
        File first = tmp.newFolder(), second = tmp.newFolder();
        // After the first model, the same instance must still profile the second model fully, with
        // REGION in its output.
        sdk.processModel(new File("examples/sales-model.xml"), first);
        sdk.processModel(new File("examples/sales-model-v2.xml"), second);
        sdk.close();
        assertTrue(read(new File(second, "0.xml")).contains("Attribute:REGION"));
    }

    @Test
    public void aDirectoryGivesADirectoryProfileAndOneProfilePerModel() throws Exception {
        File dir = tmp.newFolder();
        // The folder holds a MultiModel.xml that lists two models by id, name and file, with the
        // model files beside it.
        write(new File(dir, "MultiModel.xml"), "<DirectoryStructure name=\"Warehouse\">"
                + "<ModelEntry id=\"1\" name=\"Sales\" file=\"sales.xml\"/><ModelEntry id=\"2\" name=\"Mart\" file=\"mart.xml\"/></DirectoryStructure>");
        write(new File(dir, "sales.xml"), read(new File("examples/sales-model.xml")));
        write(new File(dir, "mart.xml"), "<Model name=\"Mart\"><Object id=\"1\" type=\"Model\" name=\"Mart\"/></Model>");
        File out = profile(dir.getPath(), null, null);
        // The directory structure itself goes to model.xml with mId [0,0], and each entry is
        // written to a file named after its id.
        String model = read(new File(out, "model.xml"));
        assertTrue(model, model.contains("mId=\"[0,0]\" mType=\"DirectoryStructure\""));
        assertTrue(model, model.contains("<Ent n=\"Mart\" id=\"DirectoryStructure:Warehouse/StoredModel:Mart\" type=\"StoredModel\""));
        assertTrue(read(new File(out, "1.xml")).contains("id=\"DirectoryStructure:Warehouse/StoredModel:Sales/Model:Sales/DesignPackage:SALES\""));
        // In 2.xml the first index of the mId is 2, the entry id, rather than 0.
        assertTrue(read(new File(out, "2.xml")).contains("mId=\"[2,1]\""));
    }

    @Test
    public void theBridgeProfilePicksTheRootProfile() throws Exception {
        File modelOutput = tmp.newFile();
        // Naming the bridge as the profile makes the model's entity type Database instead of
        // Model, and modelOutput receives the entity list.
        File out = profile("examples/sales-model.xml", modelOutput.getPath(), "MetaIntegrationXml");
        assertTrue(read(new File(out, "0.xml")).contains("<Ent n=\"Sales\" id=\"Model:Sales\" type=\"Database\""));
        String entities = read(modelOutput);
        assertTrue(entities, entities.startsWith("<Entities>"));
        assertTrue(entities, entities.contains("<Entity name=\"Table\" icon=\"Class.gif\" class=\"Class\""));
        assertTrue(entities, entities.contains("<LinkedEntity profile =\"Default\" name=\"Model\"/>"));
        // Parsing the file proves it is well-formed XML with Entities as its root, not only that
        // its text starts that way.
        assertEquals("Entities", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(modelOutput).getDocumentElement().getNodeName());
        // a second profile renames the entities already written, and its links follow the new names
        ProfilerSDK sdk = new ProfilerSDK(log.logger);
        // The Default output is discarded; it runs first only so that the next profile is the
        // second one processed on this instance.
        sdk.processProfile("Default", new PrintStream(new ByteArrayOutputStream()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sdk.processProfile("MetaIntegrationXml", new PrintStream(bytes));
        sdk.close();
        String renamed = bytes.toString("UTF-8");
        // Entities of the second profile are expected to be prefixed 2. and those of the first 1.
        // Entities, references and linked entities all use the new names.
        assertTrue(renamed, renamed.contains("<Entity name=\"2.DesignPackage\"") && renamed.contains("<EntityRef name=\"2.DesignPackage\"/>"));
        assertTrue(renamed, renamed.contains("<LinkedEntity profile =\"Default\" name=\"1.Model\"/>"));
        // Neither a similar name nor an unknown one selects the bridge profile, so both give the
        // plain Model type.
        for (String other : new String[] {"MIRMetaIntegrationXml", "NoSuchBridge"}) {
            out = profile("examples/sales-model.xml", null, other);
            assertTrue(read(new File(out, "0.xml")).contains("<Ent n=\"Sales\" id=\"Model:Sales\" type=\"Model\""));
        }
        // This is the text of the MIRException that BridgeProfiles.getRootProfileIDFromBridgeID
        // throws when useDefault is false, logged here as a warning while profiling carries on.
        assertTrue(log.lines.toString(), log.contains("WARN No profile is named after the bridge NoSuchBridge"));
    }

    @Test
    public void missingInputAndUnknownProfilesAreReported() throws Exception {
        try {
            profile("no/such/model.xml", null, null);
            fail();
        } catch (MIRException e) {
            // The message must carry the absolute path of the missing model.
            assertTrue(e.getMessage(), e.getMessage().contains(new File("no/such/model.xml").getAbsolutePath()));
        }
        ProfilerSDK sdk = new ProfilerSDK(log.logger);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sdk.processProfile("NoSuchProfile", new PrintStream(bytes));
        sdk.close();
        // An unknown profile writes nothing to the stream, and it is reported as an error in the
        // log rather than thrown.
        assertEquals(0, bytes.size());
        assertTrue(log.lines.toString(), log.contains("ERROR The profile NoSuchProfile was not found."));
    }

    @Test
    public void objectsLinksAndNamesFollowTheProfileRules() throws Exception {
        // The model has an ampersand and curly quotes in its name, two attributes named C, one
        // attribute with an empty name, a FeatureMap, one data lineage and one stitching lineage.
        File model = write(tmp.newFile(), "<Model name=\"M\"><Object id=\"1\" type=\"Model\" name=\"M &amp; \u2018Q\u2019\">"
                + "<Object id=\"2\" type=\"DesignPackage\" name=\"S\"><Object id=\"3\" type=\"Class\" name=\"T\"><Attribute name=\"R&amp;D\" value=\"x\"/>"
                + "<Object id=\"4\" type=\"Attribute\" name=\"C\"/><Object id=\"5\" type=\"Attribute\" name=\"C\"/>"
                + "<Object id=\"6\" type=\"Attribute\" name=\"\"/></Object></Object>"
                + "<Object id=\"7\" type=\"FeatureMap\" name=\"LOAD\"/></Object>"
                + "<Lineage source=\"3\" destination=\"4\" type=\"data\"/><Lineage source=\"5\" destination=\"6\" type=\"stitching\"/></Model>");
        String xml = read(new File(profile(model.getPath(), null, null), "0.xml"));
        // The ampersand is escaped, and the curly quotes come out as &apos;.
        assertTrue(xml, xml.contains("<Ent n=\"M &amp; &apos;Q&apos;\""));
        assertTrue(xml, xml.contains("<Att n=\"R&amp;D\" v=\"x\"/>"));
        // The log keeps the raw name with its curly quotes, unescaped.
        assertTrue(log.lines.toString(), log.contains("WARN Two objects found with the same system id [Model:M & \u2018Q\u2019/DesignPackage:S/Class:T/Attribute:C]"));
        // Despite the duplicate name, object 4 is written with its class [0,3] as classifier.
        assertTrue(xml, xml.contains("mId=\"[0,4]\" mType=\"Attribute\" classifier=\"[0,3]\""));
        // With an empty name, the id falls back to the escaped model name followed by the mId
        // [0,6].
        assertTrue(xml, xml.contains("<Ent n=\"\" id=\"M &amp; &apos;Q&apos;[0,6]\" type=\"Attribute\" isRepeatable=\"false\""));
        assertTrue(xml, xml.contains("<Ent n=\"LOAD\" id=\"Model:M &amp; &apos;Q&apos;/FeatureMap:LOAD\" type=\"FeatureMap\" isConnection=\"true\""));
        // The data lineage from class 3 to attribute 4 is flagged cross-level, and the stitching
        // lineage from 5 to 6 is flagged as stitching.
        assertTrue(xml, xml.contains("<Src mirId=\"[0,3]\" isCrossLevel=\"true\" />"));
        assertTrue(xml, xml.contains("<Src mirId=\"[0,5]\" isStitchingLink=\"true\" />"));
        // an object without a profile entity prints with a null type
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The mId [0,1] and mType Class come from the ProfiledObjectDefinition built from 0, 1 and
        // the Class code, even though the type attribute reads null.
        new PartnerProfiledObject(null, "X", true, null, null, new ProfiledObject(
                new ProfiledObjectDefinition(0, 1, MIRElementType.getCode("Class"), "X"), null), null).printTree(1, new PrintStream(bytes));
        assertTrue(bytes.toString(), bytes.toString().contains("type=\"null\" mId=\"[0,1]\" mType=\"Class\">"));
    }
}
