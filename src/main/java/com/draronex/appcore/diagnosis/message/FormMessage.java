/*
 * Serializable form built as a tree: FormLayout holds lists of components and buttons, and each
 * component holds a list of widgets with text and value. Int fields such as layout, position,
 * enable, type and status are plain numbers whose meaning is not set here.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

public class FormMessage implements Serializable {
    public static class FormWidget implements Serializable {
        public int type;
        public int enable;
        public String text;
        public String value;
    }

    public static class FormComponent implements Serializable {
        public int layout;
        public int position;
        public int enable;
        public String caption;
        public String font;
        public List<FormWidget> widget;
    }

    public static class FormButton implements Serializable {
        public int id;
        public int status;
        public String text;
    }

    public static class FormLayout implements Serializable {
        public List<FormComponent> component;
        public List<FormButton> button;
    }

    public String title;
    public FormLayout formLayout;
}
