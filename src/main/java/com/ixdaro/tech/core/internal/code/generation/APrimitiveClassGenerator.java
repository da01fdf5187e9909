package com.ixdaro.tech.core.internal.code.generation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Generates a cell classes by copying a source class and replacing some placeholders by the proper
 * values.
 *
 */
public abstract class APrimitiveClassGenerator {

  private static final Logger LOGGER = Logger.getLogger(APrimitiveClassGenerator.class.getName());

  /** Template placeholder for type names in file content and destination file name. */
  protected static final String PRIMITIVE_PLACEHOLDER = "$prim$";
  /** Alternative uppercase template placeholder for static parts. */
  protected static final String PRIMITIVE_UPPER_PLACEHOLDER = "$PRIM_UPPER$";
  /**
   * Template name of types for which the primitive name is different from the corresponding wrapper
   * type. Taken by default from the class simple name and adjusted for the <code>
   * Integer</code> type.
   */
  protected static final String PRIMITIVE_UNSAFE_PLACEHOLDER = "$PRIM_UNSAFE$";
  /** Template name of <code>Object</code> type. Taken by default from the class simple name. */
  protected static final String PRIMITIVE_OBJECT_PLACEHOLDER = "$PRIM$";

  /**
   * Creates implementation class(es) in the same package with the given primitive type(s).
   *
   * @param source The path of the source file to process.
   * @param primitives The primitives to create.
   * @return The destination of the generated file(s).
   * @throws IOException
   */
  public Collection<Path> generateAll(Path source, Class<?>... primitives) throws IOException {
    // A null array is treated as empty, giving an empty collection and no files.
    int length = primitives != null ? primitives.length : 0;

    Collection<Path> destNames = new ArrayList<>();

    for (int i = 0; i < length; i++) {
      Class<?> prim = primitives[i];

      // Each primitive gets its own output file, and any existing file at that path is
      // overwritten.
      Path output = getOutputFile(source, prim);
      generate(
          source,
          output,
          getPrimitiveName(prim),
          getPrimitiveUnsafeName(prim),
          getPrimitiveWrapperName(prim));

      destNames.add(output);
    }

    return destNames;
  }

  /**
   * Gets the type <code>$prim$</code>.
   *
   * @param clazz The class which type is needed.
   * @return The <code>$prim$</code> value.
   */
  protected String getPrimitiveName(Class<?> clazz) {
    // Object keeps its capitalisation. Other classes are lowercased, e.g. Double gives "double"
    // and Long gives "long".
    if (clazz == Integer.class) {
      return "int";
    } else if (clazz == Object.class) {
      return clazz.getSimpleName();
    }

    return clazz.getSimpleName().toLowerCase();
  }

  /**
   * Gets the type <code>$PRIM_UNSAFE$</code>.
   *
   * @param clazz The class which type is needed.
   * @return The <code>$PRIM_UNSAFE$</code> value.
   */
  protected String getPrimitiveUnsafeName(Class<?> clazz) {
    if (clazz == Integer.class) {
      // Only Integer differs from the simple name here. Every other class, including Object, is
      // returned unchanged.
      return "Int";
    }

    return clazz.getSimpleName();
  }

  /**
   * Gets the type <code>$PRIM$</code>, generally the wrapper type like {@link Integer} for {@link
   * java.lang.Integer}.
   *
   * @param clazz The class which type is needed.
   * @return The <code>$PRIM$</code> value.
   */
  protected String getPrimitiveWrapperName(Class<?> clazz) {
    return clazz.getSimpleName();
  }

  /**
   * Processes the template and generates the implementation.
   *
   * @param source The path of the source file to process.
   * @param output Where to generate the file.
   * @param primAsString String representation of the primitive type.
   * @param unsafeAsString Unsafe, if needed, name of the primitive type.
   * @param objAsString String representation of the object type.
   * @throws IOException
   */
  protected void generate(
      Path source, Path output, String primAsString, String unsafeAsString, String objAsString)
      throws IOException {
    // Template and output both use the platform default charset, so the generated encoding follows
    // the machine running the generator.
    try (BufferedReader in = Files.newBufferedReader(source, Charset.defaultCharset());
        BufferedWriter out = Files.newBufferedWriter(output, Charset.defaultCharset())) {
      LOGGER.info("Generating " + output);

      String line;
      // readLine strips the line terminators and newLine writes the platform separator. Output
      // line endings therefore follow the platform, and the last line always ends with one.
      while ((line = in.readLine()) != null) {
        out.write(generateLine(line, primAsString, unsafeAsString, objAsString));
        out.newLine();
      }
      out.flush();
    }
  }

  /**
   * Generates a line of implementation from a template line.
   *
   * @param line The line of the template to process.
   * @param primAsString String representation of the primitive type.
   * @param unsafeAsString Unsafe, if needed, name of the primitive type.
   * @param objAsString String representation of the object type.
   * @return The corresponding output line.
   */
  protected String generateLine(
      String line, String primAsString, String unsafeAsString, String objAsString) {
    // Replacement is literal and case-sensitive, and no placeholder contains another. For Integer:
    // "$prim$" becomes "int", "$PRIM_UPPER$" becomes "INT", "$PRIM_UNSAFE$" becomes "Int", and
    // "$PRIM$" becomes "Integer".
    return line.replace(PRIMITIVE_PLACEHOLDER, primAsString)
        .replace(PRIMITIVE_UPPER_PLACEHOLDER, primAsString.toUpperCase())
        .replace(PRIMITIVE_UNSAFE_PLACEHOLDER, unsafeAsString)
        .replace(PRIMITIVE_OBJECT_PLACEHOLDER, objAsString);
  }

  /** Returns the file to generate for the given source and primitive. */
  protected abstract Path getOutputFile(Path source, Class<?> prim);

  /**
   * Method used to directly copy the generated files in the <code>target</code> directory.
   *
   * @param dest The path of the file to copy.
   * @param target The path of the target directory.
   * @throws IOException
   */
  protected static void copyToTarget(Path dest, Path target) throws IOException {
    // Only the file name is kept, so the copy lands directly in target whatever dest's directory.
    Path targetFile = target.resolve(dest.getFileName());
    // An existing file of that name is replaced. The target directory must already exist, or the
    // copy fails with an IOException.
    Files.copy(dest, targetFile, StandardCopyOption.REPLACE_EXISTING);
  }
}
