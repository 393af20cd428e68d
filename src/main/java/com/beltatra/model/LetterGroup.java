package com.beltatra.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * User IDs grouped under one letter.
 */
public final class LetterGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<Long> users = new ArrayList<Long>();
    private String letter;

    public final String getLetter() {
        // Never returns null; a null letter becomes "".
        if (letter == null) {
            letter = "";
        }
        return letter;
    }

    public final void setLetter(String letter) {
        this.letter = letter;
    }

    public final ArrayList<Long> getUsers() {
        return users;
    }
}
