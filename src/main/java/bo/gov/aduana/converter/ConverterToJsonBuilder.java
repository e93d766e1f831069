/*
 * Converts a BPMN2 process file into JSON form definitions, one per user task, and can save each
 * one to a file and post it to a REST endpoint. fromBPM2FileToJsonBuilder parses the XML and reads
 * the id of the first process element. For each userTask it then builds a header from the task's
 * id, name and task-name input, plus a components object from the dataInput and dataOutput entries
 * of its ioSpecification. Entries typed String, Integer, Float, Date or Boolean become form
 * components, each keyed by the process variable it is linked to through the task's data
 * associations. invokeRestService takes the resulting array and posts each form on its own, while
 * all working data stays in local Jackson trees.
 */
package bo.gov.aduana.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// El _id del formulario es el processId + "." + nombre del usertask.
public class ConverterToJsonBuilder {
    /**
     * Shared by every static method here, including doService, whose REST responses are logged
     * line by line at debug level.
     */
    public static Logger log = Logger.getLogger(ConverterToJsonBuilder.class);


    /**
     * Mixes element tag names, which are matched with getElementsByTagName, and attribute names.
     * TASKNAME is not a tag: it is a substring searched for in targetRef text.
     */
    private enum bpmTags {
      PROCESS_ID("bpmn2:process"),
      ID("id"),
      DATA_INPUT_ASOS("bpmn2:dataInputAssociation"),
      DATA_OUTPUT_ASOS("bpmn2:dataOutputAssociation"),
      TARGET_REF("bpmn2:targetRef"),
      SOURCE_REF("bpmn2:sourceRef"),
      ASSIGMENT("bpmn2:assignment"),
      FROM("bpmn2:from"),
      TASKNAME("TaskNameInputX");

        private String key;

        bpmTags(String key) {
            this.key = key;
        }

        public String getKey(){
            return key;
        }
    }

    /**
     * Names used to find a user task, its ioSpecification and its typed data entries. TYPE is the
     * attribute whose value selects the component builder.
     */
    private enum bpmTagsUserTask {
        USERTASK("bpmn2:userTask"),
        IO("bpmn2:ioSpecification"),
        DATAINPUT("bpmn2:dataInput"),
        DATAOUTPUT("bpmn2:dataOutput"),
        TYPE("drools:dtype"),
        ID("id"),
        NAME("name");

