// Stand-in internal: builds entity types from the schema files entity/<key>.json on the classpath (contract format).
package kd.bos.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDException;

public final class SchemaLoader {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private SchemaLoader() {
    }

    /** The entity type of entity/<key>.json, or null when there is no such file. */
    public static MainEntityType load(String key) {
        try (InputStream in = SchemaLoader.class.getClassLoader().getResourceAsStream("entity/" + key + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode root = MAPPER.readTree(in);
            String table = root.hasNonNull("table") ? root.get("table").asText() : key;
            MainEntityType type = new MainEntityType(key, table);
            type.addProperty(new DynamicProperty("id", "long"));
            addFields(type, root.get("fields"), key);
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read entity/" + key + ".json", e);
        }
    }

    private static void addFields(DynamicObjectType owner, JsonNode fields, String file) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            owner.addProperty(property(owner, e.getKey(), e.getValue(), file));
        }
    }

    private static DynamicProperty property(DynamicObjectType owner, String name, JsonNode spec, String file) {
        String kind = spec.isTextual() ? spec.asText() : spec.path("type").asText("text");
        DynamicProperty p;
        switch (kind) {
            case "text":
            case "multilang":
            case "integer":
            case "long":
                p = new DynamicProperty(name, kind);
                break;
            case "decimal":
            case "qty":
                p = new DecimalProp(name, kind);
                break;
            case "amount":
                p = new AmountProp(name, kind);
                break;
            case "price":
                p = new PriceProp(name, kind);
                break;
            case "date":
                p = new DateProp(name, kind);
                break;
            case "datetime":
                p = new DateTimeProp(name, kind);
                break;
            case "boolean":
                p = new BooleanProp(name, kind);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name, kind);
                Iterator<Map.Entry<String, JsonNode>> items = spec.path("items").fields();
                while (items.hasNext()) {
                    Map.Entry<String, JsonNode> item = items.next();
                    combo.getItems().put(item.getKey(), item.getValue().asText());
                }
                p = combo;
                break;
            case "basedata":
                p = new BasedataProp(name, kind, spec.path("entity").asText());
                break;
            case "user":
                p = new BasedataProp(name, kind, "bos_user");
                break;
            case "attachment":
                EntityType attType = new EntityType(name);
                attType.setParent(owner);
                attType.addProperty(new DynamicProperty("id", "long"));
                attType.addProperty(new BasedataProp("fbasedataid", "basedata", "bd_attachment"));
                p = new AttachmentProp(name, kind, attType);
                break;
            case "entry":
                EntityType rowType = new EntityType(name);
                rowType.setParent(owner);
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(new DynamicProperty("seq", "integer"));
                addFields(rowType, spec.get("fields"), file);
                p = new EntryProp(name, kind, rowType);
                break;
            default:
                throw new KDException("entity/" + file + ".json: field '" + name + "' has unknown type '" + kind + "'");
        }
        if (spec.hasNonNull("name")) {
            p.setDisplayName(new LocaleString(spec.get("name").asText()));
        }
        if (spec.has("default")) {
            Object def = MAPPER.convertValue(spec.get("default"), Object.class);
            p.setDefaultValue(p instanceof BasedataProp ? def : p.convert(def));
        }
        return p;
    }
}
