/*
 * Keeps the server's set of basket and message validators and exposes them as one chained
 * Validator. On a basket or strategy server, construction registers a validator plugin and a
 * config listener. It then builds a comma-separated class-name list, core validators first and
 * then any configured ones, and loads each class, preferring the plugin's class loader. Plugin
 * reload events and saves of the validator config rebuild the set the same way under the write
 * lock, while the chained validator's calls iterate the current set under the read lock.
 * Validators that do not override the two deletion checks are recorded during loading and skipped
 * by those checks.
 */
package com.brirador.basketserver;

import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.config.validators.AssignAcquireValidator;
import com.brirador.config.validators.CoreValidator;
import com.brirador.config.validators.DefaultValidator;
import com.brirador.config.validators.Validator;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.Message;
import com.brirador.utils.Log;
import com.brirador.utils.properties.ConfigUtil;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.killswitch.core.KillSwitchValidator;
import com.aldavio.library.util.StringUtils;
import com.aldavio.plugin.Plugin;
import com.aldavio.plugin.PluginEvent;
import com.aldavio.plugin.PluginEventListener;
import com.aldavio.plugin.PluginManager;
import com.aldavio.plugin.PluginReloadEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ValidatorProvider {

    /**
     * Listens both to configuration saves and to plugin events, and turns either into a full
     * reload of the validator set. It is registered only by initValidatorPlugin.
     */
    private class ValidatorConfigListener extends ConfigListenerAdapter implements PluginEventListener {
        private static final long serialVersionUID = 1L;

        @Override
        public void onPluginEvent(PluginEvent event) {
            // A reload is done only on a server process and only while the reload property is not
            // set to false; an absent property counts as true.
            if (event instanceof PluginReloadEvent && PropertyFile.getInstance().isServer() &&
                    PropertyFile.getInstance().getBoolean(RELOAD_VALIDATOR, true)) {
                // Setting the reload flag first makes a load failure roll back to the previous
                // validators instead of exiting the process.
                ValidatorProvider.this.is_reload = true;
                ValidatorProvider.this.loadValidator(getValidatorsClassNameFromProperties());
            }
        }

        public void configSaved(SaveConfigEvent saveEvent) {
            Log.notice(CLASS_NAME, "onConfigEvent", saveEvent.toString());
            Set<Config> configs = saveEvent.getConfigs();
            for (Config config : configs) {
                // Only the config whose key is exactly "/Validator Config" is handled. Each
                // matching config in the saved set triggers its own processConfig call.
                if ("/Validator Config".equals(config.getKey()) && PropertyFile.getInstance().isServer() &&
                        PropertyFile.getInstance().getBoolean(RELOAD_VALIDATOR, true)) {
                        processConfig(config);
                }
            }
        }

        /**
         * Scans the children until the first one whose key is either the class-name key or
         * "ReloadValidator", then stops. Children seen before that are only logged.
         */
        private void processConfig(Config config) {
            final String METHOD_NAME = "onConfigEvent";
            if (config == null) {
                return;
            }
            String validatorsClassName = null;
            List<Config> children = config.getChildren();
            for (Config childConfig : children) {
                if (VALIDATOR_CLASS_KEY.equals(childConfig.getKey())) {
                    validatorsClassName = childConfig.getStringValue();
                    // The new class name is written to the properties first, so that
                    // getValidatorsClassNameFromProperties picks it up and prefixes the core
                    // validators.
                    PropertyFile.getInstance().setProperty(SERVER_VALIDATOR_KEY, validatorsClassName);
                    Log.notice(CLASS_NAME, METHOD_NAME, "Init: load Validator: " + validatorsClassName);
                    validatorsClassName = getValidatorsClassNameFromProperties();
                    break;
                } else if ("ReloadValidator".equals(childConfig.getKey())) {
                    // If this child's value is false, the loop still breaks with no class list,
                    // and the method returns without reloading.
                    if ((Boolean) childConfig.getValue()) {
                        validatorsClassName = getValidatorsClassNameFromProperties();
                        Log.notice(CLASS_NAME, METHOD_NAME, "Init: Forced reload validator: " + validatorsClassName);
                    }
                    break;
                }
                else{
                    Log.notice(CLASS_NAME, METHOD_NAME, "Unable to process event: " + childConfig.getKey());
                }
            }
            // A null list means no usable child was found, or a reload was declined, so the
            // current validators stay in place.
            if (validatorsClassName == null) {
                return;
            }
            ValidatorProvider.this.is_reload = true;
            loadValidator(validatorsClassName);
        }
    }


    public static final String SERVER_APPLICATION = ConfigUtil.APPLICATION_MAP.get("server").toString();

    public static final String SERVER_VALIDATOR_KEY = "BasketServer_VALIDATOR";

    public static final String VALIDATOR_CLASS_KEY = "ValidatorClassName";

    public static final String VALIDATOR_PLUGIN_DIR = "validator";

    public static final String VALIDATOR_PLUGIN_NAME = "AldavioValidatorPlugin";

    private static final String CLASS_NAME = ValidatorProvider.class.getName();
    private static final String CHAINED_VALIDATOR_CLASS_NAME = ChainedValidator.class.getName();

    public static final String RELOAD_VALIDATOR = "BasketServer_VALIDATOR_RELOAD_ENABLED";
    private static final String COMMA_SEPARATOR = ",";

    /**
     * These three validators always head the list built from properties, in this order. Neither
     * logNewMessages nor the choice of the first custom validator treats them as custom
     * validators.
     */
    private static final List<String> CORE_VALIDATORS_CLASS_NAMES = Arrays.asList(
            KillSwitchValidator.class.getName(),
            CoreValidator.class.getName(),
            AssignAcquireValidator.class.getName());

    /**
     * Volatile so that the double-checked creation in getInstance never publishes a partly built
     * provider to another thread.
     */
    private static volatile ValidatorProvider singleton;

    /**
     * Insertion-ordered, so the chain runs validators in the order their names appear in the class
     * list. It is only replaced while the write lock is held.
     */
    private final Set<Validator> validators = new LinkedHashSet<Validator>();
    /**
     * A fair lock hands it out roughly in arrival order, so a waiting reload is not held off
     * indefinitely by a stream of validation calls.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    private final ChainedValidator chainedValidator = new ChainedValidator();

    private boolean is_reload = false;

    /**
     * Returns the single chained instance; callers keep it across reloads because it always reads
     * the current validator set.
     */
    public Validator getValidator() {
        return chainedValidator;
    }

    /**
     * The lock objects are exposed so outside code can take the same locks that guard the
     * validator set.
     */
    public Lock getReadLock() {
        return readLock;
    }

    public Lock getWriteLock() {
        return writeLock;
    }

    public static ValidatorProvider getInstance() {
        if (singleton == null) {
            synchronized (ValidatorProvider.class) {
                if (singleton == null) {
                    singleton = new ValidatorProvider();
                }
            }
        }
        return singleton;
    }

    /**
     * Name of the first configured class that is not a core validator. New messages created by
     * that validator are not logged as warnings.
     */
    private String firstCustomValidatorClass = null;

    /**
     * On any other process type the set stays empty. A plugin setup failure is only logged, and
     * loading then falls back to this class's own class loader.
     */
    private ValidatorProvider() {
        AldavioProcess aldavioProcess = AldavioProcess.getInstance();
        if (aldavioProcess.isBasketServer() || aldavioProcess.isStrategyServer()) {
            String validatorClassName = getValidatorsClassNameFromProperties();
            try {
                initValidatorPlugin();
            } catch (Throwable t) {
                Log.error(CLASS_NAME, "ValidatorProvider", "Unable to initialize validator plugin", t);
            }
            loadValidator(validatorClassName);
        }
    }

    /**
     * Every name is followed by a comma, so the result ends with a trailing comma.
     */
    private String getCoreValidatorsClassNamesAsString() {
        StringBuilder buffer = new StringBuilder();
        for (String validatorClassName : CORE_VALIDATORS_CLASS_NAMES) {
            buffer.append(validatorClassName);
            buffer.append(COMMA_SEPARATOR);
        }
        return buffer.toString();
    }

    /**
     * Example: with a configured value of "com.x.MyValidator" the result is the three core class
     * names, comma-separated, followed by ",com.x.MyValidator". An empty or missing value yields
     * the core names with their trailing comma, whose empty last entry loadValidator skips.
     */
    private String getValidatorsClassNameFromProperties() {
        String validatorsClassName = PropertyFile.getInstance().getValidatorClassName();
        String coreValidatorsClassNames = getCoreValidatorsClassNamesAsString();
        if (StringUtils.nullOrEmpty(validatorsClassName)) {
            return coreValidatorsClassNames;
        }
        validatorsClassName = coreValidatorsClassNames + (coreValidatorsClassNames.endsWith(COMMA_SEPARATOR) ? "" : COMMA_SEPARATOR) + validatorsClassName;
        return validatorsClassName;
    }

    /**
     * Does nothing if a plugin with the validator plugin name is already registered, so the
     * listener is added at most once through this path. The listener is attached before the plugin
     * is added.
     */
    private void initValidatorPlugin() throws Exception {
        final String METHOD_NAME = "initValidatorPlugin";
        if (PluginManager.getInstance().getPlugin(VALIDATOR_PLUGIN_NAME) != null) {
            return;
        }

        ValidatorConfigListener validatorPluginListener = new ValidatorConfigListener();

        ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(validatorPluginListener);

        PluginManager.getInstance().addPlugin(new Plugin(VALIDATOR_PLUGIN_NAME, VALIDATOR_PLUGIN_DIR));

        PluginManager.getInstance().addPluginEventListner(VALIDATOR_PLUGIN_NAME, validatorPluginListener);

        Log.notice(CLASS_NAME, "initValidatorPlugin", "Validator plugin initialized and added");
    }

    /**
     * Builds a complete new validator set before touching the old one, so a failure part way never
     * leaves a mixed set. The previous custom-class name and the two deletion-skip sets are copied
     * first so they can be restored.
     */
    private void loadValidator(String validatorsClassName) {
        writeLock.lock();
        try {
            String tempFirstCustomValidatorClass = firstCustomValidatorClass;
            Set<Validator> tempValidatorWithNoBasketDeletionMethod = new HashSet<Validator>(validatorWithNoBasketDeletionMethod);
            Set<Validator> tempValidatorWithNoBSSDeletionMethod = new HashSet<Validator>(validatorWithNoBSSDeletionMethod);

            firstCustomValidatorClass = null;
            validatorWithNoBasketDeletionMethod.clear();
            validatorWithNoBSSDeletionMethod.clear();

            // The reason registry is cleared before loading so that the new validators register
            // their own reasons. The set it returns is kept for restoring on failure.
            String[] validatorsClasses = validatorsClassName.split(COMMA_SEPARATOR);
            Set<ValidatorResult.Reason> oldReasons = ValidatorResult.Reason.clearUserDefinedReasons();
            Set<String> uniqueValidatorClasses = new HashSet<String>();
            Set<Validator> currentValidators = new LinkedHashSet<Validator>();
            // Each entry is trimmed, and empty entries and DefaultValidator are skipped. Repeated
            // names are loaded only once: for example, "A, ,A" loads A a single time.
            for (String validatorClass : validatorsClasses) {
                validatorClass = validatorClass.trim();
                if (!StringUtils.nullOrEmpty(validatorClass) && !DefaultValidator.class.getName().equals(validatorClass)) {
                    if (!uniqueValidatorClasses.contains(validatorClass)) {
                        uniqueValidatorClasses.add(validatorClass);
                        if (firstCustomValidatorClass == null && !CORE_VALIDATORS_CLASS_NAMES.contains(validatorClass)) {
                            firstCustomValidatorClass = validatorClass;
                        }

                        try {
                            Validator newValidator = load(validatorClass);
                            newValidator.init();
                            currentValidators.add(newValidator);
                            Log.notice(CLASS_NAME, "loadValidator", "Validator: " + validatorClass + " loaded");
                        } catch (Throwable t) {
                            // On a reload, a failure destroys the validators already created in
                            // this pass, recreates the saved reasons from their id and
                            // description, restores the saved fields and returns. The old set is
                            // untouched because it has not been destroyed or cleared yet.
                            if (is_reload) {
                                Log.error(CLASS_NAME, "loadValidator", "Could not load validator: " + validatorClass + " Error: " + t.getMessage(), t);
                                for (Validator createdValidator : currentValidators) {
                                    try {
                                        createdValidator.destroy();
                                    } catch (Exception e) {
                                        Log.error(CLASS_NAME, "loadValidator", "Got error while destroying  Validator: " + createdValidator.getClass().getSimpleName(), e);
                                    }
                                }
                                ValidatorResult.Reason.clearUserDefinedReasons();
                                for (ValidatorResult.Reason oldReason : oldReasons) {
                                    new ValidatorResult.Reason(oldReason.getDescID(), oldReason.getDesc());
                                }

                                firstCustomValidatorClass = tempFirstCustomValidatorClass;
                                validatorWithNoBasketDeletionMethod = tempValidatorWithNoBasketDeletionMethod;
                                validatorWithNoBSSDeletionMethod = tempValidatorWithNoBSSDeletionMethod;
                                return;
                            } else {
                                // During first load there is nothing to fall back to, so the
                                // process exits with status 1.
                                Log.emergency(CLASS_NAME, "loadValidator", "Could not load validator: " + validatorClass + " Error: " + t.getMessage() + "\n Exiting the application....", t);
                                System.exit(1);
                            }
                        }
                    }
                }
            }

            // Old validators are destroyed only after every new one has loaded and initialised. An
            // error from one destroy is logged and does not stop the others.
            if (!validators.isEmpty()) {
                for (Validator validator : validators) {
                    try {
                        validator.destroy();
                    } catch (Exception e) {
                        Log.error(CLASS_NAME, "loadValidator", "Got error while destroying  Validator: " + validator.getClass().getSimpleName(), e);
                    }
                }
            }
            validators.clear();
            validators.addAll(currentValidators);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Each call creates a fresh instance with the no-argument constructor, even when the class was
     * loaded before.
     */
    private Validator load(String validatorClassName) throws Throwable {
        final String METHOD_NAME = "load";
        ClassLoader classLoader = null;
        Plugin plugin = PluginManager.getInstance().getPlugin(VALIDATOR_PLUGIN_NAME);
        if (plugin != null) {
            classLoader = plugin.getClassLoader();
        }

        if (classLoader == null) {
            Log.notice(CLASS_NAME, METHOD_NAME, "Validator plugin classLoader not found, using system classloader");
            classLoader = getClass().getClassLoader();
        }

        Class validatorClass = classLoader.loadClass(validatorClassName);
        Validator newValidator = (Validator) validatorClass.newInstance();

        // getMethod returns the interface's own declaration only when no class in the hierarchy
        // overrides it. In that case the validator is recorded so the chain never calls the
        // inherited deletion check.
        Method validateBasketDeletionMethod = validatorClass.getMethod("validateBasketDeletion", Basket.class);
        if (validateBasketDeletionMethod.getDeclaringClass() == Validator.class) {
            validatorWithNoBasketDeletionMethod.add(newValidator);
            Log.emergency(CLASS_NAME, METHOD_NAME, "Validator: " + validatorClassName
                    + " does not implement Validator interface correctly." +
                    " Method validateBasketDeletion found missing." +
                    " Please implement Validator interface correctly or extend from AbstractValidator.");
        }
        Method validateBSSDeletionMethod = validatorClass.getMethod("validateBSSDeletion", Basket.class, BasketSymbolStatus[].class);
        if (validateBSSDeletionMethod.getDeclaringClass() == Validator.class) {
            validatorWithNoBSSDeletionMethod.add(newValidator);
            Log.emergency(CLASS_NAME, "validateBSSDeletion", "Validator: " + validatorClassName
                    + " does not implement Validator interface correctly." +
                    " Method validateBSSDeletion found missing." +
                    " Please implement Validator interface correctly or extend from AbstractValidator.");
        }

        return newValidator;
    }

    /**
     * Rebuilt on every load and consulted by the chained deletion checks. A failed reload restores
     * the copies saved at the start of that load.
     */
    private Set<Validator> validatorWithNoBasketDeletionMethod = new HashSet<Validator>();
    private Set<Validator> validatorWithNoBSSDeletionMethod = new HashSet<Validator>();

    /**
     * Fans each call out to the validators in set order. Lifecycle and parameter-setting calls
     * hold the write lock, and all validation and getParams calls hold the read lock, so a reload
     * waits for running validations to finish.
     */
    private class ChainedValidator implements Validator {
        /**
         * An exception from one validator is logged and does not stop the rest from being
         * initialised.
         */
        public void init() {
            writeLock.lock();
            try {
                for (Validator validator : validators) {
                    try {
                        validator.init();
                    } catch (Exception e) {
                        Log.error(CHAINED_VALIDATOR_CLASS_NAME, "init", "Got error while initializing the validator: " + validator.getClass().getName(), e);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        public void destroy() {
            writeLock.lock();
            try {
                for (Validator validator : validators) {
                    try {
                        validator.destroy();
                    } catch (Exception e) {
                        Log.error(CHAINED_VALIDATOR_CLASS_NAME, "destroy", "Got error while destroying the validator: " + validator.getClass().getName(), e);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Pipes messages through the validators in order. Each later validator sees only what the
         * previous one left usable: its valid messages plus the keys of its modified and new maps.
         * Rejections from every earlier stage are collected and merged into the final result's
         * invalid map. The valid, modified and new parts of the returned result come from the last
         * validator only.
         */
        public ValidatorResult validate(Collection msgColl, short msgType) {
            readLock.lock();
            ValidatorResult result = new ValidatorResult();
            try {
                Map invalidMessages = new LinkedHashMap();
                Iterator<Validator> validatorItr = validators.iterator();
                // The first validator gets the caller's collection unchanged; every later one gets
                // the list rebuilt inside the loop.
                Validator currentValidator = validatorItr.next();
                result = currentValidator.validate(msgColl, msgType);
                logRejectedMessages(result.getInvalid(), currentValidator);
                logNewMessages(result.getNew(), currentValidator);
                while (validatorItr.hasNext()) {
                    // Rejections are copied before the result is replaced by the next stage's
                    // result, which would otherwise lose them.
                    invalidMessages.putAll(result.getInvalid());
                    List messages = new ArrayList();
                    messages.addAll(result.getValid());
                    messages.addAll(result.getModified().keySet());
                    messages.addAll(result.getNew().keySet());
                    currentValidator = validatorItr.next();
                    result = currentValidator.validate(messages, msgType);
                    logRejectedMessages(result.getInvalid(), currentValidator);
                    logNewMessages(result.getNew(), currentValidator);
                }
                if (invalidMessages.size() > 0) {
                    result.getInvalid().putAll(invalidMessages);
                }
            } finally {
                readLock.unlock();
            }
            return result;
        }

        public ValidatorResult validate(Message msg) {
            // Wraps the single message in a one-element list and uses its own type as the message
            // type.
            return validate(Arrays.asList(msg), msg.getType());
        }

        /**
         * The first validator to throw stops the loop, and the exception reaches the caller; later
         * validators are not run. The other overloads below behave the same way.
         */
        public void validate(Basket basket) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    validator.validate(basket);
                }
            } finally {
                readLock.unlock();
            }
        }

        public void validate(Basket basket, BasketSymbolStatus[] bss) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    validator.validate(basket, bss);
                }
            } finally {
                readLock.unlock();
            }
        }

        public void validate(Basket basket, EditBSS[] bss) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    validator.validate(basket, bss);
                }
            } finally {
                readLock.unlock();
            }
        }

        public void validate(Basket basket, EditBasket editBasket) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    validator.validate(basket, editBasket);
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Validators recorded by load as not overriding this check are skipped; all others run in
         * order.
         */
        public void validateBasketDeletion(Basket basket) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    if (!validatorWithNoBasketDeletionMethod.contains(validator)) {
                        validator.validateBasketDeletion(basket);
                    }
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Same skipping rule as the basket check, using the set for the status-deletion method.
         */
        public void validateBSSDeletion(Basket basket, BasketSymbolStatus[] bss) throws Exception {
            readLock.lock();
            try {
                for (Validator validator : validators) {
                    if (!validatorWithNoBSSDeletionMethod.contains(validator)) {
                        validator.validateBSSDeletion(basket, bss);
                    }
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Every validator receives the parameters even if an earlier one throws. Only the last
         * throwable is rethrown, after the lock is released, so the lock is never left held.
         */
        public void setParams(Map paramsMap) throws Throwable {
            writeLock.lock();
            Throwable throwable = null;
            try {
                for (Validator validator : validators) {
                    try {
                        validator.setParams(paramsMap);
                    } catch (Throwable t) {
                        Log.error("ChainedValidator", "setParams", "Got error while setting parameters.", t);
                        throwable = t;
                    }
                }
            } finally {
                writeLock.unlock();
            }
            if (throwable != null) {
                throw throwable;
            }
        }

        /**
         * Merges the maps of all validators in order; when two use the same key, the later
         * validator's value wins.
         */
        public Map getParams() throws Throwable {
            readLock.lock();
            Map paramsMap = new LinkedHashMap();
            try {
                for (Validator validator : validators) {
                    paramsMap.putAll(validator.getParams());
                }
            } finally {
                readLock.unlock();
            }
            return paramsMap;
        }
    }

    /**
     * Each rejected entry's value is read as an array whose second element is the reason text.
     */
    private void logRejectedMessages(Map rejectedMessages, Validator currentValidator) {
        for (Object obj : rejectedMessages.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            Log.warning(CHAINED_VALIDATOR_CLASS_NAME, "logRejectedMessages", "Message is rejected by " + currentValidator.getClass().getName() + ". Reason: " + ((Object[]) entry.getValue())[1]);
        }
    }

    private void logNewMessages(Map newMessages, Validator currentValidator) {
        String className = currentValidator.getClass().getName();
        // Messages created by a core validator or by the first custom validator are not logged.
        // Warnings are written only for later custom validators.
        if (CORE_VALIDATORS_CLASS_NAMES.contains(className) || className.equals(firstCustomValidatorClass)) {
            return;
        }
        for (Object obj : newMessages.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            Log.warning(CHAINED_VALIDATOR_CLASS_NAME, "logNewMessages", "New message is created by " + currentValidator.getClass().getName() + ". Reason: " + ((Object[]) entry.getValue())[1] + " This message won't be validated by previous validators in chain.");
        }
    }

}
