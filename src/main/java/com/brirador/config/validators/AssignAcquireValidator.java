package com.brirador.config.validators;

/**
 * The core validator of assigning basket symbols to users and acquiring them: as the default
 * validator, every message passes, and the basket checks let every change through.
 */
public class AssignAcquireValidator extends DefaultValidator {
}
