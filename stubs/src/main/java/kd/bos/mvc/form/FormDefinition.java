// Stand-in for the host platform's form metadata: a form read from classpath form/<formId>.json.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

public class FormDefinition {
    private String key;
    private String type;
    private String entity;
    private final List<String> plugins = new ArrayList<>();
    /** control key → its kind. */
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> containers = new LinkedHashMap<>();
    /** operation key → its definition ({"type": ..., "target": ...}); a plain type string is read as {"type": type}. */
    private final Map<String, JsonNode> operations = new LinkedHashMap<>();
    private JsonNode listNode;

    public static FormDefinition load(String formId) {
        try (InputStream in = FormDefinition.class.getClassLoader().getResourceAsStream("form/" + formId + ".json")) {
            if (in == null) {
                throw new KDBizException("Unknown form: " + formId + " (no form/" + formId + ".json on the classpath)");
            }
            JsonNode root = new ObjectMapper().readTree(in);
            FormDefinition def = new FormDefinition();
            def.key = root.path("key").asText(formId);
            def.type = root.path("type").asText("dynamic");
            def.entity = root.path("entity").asText(def.key);
            def.read(root);
            def.listNode = root.get("list");
            return def;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The list form of this bill form (its "list" part). */
    public FormDefinition listDefinition() {
        if (listNode == null) {
            throw new KDBizException("Form " + key + " has no list");
        }
        FormDefinition def = new FormDefinition();
        def.key = key;
        def.type = "list";
        def.entity = entity;
        def.read(listNode);
        return def;
    }

    private void read(JsonNode node) {
        for (JsonNode p : node.path("plugins")) {
            plugins.add(p.asText());
        }
        Iterator<Map.Entry<String, JsonNode>> it = node.path("controls").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            controls.put(e.getKey(), e.getValue().asText());
        }
        it = node.path("operations").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode value = e.getValue();
            if (value.isTextual()) {
                value = new ObjectMapper().createObjectNode().put("type", value.asText());
            }
            operations.put(e.getKey(), value);
        }
        it = node.path("containers").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            List<String> items = new ArrayList<>();
            for (JsonNode item : e.getValue()) {
                items.add(item.asText());
            }
            containers.put(e.getKey(), items);
        }
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public boolean isList() {
        return "list".equals(type) || "mobilelist".equals(type);
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public List<String> getContainerItems(String key) {
        return containers.get(key);
    }

    public JsonNode getOperation(String key) {
        return operations.get(key);
    }
}
