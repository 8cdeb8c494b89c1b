package com.brirador.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles uploaded Java sources (client filters, algorithms) with the JDK's compiler.
 */
public class DynamicCompiler {
	private static String classpath;

	/**
	 * The classpath sources are compiled against, or null while none has been set.
	 */
	public static synchronized String getClasspath() {
		return classpath;
	}

	public static synchronized void setClasspath(URL[] urls) throws URISyntaxException {
		StringBuilder path = new StringBuilder();
		for (URL url : urls) {
			if (path.length() > 0) {
				path.append(File.pathSeparator);
			}
			path.append(new File(url.toURI()).getPath());
		}
		classpath = path.toString();
	}

	/**
	 * Compiles one source file into targetDir (created if missing). Returns null on success, or
	 * the compiler's messages. A null classpath compiles against this process's own classpath.
	 */
	public static String compile(String sourceFile, String compileClasspath, String targetDir) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			return "No Java compiler in this runtime; run it on a JDK.";
		}
		Directory.mkdir(targetDir);
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
		try {
			List<String> options = Arrays.asList("-d", targetDir, "-classpath",
					compileClasspath != null ? compileClasspath : System.getProperty("java.class.path"));
			Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjects(new File(sourceFile));
			if (compiler.getTask(null, fileManager, diagnostics, options, null, units).call()) {
				return null;
			}
		} finally {
			try {
				fileManager.close();
			} catch (java.io.IOException e) {
			}
		}
		StringBuilder errors = new StringBuilder();
		for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
			errors.append(diagnostic.toString()).append(Util.EOL);
		}
		return errors.length() > 0 ? errors.toString() : "Compilation of " + sourceFile + " failed.";
	}
}