        private String key;
        bpmTagsUserTask(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Attribute names read from each dataInput or dataOutput element. They also act as keys in the
     * descriptor built from that element.
     */
    private enum bpmTagsUserTaskIO {
        ID("id"),
        NAME("name");

        private String key;
        bpmTagsUserTaskIO(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Accepted values of the drools:dtype attribute. Each is compared with equals, so matching is
     * exact and case-sensitive.
     */
    private enum bpmTypes {
        STRING("String"),
        INTEGER("Integer"),
        BOOLEAN("Boolean"),
        DATE("Date"),
        FLOAT("Float"),
        OBJECT("Object");

        private String key;
        bpmTypes(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Top-level keys of every component object: a type string and a properties object.
     */
    private enum compJson {
        TYPE("type"),
        PROPERTIES("properties");

        private String key;
        compJson(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Property keys for text components. READONLY is also the descriptor key that carries the
     * input/output flag into createObjectDescriptor and getRelationProcessName.
     */
    private enum compJsonText{
        LABEL("label"),
        HINT("hint"),
        DEFAULTVALUE("defaultValue"),
        REQUIRED("required"),
        READONLY("readonly"),
        PRIMARY_KEY("primary_key"),
        MIN_LENGTH("minLength"),
        MIN_INCLUSIVE("minInclusive"),
        MAX_LENGTH("maxLength"),
        MAX_INCLUSIVE("maxInclusive");

        private String key;
        compJsonText(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Property keys for decimal components. Only the shared keys appear here; no range keys are
     * used.
     */
    private enum compJsonDecimal{
        LABEL("label"),
        HINT("hint"),
        DEFAULTVALUE("defaultValue"),
        REQUIRED("required"),
        READONLY("readonly"),
        PRIMARY_KEY("primary_key");

        private String key;
        compJsonDecimal(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Property keys for int components. Only the value bounds and inclusive flags are written;
     * MIN_LENGTH and MAX_LENGTH are not set by createJsonBuilderFromInteger.
     */
    private enum compJsonInteger{
        LABEL("label"),
        HINT("hint"),
        DEFAULTVALUE("defaultValue"),
        REQUIRED("required"),
        READONLY("readonly"),
        PRIMARY_KEY("primary_key"),
        MIN_LENGTH("minLength"),
        MIN_INCLUSIVE("minInclusive"),
        MAX_LENGTH("maxLength"),
        MAX_INCLUSIVE("maxInclusive"),
        MIN_VALUE("minValue"),
        MAX_VALUE("maxValue");

        private String key;
        compJsonInteger(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Property keys for date components. The value bounds are written as empty strings, not
     * numbers.
     */
    private enum compJsonDate{
        LABEL("label"),
        HINT("hint"),
        DEFAULTVALUE("defaultValue"),
        REQUIRED("required"),
        READONLY("readonly"),
        PRIMARY_KEY("primary_key"),
        MIN_INCLUSIVE("minInclusive"),
        MAX_INCLUSIVE("maxInclusive"),
        MIN_VALUE("minValue"),
        MAX_VALUE("maxValue");

        private String key;
        compJsonDate(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Property keys for boolean components. URL and DEPENDS are written into a nested constraint
     * object rather than into the properties directly.
     */
    private enum compJsonBoolean{
        LABEL("label"),
        HINT("hint"),
        DEFAULTVALUE("defaultValue"),
        REQUIRED("required"),
        READONLY("readonly"),
        PRIMARY_KEY("primary_key"),
        OTHER_FIELD("other_field"),
        FILTER_SELECT("filter_select"),
        CONSTRAINT("constraint"),
        URL("url"),
        DEPENDS("depends");

        private String key;
        compJsonBoolean(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Keys of the finished form document: _id, header, and a payload holding components.
     */
    private enum compJsoProp {
        ID("_id"),
        HEADER("header"),
        PAYLOAD("payload"),
        COMPONENTS("components"),
        LABEL("label");

        private String key;
        compJsoProp(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }

    /**
     * Keys of the form header built in createHeaderJsonBuilder.
     */
    private enum compJsoHeaderProp {
        CODE("code"),
        NAME("name"),
        VERSION("version"),
        STATUS("status"),
        DESCRIP("descrip");

        private String key;
        compJsoHeaderProp(String key) {
            this.key = key;
        }
        public String getKey(){
            return key;
        }
    }


    /**
     * Recursively turns a DOM node list into a JSON array of {nodeName: {attributes, childs}}
     * entries. A node is emitted only if it has attributes or children, so text nodes, which have
     * neither, are dropped. For example, <a x="1"><b/></a> gives [{"a":{"attributes":{"x":"1"}}}],
     * because <b/> has neither and yields an empty childs array, which is omitted.
     */
    private static ArrayNode printJson(NodeList list) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode objec = mapper.createArrayNode();
         int n = list.getLength();
         for (int i = 0; i < n; ++i) {
             ObjectNode objecNode = mapper.createObjectNode();
             ObjectNode objecDescritor = null;
             ObjectNode attributeNodes = mapper.createObjectNode();

             Node xmlNode = list.item(i);
             if (xmlNode.hasAttributes()) {
                 objecDescritor = mapper.createObjectNode();
                 NamedNodeMap names = xmlNode.getAttributes();
                 int k = names.getLength();
                 for (int j = 0; j < k; ++j) {
                     Node attribute = names.item(j);
                     attributeNodes.put(attribute.getNodeName(), attribute.getTextContent());
                 }
                objecDescritor.put("attributes", attributeNodes);
            }
            // An element whose only children are text still gets a descriptor here. The childs
            // array comes back empty, so the element appears as {name:{}}.
            if (xmlNode.hasChildNodes()) {
                if (objecDescritor == null)
                    objecDescritor = mapper.createObjectNode();
                ArrayNode childs = printJson(xmlNode.getChildNodes());
                if (childs.size() > 0)
                    objecDescritor.put("childs", childs);
            }
            if (objecDescritor!=null) {
                objecNode.put(xmlNode.getNodeName(), objecDescritor);
                objec.add(objecNode);
            }
        }
        return objec;
    }

    /**
     * Debug helper that writes the recursive JSON view of a node list to standard output.
     */
    public static void print(NodeList list) {
        System.out.println(printJson(list));
    }

    /**
     * Parser, parse and I/O errors are logged and rethrown, so callers get the real error.
     */
    private static Document getDocXMLObjectFromBPM2(File xmlFileBPM2) throws ParserConfigurationException, SAXException, IOException {

        // A new factory is made on each call, so the features set below apply only to this parse.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Evita la resolucion de entidades externas (XXE)
        try {
            // If the parser rejects one of these features, the remaining setFeature calls in this
            // block are skipped. A warning is logged and parsing continues with the factory as
            // configured so far.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            log.warn("No se pudo desactivar entidades externas xml", e);
        }
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder db = null;
        try {
            // Builder creation and parse failures are both logged here and rethrown unchanged to
            // fromBPM2FileToJsonBuilder's caller.
            db = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            log.error("Error creando factory xml",e);
            throw e;
        }
        Document doc = null;
        try {
            doc = db.parse(xmlFileBPM2);
        } catch (SAXException e) {
            log.error("Error haciendo el parse partir del archivo BPM2",e);
            throw e;
        } catch (IOException e) {
            log.error("Error E/S del archivo",e);
            throw e;
        }
        return doc;
    }

    /**
     * Searches only the subtree under xmlNode, so results belong to that element alone.
     */
    private static NodeList getNodeListFromBPM2(Element xmlNode, String key) {
        return xmlNode.getElementsByTagName(key);
    }

    private static NodeList getUserTaskFromBPM2(Document doc){
        // Searches the whole document, so user tasks from every process element are returned in
        // document order.
        return doc.getElementsByTagName(bpmTagsUserTask.USERTASK.getKey());
    }

    private static String getProcessIdFromBPM2(Document doc){
    	// Only the first process element is read. Its id becomes the prefix of every form code,
    	// even when the file holds more than one process.
    	NodeList process = doc.getElementsByTagName(bpmTags.PROCESS_ID.getKey());
    	JsonNode objecDescript = getAttributesFromNodeBPM2(process.item(0), bpmTags.ID.getKey());
        return objecDescript.get(bpmTags.ID.getKey()).asText();
    }

    private static NodeList getUserTaskIoSpecificationFromBPM2(Element xmlNode){
        return getNodeListFromBPM2(xmlNode,bpmTagsUserTask.IO.getKey());
    }

    private static NodeList getUserTaskIoDataInputFromBPM2(Element xmlNode){
        return getNodeListFromBPM2(xmlNode,bpmTagsUserTask.DATAINPUT.getKey());
    }

    private static NodeList getUserTaskIoDataOutputFromBPM2(Element xmlNode){
        return getNodeListFromBPM2(xmlNode,bpmTagsUserTask.DATAOUTPUT.getKey());
    }

    /**
     * Copies the named attributes of a node into a flat JSON object. Keys are the attribute names,
     * as reported by the DOM, and values are their text. Keys are read in the order given, so a
     * repeated key simply overwrites its earlier value.
     */
    private static ObjectNode getAttributesFromNodeBPM2(Node xmlNode, String ... keys) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode attributeNodes = mapper.createObjectNode();

        NamedNodeMap names = xmlNode.getAttributes();
        int n = keys.length;
        for (int i = 0; i < n; ++i) {
            Node nodo = names.getNamedItem(keys[i]);
            attributeNodes.put(nodo.getNodeName(), nodo.getTextContent());
        }
        return attributeNodes;
    }
    
    /**
     * Fills the properties shared by every component type from the descriptor. The name attribute
     * serves as both label and hint, and the id is copied so getRelationProcessName can look it up
     * before removing it.
     */
    private static ObjectNode createObjectDescriptor(ObjectNode object, ObjectNode objectDescritor){
       object.put(bpmTags.ID.getKey(),objectDescritor.get(bpmTags.ID.getKey()));
       object.put(compJsonText.LABEL.getKey(),objectDescritor.get(bpmTagsUserTaskIO.NAME.getKey()));
       object.put(compJsonText.HINT.getKey(),objectDescritor.get(bpmTagsUserTaskIO.NAME.getKey()));
       object.put(compJsonText.READONLY.getKey(),objectDescritor.get(compJsonText.READONLY.getKey()));
       return object;
    }

    /**
     * Builds a text component for String entries. It defaults to not required and not a primary
     * key, with an empty default value and a length range of 0 to 255 with both bounds inclusive.
     */
    private static ObjectNode createJsonBuilderFromText(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode text = mapper.createObjectNode();
        ObjectNode textPropertes = mapper.createObjectNode();

        textPropertes = createObjectDescriptor(textPropertes, objectDescritor);
        textPropertes.put(compJsonText.DEFAULTVALUE.getKey(),"");
        textPropertes.put(compJsonText.PRIMARY_KEY.getKey(),false);
        textPropertes.put(compJsonText.REQUIRED.getKey(),false);
        textPropertes.put(compJsonText.MIN_LENGTH.getKey(),0);
        textPropertes.put(compJsonText.MAX_INCLUSIVE.getKey(),true);
        textPropertes.put(compJsonText.MAX_LENGTH.getKey(),255);
        textPropertes.put(compJsonText.MIN_INCLUSIVE.getKey(),true);
        text.put(compJson.TYPE.getKey(), "text");
        text.put(compJson.PROPERTIES.getKey(), textPropertes);
        return text;
    }

    /**
     * Builds a decimal component for Float entries, carrying only the shared properties and no
     * range limits.
     */
    private static ObjectNode createJsonBuilderFromDecimal(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode decimal = mapper.createObjectNode();
        ObjectNode decimalPropertes = mapper.createObjectNode();

        decimalPropertes = createObjectDescriptor(decimalPropertes, objectDescritor);
        decimalPropertes.put(compJsonDecimal.DEFAULTVALUE.getKey(),"");
        decimalPropertes.put(compJsonDecimal.PRIMARY_KEY.getKey(),false);
        decimalPropertes.put(compJsonDecimal.REQUIRED.getKey(),false);
        decimal.put(compJson.TYPE.getKey(), "decimal");
        decimal.put(compJson.PROPERTIES.getKey(), decimalPropertes);
        return decimal;
    }

    /**
     * Builds an int component for Integer entries with a value range of 0 to 100, both bounds
     * inclusive.
     */
    private static ObjectNode createJsonBuilderFromInteger(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode integer = mapper.createObjectNode();
        ObjectNode integerPropertes = mapper.createObjectNode();

        integerPropertes = createObjectDescriptor(integerPropertes, objectDescritor);
        integerPropertes.put(compJsonInteger.DEFAULTVALUE.getKey(),"");
        integerPropertes.put(compJsonInteger.PRIMARY_KEY.getKey(),false);
        integerPropertes.put(compJsonInteger.REQUIRED.getKey(),false);
        integerPropertes.put(compJsonInteger.MIN_VALUE.getKey(),0);
        integerPropertes.put(compJsonInteger.MIN_INCLUSIVE.getKey(),true);
        integerPropertes.put(compJsonInteger.MAX_VALUE.getKey(),100);
        integerPropertes.put(compJsonInteger.MAX_INCLUSIVE.getKey(),true);
        integer.put(compJson.TYPE.getKey(), "int");
        integer.put(compJson.PROPERTIES.getKey(), integerPropertes);
        return integer;
    }

    /**
     * Builds a date component for Date entries. Its bounds are empty strings, so no range is set,
     * while the inclusive flags are still true.
     */
    private static ObjectNode createJsonBuilderFromDate(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode date = mapper.createObjectNode();
        ObjectNode datePropertes = mapper.createObjectNode();

        datePropertes = createObjectDescriptor(datePropertes, objectDescritor);
        datePropertes.put(compJsonDate.DEFAULTVALUE.getKey(),"");
        datePropertes.put(compJsonDate.PRIMARY_KEY.getKey(),false);
        datePropertes.put(compJsonDate.REQUIRED.getKey(),false);
        datePropertes.put(compJsonDate.MIN_VALUE.getKey(),"");
        datePropertes.put(compJsonDate.MIN_INCLUSIVE.getKey(),true);
        datePropertes.put(compJsonDate.MAX_VALUE.getKey(),"");
        datePropertes.put(compJsonDate.MAX_INCLUSIVE.getKey(),true);
        date.put(compJson.TYPE.getKey(), "date");
        date.put(compJson.PROPERTIES.getKey(), datePropertes);
        return date;
    }

    /**
     * Builds a boolean component for Boolean entries. Its options come from a constraint object
     * that points at a fixed combo URL and has no dependency.
     */
    private static ObjectNode createJsonBuilderFromBoolean(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode booleanObj = mapper.createObjectNode();
        ObjectNode booleanPropertes = mapper.createObjectNode();
        ObjectNode booleanConstraintPropertes = mapper.createObjectNode();

        booleanPropertes = createObjectDescriptor(booleanPropertes, objectDescritor);
        booleanPropertes.put(compJsonBoolean.DEFAULTVALUE.getKey(),"");
        booleanPropertes.put(compJsonBoolean.PRIMARY_KEY.getKey(),false);
        booleanPropertes.put(compJsonBoolean.REQUIRED.getKey(),false);
        booleanPropertes.put(compJsonBoolean.OTHER_FIELD.getKey(),"");
        booleanPropertes.put(compJsonBoolean.FILTER_SELECT.getKey(),"");
        booleanConstraintPropertes.put(compJsonBoolean.URL.getKey(),"/rest/combo/boolean");
        booleanConstraintPropertes.put(compJsonBoolean.DEPENDS.getKey(),"");
        booleanPropertes.put(compJsonBoolean.CONSTRAINT.getKey(),booleanConstraintPropertes);
        booleanObj.put(compJson.TYPE.getKey(), "boolean");
        booleanObj.put(compJson.PROPERTIES.getKey(), booleanPropertes);
        return booleanObj;
    }

    /**
     * Adds at most one component to the shared components object and returns that same object. An
     * entry without a drools:dtype attribute is skipped silently, while Object and unrecognised
     * types are logged and skipped. Components are keyed by their related process variable, so two
     * entries resolving to the same name leave only the later one.
     */
    private static ObjectNode createComponentsJsonBuilder(Node xmlUserTask, ObjectNode components, Node node, Boolean readonly){
        ObjectNode component;
        NamedNodeMap names = node.getAttributes();
        Node propertie = names.getNamedItem(bpmTagsUserTask.TYPE.getKey());
        if(propertie!=null) {
            String type = propertie.getTextContent();
            ObjectNode objectDescritor = getAttributesFromNodeBPM2(node, bpmTagsUserTaskIO.ID.getKey(), bpmTagsUserTaskIO.NAME.getKey());
            // The readonly flag stands for direction: true for task inputs, false for outputs.
            // getRelationProcessName relies on it to choose which association list to search.
            objectDescritor.put(compJsonText.READONLY.getKey(),readonly);
            if(bpmTypes.STRING.getKey().equals(type)){
                component = createJsonBuilderFromText(objectDescritor);
                String newName = getRelationProcessName(xmlUserTask,component);
                components.put(newName,component);
            }else if(bpmTypes.INTEGER.getKey().equals(type)){
                component = createJsonBuilderFromInteger(objectDescritor);
                String newName = getRelationProcessName(xmlUserTask,component);
                components.put(newName,component);
            }else if(bpmTypes.BOOLEAN.getKey().equals(type)){
                component = createJsonBuilderFromBoolean(objectDescritor);
                String newName = getRelationProcessName(xmlUserTask,component);
                components.put(newName,component);
            }else if(bpmTypes.FLOAT.getKey().equals(type)){
                component = createJsonBuilderFromDecimal(objectDescritor);
                String newName = getRelationProcessName(xmlUserTask,component);
                components.put(newName,component);
            }else if(bpmTypes.DATE.getKey().equals(type)){
                component = createJsonBuilderFromDate(objectDescritor);
                String newName = getRelationProcessName(xmlUserTask,component);
                components.put(newName,component);
            }else if(bpmTypes.OBJECT.getKey().equals(type)){
                log.info("Componente para tipo Object no implementado");
            }else{
                log.info("Tipo desconocido ("+type+"), componente no implementado ");
            }
        }
        return components;
    }

    /**
     * Wraps a header and the component map into the final form document. Its _id is copied as text
     * from the header code, as in
     * {"_id":"p1.Review","header":{...},"payload":{"components":{...}}}.
     */
    private static ObjectNode createJsonBuilder(ObjectNode header, ObjectNode components){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();
        ObjectNode payload = mapper.createObjectNode();
        payload.put(compJsoProp.COMPONENTS.getKey(),components);
        json.put(compJsoProp.ID.getKey(),header.get(compJsoHeaderProp.CODE.getKey()).asText());
        json.put(compJsoProp.HEADER.getKey(),header);
        json.put(compJsoProp.PAYLOAD.getKey(),payload);
        return json;
    }

    /**
     * Builds the form header. For processId "p1" and task name "Review", the code is "p1.Review".
     * The version is always "1", the status always "NO_PUBLICADO", and the name attribute is used
     * for both name and descrip.
     */
    private static ObjectNode createHeaderJsonBuilder(ObjectNode objectDescritor){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode header = mapper.createObjectNode();

        header.put(compJsoHeaderProp.CODE.getKey(), objectDescritor.get("processId").asText()+"."+objectDescritor.get("userTaskName").asText());
        header.put(compJsoHeaderProp.NAME.getKey(), objectDescritor.get(bpmTagsUserTask.NAME.getKey()));
        header.put(compJsoHeaderProp.VERSION.getKey(), "1");
        header.put(compJsoHeaderProp.STATUS.getKey(), "NO_PUBLICADO");
        header.put(compJsoHeaderProp.DESCRIP.getKey(), objectDescritor.get(bpmTagsUserTask.NAME.getKey()));

        return header;
    }

    /**
     * Builds one form for a user task. Inputs are processed before outputs, so if an input and an
     * output map to the same process variable, the output component replaces the input one in the
     * components map.
     */
    private static JsonNode createJsonFromXML(String processId, Node xmlUserTask){
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode header = mapper.createObjectNode();
        ObjectNode components = mapper.createObjectNode();

        if (xmlUserTask.hasAttributes()) {
            ObjectNode objectDescritor = getAttributesFromNodeBPM2(xmlUserTask, bpmTagsUserTask.ID.getKey(), bpmTagsUserTask.NAME.getKey());
            objectDescritor.put("processId",processId);
            objectDescritor.put("userTaskName",getUserTaskName(xmlUserTask));
            header = createHeaderJsonBuilder(objectDescritor);
        }
        if (xmlUserTask.hasChildNodes()) {
            // The lookups search only under this user task, so this is its own ioSpecification.
            Node io = getUserTaskIoSpecificationFromBPM2((Element)xmlUserTask).item(0);
            NodeList inputs = getUserTaskIoDataInputFromBPM2((Element) io);
            int n = inputs.getLength();
            // Inputs are passed as read-only, since they carry values from the process into the
            // form.
            for (int i = 0; i < n; ++i) {
                components = createComponentsJsonBuilder(xmlUserTask, components, inputs.item(i), true);
            }
            NodeList outputs = getUserTaskIoDataOutputFromBPM2((Element) io);
            int n1 = outputs.getLength();
            // Outputs are editable, since their values flow back out to process variables.
            for (int i = 0; i < n1; ++i) {
                components = createComponentsJsonBuilder( xmlUserTask, components, outputs.item(i),false);
            }
        }
        return createJsonBuilder(header, components);
    }

    /**
     * Finds the task's display name in the data input association whose targetRef contains the
     * task-name marker, then reads the first from element of its first assignment. The loop does
     * not stop at a match, so the last matching association wins, and the result is null when none
     * matches.
     */
    private static String getUserTaskName(Node xmlUserTask) {
        String nombre = null;

        NodeList list = getNodeListFromBPM2((Element)xmlUserTask,bpmTags.DATA_INPUT_ASOS.getKey());
        for (int iNode = 0; iNode< list.getLength(); iNode++) {
            Node node = list.item(iNode);
            NodeList targetRef = ((Element) node).getElementsByTagName(bpmTags.TARGET_REF.getKey());
            if ( targetRef.item(0).getTextContent().contains(bpmTags.TASKNAME.getKey())) {
                Node assignment = ((Element) node).getElementsByTagName(bpmTags.ASSIGMENT.getKey()).item(0);
                nombre = ((Element) assignment).getElementsByTagName(bpmTags.FROM.getKey()).item(0).getTextContent();
            }
        }
        return nombre;
    }

    /**
     * Resolves the key under which a component is stored and then strips the id from its
     * properties. The lookup must therefore run before the removal, and the id never appears in
     * the saved form.
     */
    private static String getRelationProcessName(Node xmlUserTask, ObjectNode component) {
        String name = "";
        Boolean readonly = component.get(compJson.PROPERTIES.getKey()).get(compJsonText.READONLY.getKey()).asBoolean();
           if (readonly) {
              name = findRelationProcessNameIn(xmlUserTask,component);
           } else {
              name = findRelationProcessNameOut(xmlUserTask,component);
           }
        ((ObjectNode)component.get(compJson.PROPERTIES.getKey())).remove(bpmTags.ID.getKey());
        return name;
    }

    /**
     * For an output, searches dataOutputAssociation elements for one whose sourceRef text contains
     * the component id and returns that association's targetRef. The match is on substrings, and
     * the first hit ends the search. If nothing matches, it returns an empty string.
     */
    private static String findRelationProcessNameOut(Node xmlUserTask, ObjectNode component) {
        String id = component.get(compJson.PROPERTIES.getKey()).get(bpmTags.ID.getKey()).asText();
        NodeList list = getNodeListFromBPM2((Element)xmlUserTask,bpmTags.DATA_OUTPUT_ASOS.getKey());
        String name = "";
        for (int iNode = 0; iNode< list.getLength(); iNode++) {
           Node node = list.item(iNode);
           NodeList sourceRef = ((Element) node).getElementsByTagName(bpmTags.SOURCE_REF.getKey());
           if ( sourceRef.item(0).getTextContent().contains(id)) {
               name = ((Element) node).getElementsByTagName(bpmTags.TARGET_REF.getKey()).item(0).getTextContent();
               break;
           }
        }
        return name;
   }

    /**
     * Mirror of findRelationProcessNameOut for inputs: it matches the component id inside a
     * dataInputAssociation's targetRef and returns its sourceRef, which is the process variable
     * that feeds the input.
     */
    private static String findRelationProcessNameIn(Node xmlUserTask, ObjectNode component) {
        String id = component.get(compJson.PROPERTIES.getKey()).get(bpmTags.ID.getKey()).asText();
        NodeList list = getNodeListFromBPM2((Element)xmlUserTask,bpmTags.DATA_INPUT_ASOS.getKey());
        String name = "";
        for (int iNode = 0; iNode< list.getLength(); iNode++) {
           Node node = list.item(iNode);
           NodeList targetRef = ((Element) node).getElementsByTagName(bpmTags.TARGET_REF.getKey());
           if ( targetRef.item(0).getTextContent().contains(id)) {
               name = ((Element) node).getElementsByTagName(bpmTags.SOURCE_REF.getKey()).item(0).getTextContent();
               break;
           }
        }
        return name;
    }

    /**
     * Builds the form for each user task in list order. When toDir is non-null, each form is also
     * written to disk before being added to the returned array. With toDir null, nothing is
     * written.
     */
    private static JsonNode createJsonFromXMLList(String processId, NodeList xmlUserTaskList, File toDir) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode objec = mapper.createArrayNode();
        int n = xmlUserTaskList.getLength();
        for (int i = 0; i < n; ++i) {
            Node xmlUserTask = xmlUserTaskList.item(i);
            ObjectNode userTaskJson = (ObjectNode) createJsonFromXML(processId, xmlUserTask);
            if(toDir != null) {
                guardarUserTaskJson(toDir, userTaskJson);
            }
            objec.add(userTaskJson);
        }
        return objec;
    }

    /**
     * Writes one form as compact UTF-8 JSON to <_id>.json in toDir. For _id "p1.Review" the file
     * is p1.Review.json, and an existing file with that name is overwritten.
     */
    private static void guardarUserTaskJson(File toDir, ObjectNode userTaskJson) {
         try {
        	 log.info("Guardando Json de formulario: "+userTaskJson.get(compJsoProp.ID.getKey()).asText());
            File jsonFile = new File(toDir,userTaskJson.get(compJsoProp.ID.getKey()).asText()+".json");
            try (BufferedWriter output = new BufferedWriter(new FileWriter(jsonFile, StandardCharsets.UTF_8))) {
                output.write(userTaskJson.toString());
            }
         } catch (IOException e) {
            // An I/O failure is printed rather than rethrown, so the remaining user tasks are
            // still built and returned.
            e.printStackTrace();
         }
    }

    /**
     * Runs the full conversion in order: parse the file, read the process id, collect the user
     * tasks, then build and optionally save the forms. The result is always a JSON array, with one
     * element per user task.
     */
    public static JsonNode fromBPM2FileToJsonBuilder(File xmlFileBPM2, File toDir) throws ParserConfigurationException,	SAXException,  IOException {
        Document bpm2Doc = getDocXMLObjectFromBPM2(xmlFileBPM2);
        String processId = getProcessIdFromBPM2(bpm2Doc);
        NodeList xmlUserTaskList = getUserTaskFromBPM2(bpm2Doc);
        return createJsonFromXMLList(processId,xmlUserTaskList,toDir);
   }

    /**
     * Sends one JSON body by HTTP POST and reads the whole response only to log it. Reading the
     * input stream is what completes the exchange.
     */
    public static void doService(byte[] body, String urlStr) throws IOException{
       try {
          URL url = new URL(urlStr);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          conn.setRequestProperty("Accept-Charset","utf-8");

          // Setting DoOutput earlier is what allows this output stream to carry the request body.
          OutputStream os = conn.getOutputStream();
          os.write(body);
          os.flush();

          // With HttpURLConnection, an HTTP error status makes getInputStream throw an
          // IOException. That exception is logged below and passed on to the caller.
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

          String output;
          log.debug("Output from Server .... \n");
          while ((output = br.readLine()) != null) {
              log.debug(output);
          }
          conn.disconnect();
       } catch (MalformedURLException e) {
           log.error("Error invocando servicio REST:"+urlStr,e);
           throw e;
       } catch (IOException e) {
           log.error("Error invocando servicio REST:"+urlStr);
           throw e;
       }
   }
  
   
   /**
    * Posts an array one element per request, so each form reaches the endpoint on its own. Any
    * other node is posted as a single body. A failed request throws at once, and the remaining
    * forms are not sent.
    */
   public static void invokeRestService(JsonNode jsonBuilder, String urlStr) throws IOException{
      if(jsonBuilder.isArray()) {
          ArrayNode formsJsonBuilder = (ArrayNode) jsonBuilder;
          Iterator<JsonNode> forms = formsJsonBuilder.elements();
          while(forms.hasNext()){
             JsonNode form = forms.next();
             doService(form.toString().getBytes(StandardCharsets.UTF_8), urlStr);
          }
      } else {
          doService(jsonBuilder.toString().getBytes(StandardCharsets.UTF_8), urlStr);
      }
   }
}
