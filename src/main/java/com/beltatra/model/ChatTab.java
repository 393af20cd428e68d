/*
 * Holds one chat tab's settings as public mutable fields, with an enum that maps tab kinds to and
 * from lowercase names and fixed integer codes. The hash combines only key and id, so title, type
 * and the pinned and muted flags never change it.
 */
package com.beltatra.model;

public final class ChatTab {
    
    public boolean pinned;
    public TabType type;
    public boolean muted;
    public String key;
    public String title;
    public String id;

    public enum TabType {
        /**
         * The codes are fixed and not contiguous: 4 and 6 to 8 have no constant, so value(), not
         * ordinal(), gives a kind's code.
         */
        MESSAGE(0),
        CONTACTS(1),
        APP(2),
        ME(3),
        WEEX(5),
        CUSTOM(9);

        /**
         * Matches exact lowercase names only; any other string, for example "Message", falls back
         * to MESSAGE. A null argument throws, since a switch on a String dereferences it.
         */
        public static TabType valueOfString(String v) {
            switch (v) {
                case "message":
                    return MESSAGE;
                case "contacts":
                    return CONTACTS;
                case "app":
                    return APP;
                case "me":
                    return ME;
                case "weex":
                    return WEEX;
                case "custom":
                    return CUSTOM;
                default:
                    return MESSAGE;
            }
        }

        /**
         * Inverse of value(): 5 gives WEEX, while an unassigned code such as 4 falls through to
         * MESSAGE.
         */
        public static TabType valueOf(int value){
            switch(value){
                case 0:
                    return MESSAGE;
                case 1:
                    return CONTACTS;
                case 2:
                    return APP;
                case 3:
                    return ME;
                case 5:
                    return WEEX;
                case 9:
                    return CUSTOM;
            }

            return MESSAGE;
        }

        private int value = 0;
        TabType(int value){
            this.value = value;
        }

        public final int value(){
            return value;
        }
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 combination; with both fields null the result is 31 * (31 * 1 +
        // 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    private boolean isPinned() {
        return pinned;
    }

    private void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    private TabType getType() {
        return type;
    }

    private void setType(TabType type) {
        this.type = type;
    }

    private boolean isMuted() {
        return muted;
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
    }

    private String getKey() {
        return key;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }
}
