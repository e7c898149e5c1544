/*
 * Turns a record into the parts the publisher needs: ordered entity and partition key maps, a
 * timestamp taken from the time key, and an Avro record schema in JSON. The schema starts with the
 * five required long import fields, then adds one field per record entry in entry order. A field
 * is required when its name is a system key name and a null union otherwise. The methods only read
 * the immutable system data.
 */
package cern.nxcals.client;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.SystemData;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Encodes a record by the key definitions of its system. The key fields of the record are required, its other
 * fields nullable. A missing key field, a key field of the wrong type, an entry of an unknown type or a field named
 * like a system field makes the record illegal. The system's own key fields may carry system field names (the
 * time key is "timestamp").
 */
@RequiredArgsConstructor
class SystemDataServiceEncoder implements DataServiceEncoder<Map<String, Object>, Map<String, Object>, String, Long> {
    /**
     * This order fixes the order of the first five schema fields, so changing it changes every
     * schema string.
     */
    static final List<SystemFields> IMPORT_FIELDS = List.of(SystemFields.NXC_SYSTEM_ID,
            SystemFields.NXC_PARTITION_ID, SystemFields.NXC_ENTITY_ID, SystemFields.NXC_SCHEMA_ID,
            SystemFields.NXC_TIMESTAMP);
    /**
     * The name and namespace are written into the JSON text of each schema built here.
     */
    private static final String RECORD_NAME = "data0";
    private static final String NAMESPACE = "cern.nxcals";

    @NonNull
    private final SystemData systemData;

    @Override
    public Map<String, Object> encodeEntityKeyValues(ImmutableData data) {
        return keyValues(data, systemData.getEntityKeyNames());
    }

    @Override
    public Map<String, Object> encodePartitionKeyValues(ImmutableData data) {
        return keyValues(data, systemData.getPartitionKeyNames());
    }

    @Override
    public String encodeRecordFieldDefinitions(ImmutableData data) {
        // The keys are checked first, so a missing key is reported by its name before any field is
        // built. The set is rebuilt on each call.
        Set<String> keyNames = keyNames();
        keyNames.forEach(name -> requiredEntry(data, name));
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record(RECORD_NAME).namespace(NAMESPACE).fields();
        for (SystemFields field : IMPORT_FIELDS) {
            fields = fields.requiredLong(field.getValue());
        }
        for (ImmutableEntry entry : data.getEntries()) {
            String name = entry.getName();
            // Only the system's own key names may use a system field name. Any other such entry
            // would clash with the import fields added above.
            if (SystemFields.isFieldName(name) && !keyNames.contains(name)) {
                throw new IllegalRecordRuntimeException("Record field " + name + " is a system field name");
            }
            Schema type = Schema.create(avroType(entry));
            // With key names {variable_name, timestamp}, a DOUBLE entry named value becomes
            // ["null","double"], while a STRING variable_name stays a plain "string". noDefault
            // leaves each field without a default.
            fields = fields.name(name).type(keyNames.contains(name) ? type
                    : Schema.createUnion(Schema.create(Schema.Type.NULL), type)).noDefault();
        }
        return fields.endRecord().toString();
    }

    @Override
    public Long encodeTimeKeyValues(ImmutableData data) {
        ImmutableEntry entry = requiredEntry(data, systemData.getTimeKeyName());
        // Only INT64 passes. A time key of any other type is refused, not converted.
        if (!EntryType.INT64.equals(entry.getType())) {
            throw new IllegalRecordRuntimeException("Time key " + entry.getName() + " is not a long: " + entry);
        }
        return (Long) entry.get();
    }

    private Set<String> keyNames() {
        // A set, so a name that is both an entity key and a partition key appears once.
        Set<String> names = new HashSet<>(systemData.getEntityKeyNames());
        names.addAll(systemData.getPartitionKeyNames());
        names.add(systemData.getTimeKeyName());
        return names;
    }

    private static Map<String, Object> keyValues(ImmutableData data, Collection<String> names) {
        // LinkedHashMap keeps the order of the system's key names, so two records with the same
        // keys give maps that iterate alike.
        Map<String, Object> values = new LinkedHashMap<>();
        names.forEach(name -> values.put(name, requiredEntry(data, name).get()));
        return values;
    }

    private static ImmutableEntry requiredEntry(ImmutableData data, String name) {
        ImmutableEntry entry = data.getEntry(name);
        // A present entry whose value is null counts as missing.
        if (entry == null || entry.get() == null) {
            throw new IllegalRecordRuntimeException("Record lacks key field " + name + ": " + data);
        }
        return entry;
    }

    private static Schema.Type avroType(ImmutableEntry entry) {
        if (EntryType.INT64.equals(entry.getType())) {
            return Schema.Type.LONG;
        } else if (EntryType.DOUBLE.equals(entry.getType())) {
            return Schema.Type.DOUBLE;
        } else if (EntryType.STRING.equals(entry.getType())) {
            return Schema.Type.STRING;
        }
        // Any other EntryType ends here, and the whole record is refused.
        throw new IllegalRecordRuntimeException("Record field " + entry.getName() + " has unsupported type "
                + entry.getType());
    }
}
