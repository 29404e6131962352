/*
 * Loads key/value settings once from an XML resource picked by name and serves them from a static
 * map. init finds the resource, walks it with a pull parser and stores each element's value
 * attribute under that element's name. getConfig only reads that map, so it returns null for every
 * key until init has parsed a resource. Elements before the first TAG element always apply, and
 * elements inside a TAG element apply only when its name attribute matches the CONFIG_TAG value.
 * Later entries overwrite earlier ones, so a matching block can override common settings.
 */
package com.cynenix.mirhythm.util.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.cynenix.mirhythm.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalConfig {

    private static HashMap<String, String> configMap = new HashMap<>();

    private static String configName = "global_config";

    /**
     * Set only after a full parse, so when no resource is found a later init call tries again,
     * possibly with a different file name.
     */
    private static boolean IS_INIT = false;

    private static String mConfigTag;

    @SuppressLint("NewApi")
    public static void init(String selfConfigFileName, Context context) {
        if (context == null) {
            return;
        }

        // The name is replaced before the IS_INIT check, so a call after a successful parse
        // changes configName but loads nothing new.
        configName = selfConfigFileName;

        if (IS_INIT) {
            return;
        }

        int resourceId = context.getResources().getIdentifier(configName, "xml",
                context.getPackageName());
        if (resourceId == 0) {
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(resourceId);

        // -1 matches no case, so the first pass only advances the parser to its first event.
        int eventType = -1;
        boolean isCommonClause = true;
        boolean isSpecialClause = false;
        String configTag = "";

        while (eventType != XmlResourceParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlResourceParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("CONFIG_TAG")) {
                        String tag = parser.getAttributeValue(null, "value");
                        if (StringUtil.isEmpty(mConfigTag)) {
                            if (!StringUtil.isEmpty(tag)) {
                                configMap.put(tagName, tag);
                                configTag = tag;
                            }
                        } else {
                            configTag = mConfigTag;
                            configMap.put(tagName, tag);
                        }
                    } else if (tagName.equalsIgnoreCase("TAG")) {
                        String clauseName = parser.getAttributeValue(null, "name");
                        // Example: with CONFIG_TAG value "release", the children of <TAG name="
                        // release"> are read, because the name is trimmed before comparing. Other
                        // TAG blocks are skipped.
                        if (clauseName != null && configTag.equals(clauseName.trim())) {
                            isSpecialClause = true;
                        }
                        // The common part ends at the first TAG element and never resumes, even
                        // after that block closes.
                        isCommonClause = false;
                    } else if (isCommonClause || isSpecialClause) {
                        String value = parser.getAttributeValue(null, "value");
                        if (!StringUtil.isEmpty(value)) {
                            configMap.put(tagName, value);
                        }
                    }
                    break;
                case XmlResourceParser.END_TAG:
                    String endTag = parser.getName();
                    if (endTag.equalsIgnoreCase("TAG")) {
                        // Closing any TAG ends the special reading, so only children of the
                        // matching block are stored.
                        isSpecialClause = false;
                    }
                    break;
            }
            try {
                eventType = parser.next();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        IS_INIT = true;
    }

    public static String getConfig(String key) {
        return configMap.get(key);
    }

}
