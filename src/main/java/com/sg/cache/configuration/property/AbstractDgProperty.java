package com.sg.cache.configuration.property;

import javax.xml.bind.PropertyException;

/**
 * One start setting: its key in the settings file, how the settings editor shows it, its default
 * value, and how a text is read back into a value.
 */
public abstract class AbstractDgProperty<T> {

    /**
     * Key in the saved properties file; two properties with the same key would share one saved
     * value.
     */
    private final String key;
    private final String displayName;
    private final String help;
    private final T defaultValue;

    /**
     * A null display name keeps the property out of the settings editor.
     */
    protected AbstractDgProperty(String key, String displayName, String help, T defaultValue) {
        this.key = key;
        this.displayName = displayName;
        this.help = help;
        this.defaultValue = defaultValue;
    }

    /**
     * Reads a value from its text; throws when the text is not a valid value.
     */
    protected abstract T parse(String text) throws Exception;

    /**
     * The value that the text stands for; the parse failure is the cause of the exception.
     */
    public T getValue(String text) throws PropertyException {
        try {
            // Spaces are trimmed first, so " 4096 " reads as 4096. A null text fails in trim
            // inside the try, so it also ends as a PropertyException.
            return parse(text.trim());
        } catch (Exception e) {
            // The message quotes the text as given, before trimming.
            throw new PropertyException("Invalid value for " + key + ": " + text, e);
        }
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHelp() {
        return help;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
