/*
 * Entry of a profile menu with link url, title, subtitle, sort order, enabled and visible flags,
 * and a kind kept both as an integer code and as a ProfileMenuKind. The accessors are private, so
 * other code writes the public fields directly, and only setKindCode keeps kind in step with
 * kindCode.
 */
package com.beltatra.model;

public final class ProfileMenuItem {

    public String url;

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public int kindCode;

    private int getKindCode() {
        return kindCode;
    }

    /**
     * e.g. setKindCode(-7) leaves kindCode at -7 and kind at CHANGE_HEADIMAGE.
     */
    private void setKindCode(int kindCode) {
        this.kindCode = kindCode;
        this.kind = ProfileMenuKind.valueOf(kindCode);
    }

    public boolean enabled;

    private boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String title;

    private String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String subtitle;

    private String getSubtitle() {
        return subtitle;
    }

    private void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int order;

    private int getOrder() {
        return order;
    }

    private void setOrder(int order) {
        this.order = order;
    }

    public boolean visible;

    private boolean isVisible() {
        return visible;
    }

    private void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ProfileMenuKind kind;

    private ProfileMenuKind getKind() {
        return kind;
    }

    private void setKind(ProfileMenuKind kind) {
        this.kind = kind;
    }

    public enum ProfileMenuKind {
        LINK(0),
        FILES(-1),
        ABOUT(-3),
        UPDATE(-4),
        SETS(-6),
        CHANGE_HEADIMAGE(-7),
        CHANGE_PASSWORD(-8);
        private int value = 0;

        ProfileMenuKind(int value) {
            this.value = value;
        }

        /**
         * Codes -2 and -5 have no constant and fall back to LINK like any other unknown code, e.g.
         * valueOf(-5) returns LINK.
         */
        public static ProfileMenuKind valueOf(int value) {
            switch (value) {
                case 0:
                    return LINK;
                case -1:
                    return FILES;
                case -3:
                    return ABOUT;
                case -4:
                    return UPDATE;
                case -6:
                    return SETS;
                case -7:
                    return CHANGE_HEADIMAGE;
                case -8:
                    return CHANGE_PASSWORD;
                default:
                    return LINK;
            }
        }
    }
}
