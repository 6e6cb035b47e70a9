/*
 * Holds a profile's language code, a map of language codes to names, and a unit with its list of
 * choices. It also turns the map into a LanguageModel list ordered by code, with zh-CN first and
 * zh-TW right after it.
 */
package com.draronex.xsettings.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ModelProfile {
    public String language;
    public Map<String, String> languages; //key: language code, value: language name
    public List<String> units;
    public String unit;

    /**
     * get sorted list of languages
     * @return list of languages
     */
    public List<LanguageModel> getLanguageModelList() {
        // A null or empty map gives null, not an empty list, so callers must check for null.
        if (languages == null || languages.size() == 0) {
            return null;
        }

        final List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(
                languages.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1,
                               Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        List<LanguageModel> languageModels = new ArrayList<LanguageModel>();
        for (Map.Entry<String, String> entry : entries) {
            LanguageModel model = new LanguageModel(entry.getKey(), entry.getValue());
            if (model.isZhCN()) {
                languageModels.add(0, model);
            } else if (model.isZhTW()) {
                // Example: en, zh-CN, zh-TW sort in that order; zh-CN is inserted at 0, giving
                // zh-CN, en, then zh-TW goes to 1, giving zh-CN, zh-TW, en.
                int pos = 0;
                if (languageModels.size() > 0) {
                    LanguageModel m = languageModels.get(0);
                    if (m.isZhCN()) {
                        pos = 1;
                    }
                }
                languageModels.add(pos, model);
            } else {
                languageModels.add(model);
            }
        }

        return languageModels;
    }
}
