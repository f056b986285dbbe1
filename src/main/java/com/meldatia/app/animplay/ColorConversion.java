/*
 * Converts sRGB colors to CIE-LAB and splits packed ARGB integers into channels for the difference
 * calculation.
 */
package com.meldatia.app.animplay;

@SuppressWarnings("all")
public class ColorConversion {
    // Convert color to CIE-LAB color space
    public static int[] ColorToLab(int r_i, int g_i, int b_i)
    {
        // Each channel is scaled to 0..1; values outside 0..255 are not clamped.
        double var_R = r_i / 255.0f;        //R from 0 to 255
        double var_G = g_i / 255.0f;        //G from 0 to 255
        double var_B = b_i / 255.0f;        //B from 0 to 255

        // gamma expansion to linear RGB
        if ( var_R > 0.04045 ) var_R = ( float ) Math.pow((( var_R + 0.055 ) / 1.055 ), 2.4);
        else                   var_R = var_R / 12.92;
        if ( var_G > 0.04045 ) var_G = ( float ) Math.pow(( var_G + 0.055 ) / 1.055, 2.4);
        else                   var_G = var_G / 12.92;
        if ( var_B > 0.04045 ) var_B = ( float ) Math.pow((( var_B + 0.055 ) / 1.055 ), 2.4);
        else                   var_B = var_B / 12.92;

        // linear RGB -> XYZ, normalized by the reference white
        double var_X = ( var_R * 0.43605202436447144 + var_G * 0.38508158922195435 + var_B * 0.14308741688728333 ) / 0.9642210006713867;
        double var_Y = ( var_R * 0.22249159216880798 + var_G * 0.716886043548584 + var_B * 0.060621485114097595 );
        double var_Z = ( var_R * 0.013929122127592564 + var_G * 0.0970970019698143 + var_B * 0.7141854763031006 ) / 0.8252109885215759;

        // Lab companding: cube root above (6/29)^3 ≈ 0.008856, else a linear segment. With L =
        // 116·f(Y) − 16, the low branch gives L = 903.3·Y.
        if ( var_X > 0.008856452070176601 ) var_X = ( float ) Math.pow( var_X, 1.0 / 3 );
        else                                var_X = ( float ) (( var_X * 903.2963256835938 + 16 ) / 116 );
        if ( var_Y > 0.008856452070176601 ) var_Y = ( float ) Math.pow( var_Y, 1.0 / 3 );
        else                                var_Y = ( float ) (( var_Y * 903.2963256835938 + 16 ) / 116 );
        if ( var_Z > 0.008856452070176601 ) var_Z = ( float ) Math.pow( var_Z, 1.0 / 3 );
        else                                var_Z = ( float ) (( var_Z * 903.2963256835938 + 16 ) / 116 );

        double l = (( 116 * var_Y ) - 16 );
        double a = ( 500 * ( var_X - var_Y ));
        double b = ( 200 * ( var_Y - var_Z ));

        // L (0..100) is scaled to 0..255 while a and b stay unscaled, each rounded by adding 0.5
        // and truncating toward zero. White 255,255,255 gives X=Y=Z≈1 and so {255, 0, 0}; black
        // gives {0, 0, 0}.
        return new int[] { (int) (l*2.55 + 0.5), (int) (a + 0.5), (int) (b + 0.5) };
    }

    public static int[] ArgbToArray(int color)
    {
        // The unsigned shift keeps alpha in 0..255 when the top bit is set; the other channels are
        // masked instead.
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        return new int[] { a, r, g, b };
    }
}
