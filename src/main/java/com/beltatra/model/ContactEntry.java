package com.beltatra.model;

/**
 * Row model for a contact list whose kind is carried both as an integer code and as a ContactKind
 * enum. setKindCode keeps the two in step, but writing the public kindCode field directly leaves
 * kind unchanged.
 */
public final class ContactEntry {
    public String remark;

    public enum ContactKind {
        LINK(0),
        FRIENDS(-1),
        TEAMS(-2),
        STRUCTURES(-3),
        SUBSCRIPTIONS(-4);
        private int value = 0;

        ContactKind(int value) {
            this.value = value;
        }

        /**
         * Maps a code to its constant. Any code outside 0 to -4, e.g. 5 or -7, falls back to LINK,
         * so an unknown code is treated the same as code 0.
         */
        public static ContactKind valueOf(int value) {
            switch (value) {
                case 0:
                    return LINK;
                case -1:
                    return FRIENDS;
                case -2:
                    return TEAMS;
                case -3:
                    return STRUCTURES;
                case -4:
                    return SUBSCRIPTIONS;
                default:
                    return LINK;
            }
        }
    }

    public boolean selected;
    public String nickname;
    public int count;
    public String name;
    public int kindCode;
    public ContactKind kind;

    private boolean isSelected() {
        return selected;
    }

    private void setSelected(boolean selected) {
        this.selected = selected;
    }

    private String getNickname() {
        return nickname;
    }

    private void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String getRemark() {
        return remark;
    }

    private void setRemark(String remark) {
        this.remark = remark;
    }

    private int getCount() {
        return count;
    }

    private void setCount(int count) {
        this.count = count;
    }

    private ContactKind getKind() {
        return kind;
    }

    private void setKind(ContactKind kind) {
        this.kind = kind;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private int getKindCode() {
        return kindCode;
    }

    /**
     * Sets both fields at once, e.g. kindCode -2 gives kind TEAMS.
     */
    private void setKindCode(int kindCode) {
        this.kindCode = kindCode;
        this.kind = ContactKind.valueOf(kindCode);
    }

}
