package com.aldavio.utils.validators;

import com.brirador.message.Message;
import com.brirador.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;

/**
 * Takes the broker algorithm tags from the message's destination configuration ("/Destination",
 * the instance named as the destination): its setting "Broker Algo Tags" maps each FIX tag
 * ("Tag") to its value ("Value"). A tag the message already has is left as it is.
 */
public class DefaultValidatorMethods implements ValidatorMethods {
	private static final String CLASSNAME = DefaultValidatorMethods.class.getName();
	private static final DefaultValidatorMethods singleton = new DefaultValidatorMethods();

	private final ConfigCache destinations = new ConfigCache("/Destination");

	public static ValidatorMethods getInstance() {
		return singleton;
	}

	public void decorateMessageForBrokerAlgos(Message message) {
		try {
			Config destination = message.getDestinationName() == null ? null : destinations.get(message.getDestinationName());
			Config tags = destination == null ? null : destination.getChild("Broker Algo Tags");
			if (tags == null || !(tags.getValue() instanceof MappingData)) {
				return;
			}
			for (GridData.Row row : ((MappingData) tags.getValue()).getGridData().getRows()) {
				int tag = Integer.parseInt(String.valueOf(row.getColumnValue("Tag")).trim());
				if (message.getUserDefinedField(tag) == null) {
					message.setUserDefinedField(tag, String.valueOf(row.getColumnValue("Value")));
				}
			}
		} catch (Exception e) {
			Log.error(CLASSNAME, "decorateMessageForBrokerAlgos", "Unable to add the broker algorithm tags of " + message.getDestinationName(), e);
		}
	}
}
