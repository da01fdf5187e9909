package com.ixdaro.database.datastore.api.description.impl;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.api.description.IVectorFieldDescription;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.format.impl.AVectorParser;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Lombok equality and hash cover every non-static field, mutable ones included, so calling a
 * setter changes the hash code of an instance.
 */
@FieldDefaults(level = PRIVATE)
@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode
public final class VectorFieldDescription implements IVectorFieldDescription {

  /** Name of the field. */
  @ToString.Include
  @Getter
  final String name;

  /** Type of the vectors. */
  @Getter
  String dataType;

  /** Default value for the vector. */
  Object defaultValue;

  /** Specify if the field is nullable. */
  @Getter
  boolean nullable;

  /** Class of the vector. */
  @Getter
  Class<?> contentClass;

  /** Global default swap directory. */
  private static volatile String defaultSwapDirectory;

  /** Fixed size of the vector. */
  @Getter
  int size = -1;
  @Getter
  @Setter
  boolean swapped = false;

  /** Swapping directory for vectors. */
  String configuredSwappingDirectory = null;
  volatile String actualSwappingDirectory = null;

  /** Preferred vector chunk size for the vectors of this field. */
  int vectorBlockSize = -1;

  @Getter
  String parsingSeparator = String.valueOf(AVectorParser.getDefaultDelimiter());

  /**
   * This is the component type given to the constructor. The dataType field is rebuilt from it
   * whenever the size or the separator changes.
   */
  final String componentType;

  /** Key of the custom parser plugin (if any) to parse raw values in this field. */
  @Getter
  String parserPluginKey;


  /**
   * Constructor of {@link VectorFieldDescription}.
   *
   * @param name of the field
   * @param dataType type of the vector component
   */
  public VectorFieldDescription(@NonNull final String name,
      @NonNull final String dataType) {
    this.name = name;
    this.nullable = true;
    this.defaultValue = null;
    this.componentType = dataType;
    updateDataType();
  }

  @Override
  public Object getDefault() {
    return this.defaultValue;
  }

  @Override
  public boolean supportEmptyString() {
    return false;
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return null;
  }

  /**
   * Returns the global default swap directory.
   *
   * @return the global default swap directory
   */
  public static String getDefaultSwapDirectory() {
    // This is double-checked locking. The volatile field makes the second check and the final read
    // see a fully assigned path, and the temporary directory is created only once per JVM.
    if (defaultSwapDirectory == null) {
      synchronized (VectorFieldDescription.class) {
        if (defaultSwapDirectory == null) {
          try {
            defaultSwapDirectory = Files.createTempDirectory("activepivot_swap")
                .toAbsolutePath()
                .toString();
          } catch (final IOException e) {
            throw new IxdaRoRuntimeException("Unable to create a default swap directory.", e);
          }
        }
      }
    }

    return defaultSwapDirectory;
  }

