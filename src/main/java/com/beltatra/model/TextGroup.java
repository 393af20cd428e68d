package com.beltatra.model;

/**
 * Plain strings, all null until assigned. The accessors are private, so callers use the
 * public fields.
 */
public final class TextGroup {
    public String text1;
    public String text2;
    public String text3;
    public String text4;
    public String text5;
    /** A search engine's page address, "[%keyword%]" standing for the keyword. */
    public String searchUrl;

    private String getText1() {
        return this.text1;
    }

    private void setText1(String value) {
        this.text1 = value;
    }

    private String getText2() {
        return this.text2;
    }

    private void setText2(String value) {
        this.text2 = value;
    }

    private String getText3() {
        return this.text3;
    }

    private void setText3(String value) {
        this.text3 = value;
    }

    private String getText4() {
        return this.text4;
    }

    private void setText4(String value) {
        this.text4 = value;
    }

    private String getText5() {
        return this.text5;
    }

    private void setText5(String value) {
        this.text5 = value;
    }
}
