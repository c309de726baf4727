/*
 * Runs end-to-end tests of ImportBridgeRelationshipLoader against a PlatformServer that is started
 * again for each test, and reads the server's contents back as text from its /listing page.
 * Loaders are built by parsing command-line options (parsed, run). Models are loaded through an
 * options file that a -bridgeInfo run writes first and load then edits to point at the model.
 * TestLoader swaps in a capturing logger and can count REST posts, so tests can check log lines
 * and batch sizes as well as stored data. The server URL is set through a JVM-wide system
 * property, so running these tests in parallel would point loaders at each other's servers.
 */
package com.ralnoro.metaexchange.batch.relationships;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.metaexchange.batch.util.BridgeParameter;
import com.ralnoro.metaexchange.batch.util.LogCapture;
import com.ralnoro.services.ServiceException;
import com.ralnoro.stubs.server.PlatformServer;
import com.ralnoro.svcs.content.relationship.client.RelationshipException;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportBridgeRelationshipLoaderTest {
    /**
     * These are resource paths exactly as the listing prints them, leading number included, and
     * they are matched as plain text.
     */
    private static final String ORDERS = "4133/Model:Sales/DesignPackage:SALES/Class:ORDERS";
    private static final String CUSTOMERS = "4133/Model:Sales/DesignPackage:SALES/Class:CUSTOMERS";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed in, and every URL below is built from getPort, so the tests assume no
        // fixed port.
        server = PlatformServer.start(0, new File("stubs/platform-data.xml"));
        // The server URL is published as a JVM-wide system property, so each test's setup
        // overwrites the value the previous test set.
        System.setProperty("wip.services.url", "http://localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Stopping after every test gives each test a new server built from the same data file, so
        // listing() holds only that test's loads.
        server.stop();
    }

    /** A loader whose log is kept and whose REST posts can be counted. */
    static class TestLoader extends ImportBridgeRelationshipLoader {
        /**
         * Each TestLoader gets its own capture, so its log assertions never see another loader's
         * lines.
         */
        final LogCapture log = new LogCapture("loader", Level.INFO);
        final AtomicInteger posts = new AtomicInteger();

        TestLoader() {
            // Replaces the logger the loader inherits, so everything the loader logs lands in
            // log.lines.
            logger = log.logger;
        }

        void countPosts() {
            // The REST services are set up first so that restTemplate is ready to take the
            // interceptor; anything posted before this call goes uncounted.
            initializeRESTServices();
            // Every request sent through restTemplate increments posts once and is then passed on
            // unchanged, so the server still receives it.
            restTemplate.getInterceptors().add((request, body, execution) -> {
                posts.incrementAndGet();
                return execution.execute(request, body);
            });
        }
    }

    /**
     * Prepends the credentials and bridge directory that every parse needs, then requires parse to
     * return true. A ParseException from parse passes straight to the caller, which parseFails
     * relies on.
     */
    private static TestLoader parsed(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-user", "admin", "-password", "admin123", "-bridgeDirectory", "."));
        args.addAll(Arrays.asList(options));
        TestLoader loader = new TestLoader();
        assertTrue(loader.parse(args.toArray(new String[0])));
        return loader;
    }

    /**
     * Passes only when parse throws a ParseException whose message contains expected. If parsing
     * succeeds, the AssertionError from fail is not caught here and ends the test.
     */
    private static void parseFails(String expected, String... options) throws Exception {
        try {
            parsed(options);
            fail("parsed " + Arrays.toString(options));
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    /**
     * Parses and executes on the same loader, then returns it so tests can read its log or its
     * bridge information.
     */
    private TestLoader run(String... options) throws Exception {
        TestLoader loader = parsed(options);
        loader.execute();
        return loader;
    }

    /** Loads a model through an options file made the way -bridgeInfo writes it. */
    private TestLoader load(String model, String... options) throws Exception {
        // The template is always options.xml in this test's temporary folder. A second load in one
        // test therefore overwrites the first, and cleanDeletesEverythingTheRootOwns reuses that
        // file.
        File template = new File(tmp.getRoot(), "options.xml");
        run("-bridgeInfo", "-bridgeIdentifier", "MetaIntegrationXml", "-bridgeOptions", template.getPath(),
                "-outputFile", new File(tmp.getRoot(), "info.xml").getPath());
        // Puts the model path inside the File parameter, whether the template wrote it self-closed
        // or with text. For example, <BridgeParameter bridgeParameterIdentifier="File" .../>
        // becomes <BridgeParameter bridgeParameterIdentifier="File"
        // ...>examples/sales-model.xml</BridgeParameter>. If the template has no File parameter,
        // the text is left unchanged.
        String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(bridgeParameterIdentifier=\"File\"[^>]*)(/>|>[^<]*</BridgeParameter>)", "$1>" + model + "</BridgeParameter>");
        Files.write(template.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Extra options go after the load mode, bridge and options file, so a test can add flags
        // such as -deleteOnMerge.
        List<String> args = new ArrayList<>(Arrays.asList("-loadRelationships", "-bridgeIdentifier", "MetaIntegrationXml",
                "-bridgeOptions", template.getPath()));
        args.addAll(Arrays.asList(options));
        return run(args.toArray(new String[0]));
    }

    /**
     * Reads /listing as one string. Tests often end a search pattern with a space or a quote so
     * that a path does not also match its longer siblings.
     */
    private String listing() throws Exception {
        try (InputStream in = new URL("http://localhost:" + server.getPort() + "/listing").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * String.replace changes every occurrence, not only the first. When from is absent the copy
     * equals the example model, so a mistyped pattern silently loads the unchanged model.
     */
    private File changedModel(String from, String to) throws Exception {
        File model = tmp.newFile();
        String text = new String(Files.readAllBytes(new File("examples/sales-model.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(model.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return model;
    }

    /**
     * Each of these is expected to fail parsing with the matching message: no options at all, two
     * modes together, a password entry without a colon, and an {enc} value that cannot be read.
     */
    @Test
    public void parseRulesForModesAndPasswords() throws Exception {
        parseFails(RB.getStringResource("BridgeRelationshipUtility.NoOptions.txt"));
        parseFails("-bridgeList -clean", "-bridgeList", "-clean");
        parseFails(RB.getStringResource("BridgeRelationshipUtility.InvalidBridgePassword.txt"),
                "-bridgeList", "-bridgePassword", "a:x,b");
        parseFails(RB.getStringResource("BridgeRelationshipUtility.InvalidBridgePassword.txt"),
                "-bridgeList", "-bridgePassword", "a:{enc}%%");
        // Names and values are expected to be trimmed and an entry with an empty value dropped, so
        // three entries give a map of two. The {enc} value is expected to come back as secret.
        ImportBridgeRelationshipLoader loader = parsed("-bridgeList", "-bridgePassword", "Password:{enc}c2VjcmV0, Other : y,Empty: ");
        assertEquals("secret", loader.getBridgePasswords().get("Password"));
        assertEquals("y", loader.getBridgePasswords().get("Other"));
        assertEquals(2, loader.getBridgePasswords().size());
    }

    @Test
    public void loginNeedsTheRightPasswordAndAnUnrestrictedUser() throws Exception {
        // Each row holds a user, a password and text the ServiceException must contain. A wrong
        // password is expected to name the user, and the demo user to be refused with the
        // NotUnrestricted message.
        for (String[] user : new String[][] {{"admin", "wrong", "admin"}, {"demo", "demo123",
                RB.getStringResource("RelationshipLoaderUtility.NotUnrestricted.txt")}}) {
            ImportBridgeRelationshipLoader loader = new ImportBridgeRelationshipLoader();
            loader.parse(new String[] {"-user", user[0], "-password", user[1], "-bridgeDirectory", ".", "-bridgeList"});
            try {
                loader.initialize();
                fail(user[0] + " got in");
            } catch (ServiceException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(user[2]));
            } finally {
                // terminate runs after the expected failure too, so every pass of the loop ends
                // with its loader terminated.
                loader.terminate();
            }
        }
        // The defaults that parsed supplies, admin and admin123, are the credentials expected to
        // log in.
        ImportBridgeRelationshipLoader loader = parsed("-bridgeList");
        loader.initialize();
        loader.terminate();
    }

    @Test
    public void bridgeListIsEmptyWithoutALicence() throws Exception {
        // -outputFile names a directory here, and the loader is expected to create exactly one
        // file in it whose name starts with BridgeRelationshipLoader_.
        run("-bridgeList", "-outputFile", tmp.getRoot().getPath());
        File[] files = tmp.getRoot().listFiles((dir, name) -> name.startsWith("BridgeRelationshipLoader_"));
        assertEquals(1, files.length);
        String list = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(list, list.contains("<ImportBridgeList/>"));
    }

    @Test
    public void bridgeInfoPrintsParametersAndWritesTheTemplate() throws Exception {
        File info = new File(tmp.getRoot(), "info.xml");
        File template = new File(tmp.getRoot(), "template.xml");
        // One run writes both files: the bridge information goes to -outputFile and the options
        // template to -bridgeOptions.
        TestLoader loader = run("-bridgeInfo", "-bridgeIdentifier", "MetaIntegrationXml", "-bridgeOptions", template.getPath(), "-outputFile", info.getPath());
        assertEquals("The model file to read.", new BridgeParameter(loader.getBridgeInfo().getBridgeParameter()[0]).getDescription());
        String text = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* span lines, so the parameter and its FileExtension may sit on different
        // lines. [^>]* keeps mandatory and type inside the same start tag as the File identifier.
        assertTrue(text, text.matches("(?s).*<bridgeParameter bridgeParameterIdentifier=\"File\"[^>]*mandatory=\"true\"[^>]*type=\"FILE\".*<FileExtension>xml</FileExtension>.*"));
        assertTrue(text, text.contains("<PossibleValue identifier=\"High\">"));
        String options = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
        assertTrue(options, options.contains("bridgeParameterIdentifier=\"Import Lineage\""));
        try {
            // Even without -bridgeOptions or -outputFile, an unknown bridge must fail with its
            // name in the message.
            run("-bridgeInfo", "-bridgeIdentifier", "NoSuchBridge");
            fail();
        } catch (RelationshipException e) {
            assertTrue(e.getMessage().contains("NoSuchBridge"));
        }
    }

    @Test
    public void loadStoresResourcesRelationshipsAndOwnership() throws Exception {
        load("examples/sales-model.xml", "-equivalentRelationships", "examples/equivalence.xml");
        String list = listing();
        assertTrue(list, list.contains("4022 Model:Sales/DesignPackage:SALES \"SALES\" owner=4010/Model:Sales"));
        assertTrue(list, list.contains("4140 Model:Sales/DesignPackage:MART/Class:LOADERS \"LOADERS\""));
        // The trailing space makes the object exactly ORDERS rather than one of its attributes.
        assertTrue(list, list.contains("4022/Model:Sales/DesignPackage:SALES -P-> " + ORDERS + " "));
        assertTrue(list, list.contains("4134/Model:Sales/DesignPackage:MART/Class:ORDER_SUMMARY/Attribute:TOTAL_AMOUNT -D-> " + ORDERS.replace("4133", "4134") + "/Attribute:AMOUNT"));
        // the foreign key is flipped: the referenced table is the subject
        assertTrue(list, list.contains(CUSTOMERS + " -F-> 4135/Model:Sales/DesignPackage:SALES/Class:ORDERS/ForeignKey:FK_ORDERS_CUSTOMERS"));
        assertTrue(list, list.contains("4135/Model:Sales/DesignPackage:SALES/Class:ORDERS/ForeignKey:FK_ORDERS_CUSTOMERS -A-> 4134/"));
        // ORDER_SUMMARY is expected to have no relationship of this kind as subject.
        assertFalse(list, list.contains("Class:ORDER_SUMMARY -A-> "));
        // equivalences by name, by schema.name and by object type and id
        assertTrue(list, list.contains("4022/Model:Sales/DesignPackage:SALES -E-> 4022/A5X0004"));
        assertTrue(list, list.contains(CUSTOMERS + " -E-> 4133/A5X0005"));
        assertTrue(list, list.contains(ORDERS + " -E-> 4133/Model:Sales/DesignPackage:MART/Class:ORDER_SUMMARY"));
    }

    @Test
    public void mergeWithDeleteRemovesWhatTheModelNoLongerHolds() throws Exception {
        load("examples/sales-model.xml");
        assertTrue(listing().contains("Class:LOADERS"));
        // Object 15 keeps its id but gets a new name. With -deleteOnMerge, the old LOADERS
        // resource must go and LOADERS2 must appear with the same owner.
        load(changedModel("<Object id=\"15\" type=\"Class\" name=\"LOADERS\">", "<Object id=\"15\" type=\"Class\" name=\"LOADERS2\">").getPath(), "-deleteOnMerge");
        String list = listing();
        // Ending the pattern with a space and a quote keeps it from matching Class:LOADERS2.
        assertFalse(list, list.contains("Class:LOADERS \""));
        assertTrue(list, list.contains("Class:LOADERS2 \"LOADERS2\" owner=4010/Model:Sales"));
    }

    @Test
    public void cleanDeletesEverythingTheRootOwns() throws Exception {
        load("examples/sales-model.xml");
        File options = new File(tmp.getRoot(), "options.xml");
        // Reuses the options.xml that load left in the temporary folder, so clean targets the same
        // bridge and model.
        run("-clean", "-bridgeIdentifier", "MetaIntegrationXml", "-bridgeOptions", options.getPath());
        String list = listing();
        assertFalse(list, list.contains("Model:Sales/"));
        assertFalse(list, list.contains("-P->"));
    }

    @Test
    public void executeTestRunsAConfiguredLoad() throws Exception {
        ImportBridgeRelationshipLoader loader = new ImportBridgeRelationshipLoader();
        // This loader is configured through setters instead of parse, and executeTest reads its
        // options from examples/sales-options.xml.
        loader.setCredential("admin", "admin123");
        loader.setBridgeDir(".");
        loader.setBridgeId("MetaIntegrationXml");
        loader.setBridgeOptions("examples/sales-options.xml");
        loader.setLoadRelationships(true);
        loader.executeTest();
        assertTrue(listing().contains(ORDERS + " -P-> "));
    }

    @Test
    public void loadStopsOnUnlicensedBridgesAndPassesPasswords() throws Exception {
        try {
            // The failure is expected to name OtherBridge, whatever the options file holds.
            run("-loadRelationships", "-bridgeIdentifier", "OtherBridge", "-bridgeOptions", "examples/sales-model.xml");
            fail();
        } catch (RelationshipException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("OtherBridge"));
        }
        String secret = changedModel("<Model name=\"Sales\">", "<Model name=\"Sales\" password=\"secret\">").getPath();
        // Without a bridge password the load must not throw. It only warns about the missing
        // equivalence file, and ORDERS is not stored.
        assertTrue(load(secret, "-equivalentRelationships", "missing.xml").log.contains("WARN The equivalence file missing.xml was not found"));
        assertFalse(listing().contains(ORDERS));
        // The Password entry supplies the model's password, after which ORDERS is stored.
        load(secret, "-bridgePassword", "Password:secret", "-equivalentRelationships", "missing.xml");
        assertTrue(listing().contains(ORDERS));
    }

    @Test
    public void ownerIdsLongerThan255AreCut() throws Exception {
        // Thirty copies of the 9-character LongName_ make a 270-character name, so Model: plus the
        // name comes to 276 characters.
        String name = String.join("", java.util.Collections.nCopies(30, "LongName_"));
        load(changedModel("<Object id=\"1\" type=\"Model\" name=\"Sales\">", "<Object id=\"1\" type=\"Model\" name=\"" + name + "\">").getPath());
        // Only the first 254 of those 276 characters are expected after 4010/. The trailing space
        // in the check below shows that nothing follows them.
        String owner = ("Model:" + name).substring(0, 254);
        assertTrue(listing().contains("owner=4010/" + owner + " "));
    }

    @Test
    public void lineageOutsideTheProfiledObjectsIsRetriedThenReported() throws Exception {
        // profile 192 groups foreign keys, so they are not written as Ent elements
        String model = changedModel("<Lineage source=\"8\"", "<Lineage source=\"10\"").getPath();
        // The load must finish despite the unmatched source [0,10]. It logs the MatchingSource
        // warning, still stores the TOTAL_AMOUNT lineage, and shows no CUSTOMER_ID lineage.
        TestLoader loader = load(model, "-bridgeProfile", "MetaIntegrationXml");
        assertTrue(loader.log.lines.toString(), loader.log.contains("WARN " + Message.format(RB.getResources(),
                "BridgeRelationshipUtility.MatchingSource.fmt.txt", "[0,10]")));
        assertTrue(listing().contains("Attribute:TOTAL_AMOUNT -D-> "));
        assertFalse(listing().contains("Attribute:CUSTOMER_ID -D-> "));
    }

    @Test
    public void loadRestPostsInBatchesOfAThousand() throws Exception {
        // Sizes 0, 1000 and 2500 are expected to give 0, 1 and 3 posts. The 2500 resources go as
        // 1000, 1000 and 500, and an empty file posts nothing.
        for (int count : new int[] {0, 1000, 2500}) {
            StringBuilder models = new StringBuilder("<relationshipModels>");
            for (int i = 0; i < count; i++) {
                models.append("<relationshipModel><resource externalId=\"r").append(i).append("\" objectType=\"1\" label=\"r\"/></relationshipModel>");
            }
            File file = tmp.newFile();
            Files.write(file.toPath(), models.append("</relationshipModels>").toString().getBytes(StandardCharsets.UTF_8));
            TestLoader loader = new TestLoader();
            // countPosts must come before parseFile so that every post is counted. Each size gets
            // a new loader, so the count starts at zero.
            loader.countPosts();
            // LoadREST is an inner class, so it is created on this loader and its posts go through
            // the counted restTemplate.
            loader.new LoadREST().parseFile(file);
            assertEquals(count == 2500 ? 3 : count / 1000, loader.posts.get());
        }
        String list = listing();
        // All three loads reach the same server, so the listing holds resources from both the 1000
        // and the 2500 runs. r999 and r1000 sit on either side of the first batch boundary.
        assertTrue(list.contains("1 r0 ") && list.contains("1 r999 ") && list.contains("1 r1000 ") && list.contains("1 r2499 "));
    }
}
