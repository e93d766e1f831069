/*
 * Tests for ConverterToJsonBuilder. They cover turning the sample BPMN2 file into a JSON array of
 * forms, saving those forms to a folder, posting them to an HTTP endpoint, printing a DOM node
 * list as JSON, and the rules that map task variables to components. The publish tests start an
 * in-process HttpServer whose /forms handler records each request body in the shared bodies list
 * and answers with a fixed status. The @After hook stops that server after each test. Results are
 * checked as parsed JsonNode trees, so whitespace in the written or sent JSON does not affect
 * equality.
 */
package bo.gov.aduana.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ConverterToJsonBuilderTest {
    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root.
     */
    private static final File SAMPLE = new File("src/test/resources/declaracion.bpmn2");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * JUnit 4 creates a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> bodies = new ArrayList<>();

    @After
    public void stopServer() {
        // The server stays null in tests that never call startServer.
        if (server != null) server.stop(0);
    }

    private String startServer(int status) throws IOException {
        // Port 0 makes the OS pick a free port, so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forms", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the headers with no response body, and the status is whichever
            // one the test passed in.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The URL is built from the actually bound port, because the requested port was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forms";
    }

    private static List<String> keys(JsonNode node) {
        List<String> keys = new ArrayList<>();
        // ObjectNode keeps insertion order, so the returned list lets tests assert the order of
        // components, not just their presence.
        node.fieldNames().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void convertMakesOneFormPerUserTaskWithItsOwnComponents() throws Exception {
        JsonNode forms = ConverterToJsonBuilder.fromBPM2FileToJsonBuilder(SAMPLE, null);
        // The sample holds two user tasks, so it yields two forms in document order.
        assertEquals(2, forms.size());
        assertEquals("aduana.Declaracion.Registrar", forms.get(0).get("_id").asText());
        assertEquals("Registrar declaracion", forms.get(0).get("header").get("name").asText());
        assertEquals(Arrays.asList("nombre", "fecha", "cantidad", "monto"),
                keys(forms.get(0).get("payload").get("components")));
        assertEquals("aduana.Declaracion.Aprobar", forms.get(1).get("_id").asText());
        assertEquals(Arrays.asList("monto", "aprobado"), keys(forms.get(1).get("payload").get("components")));
        // toDir null writes nothing
        assertFalse(new File("aduana.Declaracion.Registrar.json").exists());
    }

    @Test
    public void saveWritesEachFormAsItsIdInTheFolder() throws Exception {
        File dir = tmp.newFolder();
        JsonNode forms = ConverterToJsonBuilder.fromBPM2FileToJsonBuilder(SAMPLE, dir);
        // Exactly two files means one file per form and nothing else written.
        assertEquals(2, dir.list().length);
        for (JsonNode form : forms) {
            // Each file is named by its form's _id plus .json, and its parsed content must equal
            // the returned form.
            assertEquals(form, MAPPER.readTree(new File(dir, form.get("_id").asText() + ".json")));
        }
    }

    @Test
    public void publishPostsEachFormAsJson() throws Exception {
        JsonNode forms = ConverterToJsonBuilder.fromBPM2FileToJsonBuilder(SAMPLE, null);
        ConverterToJsonBuilder.invokeRestService(forms, startServer(201));
        // There is one POST per form, received in array order.
        assertEquals(2, bodies.size());
        assertEquals(forms.get(0), MAPPER.readTree(bodies.get(0)));
        assertEquals(forms.get(1), MAPPER.readTree(bodies.get(1)));
    }

    @Test
    public void publishErrors() throws Exception {
        String url = startServer(400);
        try {
            // A 400 reply must raise IOException only after the body was sent, which is why one
            // body is recorded.
            ConverterToJsonBuilder.doService("{}".getBytes(), url);
            fail("an error status must throw");
        } catch (IOException expected) {
            assertEquals(1, bodies.size());
        }
        try {
            // An unknown protocol fails before any request goes out, so the count stays at 1.
            ConverterToJsonBuilder.invokeRestService(MAPPER.createObjectNode(), "no-protocol:" + url);
            fail("a malformed URL must throw");
        } catch (IOException expected) {
            assertEquals(1, bodies.size());
        }
    }

    @Test
    public void printWritesNodeListAsJson() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<a x=\"1\"><b y=\"2\">text</b><c>text</c></a>".getBytes(StandardCharsets.UTF_8)));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is redirected with autoflush so that everything print writes lands in
        // the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            ConverterToJsonBuilder.print(doc.getChildNodes());
        } finally {
            // Restoring in finally keeps a failure from leaving System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // Text nodes are dropped, so b keeps only its attributes and c, which has neither
        // attributes nor element children, becomes an empty object.
        assertEquals(MAPPER.readTree("[{\"a\":{\"attributes\":{\"x\":\"1\"},\"childs\":"
                        + "[{\"b\":{\"attributes\":{\"y\":\"2\"}}},{\"c\":{}}]}}]"),
                MAPPER.readTree(printed.toString()));
    }

    @Test
    public void componentRules() throws Exception {
        JsonNode forms = ConverterToJsonBuilder.fromBPM2FileToJsonBuilder(SAMPLE, null);
        JsonNode registrar = forms.get(0).get("payload").get("components");
        JsonNode aprobar = forms.get(1).get("payload").get("components");
        // dtype to component type
        assertEquals("text", registrar.get("nombre").get("type").asText());
        assertEquals("int", registrar.get("cantidad").get("type").asText());
        assertEquals("decimal", registrar.get("monto").get("type").asText());
        assertEquals("date", registrar.get("fecha").get("type").asText());
        assertEquals("boolean", aprobar.get("aprobado").get("type").asText());
        assertEquals(false, registrar.get("cantidad").get("properties").get("required").asBoolean());
        // A boolean component gets a combo constraint with a fixed URL and an empty depends.
        assertEquals(MAPPER.readTree("{\"url\":\"/rest/combo/boolean\",\"depends\":\"\"}"),
                aprobar.get("aprobado").get("properties").get("constraint"));
        // inputs readonly, outputs editable; keyed by the process variable, id removed
        JsonNode input = aprobar.get("monto").get("properties");
        assertEquals(true, input.get("readonly").asBoolean());
        // The component is keyed by the process variable monto, while the label keeps the
        // task-side name with its In or Out suffix.
        assertEquals("montoIn", input.get("label").asText());
        assertNull(input.get("id"));
        JsonNode output = registrar.get("monto").get("properties");
        assertEquals(false, output.get("readonly").asBoolean());
        assertEquals("montoOut", output.get("label").asText());
        assertNull(output.get("id"));
        // Object and untyped variables skipped
        assertNull(registrar.get("documento"));
        assertNull(registrar.get("nota"));
        assertNull(registrar.get(""));
    }
}
