/*
 * Fixed list of absence kinds, each carrying a display label and a flag; among these constants
 * only FERIEN has the vacation flag set.
 */
package com.raltalia.nachkalkulation.core.model;

/**
 * Art einer Abwesenheit. {@code label()} ist der Anzeigename; der Enum-Name selbst
 * nutzt ASCII-Identifikatoren ("UEK"). {@code vacation} markiert Ferien.
 */
public enum AbsenceKind {
    FERIEN     ("Ferien", true),
    KRANK      ("Krank", false),
    UNFALL     ("Unfall", false),
    SCHULE     ("Schule", false),
    UEK        ("ÜK", false),
    MILITAER   ("Militär/Zivildienst", false),
    BETRIEB    ("Betrieblich frei", false);

    private final String label;
    private final boolean vacation;

    /**
     * Label and flag are fixed per constant when the enum is initialized and never change
     * afterwards.
     */
    AbsenceKind(String label, boolean vacation) {
        this.label = label;
        this.vacation = vacation;
    }

    public String label() {
        return label;
    }

    public boolean isVacation() {
        return vacation;
    }
}
