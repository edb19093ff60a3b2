/*
 * Renders a model as a multi-line text dump: the class name, then one "name = value" line per
 * field whose Java type has an SQL column mapping, read by reflection in the name-sorted field
 * order.
 */
package com.quavonix.database.modelobjects;

import java.lang.reflect.Field;

public abstract class DatabaseModel extends ModelRepository {

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append(this.getClass().getSimpleName());
        builder.append(" (");
        // The id line is written only when the key fell back to "id"; the loop below skips every
        // field named id, so it is never printed twice.
        String primaryKey = this.getPrimaryKey();
        if (primaryKey.equalsIgnoreCase("id")) {
            builder.append("\n");
            builder.append(primaryKey);
            builder.append(" = ");
            builder.append(String.valueOf(this.id));
        }
        for ( Field field : this.getSortedFields() ) {
            // Fields whose type has no SQL mapping (getSqlType gives null) are left out of the
            // dump.
            if (this.getSqlType(field.getType()) != null) {
                if (!field.getName().equals("id")) {
                    builder.append("\n");
                    builder.append(field.getName());
                    builder.append(" = ");

                    Object fieldValue;
                    try {
                        // A failed read prints its stack trace and shows "null" rather than
                        // stopping the whole dump.
                        fieldValue = this.getFieldValue(field);
                    } catch ( IllegalAccessException e ) {
                        e.printStackTrace();
                        fieldValue = null;
                    }
                    if (fieldValue == null) {
                        builder.append("null");
                    } else {
                        builder.append(String.valueOf(fieldValue));
                    }
                }
            }
        }
        builder.append("\n)");
        return builder.toString();
    }
}
