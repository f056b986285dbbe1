/*
 * Measures how different two ARGB colors look as the CIE76 Euclidean distance between their LAB
 * values; alpha is ignored.
 */
package com.meldatia.app.animplay;

@SuppressWarnings("all")
public class ColorDifference {
    public static double Calculate(int color1ARGB_i, int color2ARGB_i)
    {
        // ... Definiere die Werte für die ARGB-Farbe ...
        int[] color1 = ColorConversion.ArgbToArray( color1ARGB_i );
        int[] color2 = ColorConversion.ArgbToArray( color2ARGB_i );

        return CalculateCIE76( color1[1], color2[1], color1[2], color2[2], color1[3], color2[3] ); // 1 red, 2 green, 3 blue
    }

    public static double CalculateCIE76(int r1_i, int r2_i,  int g1_i , int g2_i, int b1_i, int b2_i)
    {
        int[] lab1 = ColorConversion.ColorToLab( r1_i, g1_i, b1_i );
        int[] lab2 = ColorConversion.ColorToLab( r2_i, g2_i, b2_i );

        // Dividing by 2.55 undoes the L scaling; black against white gives 255 / 2.55 = 100.
        return Math.sqrt(Math.pow( lab2[0] - lab1[0], 2) + Math.pow( lab2[1] - lab1[1], 2) + Math.pow( lab2[2] - lab1[2], 2)) / 2.55;
    }
}
