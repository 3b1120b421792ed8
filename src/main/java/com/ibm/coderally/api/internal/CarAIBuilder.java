/*
 * Compiles one Java source string in memory with the system compiler and loads the result through
 * a new class loader. Callers must set the source and class name, and may set a classpath, before
 * calling compile, because compile reads those fields directly. The compiler writes each class
 * file into an in-memory byte stream keyed by class name. The anonymous loader defines classes
 * from that map on demand, after first asking the parent. CompiledCarAI holds the loaded class and
 * makes new listener instances from it.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles a user's car AI from its source text in memory and loads it.
 */
public class CarAIBuilder {
	private final ClassLoader parent;
	private String source;
	private String className;
	/**
	 * Starts as an empty list, so compile without a set classpath passes an empty -classpath
	 * value.
	 */
	private List<File> classpath = new ArrayList<File>();

	public CarAIBuilder(ClassLoader parent) {
		this.parent = parent;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setClasspath(List<File> classpath) {
		this.classpath = classpath;
	}

	/**
	 * Compiles the source against the classpath entries that exist.
	 * @throws IllegalArgumentException with the compiler's messages when it does not compile
	 */
	public CompiledCarAI compile() throws ClassNotFoundException, IOException {
		// The system compiler is null when no javac is available, for example on a bare JRE.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new IllegalStateException("No Java compiler; run on a JDK");
		}
		StringBuilder path = new StringBuilder();
		// Only entries that exist are joined, with the platform separator; for example a.jar,
		// missing.jar and b.jar give "a.jar:b.jar" on Unix-like systems.
		for (File f : classpath) {
			if (f.exists()) {
				path.append(path.length() == 0 ? "" : File.pathSeparator).append(f.getPath());
			}
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		// The compiler fills this map as it writes every class file, including nested and
		// anonymous classes, keyed by binary name; findClass below reads it.
		final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
		StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
		ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String name, Kind kind, FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
					@Override
					public OutputStream openOutputStream() {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// A second output for the same name replaces the earlier stream.
						classes.put(name, out);
						return out;
					}
				};
			}
		};
		JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return source;
			}
		};
		// A null writer sends any extra compiler output to System.err; errors are gathered in the
		// diagnostics.
		boolean ok = compiler.getTask(null, fileManager, diagnostics, Arrays.asList("-classpath", path.toString()), null, Arrays.asList(unit)).call();
		fileManager.close();
		if (!ok) {
			StringBuilder message = new StringBuilder("Compilation of " + className + " failed:");
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
				// Each diagnostic adds its line number and its message in the default locale.
				message.append("\n  line ").append(d.getLineNumber()).append(": ").append(d.getMessage(null));
			}
			throw new IllegalArgumentException(message.toString());
		}
		// loadClass asks the parent first, so a class the parent can already load is taken from
		// the parent and not from the compiled bytes.
		ClassLoader loader = new ClassLoader(parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classes.get(name);
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}
		};
		// Throws ClassNotFoundException if className names no class in the map and none the parent
		// knows.
		return new CompiledCarAI(loader.loadClass(className));
	}

	/** A compiled AI class. */
	public static class CompiledCarAI {
		private final Class<?> type;

		CompiledCarAI(Class<?> type) {
			this.type = type;
		}

		/** A new instance of the class as a listener. */
		public CarListener getListener() {
			try {
				// Each call creates a new instance through the no-argument constructor; a class
				// that is not a CarListener fails the cast with an uncaught ClassCastException.
				return (CarListener) type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create " + type.getName() + ": " + e, e);
			}
		}
	}
}
