package com.ixdaro.tech.observability.internal;

/**
 * Encoding of the type of an attribute as integer flags.
 * <p>
 * A type holds the content type of the attribute, and flags telling whether it is an array, a
 * primitive or nullable.
 */
@SuppressWarnings("MagicNumber")
public class AttributeTypes {
    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private AttributeTypes() {
        // NOP
    }

    /**
     * The index from which flags describing the type indicate more about the attribute and its value
     */
    private static final int ZONE_ATTRIBUTES = 0x10000;

    /**
     * The index indicating which type is the attribute
     */
    private static final int ZONE_JAVATYPE = 0x100;

    /**
     * Bit indicating that the attribute is nullable
     */
    private static final int MASK_NULLABLE = 0x20000;

    /**
     * Bit indicating that the attribute is an array
     */
    private static final int MASK_ARRAY = 0x100;

    /**
     * Bit indicating that the attribute is a primitive java
     */
    private static final int MASK_PRIMITIVE = 0x200;

    /**
     * Mask for finding the attribute content's type
     */
    private static final int MASK_CONTENT = 0xF000;

    /**
     * Value for boolean content
     */
    public static final int CONTENT_BOOLEAN = 0;

    /**
     * Value for integer content
     */
    public static final int CONTENT_INT = 48;

    /**
     * Value for long content
     */
    public static final int CONTENT_LONG = 64;

    /**
     * Value for float content
     */
    public static final int CONTENT_FLOAT = 80;

    /**
     * Value for double content
     */
    public static final int CONTENT_DOUBLE = 96;

    /**
     * Value for string content
     */
    public static final int CONTENT_STRING = 144;

    /**
     * <p>
     * Create an attribute type from the given parameters.
     * </p>
     *
     * @param contentType Type of the content which will be used (see {@link #getContentType(int)} to know more about
     *                    it).
     * @param array       Whether the attribute is an array.
     * @param primitive   Whether the attribute is a primitive one.
     *
     * @return <p>
     *         The newly created attribute type.
     *         </p>
     */
    public static int createType(
            final int contentType,
            final boolean array,
            final boolean primitive) {
        // Default, not primitive, not a nullable instance, etc
        int type = 0;

        // Array?
        if (array) {
            type |= MASK_ARRAY;
        }
        // Java primitive type
        if (primitive) {
            // The primitive flag (0x200) only picks between the primitive and the boxed class for
            // scalars in getTypeClass. Array types ignore it, and String content is always
            // String.class.
            type |= MASK_PRIMITIVE;
        }

        // Multiplying by 0x100 shifts the content value 8 bits into the 0xF000 zone that
        // getContentType reads. This only round-trips for multiples of 16 below 256. A low nibble
        // would land in bits 8-11 and read back as the array or primitive flag, and 256 or more
        // would spill past the mask. Example: CONTENT_INT 48 (0x30) with primitive gives 0x3000 |
        // 0x200 = 0x3200.
        type |= contentType * ZONE_JAVATYPE;

        // No path here sets MASK_NULLABLE, so isNullable is false for every type built by
        // createType, including all TYPE_* constants.
        return type;
    }

    /** The type indicating that the attribute holds a string as value */
    public static final int TYPE_STRING = createType(CONTENT_STRING, false, false);