  /**
   * Returns the actual swap directory, for actual swapping.
   *
   * @return the actual swapping directory
   */
  public String getOrCreateActualSwapDirectory() {
    // With no configured directory there is nothing to create. The default directory is handled by
    // getSwappingDirectory instead.
    if (this.configuredSwappingDirectory == null) {
      return null;
    }

    // The result is kept once computed. A later call to setSwappingDirectory does not reset it.
    if (this.actualSwappingDirectory == null) {
      synchronized (this) {
        if (this.actualSwappingDirectory == null) {
          try {
            // the runtime start time gives each run its own sub-directory
            final Path swapPath = Paths.get(this.configuredSwappingDirectory,
                String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
            final String swapDirectory = swapPath.toAbsolutePath().toString();

            if (!Files.exists(swapPath)) {
              Files.createDirectory(swapPath);
            }
            this.actualSwappingDirectory = swapDirectory;
          } catch (IOException e) {
            throw new ConfigurationException(
                "Unable to create the swap directory.",
                "Make sure activepivot has the read/write permissions to the "
                    + this.configuredSwappingDirectory
                    + " directory.",
                e);
          }
        }
      }
    }

    return this.actualSwappingDirectory;
  }

  /**
   * Updates the type of the vector from the component type, the size and the parsing separator.
   * Also updates:
   * <ul>
   * <li>The {@link #contentClass}.</li>
   * <li>The {@link #parserPluginKey}.</li>
   * </ul>
   */
  private void updateDataType() {
    // The data type is built first because the content class and the parser key are both looked up
    // from it.
    this.dataType = buildDataType();
    this.contentClass = FieldDescription.getDefaultContentClass(this.dataType);
    final ILiteralType literalType = ILiteralType.fromRegistry(this.dataType);
    this.parserPluginKey = literalType.getParser();
  }

  /**
   * Builds vector type from components size, size and parsing separator.
   *
   * @return the built vector type.
   */
  private String buildDataType() {
    // A component "double" with size 3 and separator "," gives "double[3][,]". With size -1 the
    // brackets stay empty: "double[][,]".
    return this.componentType
        + "["
        + (this.size != -1 ? this.size : "")
        + "]"
        + "["
        + this.parsingSeparator
        + "]";
  }

  /**
   * Configures the field to create a fixed sized vectors. &nbsp;<br>
   * &nbsp;<br>
   * The configured value must be:<br>
   * <code>&nbsp;-1</code>: variable size vectors<br>
   * <code>&nbsp;n >= 0</code>: fixed size vectors of <code>n</code> elements
   *
   * @param size the size to configure
   */
  public void setSize(final int size) {
    this.size = size;
    updateDataType();
    // An existing default value is checked again, because it may not match the new fixed size.
    validateDefaultValue(this.defaultValue);
  }

  /**
   * Configures the vector to be swapped. The vectors will be swapped in the given swapping
   * directory.
   *
   * @param swappingDirectory the directory for the swap vectors
   */
  public void setSwappingDirectory(String swappingDirectory) {
    this.configuredSwappingDirectory = swappingDirectory;
  }

  /**
   * Sets the block size of the vector.
   *
   * @param vectorBlockSize the size to configure
   */
  public void setVectorBlockSize(int vectorBlockSize) {
    checkVectorBlockSize(vectorBlockSize);
    this.vectorBlockSize = vectorBlockSize;
  }

  private void checkVectorBlockSize(int vectorBlockSize) {
    // Variable-size vectors (-1) accept any block size. With size 3, a block size of 10 is
    // rejected and 12 is accepted.
    if (this.size > 0 && vectorBlockSize % this.size != 0) {
      throw new ConfigurationException(
          "Trying to set a custom block ("
              + vectorBlockSize
              + ") size that isn't a multiple of the size of the vector ("
              + this.size
              + ").",
          "Please pick a block size that is a multiple of your vectors size.");
    }
  }

  /**
   * Sets the parsing delimiter of the vector.
   *
   * @param parsingSeparator the delimiter to configure
   */
  public void setParsingSeparator(String parsingSeparator) {
    this.parsingSeparator = parsingSeparator;
    updateDataType();
  }

  @Override
  public String getSwappingDirectory() {
    // A swapped field without a configured directory falls back to the shared temporary directory.
    // A field that is neither swapped nor configured gets null.
    if (this.swapped && this.configuredSwappingDirectory == null) {
      return getDefaultSwapDirectory();
    } else if (!this.swapped && this.configuredSwappingDirectory != null) {
      throw new ConfigurationException(
          "The field "
              + this.getName()
              + " has a swap directory defined, although swap is disabled.",
          "Please don't set a swap directory for non-swapped field, or enable swap.");
    }

    return getOrCreateActualSwapDirectory();
  }

  @Override
  public int getVectorBlockSize() {
    final int componentDataType = getComponentType();
    int blockSize = this.vectorBlockSize;
    // if a custom vectorBlockSize has been specified let's use that.
    if (blockSize == -1) {
      // we compute the block size only for primitive vectors, otherwise don't do anything.
      if (Types.isPrimitive(componentDataType)) {
        // Let's do powers of 2 within [size, DEFAULT_BLOCK_SIZE]
        int newVectorBlockSize;
        // A negative size means variable length, so there is no element count to align blocks to.
        if (this.size <= 0) {
          // In case of variable sized vectors, we just return the DEFAULT_BLOCK_SIZE
          newVectorBlockSize = Vectors.DEFAULT_BLOCK_SIZE;
        } else {
          // Otherwise let's compute the vectorBlockSize
          newVectorBlockSize = this.size;
          // Doubling keeps the block a multiple of the size, so the check below passes. Size 3
          // gives 3, 6, 12 and so on up to the first value at or above the default block size.
          while (newVectorBlockSize < Vectors.DEFAULT_BLOCK_SIZE) {
            newVectorBlockSize <<= 1;
          }
        }
        // The computed size is not stored, so a later change of the size is taken into account.
        blockSize = newVectorBlockSize;
      }
    }
    // Checked again here because setSize may have changed the size after a custom block size was
    // set.
    checkVectorBlockSize(blockSize);

    return blockSize;
  }

  /**
   * Configures the default value to return for the field when no value has been written yet. <br>
   * &nbsp;<br>
   * The configured value must be one of the following:
   * <ul>
   * <li>An array.
   * <li>An {@link IVector} instance.
   * <li><code>null</code> to have no default value
   * </ul>
   *
   * @param defaultValue the default value to configure.
   */
  public void setDefaultValue(Object defaultValue) {

    validateDefaultValue(defaultValue);

    this.defaultValue = defaultValue;
    if (defaultValue != null) {
      // A non-null default makes the field non-nullable. Setting null afterwards does not make it
      // nullable again.
      this.nullable = false;
    }
  }

  private void validateDefaultValue(Object defaultValue) {
    if (defaultValue != null
        && !defaultValue.getClass().isArray()
        && !(defaultValue instanceof IVector)) {
      throw new ConfigurationException(
          "Only null, arrays or IVectors are accepted as the default value for a vector field. Was "
              + defaultValue
              + ".",
          "Please use a default value of a proper type.");
    }

    // Arrays of any component type are accepted. Only their length is checked against the fixed
    // size.
    if (defaultValue != null && defaultValue.getClass().isArray()) {
      final int arrayLength = Array.getLength(defaultValue);
      validateDefaultValueSize(defaultValue, arrayLength);
    }

    if (defaultValue instanceof IVector) {
      final IVector vector = (IVector) defaultValue;
      final int arrayLength = vector.size();
      validateDefaultValueSize(defaultValue, arrayLength);
    }
  }

  private void validateDefaultValueSize(final Object defaultValue, final int defaultValueSize) {
    if (this.size != -1 && this.size != defaultValueSize) {
      throw new ConfigurationException(
          "Trying to set a default value of size "
              + defaultValueSize
              + " on a vector field "
              + this.name
              + " of fixed size "
              + this.size
              + ". Default value:"
              + defaultValue
              + ".",
          "Please use a default value of correct size, or don't set a size for this vector field.");
    }
  }

  @Override
  public int getComponentType() {
    // The component type is derived from the registered literal type of the built data type
    // string, not from the stored component type.
    int contentType = ILiteralType.fromRegistry(getDataType()).getContentType();
    return Vectors.getComponentTypeFromContentType(contentType);
  }

  @Override
  public IFieldType getType() {
    return FieldType.builder()
        .dataClass(this.contentClass)
        .nullable(this.nullable)
        .defaultValue(this.defaultValue)
        .build();
  }
}
