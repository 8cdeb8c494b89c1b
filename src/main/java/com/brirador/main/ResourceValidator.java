package com.brirador.main;

import com.brirador.utils.properties.PropertyFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The resources a process shares with its peers, so that the basket server and the trade
 * monitor can check that they agree: the flat file directory one writes and the other replays,
 * and the trade database. Travels as XML (the java.util.Properties XML form).
 */
public class ResourceValidator implements Serializable {
	private static final long serialVersionUID = 1L;

	private Properties resources = new Properties();

	/**
	 * Reads this process's resources from the property file.
	 */
	public void acquireData() {
		PropertyFile propertyFile = PropertyFile.getInstance();
		resources.setProperty("FlatFileDir", new File(propertyFile.getFlatFileDir()).getAbsolutePath());
		resources.setProperty("TradeDB", propertyFile.getProperty("TradeDB", ""));
	}

	public String toXML() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resources.storeToXML(out, null, StandardCharsets.UTF_8);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static ResourceValidator createResourceValidator(String xml) throws Exception {
		ResourceValidator validator = new ResourceValidator();
		try {
			validator.resources.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (InvalidPropertiesFormatException e) {
			// Not serializable: the text alone reaches a remote caller.
			throw new Exception(e.getMessage());
		}
		return validator;
	}

	/**
	 * One line for each resource that differs, or null when they all agree.
	 */
	public String[] compare(ResourceValidator other) {
		TreeSet<String> names = new TreeSet<String>(resources.stringPropertyNames());
		names.addAll(other.resources.stringPropertyNames());
		List<String> conflicts = new ArrayList<String>();
		for (String name : names) {
			String mine = resources.getProperty(name);
			String theirs = other.resources.getProperty(name);
			if (mine == null ? theirs != null : !mine.equals(theirs)) {
				conflicts.add(name + ": " + mine + " here, " + theirs + " there");
			}
		}
		return conflicts.isEmpty() ? null : conflicts.toArray(new String[conflicts.size()]);
	}

	public String toString() {
		return "ResourceValidator" + resources;
	}
}