    /** The type indicating that the attribute holds a boolean as value */
    public static final int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, true);

    /** The type indicating that the attribute holds an integer as value */
    public static final int TYPE_INT = createType(CONTENT_INT, false, true);

    /** The type indicating that the attribute holds a long as value */
    public static final int TYPE_LONG = createType(CONTENT_LONG, false, true);

    /** The type indicating that the attribute holds a float as value */
    public static final int TYPE_FLOAT = createType(CONTENT_FLOAT, false, true);

    /** The type indicating that the attribute holds a double as value */
    public static final int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, true);

    /** The type indicating that the attribute holds an array of double as value */
    public static final int TYPE_DOUBLE_ARRAY = createType(CONTENT_DOUBLE, true, false);

    /** The type indicating that the attribute holds an array of float as value */
    public static final int TYPE_FLOAT_ARRAY = createType(CONTENT_FLOAT, true, false);

    /** The type indicating that the attribute holds an array of long as value */
    public static final int TYPE_LONG_ARRAY = createType(CONTENT_LONG, true, false);

    /** The type indicating that the attribute holds an array of int as value */
    public static final int TYPE_INT_ARRAY = createType(CONTENT_INT, true, false);

    /** The type indicating that the attribute holds an array of String as value */
    public static final int TYPE_STRING_ARRAY = createType(CONTENT_STRING, true, false);

    /** The type indicating that the attribute holds an array of booleans as value */
    public static final int TYPE_BOOLEAN_ARRAY = createType(CONTENT_BOOLEAN, true, false);

    /**
     * Gets the content type encoded in the given attribute type.
     *
     * @return One of the <code>CONTENT_*</code> values; an array type has the same content type
     *         as its elements.
     */
    public static int getContentType(final int type) {
        // This reverses the shift in createType: 0x9100 (TYPE_STRING_ARRAY) & 0xF000 = 0x9000, and
        // / 0x100 = 144, CONTENT_STRING. The array and primitive bits are discarded, so an array
        // type yields its element's content value.
        return (type & MASK_CONTENT) / ZONE_JAVATYPE;
    }

    /**
     * Whether a given integer is an attribute type that designs a primitive value or not.
     *
     * @return <code>true</code> if the given integer is a primitive attribute type,
     *         <code>false</code> otherwise.
     */
    public static boolean isPrimitive(final int type) {
        return (type & MASK_PRIMITIVE) != 0;
    }

    /**
     * Whether a given integer is an attribute type that is a nullable value or not.
     *
     * @return <code>true</code> if the integer embbeds the flag indicating that the attribute is
     *         nullable, <code>false</code> otherwise.
     */
    public static boolean isNullable(final int type) {
        return (type & MASK_NULLABLE) != 0;
    }

    /**
     * Whether a given integer is an attribute type that describes a collection of content.
     *
     * @return <code>true</code> if the given integer is the type of a collection of content,
     *         <code>false</code> otherwise.
     */
    public static boolean isArray(final int type) {
        return (type & MASK_ARRAY) != 0;
    }

    /**
     * Get the textual representation of an attribute type.
     *
     * @return The simple name of the class of the attribute.
     */
    public static String getTypeString(final int type) {
        // Throws IllegalArgumentException, through getTypeClass, for content values outside the
        // CONTENT_* set.
        return getTypeClass(type).getSimpleName();
    }

    /**
     * Get the textual representation of the content of the attribute under the integer form.
     *
     * @return The textual representation of a given integer.
     */
    public static String getContentTypeString(final int type) {
        final String typeStr = getTypeString(type);
        if (isArray(type)) {
            // Simple names of array classes end in "[]", so two characters are cut: "long[]"
            // becomes "long". This relies on getTypeClass returning only one-dimensional arrays.
            return typeStr.substring(0, typeStr.length() - 2);
        } else {
            return typeStr;
        }
    }

    /**
     * Returns the class that represents the type of an attribute.
     *
     * @param type
     *
     * @return Native type of the attribute.
     */
    public static Class<?> getTypeClass(final int type) {
        // Arrays map to primitive arrays or String[] whatever the primitive flag says. Scalars
        // follow the flag, so TYPE_INT gives int.class while createType(CONTENT_INT, false, false)
        // gives Integer.class. Any other content value, such as 16 from type 0x1000, throws
        // IllegalArgumentException.
        final int contentType = getContentType(type);
        if (isArray(type)) {
            switch (contentType) {
                case CONTENT_BOOLEAN:
                    return boolean[].class;
                case CONTENT_DOUBLE:
                    return double[].class;
                case CONTENT_FLOAT:
                    return float[].class;
                case CONTENT_INT:
                    return int[].class;
                case CONTENT_LONG:
                    return long[].class;
                case CONTENT_STRING:
                    return String[].class;
                default:
                    throw new IllegalArgumentException("Unknown content type: " + contentType
                            + ".");
            }
        } else {
            switch (contentType) {
                case CONTENT_BOOLEAN:
                    return isPrimitive(type) ? boolean.class : Boolean.class;
                case CONTENT_DOUBLE:
                    return isPrimitive(type) ? double.class : Double.class;
                case CONTENT_FLOAT:
                    return isPrimitive(type) ? float.class : Float.class;
                case CONTENT_INT:
                    return isPrimitive(type) ? int.class : Integer.class;
                case CONTENT_LONG:
                    return isPrimitive(type) ? long.class : Long.class;
                case CONTENT_STRING:
                    return String.class;
                default:
                    throw new IllegalArgumentException("Unknown content type: " + contentType
                            + ".");

            }
        }
    }

    /**
     * Returns the textual representation of an attribute type.
     *
     * @param type
     *
     * @return The {@link String} "Nullable " if the type is nullable, followed by the textual
     *         representation of the content and "[]" for arrays.
     */
    public static String toString(final int type) {
        // Puts back the "[]" stripped by getContentTypeString, so TYPE_LONG_ARRAY prints "long[]"
        // and TYPE_DOUBLE prints "double". The "Nullable " prefix appears only for types carrying
        // 0x20000, which createType never sets.
        final String content = getContentTypeString(type);
        final String arraySuffix = isArray(type) ? "[]" : "";
        final String nullable = isNullable(type) ? "Nullable " : "";
        return nullable + content + arraySuffix;
    }

    /**
     * Returns the textual representation of an array of attribute types.
     *
     * @param types
     *
     * @return The lines of text, one for each element of the array type.
     */
    public static String toString(final int[] types) {
        final StringBuilder builder = new StringBuilder();
        // Null and empty arrays both give an empty string. Lines are joined by '\n' with no
        // trailing newline: {TYPE_INT, TYPE_STRING_ARRAY} gives "0: int\n1: String[]".
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(i).append(": ").append(toString(types[i]));
            }
        }
        return builder.toString();
    }

}
