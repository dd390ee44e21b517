// Stand-in for ML Kit's model list lookup: a language tag matches with '_' read as '-'.
package models;

import java.util.List;

public final class ModelLists {
    private ModelLists() {}

    public static boolean containsLanguage(List<String> models, String languageTag, Boolean advanced) {
        for (String model : models) {
            if (model.replace('_', '-').equalsIgnoreCase(languageTag)) return true;
        }
        return false;
    }
}
