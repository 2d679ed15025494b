package com.norrarix.tire.utils;

/**
 * Every expression is written in terms of i. Index positions line up across arrays: column c of
 * formulasMixedUnits applies baseToUnit[c] before subtracting its row's offset.
 */
public class ConversionFormulas {

    // Formula strings in terms of the input value i
    public static final String[][] formulas092 = {
            {
                    "((i*0.92)-165)/5",
                    "((i*0.92)-1.65)/0.05",
                    "((i*0.92)-23.5)/0.5",
                    "((i*0.92)-1.65)/0.05",
            },
            {
                    "((i*0.92)-35)/5",
                    "((i*0.92)-0.35)/0.05",
                    "((i*0.92)-5)/0.5",
                    "((i*0.92)-0.35)/0.05"
            }
    };

    public static final String[][] formulas125 = {
            {
                    "((i*1.25)-165)/5",
                    "((i*1.25)-1.65)/0.05",
                    "((i*1.25)-23.5)/0.5",
                    "((i*1.25)-1.65)/0.05",
            },
            {
                    "((i*1.25)-35)/5",
                    "((i*1.25)-0.35)/0.05",
                    "((i*1.25)-5)/0.5",
                    "((i*1.25)-0.35)/0.05"
            }
    };

    public static final String[] formulas115 = {
            "((i*1.15)-160)/5",
            "((i*1.15)-1.6)/0.05",
            "((i*1.15)-23.0)/0.5",
            "((i*1.15)-1.6)/0.05"
    };

    public static final String[] formulasDiv135 = {
            "((i/1.35)-160)/5",
            "((i/1.35)-1.6)/0.05",
            "((i/1.35)-23.0)/0.5",
            "((i/1.35)-1.6)/0.05"
    };

    /**
     * Reverses the offset-and-step part of formulas115 without its 1.15 factor: i = 2 gives 170,
     * and (170-160)/5 = 2.
     */
    public static final String[] formulasLinear = {
            "160+(i*5)",
            "1.6+(i*0.05)",
            "23.0+(i*0.5)",
            "1.60+(i*0.05)"
    };

    public static final String[][] formulasMixedUnits = {
            {"(i-165) / 5", "((i/100)-1.65)/0.05", "((i*0.145)-23.5)/0.5", "((i*0.0101971621)-1.65)/0.05"},
            {"(i-35) / 5", "((i/100)-0.35)/0.05", "((i*0.145)-5)/0.5", "((i*0.0101971621)-0.35)/0.05"}
    };

    public static final String[] baseToUnit = {"(i*1)", "(i/100)", "(i*0.145)", "(i*0.0101971621)"};
    /**
     * Each entry reverses the baseToUnit entry at the same index, e.g. 0.145 × 6.8947 ≈ 1.
     */
    public static final String[] unitToBase = {"(i*1)", "(i*100)", "(i*6.8947)", "(i/0.0101971621)"};

    /**
     * Both subtract 50; index 1 then converts to Fahrenheit, so i = 70 gives 20, then 68.
     */
    public static final String[] temperatureFormulas = {"(i-50)", "((i-50)*9)/5+32"};
}
