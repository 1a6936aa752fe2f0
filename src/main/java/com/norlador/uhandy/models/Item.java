/*
 * Item data: name, type, image and banner urls, intro, knowledge text, and tutorials whose content
 * is a two-dimensional grid of components.
 */
package com.norlador.uhandy.models;

public class Item {
    public String name;
    public String type;
    public String imgUrl;
    public String[] bannerUrl;
    public String intro;
    public Tutorial tutorial;
    public Tutorial[] subtutorials;
    public String knowledge;

    public class Tutorial {
        public String type;
        public Component[][] content;
    }

    /**
     * Each component carries content, action, type and destination strings.
     */
    public class Component {
        public String content;
        public String action;
        public String type;
        public String destination;
    }
}
