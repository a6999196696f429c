/*
 * Provides one shared XmlMapper configured for reading and writing PMML model classes. mapper()
 * builds it on the first call through createMapper and returns the same instance afterwards.
 * createMapper sets XML output options and registers custom deserializers for the PMML Array, Row
 * and Constant types. It also installs an introspector that honours both Jackson and JAXB
 * annotations; that introspector is built from the finished mapper so the JAXB side can use its
 * type factory.
 */
package cz.dorvivo.clasificator.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dmg.pmml.Array;
import org.dmg.pmml.Constant;
import org.dmg.pmml.DataType;
import org.dmg.pmml.Row;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JacksonUtil {

    private static XmlMapper mapper;

    public static XmlMapper mapper() {

        // The lambda pairs Jackson annotations, as the primary, with JAXB ones as the secondary,
        // so classes annotated only with JAXB are still mapped.
        if (mapper == null) {
            mapper = createMapper(
                    (srcMapper) -> AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(),
                            new JaxbAnnotationIntrospector(srcMapper.getTypeFactory())));
        }

        return mapper;
    }

    private static XmlMapper createMapper(Function<XmlMapper, AnnotationIntrospector> getIntrospector) {

        // defaultUseWrapper(false) writes and reads lists as repeated elements without an
        // enclosing wrapper element; output is indented and starts with an XML declaration.
        XmlMapper mapper = XmlMapper.builder()
                .defaultUseWrapper(false)
                .enable(SerializationFeature.INDENT_OUTPUT)
                .enable(ToXmlGenerator.Feature.WRITE_XML_DECLARATION)
                .build();

        mapper.getFactory()
                .getXMLOutputFactory()
                .setProperty("org.codehaus.stax2.automaticNsPrefix", "");

        SimpleModule module = new SimpleModule();
        module.addDeserializer(Array.class, new StdDeserializer<Array>(Array.class) {
            @Override
            public Array deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

                // The whole element is read as a tree so that fields can be picked by name
                // regardless of their order.
                TreeNode node = jp.getCodec().readTree(jp);
                // Type STRING and the two-space value passed to the constructor remain if the
                // element lacks a type field or the empty-named text field.
                Array array = new Array(Array.Type.STRING, "  ");

                Iterator<String> fieldNames = node.fieldNames();

                while (fieldNames.hasNext()) {
                    String field = fieldNames.next();

                    switch (field) {
                        case "type":
                            // The cast requires a text node; any other node type throws
                            // ClassCastException.
                            array.setType(Array.Type.fromValue(((TextNode) node.get(field)).asText()));
                            break;
                        case "":
                            array.setValue(((TextNode) node.get(field)).asText());
                            break;
                        // Any other field is ignored.
                        default:
                            break;
                    }

                }
                return array;
            }
        });

        module.addDeserializer(Row.class, new StdDeserializer<Row>(Row.class) {
            @Override
            public Row deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

                TreeNode node = jp.getCodec().readTree(jp);
                // A Row must have a content object. Each field of that object becomes one DOM
                // element named after the field, with the field's text as its content; e.g.
                // content {a: x} yields <a>x</a>.
                ObjectNode contentNode = (ObjectNode) node.get("content");

                Iterator<Map.Entry<String, JsonNode>> elements = contentNode.fields();
                List<Object> content = new ArrayList<>();

                try {

                    // A non-namespace-aware, non-validating builder yields a fresh empty Document
                    // for each row, used only to create that row's elements.
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    builderFactory.setNamespaceAware(false);
                    builderFactory.setValidating(false);

                    Document document = builderFactory
                            .newDocumentBuilder()
                            .newDocument();

                    elements.forEachRemaining(entry -> {
                        Element rowContent = document.createElement(entry.getKey());
                        rowContent.setTextContent(entry.getValue().textValue());
                        content.add(rowContent);
                    });


                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return new Row(content);
            }
        });

        module.addDeserializer(Constant.class, new StdDeserializer<Constant>(Constant.class) {
            @Override
            public Constant deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

                TreeNode node = jp.getCodec().readTree(jp);
                Constant constant = new Constant();

                // dataType and the text value are both optional; a missing one leaves the new
                // Constant's default in place.
                TreeNode dataTypeNode = node.get("dataType");
                if(dataTypeNode != null ){
                    constant.setDataType(DataType.fromValue(((TextNode) dataTypeNode).asText()));
                }

                TreeNode valueNode = node.get("");
                if(valueNode != null ){
                    constant.setValue(((TextNode) valueNode).asText());
                }

                return constant;
            }
        });

        mapper.registerModule(module);
        mapper.setAnnotationIntrospector(getIntrospector.apply(mapper));
        // Case-insensitive matching lets element names differ in case from bean properties;
        // NON_EMPTY omits null and empty values, such as empty lists, from output.
        mapper.configure( MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        return mapper;
    }
}
