/*
 * Generates at runtime, with Javassist, a class implementing IChunkBinding that is specialised to
 * one pair of chunk classes, and returns a fresh instance of it bound to a given source and target
 * chunk. getBinding turns the runtime classes of the two chunks into a CompilationKey.
 * getConstructorPosition maps that key to a slot in the shared constructor cache. On a miss,
 * compile builds the class from generated source for copy, transfer and transferContiguously. DIC
 * and cache are static and shared by all threads: slot allocation locks DIC, while cache growth
 * and compilation lock the class object.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.impl.BufferChunkDouble;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDouble;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

public class ChunkBindingCompiler {

	/**
	 * Gives each distinct pair of chunk classes a slot index in cache; the index is the map size
	 * at insertion, so slots are dense: 0, 1, 2 and so on.
	 */
	protected static final Map<CompilationKey, Integer> DIC = new HashMap<>();
	/**
	 * Holds one constructor per slot, null until that pair is compiled; starts with 8 slots and
	 * doubles when a slot index reaches the length.
	 */
	protected static Constructor<? extends IChunkBinding>[] cache = new Constructor[8];

	/**
	 * Identifies a binding by the exact runtime classes of the source and target chunks, so two
	 * subclasses of the same chunk type get distinct keys.
	 */
	protected static class CompilationKey {

		protected final Class<?> from;
		protected final Class<?> to;

		protected CompilationKey(Class<?> from, Class<?> to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public int hashCode() {
			// Direction matters: swapping from and to generally gives a different hash, matching
			// equals, which also keeps the two roles apart.
			return this.from.hashCode() + 31 * this.to.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			} else if (other.getClass() != this.getClass()) {
				return false;
			} else {
				CompilationKey key = (CompilationKey) other;
				// Identity comparison is enough because a class loader holds one Class object per
				// class.
				return this.from == key.from && this.to == key.to;
			}
		}

		@Override
		public String toString() {
			return this.from.getSimpleName() + " -> " + this.to.getSimpleName();
		}
	}

	/**
	 * Returns a new binding instance on every call; only the compiled class and its constructor
	 * are cached. Compilation, constructor lookup and instantiation failures all surface as
	 * IxdaRoRuntimeException.
	 */
	public static IChunkBinding getBinding(IChunk<?> from, IChunk<?> to) {
		CompilationKey key = new CompilationKey(from.getClass(), to.getClass());

		// Get the cache position for this binding, growing the cache if necessary.
		int compilationKey = getConstructorPosition(key);
		if (compilationKey >= cache.length) {
			synchronized (ChunkBindingCompiler.class) {
				// Another thread might have resized the compiled array.
				if (compilationKey >= cache.length) {
					// If we get to this point, no other thread was able to resize it yet. Thus this thread must.
					cache = Arrays.copyOf(cache, cache.length << 1);
				}
			}
		}

		Constructor<? extends IChunkBinding> compiled = cache[compilationKey];

		if (compiled == null) {
			synchronized (ChunkBindingCompiler.class) {
				// Re-reading under the lock lets only one thread compile a given pair; threads
				// that waited on the lock then find the stored constructor.
				compiled = cache[compilationKey];
				if (compiled == null) {
					String className = getClassName(from, to);
					Class<? extends IChunkBinding> compiledClass = compile(className, from, to);

					try {
						// The generated constructor declares the exact runtime classes of both
						// chunks as its parameter types, as set up in compile.
						compiled = compiledClass.getConstructor(from.getClass(), to.getClass());
					} catch (Exception e) {
						throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + key, e);
					}
					cache[compilationKey] = compiled;
				}
			}
		}

		try {
			return compiled.newInstance(from, to);
		} catch (Exception e) {
			throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + key, e);
		}
	}

	/**
	 * Looks up first under a short lock and allocates only on a miss. computeIfAbsent inside the
	 * second lock covers another thread inserting the same key between the two blocks, so each key
	 * keeps exactly one slot.
	 */
	private static int getConstructorPosition(CompilationKey key) {
		// Get the cache position for this binding.
		Integer position;
		synchronized (DIC) {
			position = DIC.get(key);
		}

		if (position == null) {
			// This binding is not yet managed, allocate a new position.
			synchronized (DIC) {
				return DIC.computeIfAbsent(key, k -> DIC.size());
			}
		} else {
			return position;
		}
	}

	/**
	 * For DirectChunkDouble to BufferChunkDouble this gives this package plus
	 * CompiledChunkBindind_DirectChunkDouble_BufferChunkDouble.
	 */
	protected static String getClassName(IChunk<?> from, IChunk<?> to) {
		return ChunkBindingCompiler.class.getPackage().getName() +
		       ".CompiledChunkBindind_" + from.getClass().getSimpleName() + "_" + to.getClass().getSimpleName();
	}

	/**
	 * Types the from and to fields with the concrete chunk classes, so the generated bodies call
	 * read and write directly on those classes. toClass with this class as neighbour defines the
	 * result in this class's package and loader.
	 */
	protected static Class<? extends IChunkBinding> compile(String className, IChunk<?> from, IChunk<?> to) {
		try {
			ClassPool classPool = ClassPool.getDefault();

			CtClass intf = classPool.get(IChunkBinding.class.getName());

			CtClass cls = classPool.makeClass(className);
			cls.addInterface(intf);

			CtClass fromClass = classPool.get(from.getClass().getName());
			CtClass toClass = classPool.get(to.getClass().getName());
			CtField fromField = new CtField(fromClass, "from", cls);
			CtField toField = new CtField(toClass, "to", cls);
			cls.addField(fromField);
			cls.addField(toField);

			cls.addConstructor(CtNewConstructor.make(
					new CtClass[] { fromClass, toClass },
					new CtClass[0],
					getConstructorSrc(className, from.getClass(), to.getClass()),
					cls
			));

			// The target's binding type picks the method names in the generated code, while the
			// source decides whether a null check is emitted.
			String type = getBindingType(to);

			cls.addMethod(CtNewMethod.make(getCopySrc(from, type), cls));
			cls.addMethod(CtNewMethod.make(getTransferSrc(from, type), cls));
			cls.addMethod(CtNewMethod.make(getTransferContiguouslySrc(from, type), cls));

			@SuppressWarnings("unchecked") final Class<? extends IChunkBinding> javaClass =
					(Class<? extends IChunkBinding>) cls.toClass(ChunkBindingCompiler.class);
			return javaClass;
		} catch (Exception e) {
			throw new IxdaRoRuntimeException("Could not compile class.", e);
		}
	}

	/**
	 * Maps the target's binding-type code to the suffix that forms the readX and writeX calls; for
	 * example, 96 gives readDouble and writeDouble. Any code not listed gives an empty suffix, so
	 * the calls become plain read and write.
	 */
	protected static String getBindingType(IChunk<?> to) {
		final String type;
		switch (to.getBindingType()) {
			case 80:
				type = "Float";
				break;
			case 96:
				type = "Double";
				break;
			case 48:
				type = "Int";
				break;
			case 64:
				type = "Long";
				break;
			case 0:
				type = "Boolean";
				break;
			default:
				type = "";
		}
		return type;
	}

	protected static IxdaRoRuntimeException unsupportedBinding(IChunk<?> from, IChunk<?> to) {
		return new IxdaRoRuntimeException("The binding between " + from + " and " + to + " is not supported.");
	}

	protected static String getConstructorSrc(String className, Class<?> from, Class<?> to) {

		// In Javassist source, $1 and $2 are the two constructor arguments, stored into the
		// generated fields.
		return "{\n" +
		       "  super();\n" +
		       "  this.from = $1;\n" +
		       "  this.to = $2;\n" +
		       "}\n";
	}

	/**
	 * The generated copy moves length consecutive values, from source row fromPos+i to target row
	 * toPos+i.
	 */
	public static String getCopySrc(IChunk<?> from, String type) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void copy(int fromPos, int toPos, int length) {\n");
		sb.append("\tfor(int i = 0; i < length; ++i) {\n");
		appendCopyLine(sb, from, "fromPos + i", "toPos + i", type);
		sb.append("\t}\n");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * mapping holds pairs of source row then target row, so length pairs consume 2*length entries;
	 * for example, {5,0,7,1} with length 2 copies row 5 to row 0 and row 7 to row 1.
	 */
	public static String getTransferSrc(IChunk<?> from, String type) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void transfer(int[] mapping, int length) {\n");
		sb.append("\tfor (int i = 0, j = 0; i < length; ++i) {\n");
		sb.append("\t\tfinal int fromPos = mapping[j++];\n");
		sb.append("\t\tfinal int toPos = mapping[j++];\n");
		appendCopyLine(sb, from, "fromPos", "toPos", type);
		sb.append("\t}\n");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Gathers the listed source rows into target rows 0 to length-1; for example, fromRows {4,9}
	 * writes rows 4 and 9 into rows 0 and 1.
	 */
	public static String getTransferContiguouslySrc(IChunk<?> from, String type) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void transferContiguously(int[] fromRows, int length) {\n");
		sb.append("\tfor(int i = 0; i < length; ++i) {\n");
		appendCopyLine(sb, from, "fromRows[i]", "i", type);
		sb.append("\t}\n");
		sb.append("}");

		return sb.toString();
	}

	protected static void appendCopyLine(final StringBuilder sb,
			final IChunk<?> from,
			final String srcIdx,
			final String dstIdx,
			final String type) {
		final String template;
		// A null check is emitted only when the source implements IArrayNullable and a typed
		// suffix exists; with an empty suffix the single-line form is used.
		final boolean nullable = from instanceof IArrayNullable && !type.isEmpty();
		if (nullable) {
			template =
					"    if(from.isNull(%{srcIdx})) {\n" +
							"      to.write(%{dstIdx}, null);\n" +
							"    } else {\n" +
							"      to.write%{Type}(%{dstIdx}, from.read%{Type}(%{srcIdx}));\n" +
							"    }\n";
		} else {
			template = "\t\t\tto.write%{Type}(%{dstIdx}, from.read%{Type}(%{srcIdx}));\n";
		}
		// The %{name} placeholders in the template are filled from the map of suffix and index
		// expressions.
		sb.append(StringUtil.format(template,
				ArrayUtil.mutableMap(
						"Type", type,
						"dstIdx", dstIdx,
						"srcIdx", srcIdx
				)));
	}

	/**
	 * Builds a direct-memory double chunk and a buffer double chunk, each with 100 rows, then
	 * compiles their binding and prints it.
	 */
	public static void main(String[] args) {
		IChunk<?> from = new DirectChunkDouble(100, Chunks.allocator().getNativeMemoryAllocator());
		IChunk<?> to = new BufferChunkDouble(100, DirectBufferAllocator.allocator());

		IChunkBinding binding = ChunkBindingCompiler.getBinding(from, to);
		System.out.println(binding);
	}

}
