/*
 * Keeps the chosen animal and measurement names, seeded from the activity's measure data, and
 * turns a measured length into gestational days. getDays converts millimetres to centimetres and
 * picks a slope and intercept by comparing the stored names with the activity's localized strings.
 * The stored names must therefore match the current locale's spelling, or every length gives 0.
 */
package com.lordetro.workstation.kaixin;

import com.lordetro.workstation56g.kaixin.R;

/**
 * The animal and measurement chosen in the measure settings, by their localized names, and the
 * gestational age that a measured length gives for that pair.
 */
public class MeasureStore {
    private final MainActivity activity;
    private String animal;
    private String measurement;

    /**
     * Starts on the selection saved in the activity's measure data.
     */
    public MeasureStore(MainActivity activity) {
        this.activity = activity;
        // The animal comes from getImagePath and the measurement from getTagText of the measure
        // data.
        setSelection(activity.getMeasureData().getImagePath(), activity.getMeasureData().getTagText());
    }

    public void setSelection(String animal, String measurement) {
        this.animal = animal;
        this.measurement = measurement;
    }

    public String getAnimal() {
        return animal;
    }

    public String getMeasurement() {
        return measurement;
    }

    /**
     * Gestational age in days. Dog and cat use the formulas in Nyland and Mattoon, Small Animal
     * Diagnostic Ultrasound (lengths in cm): dog GA = 6 GSD + 20, 3 CRL + 27, 15 HD + 20,
     * 7 BD + 29; cat GA = 25 HD + 3, 11 BD + 21. Any other pair, or a length of 0, gives 0.
     */
    public int getDays(float lengthMm) {
        // Converted to centimetres because the slopes are per centimetre.
        double cm = lengthMm / 10.0;
        double[] formula = null;
        if (is(animal, R.string.dog)) {
            formula = is(measurement, R.string.str_GSD) ? new double[]{6, 20}
                    : is(measurement, R.string.str_CRL) ? new double[]{3, 27}
                    : is(measurement, R.string.str_HD) ? new double[]{15, 20}
                    : is(measurement, R.string.str_BD) ? new double[]{7, 29} : null;
        } else if (is(animal, R.string.Feline)) {
            formula = is(measurement, R.string.str_HD) ? new double[]{25, 3}
                    : is(measurement, R.string.str_BD) ? new double[]{11, 21} : null;
        }
        // A length of 0 or less gives 0 even when a formula matched, so an unmeasured line reports
        // no age.
        if (formula == null || lengthMm <= 0) {
            return 0;
        }
        // Rounded to the nearest day: 20 mm of HD for a dog is 2 cm, and 15 * 2 + 20 gives 50
        // days.
        return (int) Math.round(formula[0] * cm + formula[1]);
    }

    private boolean is(String name, int resId) {
        // The string is looked up on every call; a null name never matches.
        return activity.getString(resId).equals(name);
    }
}
