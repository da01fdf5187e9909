package com.selsaren.compiler.impl;

import com.selsaren.util.impl.QfsArrays;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Root of the compiler hierarchy.
 *
 * <p>As of now, it is used for the generation of classes.
 *
 * @param <CompilerT> the kind of compiler extending this class
 */
public abstract class ACompiler<CompilerT extends ACompiler<CompilerT>>
    extends StringBuilderWithIndentation<CompilerT> {

  /** Range of dates written in generated file copyrights. */
  private static final String DATES = "2007-2021";

  // Annotations

  /** "@Override". */
  protected static final String OVERRIDE_ANNOTATION = "@Override";

  // Javadoc
  /** "&lt;p&gt;". */
  protected static final String PARAGRAPH_TAG = "<p>";

  /** "@author ". */
  protected static final String AUTHOR_ANNOTATION = "@author ";

  /** The author name written in generated javadocs. */
  protected static final String AUTHOR_NAME = "Example Vendor";

  /** "@param ". */
  protected static final String PARAM_ANNOTATION = "@param ";

  /** "@return ". */
  protected static final String RETURN_ANNOTATION = "@return ";

  /** "@throws ". */
  protected static final String THROW_ANNOTATION = "@throws ";

  /** "@see ". */
  protected static final String SEE_ANNOTATION = "@see ";

  /**
   * An array containing all the package parts of this {@link ACompiler} implementation.<br>
   * The package name is obtained by joining this array with a dot character.
   */
  protected final String[] packageName;

  /** The classes which have to be imported. */
  private final List<String> classesToImport = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param packageName An array containing all the package parts of this {@link ACompiler}
   *     implementation.<br>
   *     The package name is obtained by joining this array with a dot character.
   */
  protected ACompiler(final String... packageName) {
    // Null macros are passed on to StringBuilderWithIndentation.
    this(null, packageName);
  }

  /**
   * Constructor with macros.
   *
   * @param macros A map containing macros to replace
   * @param packageName An array containing all the package parts of this {@link ACompiler}
   *     implementation.<br>
   *     The package name is obtained by joining this array with a dot character.
   */
  protected ACompiler(final Map<String, String> macros, final String... packageName) {
    super(macros);
    // The array is stored as given, not copied.
    this.packageName = packageName;
  }

  /**
   * Creates the binding class file and writes the binding code into the file.
   *
   * @throws IOException if an I/O error occurs writing to or creating the file
   */
  protected void writeBindingToFile() throws IOException {
    // Find the output file path
    final Path basePath = Paths.get(new File("").getAbsolutePath());
    // Output path, relative to the working directory. For package {"com","x"} and class "Foo",
    // this is <cwd>/src/generated/java/com/x/Foo.java. Files.newBufferedWriter does not create
    // missing parent directories.
    final List<String> strings = new ArrayList<>();
    strings.add("generated");
    strings.add("java");
    strings.addAll(Arrays.asList(this.packageName));
    // The class name passes through replaceMacros before it becomes the file name.
    strings.add(replaceMacros(getClassName()) + ".java");
    final Path outputFile = basePath.resolve(Paths.get("src", strings.toArray(new String[0])));
    // Write the binding
    try (final BufferedWriter writer =
        Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
      final String bindingCode = generateSource();
      writer.write(bindingCode);
      writer.flush();
    }
  }

  /**
   * Generates the entire source code.
   *
   * @return the built string
   */
  protected String generateSource() {
    // The order of these calls is the order in the generated file. closeBody closes the brace
    // opened by the class declaration.
    generateHeader();
    generatePackage();
    generateImports();
    generateClassJavadoc();
    generateHandEditWarning();
    generateClassDeclaration();
    generateAttributes();
    generateMethods();
    closeBody();
    return buildString();
  }

  /** Generates the copyright header. */
  protected void generateHeader() {
    // CHECKSTYLE IGNORE HeaderPresent FOR NEXT 6 LINES
    ((ACompiler)
            ((ACompiler)
                    ((ACompiler)
                            ((ACompiler)
                                    ((ACompiler)
                                            ((ACompiler)
                                                    append("/*"))
                                                .appendNewLine(" * (C) Example Vendor ", DATES))
                                        .appendNewLine(" * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY"))
                            .appendNewLine(" * property of Example Vendor. Any unauthorized use,"))
                    .appendNewLine(" * reproduction or transfer of this material is strictly prohibited"))
            .appendNewLine(" */"))
        .emptyLine();
  }

  /** Generates the package of the class. */
  protected void generatePackage() {
    ((ACompiler) appendNewLine("package ", QfsArrays.join(".", this.packageName), ";")).emptyLine();
  }

  /**
   * Generates the required imports of this class, and appends a new line at the end of the
   * generation.
   */
  protected void generateImports() {
    // Subclasses fill the import list here, at generation time, not at construction.
    appendClassesToImport();
    // Sorting is in place and duplicates are kept, so a class added twice yields two import lines.
    Collections.sort(classesToImport);
    for (String classToImport : classesToImport) {
      appendNewLine("import ", classToImport, ";");
    }
    emptyLine();
  }

  /** Fill {@link #classesToImport} with the classes which have to be imported. */
  protected abstract void appendClassesToImport();

  /**
   * Adds the classes to import.<br>
   * It is exactly the same than {@link #appendClassToImport(String...)} but using a {@code
   * Class<?>} object.
   *
   * @param classes the classes to import
   */
  protected void appendClassToImport(final Class<?>... classes) {
    Arrays.stream(classes).map(Class::getName).forEach(classesToImport::add);
  }

  /**
   * Adds the classes to import.<br>
   * It is exactly the same than {@link #appendClassToImport(Class...)} but using a {@code String}
   * object.
   *
   * @param classes the classes to import
   */
  protected void appendClassToImport(final String... classes) {
    Collections.addAll(classesToImport, classes);
  }

  /** Generates the javadoc for the class. */
  protected abstract void generateClassJavadoc();

  /** Generates some hand edit warning. */
  protected void generateHandEditWarning() {
    ((ACompiler)
    ((ACompiler)
            ((ACompiler)
                    ((ACompiler)
                            ((ACompiler)
                                    ((ACompiler)
                                            ((ACompiler)
                                                    appendNewLine(
                                                        "//!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"))
                                                .appendNewLine("//    / \\"))
                                        .appendNewLine("//   / ! \\"))
                                .appendNewLine(
                                    "//  /  !  \\  Generated code, do not hand edit!!!!!!!!!!!!!!!"))
                        .appendNewLine("// /   !   \\"))
                    .appendNewLine("// ---------"))
            .appendNewLine("//!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"))
        .appendNewLine("// See ", getClass().getName());
  }

  /** Generates the auto-instantiated class. */
  protected abstract void generateClassDeclaration();

  /** Generates the attributes for the auto-instantiated class. */
  protected abstract void generateAttributes();

  /** Generates the methods between the brackets of auto-instantiated class. */
  protected abstract void generateMethods();

  /**
   * Gets the class name (without package) to generate.
   *
   * @return the name of the class
   */
  protected abstract String getClassName();

  /**
   * Appends the declaration of the class.
   *
   * @param isStatic true to define a static inner class
   * @param parentAbstraction the parent abstraction. {@code null} for nothing.
   * @param interfaces the interfaces to implement
   * @return this
   */
  protected CompilerT appendClassDeclaration(
      final boolean isStatic, final String parentAbstraction, final String... interfaces) {
    // For example, (true, "A", "I", "J") with class Foo gives "public static class Foo extends A
    // implements I, J {", followed by an indent and an empty line.
    return (CompilerT)
        ((ACompiler)
                ((ACompiler)
                        ((ACompiler)
                                ((ACompiler)
                                        ((ACompiler)
                                                ((ACompiler)
                                                        ((ACompiler)
                                                                ((ACompiler)
                                                                        ((ACompiler)
                                                                                appendNewLine(
                                                                                    "public "))
                                                                            .appendIf(
                                                                                isStatic, "static "))
                                                                    .append("class "))
                                                            .append(getClassName()))
                                                    .append(" "))
                                            .appendIf(
                                                null != parentAbstraction,
                                                "extends ",
                                                parentAbstraction,
                                                " "))
                                    .appendIf(
                                        removeEmptyStrings(interfaces).length > 0,
                                        "implements ",
                                        QfsArrays.join(", ", removeEmptyStrings(interfaces)),
                                        " "))
                            .append("{"))
                    .indent())
            .emptyLine();
  }

  /**
   * Appends the declaration of a to-be-implemented constructor and increase the indentation level.
   *
   * @param arguments the arguments of the constructor
   * @return this
   */
  protected CompilerT appendConstructorDeclaration(final String... arguments) {
    // Constructors are always public. The empty return type drops the type, and the method name is
    // the class name.
    return this.appendMethodDeclaration(true, "", getClassName(), arguments);
  }

  /**
   * Appends the declaration of a to-be-implemented method and increase the indentation level.
   *
   * @param isPublic true for public method and false for protected method
   * @param returnType the return type. Empty for a constructor
   * @param name the name of the method
   * @param arguments the arguments of the method
   * @return this
   */
  protected CompilerT appendMethodDeclaration(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    // For example, (false, "int", "size") gives "protected int size() {". An empty return type
    // leaves only the name.
    return (CompilerT)
        ((ACompiler)
                ((ACompiler)
                        ((ACompiler)
                                appendNewLine(isPublic ? "public" : "protected", " "))
                            .appendIf(returnType.length() > 0, returnType + " "))
                    .append(name, "(", QfsArrays.join(", ", removeEmptyStrings(arguments)), ") {"))
            .indent();
  }

  /**
   * Appends the declaration of a to-be-implemented method and increase the indentation level.
   *
   * <p>Arguments are displayed on several lines, like this:<br>
   * public String myFancyMethod( <br>
   * &lt;tab&gt;&lt;tab&gt;List&lt;String&gt; listOfString, <br>
   * &lt;tab&gt;&lt;tab&gt;String myString) {<br>
   * ...<br>
   * }
   *
   * @param isPublic true for public method and false for protected method
   * @param returnType the return type. Empty for a method with no return type (void)
   * @param name the name of the method
   * @param arguments the arguments of the method
   * @return this
   */
  protected CompilerT appendMethodDeclarationOnSeveralLines(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    // The last argument carries the closing ") {", so at least one argument is required.
    if (arguments.length == 0) {
      throw new UnsupportedOperationException("At least one argument is needed.");
    }

    ((ACompiler)
            ((ACompiler)
                    appendNewLine(isPublic ? "public" : "protected", " "))
                .appendIf(returnType.length() > 0, returnType + " "))
        .append(name, "(");

    // Every argument but the last ends with ",". Arguments are indented two levels beyond the
    // declaration.
    for (int i = 0; i < arguments.length - 1; i++) {
      appendNewLineWithAdditionalIndentation(2, arguments[i], ",");
    }

    return (CompilerT)
        ((ACompiler)
                ((ACompiler)
                        appendNewLineWithAdditionalIndentation(2, arguments[arguments.length - 1], ") {"))
                    .emptyLine())
            .indent();
  }

  /**
   * Appends the declaration of an overridden method and increase the indentation level.
   *
   * @param isPublic true for public method and false for protected method
   * @param returnType the return type. Empty for a method with no return type (void)
   * @param name the name of the method
   * @param arguments the arguments of the method
   * @return this
   */
  protected CompilerT appendOverridenMethodDeclaration(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    // @Override goes on its own line, above the declaration.
    appendNewLine(OVERRIDE_ANNOTATION);
    return appendMethodDeclaration(isPublic, returnType, name, arguments);
  }

  /**
   * Appends the declaration of an overridden method and increase the indentation level.
   *
   * <p>Arguments are displayed on several lines, like this:<br>
   * &#64;Override<br>
   * public String myFancyMethod( <br>
   * &lt;tab&gt;&lt;tab&gt;List&lt;String&gt; listOfString, <br>
   * &lt;tab&gt;&lt;tab&gt;String myString) {<br>
   * ...<br>
   * }
   *
   * @param isPublic true for public method and false for protected method
   * @param returnType the return type. Empty for a method with no return type (void)
   * @param name the name of the method
   * @param arguments the arguments of the method
   * @return this
   */
  protected CompilerT appendOverridenMethodDeclarationOnSeveralLines(
      final boolean isPublic,
      final String returnType,
      final String name,
      final String... arguments) {
    appendNewLine(OVERRIDE_ANNOTATION);
    return appendMethodDeclarationOnSeveralLines(isPublic, returnType, name, arguments);
  }

  /**
   * Remove the empty strings from the argument list.
   *
   * @param array The strings from which empty strings must be removed
   * @return A new String array without any empty String
   */
  protected String[] removeEmptyStrings(final String[] array) {
    final List<String> list = new ArrayList<>(Arrays.asList(array));
    // Removes every "" entry, wherever it is. A new array is returned and the input array is left
    // unchanged.
    list.removeAll(Collections.singleton(""));
    return list.toArray(new String[0]);
  }

  /**
   * Closes the body of the current class or method.
   *
   * @return this
   */
  protected CompilerT closeBody() {
    // Outdenting first puts the closing brace at the level of its declaration.
    return (CompilerT) ((ACompiler) outdent().appendNewLine("}")).emptyLine();
  }

  /**
   * Return a {@link JavadocBuilder} to build a javadoc.
   *
   * @return a {@link JavadocBuilder}
   */
  protected ACompiler<CompilerT>.JavadocBuilder startBuildingJavadoc() {
    // The builder starts at the compiler's current indent level, so the javadoc lines up with the
    // code it precedes.
    return new JavadocBuilder(getIndentLevel());
  }

  /** Special {@link StringBuilderWithIndentation} to generate Javadoc. */
  public class JavadocBuilder extends StringBuilderWithIndentation<JavadocBuilder> {

    /** True if a description has been set. */
    private boolean hasStarted = false;

    /** True if the javadoc can be built. */
    private boolean canBuild = false;

    /** True if this builder has ended building the javadoc. */
    private boolean hasBeenBuilt = false;

    /** True if a param, a return or a throw has been added. */
    private boolean hasParamReturnThrow = false;

    /** True if a see has been added. */
    private boolean hasSee = false;

    /**
     * Constructor.
     *
     * <p>Indent the javadoc at specified <tt>indentLevel</tt> and write the beginning of the
     * javadoc.
     *
     * @param indentLevel the desired indent level of the javadoc
     */
    protected JavadocBuilder(final int indentLevel) {
      // Null macros: the javadoc builder does not get the compiler's macro map.
      super(null);

      // Indent the javadoc at previous indent level
      for (int i = 0; i < indentLevel; i++) {
        indent();
      }

      startJavadoc();
    }

    /**
     * Add a description to the javadoc.
     *
     * <p>It should be the first element of the javadoc. Each item will be written on a new line.
     *
     * <p>This method has to be called only once in a javadoc.
     *
     * @param description a list of strings (each will be displayed on a new line)
     * @return this
     */
    public JavadocBuilder withDescription(String... description) {
      // Empty strings are dropped before the check. An all-empty description is ignored and does
      // not mark the builder as started, so buildOnOneLine remains possible.
      description = removeEmptyStrings(description);
      if (description.length == 0) {
        return this;
      }
      if (this.hasStarted) {
        throw new UnsupportedOperationException("A javadoc can only have one description.");
      }
      this.hasStarted = true;
      // canBuild is set only here, so build() requires a non-empty description.
      this.canBuild = true;

      for (String oop : description) {
        appendJavadocNewLine(oop);
      }

      return this;
    }

    /**
     * Add a paragraph to the javadoc.
     *
     * @param txts the paragraph to append (each will be displayed on a new line)
     * @return this
     */
    public JavadocBuilder withParagraph(String... txts) {
      txts = removeEmptyStrings(txts);
      if (txts.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }

      // The paragraph tag goes on its own line, before the first line of text.
      appendJavadocNewLine(PARAGRAPH_TAG).appendJavadocNewLine(txts[0]);
      for (int i = 1; i < txts.length; i++) {
        appendJavadocNewLine(txts[i]);
      }

      return this;
    }

    /**
     * Add the author to the javadoc.
     *
     * @return this
     */
    public JavadocBuilder withAuthor() {
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      // Author lines are not limited to one; each call writes another blank line and another
      // author tag.
      emptyJavadocLine().appendJavadocNewLine(AUTHOR_ANNOTATION, AUTHOR_NAME);
      return this;
    }

    /**
     * Add a parameter to the javadoc.
     *
     * @param description the parameters description
     * @return this
     */
    public JavadocBuilder withParam(String... description) {
      description = removeEmptyStrings(description);
      if (description.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      // param, return and throw share one flag, so only the first entry of that group is preceded
      // by a blank " *" line.
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        emptyJavadocLine();
      }

      appendJavadocNewLine(PARAM_ANNOTATION, description[0]);
      for (int i = 1; i < description.length; i++) {
        // Continuation lines are padded to the tag's width: "@param " is 7 characters, so 7 spaces
        // are used.
        appendJavadocNewLine(" ".repeat(PARAM_ANNOTATION.length()), description[i]);
      }

      return this;
    }

    /**
     * Add the return to the javadoc.
     *
     * @param description the return description
     * @return this
     */
    public JavadocBuilder withReturn(String... description) {
      description = removeEmptyStrings(description);
      if (description.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        emptyJavadocLine();
      }

      appendJavadocNewLine(RETURN_ANNOTATION, description[0]);
      for (int i = 1; i < description.length; i++) {
        appendJavadocNewLine(" ".repeat(RETURN_ANNOTATION.length()), description[i]);
      }

      return this;
    }

    /**
     * Add a thrown exception to the javadoc.
     *
     * @param description the exceptions description
     * @return this
     */
    public JavadocBuilder withThrow(String... description) {
      description = removeEmptyStrings(description);
      if (description.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      if (!this.hasParamReturnThrow) {
        this.hasParamReturnThrow = true;
        emptyJavadocLine();
      }

      appendJavadocNewLine(THROW_ANNOTATION, description[0]);
      for (int i = 1; i < description.length; i++) {
        appendJavadocNewLine(" ".repeat(THROW_ANNOTATION.length()), description[i]);
      }

      return this;
    }

    /**
     * Add a reference to the javadoc.
     *
     * @param description the reference description
     * @return this
     */
    public JavadocBuilder withSee(String... description) {
      description = removeEmptyStrings(description);
      if (description.length == 0) {
        return this;
      }
      if (!this.hasStarted) {
        throw new UnsupportedOperationException(
            "You must append a description to the javadoc before.");
      }
      // see has its own flag, so the see group gets its own blank separator line, apart from the
      // param group.
      if (!this.hasSee) {
        this.hasSee = true;
        emptyJavadocLine();
      }

      appendJavadocNewLine(SEE_ANNOTATION, description[0]);
      for (int i = 1; i < description.length; i++) {
        appendJavadocNewLine(" ".repeat(SEE_ANNOTATION.length()), description[i]);
      }

      return this;
    }

    /**
     * End the javadoc.
     *
     * @return the original {@link StringBuilderWithIndentation} with this {@link JavadocBuilder}
     *     built
     */
    @SuppressWarnings("unchecked")
    public CompilerT build() {
      if (!this.canBuild) {
        throw new UnsupportedOperationException("You cannot build a javadoc without description.");
      }
      if (this.hasBeenBuilt) {
        throw new UnsupportedOperationException(
            "You cannot build a javadoc more than one time.");
      }
      // The flag is set before closing, so any later build or buildOnOneLine call throws.
      this.hasBeenBuilt = true;
      return closeJavadoc().buildAndAppendToParentBuilder();
    }

    /**
     * End the javadoc and write it on one line.
     *
     * @param description the new line to write between the javadoc parenthesis
     * @return the original {@link StringBuilderWithIndentation} with this {@link JavadocBuilder}
     *     built
     */
    @SuppressWarnings("unchecked")
    public CompilerT buildOnOneLine(final String description) {
      if (this.hasBeenBuilt) {
        throw new UnsupportedOperationException("You cannot build a javadoc more than one time.");
      }
      if (this.hasStarted) {
        throw new UnsupportedOperationException(
            "You cannot build a one line javadoc because you already appended a description to the"
                + " javadoc.");
      }
      this.hasBeenBuilt = true;
      return append(" ", description, " */").buildAndAppendToParentBuilder();
    }

    /**
     * Starts the javadoc by appending "/**". On the new line, an indentation will be put
     *
     * @return this
     */
    private JavadocBuilder startJavadoc() {
      return ((JavadocBuilder) appendIndentation()).append("/**");
    }

    /**
     * Appends an empty line and starts a new line. This is used to avoid too much lines between
     * tags and descriptions
     *
     * @return this
     */
    private JavadocBuilder startJavadocNewLine() {
      // appendNewLine starts a new line, so this writes " *" followed by a space. Every javadoc
      // line therefore begins with " * ".
      return emptyJavadocLine().append(" ");
    }

    /**
     * Appends an empty line and starts a new line with the specified string. This is used to avoid
     * too much lines between tags and descriptions.
     *
     * @param text the string to append
     * @return this
     */
    private JavadocBuilder appendJavadocNewLine(final Object text) {
      // Single-argument calls bind to this overload rather than the varargs one, because Java
      // prefers a fixed-arity match.
      return startJavadocNewLine().append(text);
    }

    /**
     * Appends an empty line and starts a new line with the specified strings. This is used to avoid
     * too much lines between tags and descriptions. If <tt>objects</tt> is empty, an empty line is
     * appended.
     *
     * @param objects the Object to append
     * @return this
     */
    private JavadocBuilder appendJavadocNewLine(final Object... objects) {
      // With no objects, this writes only a bare " *" separator line.
      if (objects.length == 0) {
        return emptyJavadocLine();
      }
      startJavadocNewLine();
      for (Object o : objects) {
        append(o);
      }
      return getThis();
    }

    /**
     * Appends an empty line with a "*".
     *
     * @return this
     */
    private JavadocBuilder emptyJavadocLine() {
      return appendNewLine(" *");
    }

    /**
     * Closes the javadoc by appending "/".
     *
     * @return this
     */
    private JavadocBuilder closeJavadoc() {
      return emptyJavadocLine().append("/");
    }

    /**
     * Close the current Javadoc builder and build the current javadoc.
     *
     * @return the corresponding {@link ACompiler}
     */
    private CompilerT buildAndAppendToParentBuilder() {
      // The javadoc text, built with its own indentation, is spliced into the enclosing compiler
      // after ending that compiler's current line.
      return ACompiler.this.endLine().append(buildString());
    }
  }

  /**
   * Starts an if block.
   *
   * @param condition the condition argument of the if block
   * @return this
   */
  protected CompilerT startIfBlock(final String condition) {
    return startBlock("if", condition);
  }

  /**
   * Starts an else if block.
   *
   * @param condition the condition argument of the else if block
   * @return this
   */
  protected CompilerT startElseIfBlock(final String condition) {
    // The previous branch's brace is closed on the same line as "else if", at the outer level.
    return (CompilerT)
        ((ACompiler) outdent().appendNewLine("} else if (", condition, ") {")).indent();
  }

  /**
   * Starts an else block.
   *
   * @return this
   */
  protected CompilerT startElseBlock() {
    return (CompilerT) ((ACompiler) outdent().appendNewLine("} else {")).indent();
  }

  /**
   * Starts a for block.
   *
   * @param condition the statement controlling the for block.
   * @return this
   */
  protected CompilerT startForBlock(final String condition) {
    return startBlock("for", condition);
  }

  /**
   * Starts a while block.
   *
   * @param condition the condition controlling the while block.
   * @return this
   */
  protected CompilerT startWhileBlock(final String condition) {
    return startBlock("while", condition);
  }

  /**
   * Starts a code block. If <tt>type</tt> is an empty string, the block will have no type.
   *
   * @param type the type of the block
   * @param arguments the arguments of the block
   * @return this
   */
  protected CompilerT startBlock(final String type, final String arguments) {
    // With an empty type, a bare "{" is opened and arguments are ignored.
    return type.length() == 0
        ? (CompilerT) ((ACompiler) appendNewLine("{")).indent()
        : (CompilerT) ((ACompiler) appendNewLine(type, " (", arguments, ") {")).indent();
  }

  /**
   * Ends a block.
   *
   * @return this
   */
  protected CompilerT endBlock() {
    // Unlike closeBody, no empty line follows the brace.
    return (CompilerT) ((ACompiler) outdent().appendNewLine("}"));
  }

  /**
   * Starts a try block.
   *
   * @return this
   */
  protected CompilerT startTryBlock() {
    return (CompilerT) ((ACompiler) appendNewLine("try  {")).indent();
  }

  /**
   * Starts a catch block.
   *
   * @param types the types of the exceptions
   * @return this
   */
  protected CompilerT startCatchBlock(final String... types) {
    // Types are joined as a multi-catch, for example "A | B". The variable is always named e.
    return (CompilerT)
        ((ACompiler)
                outdent()
                    .appendNewLine("} catch (", QfsArrays.join(" | ", types), " e) {"))
            .indent();
  }

  /**
   * Starts a finally block.
   *
   * @return this
   */
  protected CompilerT startFinallyBlock() {
    return (CompilerT) ((ACompiler) outdent().appendNewLine("} finally {")).indent();
  }

  /**
   * For a class generated from a column, return the name of the primitive the column contains. For
   * instance, for {@code ADoubleColumnGenerated}, return "double".
   *
   * @param className The generated column for which to get the primitive name
   * @return The primitive name
   */
  protected static String getPrimitiveName(final String className) {
    final String contentClass = getContentClass(className);
    // Lowercasing works for Double, Float and Long ("Double" becomes "double"). Integer must map
    // to "int", and Object has no primitive, so it keeps its class name.
    if ("Integer".equals(contentClass)) {
      return "int";
    } else if ("Object".equals(contentClass)) {
      return "Object";
    }
    return contentClass.toLowerCase();
  }

  /**
   * For a class generated from a column, return the name of the class which contains the primitive
   * value. For instance, for {@code ADoubleColumnGenerated}, return "Double".
   *
   * @param className The generated column for which to get the contained content class
   * @return The contained content class
   */
  protected static String getContentClass(final String className) {
    // The first match wins, so the order of these checks decides ambiguous names: a name
    // containing both "Double" and "Int" resolves to "Double". "Int" is tested after "Long" and
    // "Float", and also matches any name containing "Integer".
    if (className.contains("Double")) {
      return "Double";
    } else if (className.contains("Float")) {
      return "Float";
    } else if (className.contains("Long")) {
      return "Long";
    } else if (className.contains("Int")) {
      return "Integer";
    } else if (className.contains("Object")) {
      return "Object";
    }
    throw new IllegalArgumentException("Unknown content class: " + className);
  }

  /**
   * For a class generated from a column, return its index in the sorted order:
   *
   * <ul>
   *   <li>2 Int (includes float)
   *   <li>3 Long (includes double)
   * </ul>
   *
   * Object has no content order. The goal of this order is to be able to perform promotion easily
   * in an {@link ACompiler}.
   *
   * @param className The generated column for which to get the order
   * @return The order of the content
   */
  protected static int getContentOrder(final String className) {
    final String content = getContentClass(className);
    // Double shares order 3 with Long, and Float shares order 2 with Integer. Object, which
    // getContentClass accepts, has no order and throws here.
    if (content.equals("Double") || content.equals("Long")) {
      return 3;
    } else if (content.equals("Float") || content.equals("Integer")) {
      return 2;
    } else {
      throw new IllegalArgumentException("This class doesn't have a content order: " + className);
    }
  }

  /**
   * Return true if the generated column contains double.
   *
   * @param columnType the generated column for which to get the contained content class
   * @return true if the generated column contains double
   */
  protected static boolean isDouble(final String columnType) {
    // These helpers inherit getContentClass's IllegalArgumentException for unknown names.
    return getContentClass(columnType).equals("Double");
  }

  /**
   * Return true if the generated column contains float.
   *
   * @param columnType the generated column for which to get the contained content class
   * @return true if the generated column contains float
   */
  protected static boolean isFloat(final String columnType) {
    return getContentClass(columnType).equals("Float");
  }

  /**
   * Return true if the generated column contains long.
   *
   * @param columnType the generated column for which to get the contained content class
   * @return true if the generated column contains long
   */
  protected static boolean isLong(final String columnType) {
    return getContentClass(columnType).equals("Long");
  }

  /**
   * Return true if the generated column contains int.
   *
   * @param columnType the generated column for which to get the contained content class
   * @return true if the generated column contains int
   */
  protected static boolean isInt(final String columnType) {
    return getContentClass(columnType).equals("Integer");
  }
}
