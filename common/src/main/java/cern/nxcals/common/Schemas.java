package cern.nxcals.common;

/**
 * System fields that the Avro schemas of imported records carry, by the role they play.
 */
public enum Schemas {
    /**
     * The field name comes from SystemFields, so the two stay in step.
     */
    SCHEMA_ID(SystemFields.NXC_SCHEMA_ID);

    private final SystemFields field;

    Schemas(SystemFields field) {
        this.field = field;
    }

    public String getFieldName() {
        return field.getValue();
    }
}
