package com.brirador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An uploaded filter source compiled and loaded as ClientFilterProvider does, then changed and
 * loaded again.
 */
public class DynamicCompilerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compilesLoadsAndReloadsAnUploadedSource() throws Exception {
		String targetDir = folder.getRoot().getPath() + File.separator + "server";
		File source = new File(targetDir + File.separator + "jms", "Hello.java");
		source.getParentFile().mkdirs();

		write(source, "package jms; public class Hello { public String toString() { return \"hello\"; } }");
		assertNull(DynamicCompiler.compile(source.getPath(), DynamicCompiler.getClasspath(), targetDir));
		assertEquals("hello", DynamicClassLoader.loadClass("jms.Hello", targetDir).newInstance().toString());

		write(source, "package jms; public class Hello { public String toString() { return \"hello again\"; } }");
		assertNull(DynamicCompiler.compile(source.getPath(), DynamicCompiler.getClasspath(), targetDir));
		assertEquals("hello again", DynamicClassLoader.loadClass("jms.Hello", targetDir).newInstance().toString());

		write(source, "package jms; public class Hello { int x = \"text\"; }");
		String errors = DynamicCompiler.compile(source.getPath(), DynamicCompiler.getClasspath(), targetDir);
		assertTrue(errors, errors.contains("Hello.java") && errors.contains("incompatible types"));
	}

	private static void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}
}
